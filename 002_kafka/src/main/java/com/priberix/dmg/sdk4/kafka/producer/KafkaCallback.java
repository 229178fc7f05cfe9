/*
 * Base class for asynchronous send callbacks: sendAsync calls errorCall or succCall, each of which
 * bumps a counter and then runs the subclass's hook. The counters and success labels must be set
 * through the setters before any completion arrives.
 */
package com.priberix.dmg.sdk4.kafka.producer;

import com.priberix.arch.sdk.comm.metrics.MetricsHelper;
import com.priberix.arch.sdk.comm.metrics.prom.client.Counter;
import com.priberix.dmg.sdk4.kafka.message.KafkaMsg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * @description 发送消息异步回调接口
 */
public abstract class KafkaCallback {

    private Counter succCount;
    private String[] succLabels;
    private Counter errCount;

    /**
     * 错误回调
     */
    public abstract void onError(Exception e);

    /**
     * 成功回调
     */
    public abstract void onSucc(KafkaMsg msgVo);

    /**
     * The error counter is incremented before onError runs, so the metric is recorded even if the
     * hook throws.
     */
    public void errorCall(Exception e) {
        errCount.labels(addErrLabelVal(e.getMessage())).inc();
        onError(e);
    }

    public void succCall(KafkaMsg msgVo) {
        succCount.labels(succLabels).inc();
        onSucc(msgVo);
    }

    public void setSuccCount(Counter succCount) {
        this.succCount = succCount;
    }

    public void setSuccLabels(String[] succLabels) {
        this.succLabels = succLabels;
    }

    public void setErrCount(Counter errCount) {
        this.errCount = errCount;
    }

    /**
     * Error labels are the success labels plus the error text cut to 80 characters; success labels
     * {"a","b"} become {"a","b",msg}.
     */
    private String[] addErrLabelVal(String errInfo) {
        List<String> more = new ArrayList<>();
        more.addAll(Arrays.asList(succLabels));
        more.add(MetricsHelper.truncate(errInfo, 80));
        return more.toArray(new String[0]);
    }
}
