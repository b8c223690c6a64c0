/*
 * Default strategy whose two methods both return null, so a subclass overrides only the overload
 * it handles.
 */
package com.ralnoro.finserv.common.analysis.data.api.json.aggregates;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

public class BaseAggregateStrategy implements AggregateStrategy {

	@Override
	public JsonNode aggregate(JsonNode mainItem, JsonNode updateItem) {
		return null;
	}

	@Override
	public ArrayNode aggregate(ArrayNode mainItem, ArrayNode updateItem) {
		return null;
	}
}
