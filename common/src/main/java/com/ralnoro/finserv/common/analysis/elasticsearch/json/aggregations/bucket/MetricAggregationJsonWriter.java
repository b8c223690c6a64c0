/*
 * Declares a public class with no members, so instances carry no state or behaviour.
 */
package com.ralnoro.finserv.common.analysis.elasticsearch.json.aggregations.bucket;

public class MetricAggregationJsonWriter {

}
