/*
 * Post-processes parsed aggregation results by walking a bucket aggregation tree with this
 * visitor. Numerical and date range aggregations pass their name and the shared results map to the
 * matching range helper from the parser. Filtered aggregations pass this same visitor down to
 * their bucket sub-aggregations, so ranges nested under filters are reached too. Every visit
 * returns null.
 */
package com.ralnoro.finserv.common.analysis.elasticsearch.json.aggregations.bucket;

import com.ralnoro.finserv.common.analysis.data.model.aggregations.Aggregation;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.BucketAggregation;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.BucketAggregationVisitor;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.DateHistogramBucketAggregation;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.DateRangeBucketAggregation;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.FilteredBucketAggregation;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.HistogramBucketAggregation;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.NumericalRangeBucketAggregation;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.TermsBucketAggregation;

import java.util.Map;

/**
 * Walks the bucket aggregation tree. Terms aggregations are leaves, and filtered ones recurse into
 * their sub-aggregations.
 */
final class BucketAggregationPostProcessor implements BucketAggregationVisitor<Void, Void> {


    /**
     * One map serves the whole walk; each range helper call, nested or not, gets this same
     * instance.
     */
    private final Map<String, Aggregation.Result> results;
    /**
     * Used only for its numerical and date range helpers.
     */
    private final BucketAggregationJsonParser bucketAggregationParser;

    BucketAggregationPostProcessor(Map<String, Aggregation.Result> results, BucketAggregationJsonParser bucketAggregationParser) {
        this.results = results;
        this.bucketAggregationParser = bucketAggregationParser;
    }

    @Override
    public Void visit(TermsBucketAggregation aggregation, Void param) {
        // Nothing to do for terms aggregations.
        return null;
    }

    @Override
    public Void visit(FilteredBucketAggregation aggregation, Void param) {
        // Only bucket sub-aggregations are visited; any other kind is skipped.
        for (Map.Entry<String, Aggregation> entry : aggregation.getSubAggregations().entrySet()) {
            // Recursion reuses this visitor, so filters nested at any depth share the same results
            // map.
            if (entry.getValue() instanceof BucketAggregation) {
                ((BucketAggregation) entry.getValue()).accept(this, null);
            }
        }

        return null;
    }

    @Override
    public Void visit(NumericalRangeBucketAggregation aggregation, Void param) {
        // The aggregation name is all the helper gets to find its entry; whether any processing is
        // needed is decided inside the helper.
        bucketAggregationParser.getNumericalRangeBucketAggregationJson().processLimitsAggregationIfRequired(aggregation.getName(), results);
        return null;
    }

    @Override
    public Void visit(DateRangeBucketAggregation aggregation, Void param) {
        // Same as the numerical case, but through the date range helper.
        bucketAggregationParser.getDateRangeBucketAggregationJson().processLimitsAggregationIfRequired(aggregation.getName(), results);
        return null;
    }

    @Override
    public Void visit(HistogramBucketAggregation aggregation, Void param) {
        // Histograms get no post-processing here.
        return null;
    }

    @Override
    public Void visit(DateHistogramBucketAggregation aggregation, Void param) {
        // Date histograms likewise need no post-processing.
        return null;
    }
}
