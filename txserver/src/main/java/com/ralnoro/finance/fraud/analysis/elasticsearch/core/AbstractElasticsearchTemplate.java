/*
 * Holds the five API objects behind ElasticsearchOperations and hands each back through its
 * getter. A subclass must call initialize, as ElasticsearchRestTemplate does in its constructor,
 * or every getter returns null.
 */
package com.ralnoro.finance.fraud.analysis.elasticsearch.core;

public class AbstractElasticsearchTemplate implements ElasticsearchOperations {

    private BulkProcessorApi bulkApi;
    private IndexApi indexApi;
    private SearchApi searchApi;
    private ClusterApi clusterApi;
    private CustomApi customApi;

    @Override
    public BulkProcessorApi getBulkProcessorApi() {
        return bulkApi;
    }

    @Override
    public IndexApi getIndexApi() {
        return indexApi;
    }

    @Override
    public ClusterApi getClusterApi() {
        return clusterApi;
    }

    @Override
    public SearchApi getSearchApi() {
        return searchApi;
    }

    @Override
    public CustomApi getCustomApi() {
        return customApi;
    }

    /**
     * Stores the given objects as they are, nulls included; a later call replaces all five at
     * once.
     */
    protected void initialize(BulkProcessorApi bulkProcessorApi, IndexApi indexApi, SearchApi searchApi, ClusterApi clusterApi,CustomApi customApi) {
        this.bulkApi = bulkProcessorApi;
        this.indexApi = indexApi;
        this.searchApi = searchApi;
        this.clusterApi = clusterApi;
        this.customApi = customApi;

    }

}
