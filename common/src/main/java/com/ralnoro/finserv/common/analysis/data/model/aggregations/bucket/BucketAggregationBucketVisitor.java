/*
 * Visitor over the buckets of six bucket aggregation kinds, with one visit overload per bucket
 * type, each returning a T.
 */
package com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket;

public interface BucketAggregationBucketVisitor<T>
{
    T visit(FilteredBucketAggregation.Bucket aggregation);

    T visit(TermsBucketAggregation.Bucket aggregation);

    T visit(NumericalRangeBucketAggregation.Bucket aggregation);

    T visit(HistogramBucketAggregation.Bucket aggregation);

    T visit(DateHistogramBucketAggregation.Bucket aggregation);

    T visit(DateRangeBucketAggregation.Bucket aggregation);
}
