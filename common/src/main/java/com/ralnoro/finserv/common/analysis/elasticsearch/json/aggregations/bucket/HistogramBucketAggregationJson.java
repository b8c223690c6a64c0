/*
 * Writes a numeric histogram aggregation request and parses both its response buckets and its
 * request definition. Writing emits field, interval and min_doc_count in a "histogram" object,
 * followed by sub-aggregations. For each bucket object handed over by the inherited parse loop,
 * parseBucket reads key, doc_count and nested sub-aggregation results; every key becomes a from/to
 * span one interval wide. read rebuilds the model from a "histogram" object, defaulting interval
 * to 50.0 and min_doc_count to 0.
 */
package com.ralnoro.finserv.common.analysis.elasticsearch.json.aggregations.bucket;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.Aggregation;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.BucketAggregation;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.HistogramBucketAggregation;

import java.io.IOException;

public final class HistogramBucketAggregationJson extends MultiBucketAggregationJson {

    void write(HistogramBucketAggregation aggregation, JsonGenerator jg) throws IOException {

        // write "histogram": { ... } block
        jg.writeObjectFieldStart("histogram");

        jg.writeStringField("field", aggregation.getField());

        // The interval is written as a double, so an integral interval of 50 appears as 50.0.
        jg.writeNumberField("interval", aggregation.getInterval().doubleValue());

        jg.writeNumberField("min_doc_count", aggregation.getMinDocCount());

        // end "histogram"
        jg.writeEndObject();

        // sub-aggregations
        writeAggregations(jg, aggregation.getSubAggregations());
    }

    @Override
    protected BucketAggregation.Bucket parseBucket(BucketAggregation aggregation, MetricAggregationJsonParser metricAggregationParser, BucketAggregationJsonParser bucketAggregationParser, JsonParser jp) throws IOException {

        HistogramBucketAggregation.Bucket bucket = new HistogramBucketAggregation.Bucket();

        String fieldName = null;
        // Each token inside the bucket is read up to its closing brace, and fieldName keeps the
        // most recent key so the following value or object can be assigned to it.
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            switch (jp.getCurrentToken()) {
                case FIELD_NAME:
                    fieldName = jp.getCurrentName();
                    break;
                case VALUE_NUMBER_INT:
                    if ("key".equals(fieldName)) {
                        // Integer keys are widened to double so both integer and float keys share
                        // updateBucket.
                        updateBucket(bucket, Long.valueOf(jp.getLongValue()).doubleValue(), (HistogramBucketAggregation) aggregation);  // might throw ClassCastException
                    } else if ("doc_count".equals(fieldName)) {
                        bucket.setHitCount(jp.getLongValue());
                    }
                    break;
                case VALUE_NUMBER_FLOAT:
                    if ("key".equals(fieldName)) {
                        updateBucket(bucket, jp.getDoubleValue(), (HistogramBucketAggregation) aggregation);  // might throw ClassCastException
                    }
                    break;
                case START_OBJECT:
                    // Any nested object is parsed as the sub-aggregation named by the preceding
                    // field; a null result is not stored.
                    Aggregation.Result result = parseAggregation(fieldName, aggregation.getSubAggregations(), metricAggregationParser, bucketAggregationParser, jp);

                    if (result != null) {
                        bucket.getSubAggregations().put(fieldName, result);
                    }
                    break;
                default:
                    break;
            }
        }

        return bucket;
    }

    private void updateBucket(HistogramBucketAggregation.Bucket bucket, double from, HistogramBucketAggregation aggregation) {

        // With key 100 and interval 50 the bucket spans from 100.0 to 150.0 with description
        // "100.0-150.0".
        Double to = from + aggregation.getInterval();

        bucket.setFrom(from);
        bucket.setTo(to);
        bucket.setDescription(from + "-" + to);
    }

    /**
     * Field names are compared case-insensitively, and the "field" value is used as both the
     * aggregation name and its field.
     */
    public HistogramBucketAggregation read(JsonParser jp) throws IOException {

        String fieldName = null;
        Double interval = 50.0;
        long minDocCount = 0;

        String name = null;
        JsonToken currentToken;

        while (jp.nextToken() != JsonToken.END_OBJECT) {
            currentToken = jp.getCurrentToken();

            switch (currentToken) {

                case FIELD_NAME:
                    fieldName = jp.getCurrentName();
                    continue;

                case VALUE_NUMBER_INT:
                case VALUE_NUMBER_FLOAT:
                    if (fieldName.equalsIgnoreCase("interval")) {
                        // getValueAsDouble falls back to 50.0 when the value cannot be read as a
                        // double.
                        interval = jp.getValueAsDouble(50.0);
                        continue;
                    } else if (fieldName.equalsIgnoreCase("min_doc_count")) {
                        minDocCount = jp.getLongValue();
                    }

                    continue;

                case VALUE_STRING:
                    if (fieldName.equalsIgnoreCase("field")) {
                        name = jp.getText();
                    }

                    continue;

                case START_OBJECT:
                default:
                    continue;

            }
        }

        return new HistogramBucketAggregation(name, name, minDocCount, interval);
    }
}
