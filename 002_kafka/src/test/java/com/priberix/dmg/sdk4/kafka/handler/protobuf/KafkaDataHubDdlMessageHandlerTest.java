/*
 * Checks end to end that a DDL EventBatch, serialized to protobuf bytes and sent through
 * DefKafkaProducerWrapper, is decoded by a KafkaDataHubDdlMessageHandler subclass and handed to
 * onEventBatchModel with its fields intact. The overridden onEventBatchModel only pushes each
 * model onto a blocking queue, so the test thread waits for delivery with a timeout instead of
 * sleeping. The consumer is initialised and started before anything is sent.
 */
package com.priberix.dmg.sdk4.kafka.handler.protobuf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.priberix.datahub.clientmodel.ddl.protobuf.EventBatch;
import com.priberix.datahub.clientmodel.prototype.EventBatchModel;
import com.priberix.dmg.sdk4.kafka.TestEnv;
import com.priberix.dmg.sdk4.kafka.consumer.CoreKafkaConsumerImpl;
import com.priberix.dmg.sdk4.kafka.message.KafkaMsg;
import com.priberix.dmg.sdk4.kafka.producer.DefKafkaProducerWrapper;

import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** DDL EventBatch bytes on a topic reach onEventBatchModel as a DDL model. */
public class KafkaDataHubDdlMessageHandlerTest {

    @Test
    public void ddlBatchReachesOnEventBatchModel() throws Exception {
        String topic = TestEnv.topic("ddl");
        // Hand-off from whatever thread the consumer calls the handler on to the test thread;
        // unbounded, so add never blocks the consumer.
        final BlockingQueue<EventBatchModel> models = new LinkedBlockingQueue<EventBatchModel>();
        CoreKafkaConsumerImpl consumer = TestEnv.consumer(topic, "group_test", new Properties(),
                new KafkaDataHubDdlMessageHandler() {
                    @Override
                    public void onEventBatchModel(EventBatchModel model) {
                        models.add(model);
                    }
                });
        consumer.doInit();
        consumer.start();

        // One DdlEvent whose values are all distinct, so each assertion below checks a single
        // field, e.g. the timestamp 43 comes back as 43L.
        EventBatch.Batch batch = EventBatch.Batch.newBuilder().setSource("src-ddl")
                .addEvents(EventBatch.DdlEvent.newBuilder().setDatabase("db").setTable("orders")
                        .setDdl("ALTER TABLE orders ADD note TEXT").setTimestamp(43L))
                .build();
        DefKafkaProducerWrapper producer = TestEnv.producer(topic);
        producer.send(new KafkaMsg(topic, batch.toByteArray()));

        // poll gives null after 30 seconds with nothing delivered, which assertNotNull reports as
        // "no model delivered" rather than a NullPointerException further down.
        EventBatchModel model = models.poll(30, TimeUnit.SECONDS);
        assertNotNull("no model delivered", model);
        // The DDL handler labels its models "DDL", where the row-change handler in the sibling
        // test gives "ROW".
        assertEquals("DDL", model.getKind());
        assertEquals("src-ddl", model.getSource());
        EventBatchModel.EventModel event = model.getEvents().get(0);
        assertEquals("orders", event.getTable());
        assertEquals("ALTER TABLE orders ADD note TEXT", event.getDdl());
        assertEquals(43L, event.getTimestamp());
        // Reached only when every assertion passes.
        consumer.doDestroy();
        producer.doDestroy();
    }
}
