/*
 * Holds a parsed search body as plain mutable fields with no defaults: a query string and
 * aggregations keyed by field. Jackson builds it through the SearchRequestPayloadDTODeserializer
 * named in the annotation.
 */
package com.ralnoro.finserv.common.analysis.data.api.requests;

import java.util.Map;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.Aggregation;

/**
 * Body of a search request: a query string and the aggregations to compute, keyed by field.
 */
@JsonDeserialize(using = SearchRequestPayloadDTODeserializer.class)
public class SearchPayloadDTO {

    private String queryString;
    /**
     * Stays null until set. SearchBodyJsonParser sets it only when the body has an aggs or
     * aggregations object, so readers must handle null.
     */
    private Map<String, Aggregation> aggregations;

    public String getQueryString() {
        return queryString;
    }

    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    public Map<String, Aggregation> getAggregations() {
        return aggregations;
    }

    public void setAggregations(Map<String, Aggregation> aggregations) {
        this.aggregations = aggregations;
    }
}
