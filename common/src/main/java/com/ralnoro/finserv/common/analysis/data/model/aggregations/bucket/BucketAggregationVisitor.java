/*
 * Visitor over the six bucket aggregation types themselves, one overload each, passing a P
 * argument through every call and returning T.
 */
package com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket;

public interface BucketAggregationVisitor<T, P>
{
    T visit(FilteredBucketAggregation aggregation, P param);

    T visit(TermsBucketAggregation aggregation, P param);

    T visit(NumericalRangeBucketAggregation aggregation, P param);

    T visit(HistogramBucketAggregation aggregation, P param);

    T visit(DateHistogramBucketAggregation aggregation, P param);

    T visit(DateRangeBucketAggregation aggregation, P param);
}
