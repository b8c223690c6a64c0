/*
 * Describes a date histogram request and its result buckets. Name, field and minimum document
 * count pass up through MinDocCountBucketAggregation, and the interval is kept here. Each accept
 * calls the visitor overload for its own class, so visitors handle every aggregation kind without
 * instanceof checks. Bucket reuses FromToBucket with ComparableDateTime bounds.
 */
package com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket;

import com.ralnoro.finserv.common.analysis.data.model.datetime.ComparableDateTime;
import com.ralnoro.finserv.common.analysis.data.model.datetime.DateTimeInterval;

/**
 * Buckets of one time interval each over a date field.
 */
public class DateHistogramBucketAggregation extends MinDocCountBucketAggregation {

    /**
     * Null after the no-argument constructor until it is set.
     */
    private DateTimeInterval interval;

    public DateHistogramBucketAggregation() {
    }

    public DateHistogramBucketAggregation(String name, String field, long minDocCount, DateTimeInterval interval) {
        super(name, field, minDocCount);
        this.interval = interval;
    }

    public DateTimeInterval getInterval() {
        return interval;
    }

    public void setInterval(DateTimeInterval interval) {
        this.interval = interval;
    }

    @Override
    public <T, P> T accept(BucketAggregationVisitor<T, P> visitor, P param) {
        return visitor.visit(this, param);
    }

    /** One bucket: [from, to). */
    public static final class Bucket extends RangeBuckets.FromToBucket<ComparableDateTime> {

        public Bucket() {
        }

        @Override
        public <T> T accept(BucketAggregationBucketVisitor<T> visitor) {
            return visitor.visit(this);
        }
    }
}
