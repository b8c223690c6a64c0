/*
 * Collects rule metrics per timestamp string, taken from result maps by valueOf, and turns them
 * into a MetricList. The TreeMap keeps timestamps in string order. Every entry contributes
 * bucketed historical values, and only the last entry supplies the accumulated overall values.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.creditfraud.mapper.dto.metrics.Metric;
import com.ralnoro.finserv.creditfraud.mapper.dto.metrics.MetricList;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.codehaus.jackson.annotate.JsonProperty;

public class RuleCollectedMetrics {

    /**
     * Serialized by Jackson under the JSON name version.
     */
    @JsonProperty("version")
    private int restSchemaVersion = 1;

    private TreeMap<String, RuleMetrics> metricsByTimestamp;

    public RuleCollectedMetrics() {
        metricsByTimestamp = new TreeMap<String, RuleMetrics>();
    }

    /**
     * Creates and stores an empty RuleMetrics the first time a timestamp is seen, so later values
     * for that timestamp merge into the same object.
     */
    public RuleMetrics getRuleMetricsByTimestamp(String timestampStr) {
        RuleMetrics ruleMetrics = metricsByTimestamp.get(timestampStr);
        if (ruleMetrics == null) {
            ruleMetrics = new RuleMetrics();
            metricsByTimestamp.put(timestampStr, ruleMetrics);
        }
        return ruleMetrics;
    }

    /**
     * The greatest key in string order is taken as the overall figures. Returns null when nothing
     * has been collected.
     */
    public RuleMetrics getOverallRuleMetrics() {
        RuleMetrics ret = null;
        Map.Entry<String, RuleMetrics> lastEntry = metricsByTimestamp.lastEntry();
        if (lastEntry != null) {
            ret = lastEntry.getValue();
        }
        return ret;
    }

    public MetricList toMetricList() {
        MetricList ret = new MetricList();
        Map.Entry<String, RuleMetrics> lastEntry = null;
        for (Map.Entry<String, RuleMetrics> entry : metricsByTimestamp.entrySet()) {
            RuleMetrics rms = entry.getValue();
            List<Metric> metricList = RuleMetrics.getBucketedValues(rms);
            ret.addHistoricalMetrics(metricList);
            lastEntry = entry;
        }
        if (lastEntry != null) {
            RuleMetrics rms = lastEntry.getValue();
            List<Metric> metricList = RuleMetrics.getAccumulatedValues(rms);
            ret.addOverallMetrics(metricList);
        }
        return ret;
    }

    /**
     * Merges one result map into ret, or into a new instance when ret is null, so repeated calls
     * with the same ret accumulate several results. The timestamp is the _index value minus its
     * first six characters, the length of rules-, so rules-X gives X. Only keys that name a
     * MetricType are applied.
     */
    public static RuleCollectedMetrics valueOf(Map<String, ?> values, RuleCollectedMetrics ret) {
        if (ret == null) ret = new RuleCollectedMetrics();

        if (values != null) {
            String timestampStr = String.valueOf(values.get("_index"));
            timestampStr = timestampStr.substring("rules-".length());
            RuleMetrics metric = ret.getRuleMetricsByTimestamp(timestampStr);
            for (Map.Entry<String, ?> entry : values.entrySet()) {
                if (RuleMetrics.MetricType.contains(entry.getKey())) {
                    RuleMetrics.MetricType mType = RuleMetrics.MetricType.valueOf(entry.getKey());
                    mType.newRuleMetrics(entry.getValue(), timestampStr, metric);
                }
            }
        }
        return ret;
    }

}
