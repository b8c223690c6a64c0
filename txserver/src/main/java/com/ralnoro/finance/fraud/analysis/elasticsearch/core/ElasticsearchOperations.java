/*
 * Gives callers one getter for each of the five API groups.
 */
package com.ralnoro.finance.fraud.analysis.elasticsearch.core;

public interface ElasticsearchOperations {
    BulkProcessorApi getBulkProcessorApi();
    IndexApi getIndexApi();
    ClusterApi getClusterApi();
    SearchApi getSearchApi();
    CustomApi getCustomApi();
}
