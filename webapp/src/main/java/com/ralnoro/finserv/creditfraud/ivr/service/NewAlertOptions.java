/*
 * Carries the criteria for fetching new IVR alerts in package-visible fields, which getNewAlerts
 * reads directly, with plain getters and setters around them.
 */
package com.ralnoro.finserv.creditfraud.ivr.service;

public class NewAlertOptions {

//~ Instance/static variables /////////////////////////////////////////////////////////////

    Long strategyID;
    String strategyName;
    /**
     * getNewAlerts uses 1 when this is null or below 1, and asks each later queue only for the
     * alerts still needed to reach it.
     */
    Integer maxAlerts = 1;
    /**
     * Passed to the alert query as "1" when true and "0" when false.
     */
    Boolean suppressAlertData = false;

//~ Methods ///////////////////////////////////////////////////////////////////////////////

    public Long getStrategyID() {
        return strategyID;
    }

    public void setStrategyID(Long strategyID) {
        this.strategyID = strategyID;
    }

    public String getStrategyName() {
        return strategyName;
    }

    public void setStrategyName(String strategyName) {
        this.strategyName = strategyName;
    }

    public Integer getMaxAlerts() {
        return maxAlerts;
    }

    public void setMaxAlerts(Integer maxAlerts) {
        this.maxAlerts = maxAlerts;
    }

    public Boolean getSuppressAlertData() {
        return suppressAlertData;
    }

    public void setSuppressAlertData(Boolean suppressAlertData) {
        this.suppressAlertData = suppressAlertData;
    }
}
