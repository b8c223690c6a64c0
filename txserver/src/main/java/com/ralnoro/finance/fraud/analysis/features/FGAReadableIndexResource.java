/*
 * Readable Elasticsearch index resource for feature data. It also keeps the index configuration
 * typed as an Elasticsearch config adapter.
 */
package com.ralnoro.finance.fraud.analysis.features;

import com.ralnoro.finance.fraud.analysis.elasticsearch.ESReadableIndexResource;
import com.ralnoro.finance.fraud.analysis.elasticsearch.IElasticsearchConfigAdapter;
import com.ralnoro.finance.fraud.analysis.index.IndexConfigAdapter;

import java.io.Serializable;

public class FGAReadableIndexResource<V, PK extends Serializable> extends ESReadableIndexResource<V, PK> {

    private final IElasticsearchConfigAdapter cfg;
    public FGAReadableIndexResource(String schemaName, String name, IndexConfigAdapter config,
            Class<V> cls) {
        super(schemaName, name, config, cls);
        // The cast requires config to also implement IElasticsearchConfigAdapter. Otherwise
        // construction throws ClassCastException.
        cfg = (IElasticsearchConfigAdapter) config;
    }


}
