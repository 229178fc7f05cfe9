/*
 * Carries the seven label values for one metric sample (project, app, instance, cluster, zone,
 * flow group and topic) as plain fields, with toLabels flattening them into an ordered list for
 * the metric calls in MetricHolder.
 */
package com.priberix.dmg.sdk4.comm.metrics;

import java.util.ArrayList;
import java.util.List;

public class DmgLabels {
    // 项目code
    private String projectCode;

    // app code
    private String appCode;

    // 机器实例ID
    private String instanceId;

    // 集群code
    private String clusterCode;

    // 分组编码
    private String zoneCode;

    // 流量组code
    private String flowGroupCode;

    // topic
    private String topic;

    public DmgLabels() {

    }

    /**
     * Arguments follow the same order that toLabels emits.
     */
    public DmgLabels(String projectCode, String appCode, String instanceId, String clusterCode, String zoneCode, String flowGroupCode, String topic) {
        this.projectCode = projectCode;
        this.appCode = appCode;
        this.instanceId = instanceId;
        this.clusterCode = clusterCode;
        this.zoneCode = zoneCode;
        this.flowGroupCode = flowGroupCode;
        this.topic = topic;
    }

    public String getProjectCode() {
        return projectCode;
    }

    public void setProjectCode(String projectCode) {
        this.projectCode = projectCode;
    }

    public String getAppCode() {
        return appCode;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getClusterCode() {
        return clusterCode;
    }

    public void setClusterCode(String clusterCode) {
        this.clusterCode = clusterCode;
    }

    public void setZoneCode(String zoneCode) {
        this.zoneCode = zoneCode;
    }

    public String getZoneCode() {
        return zoneCode;
    }

    public String getFlowGroupCode() {
        return flowGroupCode;
    }

    public void setFlowGroupCode(String flowGroupCode) {
        this.flowGroupCode = flowGroupCode;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    /**
     * Returns a new mutable list of exactly seven values, ordered as LabelHelper.labelList names
     * them, so value i belongs to label i; each null field becomes an empty string. MetricHolder
     * appends a group value to the returned list, which leaves this object unchanged.
     */
    public List<String> toLabels() {
        List<String> labels = new ArrayList<String>();
        labels.add(projectCode == null ? "" : projectCode);
        labels.add(appCode == null ? "" : appCode);
        labels.add(instanceId == null ? "" : instanceId);
        labels.add(clusterCode == null ? "" : clusterCode);
        labels.add(zoneCode == null ? "" : zoneCode);
        labels.add(flowGroupCode == null ? "" : flowGroupCode);
        labels.add(topic == null ? "" : topic);
        return labels;
    }
}
