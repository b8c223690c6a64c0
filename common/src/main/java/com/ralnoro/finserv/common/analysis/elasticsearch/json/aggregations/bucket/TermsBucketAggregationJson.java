/*
 * Reads a terms aggregation definition from JSON, writes one back out, and turns each bucket of a
 * terms aggregation response into a TermsBucketAggregation.Bucket. read and parseBucket both walk
 * tokens until the END_OBJECT of the object they start in. They remember the last key seen so that
 * each value token is matched to it. parseBucket hands any nested object to the inherited
 * parseAggregation together with the definition's own sub-aggregations, so bucket results follow
 * the shape of the request.
 */
package com.ralnoro.finserv.common.analysis.elasticsearch.json.aggregations.bucket;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.Aggregation;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.BucketAggregation;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.TermsBucketAggregation;

import java.io.IOException;

public final class TermsBucketAggregationJson extends MultiBucketAggregationJson {

    public TermsBucketAggregation read(final JsonParser jp) throws IOException {
        String fieldName = null;
        // Kept when neither size nor minDocCount appears in the object.
        int size = 100;
        String name = null;
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            switch (jp.getCurrentToken()) {
                case FIELD_NAME:
                    fieldName = jp.getCurrentName();
                    // The first key seen becomes the name, so an object without a field string
                    // still gets one, and a later field value replaces it. For
                    // {"field":"amount","size":10} the name goes from field to amount, and size
                    // ends at 10.
                    if (name == null) {
                        name = fieldName;
                    }
                    break;
                case VALUE_NUMBER_INT:
                    // Both keys write the same variable, so whichever appears last wins.
                    if (fieldName.equals("size") || fieldName.equals("minDocCount")) {
                        size = jp.getIntValue();
                    }
                    break;
                case VALUE_STRING:
                    if (fieldName.equalsIgnoreCase("field")) {
                        name = jp.getText();
                    }
                    break;
                case START_OBJECT:
                    if (fieldName != null && fieldName.equalsIgnoreCase("subAggregations")) {
                        // Sub-aggregations are skipped
                        jp.skipChildren();
                    }
                    break;
            }
        }
        return new TermsBucketAggregation(name, name, size);
    }

    void write(final TermsBucketAggregation aggregation, final JsonGenerator jg) throws IOException {
        // The terms object is closed before the sub-aggregations are written, so they sit beside
        // terms in the enclosing object rather than inside it; the number written under size comes
        // from getMinDocCount.
        jg.writeObjectFieldStart("terms");
        jg.writeStringField("field", aggregation.getField());
        jg.writeNumberField("size", aggregation.getMinDocCount());
        jg.writeEndObject();
        writeAggregations(jg, aggregation.getSubAggregations());
    }

    @Override
    protected BucketAggregation.Bucket parseBucket(final BucketAggregation aggregation, final MetricAggregationJsonParser metricAggregationParser, final BucketAggregationJsonParser bucketAggregationParser, final JsonParser jp) throws IOException {
        final TermsBucketAggregation.Bucket bucket = new TermsBucketAggregation.Bucket();
        String fieldName = null;
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            switch (jp.getCurrentToken()) {
                case FIELD_NAME:
                    fieldName = jp.getCurrentName();
                    break;
                case VALUE_NUMBER_INT:
                    // The term keeps the JSON type of the key: a long for integers, a String for
                    // strings and a double for decimals.
                    if ("key".equals(fieldName)) {
                        bucket.setTerm(jp.getLongValue());
                    } else if ("doc_count".equals(fieldName)) {
                        bucket.setHitCount(jp.getLongValue());
                    }
                    break;
                case VALUE_STRING:
                    if ("key".equals(fieldName)) {
                        bucket.setTerm(jp.getText());
                    }
                    break;
                case VALUE_NUMBER_FLOAT:
                    if ("key".equals(fieldName)) {
                        bucket.setTerm(jp.getDoubleValue());
                    }
                    break;
                case START_OBJECT:
                    // Every nested object in a bucket is treated as a sub-aggregation named by its
                    // key and parsed against the definition's sub-aggregations; a null result is
                    // dropped and not stored.
                    final Aggregation.Result result = parseAggregation(fieldName,
                            aggregation.getSubAggregations(),
                            metricAggregationParser,
                            bucketAggregationParser,
                            jp);
                    if (result != null) {
                        bucket.getSubAggregations().put(fieldName, result);
                    }
                    break;
            }
        }

        return bucket;
    }
}
