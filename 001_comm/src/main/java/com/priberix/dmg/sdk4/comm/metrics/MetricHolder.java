/*
 * Registers the SDK's send and consume metrics once at class load through MetricsHelper, and
 * builds label-value arrays that must match each metric's label names. Send metrics use the seven
 * base names, consume metrics add group, and failure metrics add error after those. Success value
 * arrays are cached per topic, cluster, zone and flow group, plus group for consume. Failure
 * arrays copy a cached array and append a short exception description, so cache entries stay
 * unchanged.
 */
package com.priberix.dmg.sdk4.comm.metrics;

import com.priberix.arch.sdk.comm.BaseEnum;
import com.priberix.arch.sdk.comm.metrics.MetricsHelper;
import com.priberix.arch.sdk.comm.metrics.prom.client.Counter;
import com.priberix.arch.sdk.comm.metrics.prom.client.Histogram;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public abstract class MetricHolder {

    /**
     * Name sets by size: 7 for send success, 8 for send failure, 8 for consume success, 9 for
     * consume failure; the value arrays built below must match these in length and order.
     */
    public static final String[] succSendLabels = LabelHelper.labels();

    public static final String[] errSendLabels = LabelHelper.appendMoreLabels("error");

    public static final String[] succConsumeLabels = LabelHelper.appendMoreLabels("group");

    public static final String[] errConsumeLabels = LabelHelper.appendMoreLabels("group", "error");

    /**
     * Static initializers run in textual order, so these metrics must stay below the label arrays;
     * placed above them they would receive null label names.
     */
    public static final Counter sendMessageNumsCounter = MetricsHelper.buildCounter(getMetricsName("send_message_nums"),
            "send message requests",
            succSendLabels);

    public static final Counter sendMessageBytesCounter = MetricsHelper.buildCounter(getMetricsName("send_message_bytes"),
            "send message bytes",
            succSendLabels);

    public static final Counter sendMessageFailedCounter = MetricsHelper.buildCounter(getMetricsName("send_message_failed"),
            "send message failed requests",
            errSendLabels);

    public static final Histogram sendMessageTimeConsume = MetricsHelper.buildHistogram(getMetricsName("send_message_time_consume"),
            "send message latency",
            succSendLabels);

    public static final Counter consumeMessageNumsCounter = MetricsHelper.buildCounter(getMetricsName("consume_message_nums"),
            "consume message nums",
            succConsumeLabels);

    public static final Counter consumeMessageBytesCounter = MetricsHelper.buildCounter(getMetricsName("consume_message_bytes"),
            "consume message bytes",
            succConsumeLabels);

    public static final Counter consumeCommitNumsCounter = MetricsHelper.buildCounter(getMetricsName("consume_commit_nums"),
            "consume commit nums",
            succConsumeLabels);

    public static final Histogram consumeTimeCost = MetricsHelper.buildHistogram(getMetricsName("consume_time_cost"),
            "consume cost time",
            succConsumeLabels);

    public static final Counter consumeMessageFailedCounter = MetricsHelper.buildCounter(getMetricsName("consume_message_failed"),
            "consume failed nums",
            errConsumeLabels);

    /**
     * Success value arrays keyed by getTopicKey, with getConsumeKey also applied for consume;
     * entries are never removed, so one stays for each distinct key seen.
     */
    private static ConcurrentHashMap<String, String[]> succSendLabelVals = new ConcurrentHashMap<String, String[]>();

    private static ConcurrentHashMap<String, String[]> succConsumeLabelVals = new ConcurrentHashMap<String, String[]>();

    public static String[] buildSuccSendLabelVals(String topic, String projectCode, String appCode, String instId,
                                                  String clusterCode, String zoneCode, String flowGroupCode) {
        // The key leaves out project, app and instance, so the first call for a key fixes those
        // three values for later calls. Nulls format as the text null: topic "t", cluster "c",
        // zone null, flow group "f" gives "t_c_null_f".
        String key = getTopicKey(topic, clusterCode, zoneCode, flowGroupCode);
        if (succSendLabelVals.containsKey(key)) {
            return succSendLabelVals.get(key);
        }

        // The second lookup under the class lock stops two threads that missed together from
        // storing separate arrays for one key; hits skip the lock entirely.
        synchronized (MetricHolder.class) {
            if (succSendLabelVals.containsKey(key)) {
                return succSendLabelVals.get(key);
            }

            DmgLabels labels = new DmgLabels();
            labels.setProjectCode(processNullLabel(projectCode));
            labels.setAppCode(processNullLabel(appCode));
            labels.setInstanceId(processNullLabel(instId));
            labels.setTopic(processNullLabel(topic));
            labels.setClusterCode(processNullLabel(clusterCode));
            labels.setZoneCode(processNullLabel(zoneCode));
            labels.setFlowGroupCode(processNullLabel(flowGroupCode));
            String[] labelsArr = labels.toLabels().toArray(new String[0]);
            succSendLabelVals.put(key, labelsArr);
            return labelsArr;
        }
    }

    public static String[] buildErrSendLabelVals(String topic, String projectCode, String appCode, String instId,
                                                 String clusterCode, String zoneCode, String flowGroupCode, Throwable t) {
        List<String> labs = new ArrayList<String>();
        // Copies the cached array into a new list so appending the error text leaves the cache
        // entry untouched; the result has eight values, as errSendLabels expects.
        Collections.addAll(labs, buildSuccSendLabelVals(topic, projectCode, appCode, instId, clusterCode, zoneCode, flowGroupCode));
        labs.add(MetricsHelper.truncate(getThrowableInfo(t), 60));
        return labs.toArray(new String[0]);
    }

    public static String getThrowableInfo(Throwable t) {
        String err;
        try {
            // 取最内层的根异常
            while (t.getCause() != null) {
                t = t.getCause();
            }
            // Gives the innermost cause's simple class name plus ":message" when there is one, so
            // a RuntimeException wrapping IOException("timeout") yields "IOException:timeout". If
            // any step throws, the message of the throwable reached so far is used.
            err = t.getClass().getSimpleName();
            if (t.getMessage() != null) {
                err = err.concat(":").concat(t.getMessage());
            }
        } catch (Throwable e) {
            err = t.getMessage();
        }
        return err;
    }

    public static String[] buildSuccConsumeLabelVals(String topic, String projectCode, String appCode, String instId,
                                                     String clusterCode, String zoneCode, String flowGroupCode, String group) {
        // Key is the topic key plus _group, e.g. "t_c_z_f_g1"; as with send, the first call for a
        // key fixes project, app and instance. The group value goes last, giving eight values.
        String key = getConsumeKey(getTopicKey(topic, clusterCode, zoneCode, flowGroupCode), group);
        if (succConsumeLabelVals.containsKey(key)) {
            return succConsumeLabelVals.get(key);
        }
        synchronized (MetricHolder.class) {
            if (succConsumeLabelVals.containsKey(key)) {
                return succConsumeLabelVals.get(key);
            }
            DmgLabels labels = new DmgLabels();
            labels.setProjectCode(processNullLabel(projectCode));
            labels.setAppCode(processNullLabel(appCode));
            labels.setInstanceId(processNullLabel(instId));
            labels.setTopic(processNullLabel(topic));
            labels.setClusterCode(processNullLabel(clusterCode));
            labels.setZoneCode(processNullLabel(zoneCode));
            labels.setFlowGroupCode(processNullLabel(flowGroupCode));
            List<String> labs = labels.toLabels();
            labs.add(processNullLabel(group));
            String[] labelsArr = labs.toArray(new String[0]);
            succConsumeLabelVals.put(key, labelsArr);
            return labelsArr;
        }
    }

    public static String[] buildErrConsumeLabelVals(String topic, String projectCode, String appCode, String instId,
                                                    String clusterCode, String zoneCode, String flowGroupCode, String group, Throwable t) {
        List<String> labs = new ArrayList<String>();
        // Same copy-then-append as buildErrSendLabelVals, giving the nine values errConsumeLabels
        // expects.
        Collections.addAll(labs, buildSuccConsumeLabelVals(topic, projectCode, appCode, instId, clusterCode, zoneCode, flowGroupCode, group));
        labs.add(MetricsHelper.truncate(getThrowableInfo(t), 60));
        return labs.toArray(new String[0]);
    }

    private static String processNullLabel(String labelVal) {
        return labelVal == null ? "" : labelVal;
    }

    private static String getConsumeKey(String topic, String group) {
        return String.format("%s_%s", topic, group);
    }

    private static String getTopicKey(String topic, String clusterCode, String zoneCode, String flowGroupCode) {
        return String.format("%s_%s_%s_%s", topic, clusterCode, zoneCode, flowGroupCode);
    }

    private static String getMetricsName(String originName) {
        // The lowercased enum name is "dmg", so "consume_time_cost" becomes
        // "dmg_sdk_consume_time_cost".
        return String.format("%s_%s_%s", BaseEnum.Midware.DMG.name().toLowerCase(), "sdk", originName);
    }
}
