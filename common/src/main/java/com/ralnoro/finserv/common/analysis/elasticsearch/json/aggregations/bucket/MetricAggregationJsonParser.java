/*
 * Declares a public class with no fields or methods, only the implicit no-argument constructor.
 */
package com.ralnoro.finserv.common.analysis.elasticsearch.json.aggregations.bucket;

public class MetricAggregationJsonParser {
    
}
