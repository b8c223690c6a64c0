/*
 * Writes a filter bucket aggregation as a "filter" object whose body comes from visiting the
 * model's filter with a FilterJsonWriter on the same generator, and then writes its
 * sub-aggregations after that object.
 */
package com.ralnoro.finserv.common.analysis.elasticsearch.json.aggregations.bucket;

import com.fasterxml.jackson.core.JsonGenerator;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.BucketAggregation;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.FilteredBucketAggregation;
import com.ralnoro.finserv.common.analysis.elasticsearch.json.writers.filters.FilterJsonWriter;

import java.io.IOException;

public final class FilteredBucketAggregationJson extends SingleBucketAggregationJson {

    void write(FilteredBucketAggregation aggregation, JsonGenerator jg) throws IOException {

        // write "filter": {...} block
        jg.writeObjectFieldStart("filter");

        // The visitor writes directly into the already opened "filter" object, so the object must
        // stay open until accept returns.
        FilterJsonWriter filterVisitor = new FilterJsonWriter(jg);
        aggregation.getFilter().accept(filterVisitor);

        jg.writeEndObject();

        // write any sub aggregations
        writeAggregations(jg, aggregation.getSubAggregations());
    }

    @Override
    protected BucketAggregation.Bucket createBucket() {

        return new FilteredBucketAggregation.Bucket();
    }
}
