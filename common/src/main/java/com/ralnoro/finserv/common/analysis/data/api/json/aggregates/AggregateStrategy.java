package com.ralnoro.finserv.common.analysis.data.api.json.aggregates;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

/**
 * Aggregate the JSON
 */
public interface AggregateStrategy
{
	/**
	 * aggregate jsons of different structures (e.g. primitive, flat, hierarchical, etc.)
	 */
	JsonNode aggregate(JsonNode main, JsonNode update);

	/**
	 * Merge array of JSON Objects or primitives
	 */
	ArrayNode aggregate(ArrayNode main, ArrayNode update);
}
