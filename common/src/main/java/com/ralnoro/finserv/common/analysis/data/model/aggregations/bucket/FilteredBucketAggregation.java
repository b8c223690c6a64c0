/*
 * Describes a filter aggregation. Unlike the fielded kinds it has no field of its own, only a
 * TermsFilter that decides which documents fall into its single Bucket. Accept, on both the
 * aggregation and the bucket, calls the visitor overload for that class.
 */
package com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket;

import com.ralnoro.finserv.common.analysis.data.model.filters.TermsFilter;

/**
 * A single bucket holding the documents that pass a filter.
 */
public class FilteredBucketAggregation extends BucketAggregation {

    /**
     * Null after the no-argument constructor until it is set.
     */
    private TermsFilter filter;

    public FilteredBucketAggregation() {
    }

    public FilteredBucketAggregation(String name, TermsFilter filter) {
        super(name);
        this.filter = filter;
    }

    public TermsFilter getFilter() {
        return filter;
    }

    public void setFilter(TermsFilter filter) {
        this.filter = filter;
    }

    @Override
    public <T, P> T accept(BucketAggregationVisitor<T, P> visitor, P param) {
        return visitor.visit(this, param);
    }

    /** The one bucket of the filter. */
    public static final class Bucket extends BucketAggregation.Bucket {

        public Bucket() {
        }

        @Override
        public <T> T accept(BucketAggregationBucketVisitor<T> visitor) {
            return visitor.visit(this);
        }
    }
}
