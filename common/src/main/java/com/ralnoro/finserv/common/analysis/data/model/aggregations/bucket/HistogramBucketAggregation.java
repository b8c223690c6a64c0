/*
 * Describes a numeric histogram. Name, field and minimum document count come through
 * MinDocCountBucketAggregation, and the interval sets the bucket width. Bucket keeps Double from
 * and to bounds through FromToBucket, and each accept calls the matching visitor overload.
 */
package com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket;

/**
 * Buckets of equal width (interval) over a numeric field.
 */
public class HistogramBucketAggregation extends MinDocCountBucketAggregation {

    /**
     * A boxed Double, so it can be null when no interval is given.
     */
    private Double interval;

    public HistogramBucketAggregation() {
    }

    public HistogramBucketAggregation(String name, String field, long minDocCount, Double interval) {
        super(name, field, minDocCount);
        this.interval = interval;
    }

    public Double getInterval() {
        return interval;
    }

    public void setInterval(Double interval) {
        this.interval = interval;
    }

    @Override
    public <T, P> T accept(BucketAggregationVisitor<T, P> visitor, P param) {
        return visitor.visit(this, param);
    }

    /** One bucket: [from, to). */
    public static final class Bucket extends RangeBuckets.FromToBucket<Double> {

        public Bucket() {
        }

        @Override
        public <T> T accept(BucketAggregationBucketVisitor<T> visitor) {
            return visitor.visit(this);
        }
    }
}
