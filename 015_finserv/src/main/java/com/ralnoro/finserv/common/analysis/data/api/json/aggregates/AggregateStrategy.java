package com.ralnoro.finserv.common.analysis.data.api.json.aggregates;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

/**
 * a generic strategy to aggregate records, currently maps and arrays.
 */
public interface AggregateStrategy {
	/**
	 * merge values (sum, average...) for elements in a map.
	 */
	public JsonNode aggregate(JsonNode mainItem, JsonNode updateItem);

	/**
	 * merge values (sum, average...) for elements in array.
	 */
	public ArrayNode aggregate(ArrayNode mainItem, ArrayNode updateItem);

}
