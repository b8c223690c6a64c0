/*
 * Parses a single-bucket aggregation response object into a result holding exactly one bucket,
 * whose type each subclass supplies through createBucket.
 */
package com.ralnoro.finserv.common.analysis.elasticsearch.json.aggregations.bucket;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.Aggregation;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.BucketAggregation;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public abstract class SingleBucketAggregationJson extends BucketAggregationJson {

    protected abstract BucketAggregation.Bucket createBucket();

    /**
     * Parse a single bucket, which has the following structure:
     * <p/>
     * <pre>
     *    {
     *      "key": "dtf",
     *      "doc_count": 51576
     *    }
     * </pre>
     */
    BucketAggregation.Result parse(BucketAggregation aggregation, MetricAggregationJsonParser metricAggregationParser, BucketAggregationJsonParser bucketAggregationParser, JsonParser jp) throws IOException {

        final BucketAggregation.Bucket bucket = createBucket();
        String fieldName = null;
        while (jp.nextToken() != JsonToken.END_OBJECT) {

            // Only doc_count and nested sub-aggregation objects are read; "key" and other fields
            // are passed over.
            switch (jp.getCurrentToken()) {


                case FIELD_NAME:
                    fieldName = jp.getCurrentName();
                    break;

                case VALUE_NUMBER_INT:
                    if ("doc_count".equals(fieldName)) {
                        bucket.setHitCount(jp.getLongValue());
                    }
                    break;
                // A nested object is parsed as the sub-aggregation named by the preceding field,
                // and a null result is not stored.
                case START_OBJECT:
                    final Aggregation.Result result = parseAggregation(fieldName, aggregation.getSubAggregations(), metricAggregationParser, bucketAggregationParser, jp);
                    if (result != null) {
                        bucket.getSubAggregations().put(fieldName, result);
                    }
                    break;
            }
        }

        // The lone bucket is wrapped in a list, so the result has the same shape as a multi-bucket
        // one.
        final List<BucketAggregation.Bucket> buckets = new LinkedList<BucketAggregation.Bucket>();
        buckets.add(bucket);

        return new BucketAggregation.Result(buckets);
    }
}
