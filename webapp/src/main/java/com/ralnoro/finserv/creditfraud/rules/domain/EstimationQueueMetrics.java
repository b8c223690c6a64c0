/*
 * Builds per-queue alert counts for one estimation from rows of SELECT_SQL, which groups detail
 * alerts by queue and alert type. The constructor reads the result set once and keeps one
 * EstimationQueueAlertMetrics per queue ID in a map. For each row it records that alert type's
 * count and adds it to the queue's total, then copies the map's values into queueMetrics in no set
 * order. The index constants must match the select's column order.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect
public class EstimationQueueMetrics {
    public static final int
        QUEUE_ID_INDEX = 1,
        QUEUE_NAME_INDEX = 2,
        ALERT_TYPE_INDEX = 3,
        ALERT_COUNT_INDEX = 4;

    public static final String SELECT_SQL =
        "select queue_id, queue_name, alert_type, count(*) as alerts" +
        " from RESULTS.DETAIL_ALERT" +
        " group by queue_id, queue_name, alert_type";

    @JsonProperty("version")
	private int restSchemaVersion = 1;
    
    public Integer estimationId;
    public List<EstimationQueueAlertMetrics> queueMetrics = new ArrayList<EstimationQueueAlertMetrics>();

    public EstimationQueueMetrics(Integer estimationId, ResultSet result) throws SQLException {
        Map<Integer, EstimationQueueAlertMetrics> queues = new HashMap<Integer, EstimationQueueAlertMetrics>();

        while (result.next()) {
            Integer queueId = result.getInt(QUEUE_ID_INDEX);
            // A null queue name or alert type makes trim() throw NullPointerException.
            String queueName = result.getString(QUEUE_NAME_INDEX).trim();
            String alertType = result.getString(ALERT_TYPE_INDEX).trim();
            Integer alertCount = result.getInt(ALERT_COUNT_INDEX);
            
            if (!queues.containsKey(queueId)) {
            	queues.put(queueId, new EstimationQueueAlertMetrics(queueId, queueName));
            }
            EstimationQueueAlertMetrics metrics = queues.get(queueId);
        	// If one queue ID appears with two names, the name from the last row read is kept.
        	metrics.queueId = queueId;
        	metrics.queueName = queueName;
            // For example, rows (3, "Q", "A", 5) and (3, "Q", "B", 2) give alerts {A=5, B=2} and
            // alertTotal 7.
            metrics.alerts.put(alertType, alertCount);
            metrics.alertTotal += alertCount;
        }
        
        this.estimationId = estimationId;
        queueMetrics.addAll(queues.values());
    }
}
