package com.ralnoro.finserv.common.analysis.data.api.json.aggregates;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

/**
 * Aggregate implementation, overwrite atleast one of the aggregate methods to change their behavior
 */
public class BaseAggregateStrategy implements AggregateStrategy
{
    /**
     * Both defaults return null. A subclass overrides whichever method its field type reaches in
     * Aggregator.
     */
    @Override
    public JsonNode aggregate(final JsonNode mainItem, final JsonNode updateItem) {
        return null;
    }

    @Override
    public ArrayNode aggregate(final ArrayNode mainItem, final ArrayNode updateItem) {
        return null;
    }
}
