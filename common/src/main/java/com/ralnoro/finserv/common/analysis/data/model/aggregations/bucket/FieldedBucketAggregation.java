/*
 * Base class for bucket aggregations bound to one field. It adds the field name and passes the
 * aggregation name up to BucketAggregation through the protected constructor.
 */
package com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket;

/**
 * A bucket aggregation over the values of one field.
 */
public abstract class FieldedBucketAggregation extends BucketAggregation {

    private String field;

    protected FieldedBucketAggregation() {
    }

    protected FieldedBucketAggregation(String name, String field) {
        super(name);
        this.field = field;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }
}
