/*
 * Checks that a row-change EventBatch sent as protobuf bytes reaches onEventBatchModel of a
 * KafkaDataHubMessageHandler subclass as a "ROW" model, and that a payload which does not parse as
 * a batch is never handed over. The bad payload goes out first on the same topic, so the first
 * model taken from the queue must be the valid batch. The overridden onEventBatchModel only queues
 * each model, letting the test thread wait with a timeout.
 */
package com.priberix.dmg.sdk4.kafka.handler.protobuf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.priberix.datahub.clientmodel.protobuf.EventBatch;
import com.priberix.datahub.clientmodel.prototype.EventBatchModel;
import com.priberix.dmg.sdk4.kafka.TestEnv;
import com.priberix.dmg.sdk4.kafka.consumer.CoreKafkaConsumerImpl;
import com.priberix.dmg.sdk4.kafka.message.KafkaMsg;
import com.priberix.dmg.sdk4.kafka.producer.DefKafkaProducerWrapper;

import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Row-change EventBatch bytes on a topic reach onEventBatchModel as a model; bad bytes do not. */
public class KafkaDataHubMessageHandlerTest {

    @Test
    public void batchReachesOnEventBatchModelAndBadBytesDoNot() throws Exception {
        String topic = TestEnv.topic("ddh");
        final BlockingQueue<EventBatchModel> models = new LinkedBlockingQueue<EventBatchModel>();
        CoreKafkaConsumerImpl consumer = TestEnv.consumer(topic, "group_test", new Properties(),
                new KafkaDataHubMessageHandler() {
                    @Override
                    public void onEventBatchModel(EventBatchModel model) {
                        models.add(model);
                    }
                });
        consumer.doInit();
        consumer.start();

        // One UPDATE event with a single column, id = 7; the assertions read the type back as the
        // string "UPDATE" and the column from the model's columns map.
        EventBatch.Batch batch = EventBatch.Batch.newBuilder().setSource("src-1")
                .addEvents(EventBatch.Event.newBuilder().setType(EventBatch.EventType.UPDATE).setDatabase("db")
                        .setTable("orders").setTimestamp(42L).putColumns("id", "7"))
                .build();
        DefKafkaProducerWrapper producer = TestEnv.producer(topic);
        // not a batch: logged by the handler, never handed to onEventBatchModel
        producer.send(new KafkaMsg(topic, "not a batch".getBytes(StandardCharsets.UTF_8)));
        // Sent after the bad bytes; swapping the two sends would no longer prove that the bad
        // bytes were skipped.
        producer.send(new KafkaMsg(topic, batch.toByteArray()));

        // one partition: had the bad bytes been delivered, they would come first
        EventBatchModel model = models.poll(30, TimeUnit.SECONDS);
        // A null here means neither message produced a model within 30 seconds.
        assertNotNull("no model delivered", model);
        // "ROW" separates this handler's models from the DDL handler's "DDL".
        assertEquals("ROW", model.getKind());
        assertEquals("src-1", model.getSource());
        // Only the first event is read; the batch holds exactly one.
        EventBatchModel.EventModel event = model.getEvents().get(0);
        assertEquals("UPDATE", event.getType());
        assertEquals("db", event.getDatabase());
        assertEquals("orders", event.getTable());
        assertEquals(42L, event.getTimestamp());
        assertEquals("7", event.getColumns().get("id"));
        // Reached only when every assertion passes.
        consumer.doDestroy();
        producer.doDestroy();
    }
}
