/*
 * Mutable holder for statistics of one field: its name, a term count, and min and max bounds, all
 * filled through setters.
 */
package com.ralnoro.finserv.common.analysis.data.model;

/**
 * Number of distinct values and the smallest and largest value of one field.
 */
public class FieldTermCountDto {

    private String termName;
    /**
     * A primitive, so it reads 0 until set, while min and max stay null.
     */
    private long termCount;
    /**
     * Number lets the bounds carry integral or floating values.
     */
    private Number min;
    private Number max;

    public String getTermName() {
        return termName;
    }

    public void setTermName(String termName) {
        this.termName = termName;
    }

    public long getTermCount() {
        return termCount;
    }

    public void setTermCount(long termCount) {
        this.termCount = termCount;
    }

    public Number getMin() {
        return min;
    }

    public void setMin(Number min) {
        this.min = min;
    }

    public Number getMax() {
        return max;
    }

    public void setMax(Number max) {
        this.max = max;
    }
}
