/*
 * Describes a date range aggregation over one field: a set of date ranges and the accuracy used
 * for their bounds. Bucket pairs each result with its range. Both getters fill in defaults lazily,
 * so neither returns null, even on an object built with the no-argument constructor. Both accept
 * methods call the visitor overload for their own class.
 */
package com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket;

import java.util.LinkedHashSet;
import java.util.Set;

import com.ralnoro.finserv.common.analysis.data.model.datetime.DateTimeAccuracy;
import com.ralnoro.finserv.common.analysis.data.model.range.DateRange;

/**
 * One bucket for each given date range of a field; bounds are sent with the given accuracy.
 */
public class DateRangeBucketAggregation extends FieldedBucketAggregation {

    private Set<DateRange> ranges;
    private DateTimeAccuracy accuracy;

    public DateRangeBucketAggregation() {
    }

    public DateRangeBucketAggregation(String name, String field, Set<DateRange> ranges, DateTimeAccuracy accuracy) {
        super(name, field);
        this.ranges = ranges;
        this.accuracy = accuracy;
    }

    public Set<DateRange> getRanges() {
        // The new LinkedHashSet is stored, not just returned. Ranges added through the returned
        // set are therefore kept, in insertion order.
        if (ranges == null) {
            ranges = new LinkedHashSet<DateRange>();
        }
        return ranges;
    }

    public void setRanges(Set<DateRange> ranges) {
        this.ranges = ranges;
    }

    public DateTimeAccuracy getAccuracy() {
        // With no accuracy given, MILLISECOND is stored and returned. After setAccuracy(null), the
        // next get falls back to it again.
        if (accuracy == null) {
            accuracy = DateTimeAccuracy.MILLISECOND;
        }
        return accuracy;
    }

    public void setAccuracy(DateTimeAccuracy accuracy) {
        this.accuracy = accuracy;
    }

    @Override
    public <T, P> T accept(BucketAggregationVisitor<T, P> visitor, P param) {
        return visitor.visit(this, param);
    }

    /** The bucket of one range. */
    public static final class Bucket extends BucketAggregation.Bucket {

        private DateRange range;

        public Bucket() {
        }

        public DateRange getRange() {
            return range;
        }

        public void setRange(DateRange range) {
            this.range = range;
        }

        @Override
        public <T> T accept(BucketAggregationBucketVisitor<T> visitor) {
            return visitor.visit(this);
        }
    }
}
