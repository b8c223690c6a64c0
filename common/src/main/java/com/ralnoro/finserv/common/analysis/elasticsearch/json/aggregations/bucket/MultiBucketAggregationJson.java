/*
 * Shared response parsing for aggregations that return a "buckets" array. parse walks the
 * aggregation's result object, keeps sum_other_doc_count (0 when absent) and passes the "buckets"
 * array to parseBuckets. parseBuckets calls the subclass's parseBucket once for each object
 * element, in array order. Other arrays are skipped, and the result combines the bucket list with
 * the other count.
 */
package com.ralnoro.finserv.common.analysis.elasticsearch.json.aggregations.bucket;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.BucketAggregation;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public abstract class MultiBucketAggregationJson extends BucketAggregationJson {

    private static final String BUCKETS = "buckets";

    BucketAggregation.Result parse(BucketAggregation aggregation, MetricAggregationJsonParser metricAggregationParser, BucketAggregationJsonParser bucketAggregationParser, JsonParser jp) throws IOException {

        List<BucketAggregation.Bucket> buckets = new LinkedList<>();

        String fieldName = null;
        int otherCount = 0;

        while (jp.nextToken() != JsonToken.END_OBJECT) {
            if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {

                fieldName = jp.getCurrentName();

            } else if (jp.getCurrentToken() == JsonToken.VALUE_NUMBER_INT) {

                if ("sum_other_doc_count".equals(fieldName)) {
                    // Only integer tokens under this name are used; any other number field is
                    // ignored.
                    otherCount = jp.getIntValue();
                }
            } else if (jp.getCurrentToken() == JsonToken.START_ARRAY) {

                if (BUCKETS.equals(fieldName)) {
                    parseBuckets(buckets, aggregation, metricAggregationParser, bucketAggregationParser, jp);
                } else {
                    // swallow this - not interested
                    jp.skipChildren();
                }
            }
        }

        return new BucketAggregation.Result(buckets).setOtherCount(otherCount);
    }

    private void parseBuckets(List<BucketAggregation.Bucket> buckets, BucketAggregation aggregation, MetricAggregationJsonParser metricAggregationParser, BucketAggregationJsonParser bucketAggregationParser, JsonParser jp) throws IOException {

        // Only object elements become buckets; any other element in the array is passed over.
        while (jp.nextToken() != JsonToken.END_ARRAY) {
            if (jp.getCurrentToken() == JsonToken.START_OBJECT) {

                BucketAggregation.Bucket bucket = parseBucket(aggregation, metricAggregationParser, bucketAggregationParser, jp);

                buckets.add(bucket);
            }
        }
    }

    /**
     * Called with the parser on a bucket's START_OBJECT, and it must consume tokens up to the
     * matching END_OBJECT, because parseBuckets continues from wherever the parser is left.
     */
    protected abstract BucketAggregation.Bucket parseBucket(BucketAggregation aggregation, MetricAggregationJsonParser metricAggregationParser, BucketAggregationJsonParser bucketAggregationParser, JsonParser jp) throws IOException;
}
