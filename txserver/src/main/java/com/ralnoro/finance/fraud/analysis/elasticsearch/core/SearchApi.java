/*
 * Declares lookup of stored document sources for an index prefix, grouped by document type.
 */
package com.ralnoro.finance.fraud.analysis.elasticsearch.core;

import com.google.common.collect.Multimap;

import java.io.IOException;
import java.util.Map;

/**
 * Executes Elastic Search Search API operations.
 */
public interface SearchApi {

    Multimap<String, Map<String,Object>> getSourcesByType(String index) throws IOException;

}
