/*
 * Base handler that decodes each incoming message body as a DDL protobuf EventBatch.Batch,
 * converts it to an EventBatchModel and passes it to the subclass callback onEventBatchModel. A
 * body that fails protobuf parsing is logged with its message id and dropped without calling the
 * callback. The ack service argument is not used here.
 */
package com.priberix.dmg.sdk4.kafka.handler.protobuf;

import com.alibaba.fastjson.JSON;
import com.priberix.datahub.clientmodel.ddl.protobuf.EventBatch;
import com.priberix.datahub.clientmodel.prototype.EventBatchModel;
import com.priberix.dmg.sdk4.comm.enums.MessageFormat;
import com.priberix.dmg.sdk4.kafka.consumer.AckService;
import com.priberix.dmg.sdk4.kafka.consumer.KafkaMessageHandler;
import com.priberix.dmg.sdk4.kafka.message.KafkaMsgExt;
import com.google.protobuf.InvalidProtocolBufferException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class KafkaDataHubDdlMessageHandler implements KafkaMessageHandler {
    private static final Logger logger = LoggerFactory.getLogger(KafkaDataHubDdlMessageHandler.class);

    /**
     * Format tag for this handler family.
     */
    public static final MessageFormat messageFormat = MessageFormat.DDH_DDL;

    @Override
    public void onMessage(KafkaMsgExt msgExt, AckService ackService) {
        if (logger.isDebugEnabled()) {
            logger.debug("Received message with id[{}]!", msgExt.getMessageId());
        }

        try {
            // parseFrom throws InvalidProtocolBufferException on malformed bytes; that is caught
            // below.
            EventBatch.Batch batch = EventBatch.Batch.parseFrom(msgExt.getMessageByte());
            EventBatchModel batchModel = EventBatchModel.from(batch);
            onEventBatchModel(batchModel);

            if (logger.isDebugEnabled()) {
                // Logged after the callback, so it only runs on success. The pretty-printed JSON
                // is built only when debug is on.
                logger.debug("Parsed message[{}] with id[{}]", msgExt.getMessageId(), JSON.toJSONString(batchModel, true));
            }
        } catch (InvalidProtocolBufferException e) {
            // Only protobuf parse errors are caught here. Anything else, including exceptions
            // thrown by onEventBatchModel, goes to the caller.
            logger.error("Error parsing message with id[{}]!", msgExt.getMessageId());
        }

    }

    /**
     * 子类实现EventBatchModel的回调
     *
     * @param eventBatchModel
     */
    public abstract void onEventBatchModel(EventBatchModel eventBatchModel);
}
