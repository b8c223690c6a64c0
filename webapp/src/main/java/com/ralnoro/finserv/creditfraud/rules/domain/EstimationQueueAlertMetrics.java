/*
 * Alert counts for one queue: a map from alert type to count, plus their running sum in
 * alertTotal. Both are filled by the caller after construction.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;

class EstimationQueueAlertMetrics {
    @JsonProperty("version")
	private int restSchemaVersion = 1;
    
    public Integer queueId;
    public String queueName;
    public int alertTotal = 0;
    public Map<String, Integer> alerts;

    public EstimationQueueAlertMetrics(Integer queueId, String queueName) {
        this.queueId = queueId;
        this.queueName = queueName;
        
        alerts = new HashMap<String,Integer>();
    }
}
