package com.priberix.arch.sdk.comm;

import java.util.Objects;

/** Stand-in for the arch SDK's BaseID (a resource key with value equality): only the members the DMG SDK calls. */
public class BaseID {

    private String ownership;
    private String projectCode;
    private String appCode;
    private String resourceType;
    private String key;
    private String action;
    private String qualifier;

    public void setOwnership(String ownership) { this.ownership = ownership; }
    public void setProjectCode(String projectCode) { this.projectCode = projectCode; }
    public void setAppCode(String appCode) { this.appCode = appCode; }
    public void setResourceType(String resourceType) { this.resourceType = resourceType; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public void setAction(String action) { this.action = action; }
    public void setQualifier(String qualifier) { this.qualifier = qualifier; }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BaseID)) {
            return false;
        }
        BaseID b = (BaseID) o;
        return Objects.equals(ownership, b.ownership) && Objects.equals(projectCode, b.projectCode)
                && Objects.equals(appCode, b.appCode) && Objects.equals(resourceType, b.resourceType)
                && Objects.equals(key, b.key) && Objects.equals(action, b.action)
                && Objects.equals(qualifier, b.qualifier);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ownership, projectCode, appCode, resourceType, key, action, qualifier);
    }

    @Override
    public String toString() {
        return "BaseID{ownership=" + ownership + ", projectCode=" + projectCode + ", appCode=" + appCode
                + ", resourceType=" + resourceType + ", key=" + key + ", action=" + action
                + ", qualifier=" + qualifier + "}";
    }
}
