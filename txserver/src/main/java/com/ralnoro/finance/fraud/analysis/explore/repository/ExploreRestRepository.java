/*
 * Elasticsearch repository for explore data. It builds its REST client from the given config
 * adapter only when the client is first needed.
 */
package com.ralnoro.finance.fraud.analysis.explore.repository;

import com.ralnoro.finance.fraud.analysis.elasticsearch.IElasticsearchConfigAdapter;
import com.ralnoro.finance.fraud.analysis.elasticsearch.client.RestClients;
import com.ralnoro.finance.fraud.analysis.elasticsearch.core.ElasticsearchRestTemplate;
import com.ralnoro.finserv.common.analysis.elasticsearch.DefaultElasticSearchRepository;
import com.ralnoro.finserv.common.analysis.elasticsearch.ICustomApi;

public class ExploreRestRepository extends DefaultElasticSearchRepository {

    private final IElasticsearchConfigAdapter adapter;
    private ICustomApi client;

    public ExploreRestRepository(IElasticsearchConfigAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * On the first call, builds a REST template from the adapter and keeps its custom API. Later
     * calls reuse that same instance.
     */
    protected ICustomApi getClient() {
        if (client == null) {
            client = new ElasticsearchRestTemplate(RestClients.create(adapter)).getCustomApi();
        }
        return client;
    }
}
