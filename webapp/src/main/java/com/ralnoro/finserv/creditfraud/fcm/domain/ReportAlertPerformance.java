/*
 * Declares a serializable report row that pairs an alert count with a strategy name, queue name,
 * action type and service method code, each with a getter and setter; ReportAlertPerformanceImpl
 * supplies the fields and the JSON mapping.
 */
package com.ralnoro.finserv.creditfraud.fcm.domain;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public interface ReportAlertPerformance extends Serializable {

    public long getAlertCount();

    public void setAlertCount(long alertCount);

    public String getStrategyName();

    public void setStrategyName(String strategyName);

    public String getQueueName();

    public void setQueueName(String queueName);

    public String getActionType();

    public void setActionType(String actionType);

    public String getServiceMethodCode();

    public void setServiceMethodCode(String serviceMethodCode);
}
