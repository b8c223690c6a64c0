/*
 * Holds three mutable integer settings with defaults, which setters change in place and the copy
 * constructor snapshots.
 */
package com.ralnoro.finance.fraud.engine.meh.sql;

public class SegmentAsyncUpdateConfig {

    int pollIntervalMillis = 1000;
    int flushThreshold = 100;
    int busyThreshold = 50;

    SegmentAsyncUpdateConfig() {
    }

    /**
     * Copies all three fields, so later setter calls on either instance leave the other unchanged.
     */
    SegmentAsyncUpdateConfig(SegmentAsyncUpdateConfig c) {
        busyThreshold = c.busyThreshold;
	pollIntervalMillis = c.pollIntervalMillis;
        flushThreshold = c.flushThreshold;
    }

    public void setBusyThreshold(int x) {
        busyThreshold = x;
    }

    public void setPollIntervalMillis(int x) {
        pollIntervalMillis = x;
    }

    public void setFlushThreshold(int x) {
        flushThreshold = x;
    }    
    
    @Override
    public String toString() {
        // %,d adds locale grouping separators, e.g. the default 1000 prints as 1,000 in an English
        // locale.
        return String.format("pollIntervalMillis=%,d flushThreshold=%,d busyThreshold=%,d",pollIntervalMillis,flushThreshold,busyThreshold);
    }
}
