/*
 * Carries one alert performance report row and maps it to JSON with the codehaus Jackson
 * annotations, where Queue uses the fasterxml ones. Values go in and out through the plain setters
 * and getters, while the JSON names sit on the fields. Output follows a fixed order starting with
 * a constant schema version of 1, and passes through the "enableFields" filter.
 */
package com.ralnoro.finserv.creditfraud.fcm.domain;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.annotate.JsonFilter;

/**
 * The writing ObjectMapper needs a filter provider that knows the "enableFields" id for this class
 * to serialize.
 */
@JsonAutoDetect
@JsonFilter("enableFields")
@JsonPropertyOrder({ "version", "alertCount", "strategyName", "queueName", "actionType", "serviceMethodCode",
})
public class ReportAlertPerformanceImpl implements ReportAlertPerformance {

    /**
     * Rest schema version
     */
    @JsonProperty("version")
    private int restSchemaVersion = 1;

    // Fields are package-private, so code in the same package can also set them without the
    // setters.
    @JsonProperty("alertCount")
    long alertCount;

    @JsonProperty("strategyName")
    String strategyName;

    @JsonProperty("queueName")
    String queueName;

    @JsonProperty("actionType")
    String actionType;

    @JsonProperty("serviceMethodCode")
    String serviceMethodCode;

    @Override
    @JsonIgnore
    public long getAlertCount() {
        return alertCount;
    }

    @Override
    public void setAlertCount(long alertCount) {
        this.alertCount = alertCount;
    }

    @Override
    @JsonIgnore
    public String getStrategyName() {
        return strategyName;
    }

    @Override
    public void setStrategyName(String strategyName) {
        this.strategyName = strategyName;
    }

    @Override
    @JsonIgnore
    public String getQueueName() {
        return queueName;
    }

    @Override
    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    @Override
    @JsonIgnore
    public String getActionType() {
        return actionType;
    }

    @Override
    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    @Override
    @JsonIgnore
    public String getServiceMethodCode() {
        return serviceMethodCode;
    }

    @Override
    public void setServiceMethodCode(String serviceMethodCode) {
        this.serviceMethodCode = serviceMethodCode;
    }

    // Builds a comma-separated name=value list that leaves out the schema version; unset strings
    // print as "null", e.g.
    // alertCount=3,strategyName=S1,queueName=null,actionType=null,serviceMethodCode=null.
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("alertCount=" + alertCount);
        sb.append(",strategyName=" + strategyName);
        sb.append(",queueName=" + queueName);
        sb.append(",actionType=" + actionType);
        sb.append(",serviceMethodCode=" + serviceMethodCode);
        return sb.toString();
    }

}
