package com.ralnoro.finserv.common.analysis.data.model.aggregations;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.BucketAggregation;

/**
 * A named aggregation of a search request. Its outcome in a search response is a {@link Result}.
 * In JSON the kind of aggregation is given by the property "type" (see BucketAggregation).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({ @JsonSubTypes.Type(value = BucketAggregation.class) })
public abstract class Aggregation {

    private String name;

    protected Aggregation() {
    }

    protected Aggregation(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The outcome of one aggregation in a search response.
     */
    public abstract static class Result {
    }
}
