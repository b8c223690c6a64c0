/*
 * Contract for aggregations holding sub-aggregations keyed by string, added one at a time and
 * fetched together or by key.
 */
package com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket;

import com.ralnoro.finserv.common.analysis.data.model.aggregations.Aggregation;

import java.util.Map;

public interface NestableAggregation
{
    void addSubAggregation(Aggregation subAggregation);

    Map<String, Aggregation> getSubAggregations();

    Aggregation getSubAggregation(String key);
}
