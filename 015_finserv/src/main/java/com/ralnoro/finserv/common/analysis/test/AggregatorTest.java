/*
 * Loads two JSON trees from the classpath, merges them with an Aggregator and prints the result.
 * Merge rules are keyed by field name and are registered with addStrategy before aggregate runs.
 * Each field gets its own rule: "match" uses a sum rule and "total" uses a max rule.
 */
package com.ralnoro.finserv.common.analysis.test;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralnoro.finserv.common.analysis.data.api.json.aggregates.Aggregator;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class AggregatorTest {

	public static void main(String[] args) throws JsonProcessingException, IOException {
		
		
		Aggregator agg = new Aggregator();
		// "items" and "children" use the same rule type, but each key gets its own instance.
		agg.addStrategy("items", new Aggregator.AppendUniqueObjectArrayMergeRule());
		agg.addStrategy("children", new Aggregator.AppendUniqueObjectArrayMergeRule());
		agg.addStrategy("items3", new Aggregator.AppendOnlyObjectArrayMergeRule());
		agg.addStrategy("match", new Aggregator.SumLongValueMergeRule());
		agg.addStrategy("total", new Aggregator.MaxLongValueMergeRule());
		
		ObjectMapper mapper = new ObjectMapper();
		// A relative resource name resolves against this class's package, so main.json and
		// update.json must sit in the same package directory on the classpath.
		InputStream mainStream = AggregatorTest.class.getResourceAsStream("main.json");
		InputStream updateStream = AggregatorTest.class.getResourceAsStream("update.json");
		JsonNode mainNode = mapper.readTree(mainStream);
		JsonNode updateNode = mapper.readTree(updateStream);
		System.out.println(agg.aggregate(mainNode, updateNode));
		
		// Both streams are closed only after both trees have been parsed.
		mainStream.close();
		updateStream.close();
		System.exit(0);
		
		
		HashMap x = new HashMap();
		x.put("k1", "v1");
		x.put("k2", "v2");
		x.put("k3", new String[]{"v3a", "v3b", "v3c"});
		x.put("k4", new String[]{"v4a", "v4b", "v4c"});
		
		HashMap y = new HashMap();
		y.put("k1", "v1");
		y.put("k2", "v2X");
		y.put("k3", new String[]{"v3a", "v3b", "v3c"});
		y.put("k4", new String[]{"v4aX", "v4bX", "v4cX"});
		y.put("k5", new String[]{"v5aX", "v5bX", "v5cX"});
		
		
		Map mergeJSONMap = agg.aggregate(x, y);
		System.out.println(mergeJSONMap);
		
	}

}
