/*
 * Serializable bean of flags that selects which kinds of metadata to reload, plus a rule build id.
 * It is marked deprecated and annotated for the 4.2M1 web app.
 */
package com.ralnoro.finance.fraud.engine;

import com.ralnoro.finance.fraud.engine.client.utils.UsedByFsm42M1WebApp;

import java.io.Serializable;

@Deprecated
@UsedByFsm42M1WebApp
public class Reload implements Serializable{
    /**
     * A fixed serialVersionUID keeps earlier serialized forms readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;
    public boolean alertedEntities;
    public boolean queueInfo;
    public boolean resultInfo;
    public boolean xamsTemplate;
    public boolean alertTypes;
    public boolean multiOrgs;
    public boolean rules;
    /**
     * Build id of the rule build to reload, held as an int.
     */
    public int buildId;

    /**
     * alertTypes and multiOrgs have setters but no getters, so readers use the public fields
     * directly.
     */
    public void setAlertTypes(boolean alertTypes) {
        this.alertTypes = alertTypes;
    }

    public void setMultiOrgs(boolean multiOrgs) {
        this.multiOrgs = multiOrgs;
    }

    public Reload() {
    }

    public boolean isAlertedEntities() {
        return alertedEntities;
    }

    public void setAlertedEntities(boolean alertedEntities) {
        this.alertedEntities = alertedEntities;
    }

    public boolean isQueueInfo() {
        return queueInfo;
    }

    public void setQueueInfo(boolean queueInfo) {
        this.queueInfo = queueInfo;
    }

    public boolean isResultInfo() {
        return resultInfo;
    }

    public void setResultInfo(boolean resultInfo) {
        this.resultInfo = resultInfo;
    }

    public boolean isRules() {
        return rules;
    }

    public void setRules(boolean rules) {
        this.rules = rules;
    }

    public int getBuildId() {
        return buildId;
    }

    public void setBuildId(int buildId) {
        this.buildId = buildId;
    }

    public boolean isXamsTemplate() {
        return xamsTemplate;
    }

    public void setXamsTemplate(boolean xamsTemplate) {
        this.xamsTemplate = xamsTemplate;
    }
}
