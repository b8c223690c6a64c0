/*
 * Implements SearchApi with one match-all search over every index named prefix-*, returning each
 * hit's source with its id and index added, grouped by document type.
 */
package com.ralnoro.finance.fraud.analysis.elasticsearch.core;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;
import com.ralnoro.finance.fraud.analysis.elasticsearch.client.RestClients;

import java.io.IOException;
import java.util.Map;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.springframework.util.Assert;

/**
 * Executes Elastic Search Search API operations.
 */
public class SearchApiImpl implements SearchApi {

    /** REST client to execute Elastic Search API operations. */
    private final RestClients.ElasticsearchRestClient client;


    /**
     * Rejects a null client at construction, so later calls need no null check.
     */
    public SearchApiImpl(RestClients.ElasticsearchRestClient client) {
        Assert.notNull(client, "Client must not be null");
        this.client = client;
    }


    @Override
    public Multimap<String, Map<String,Object>> getSourcesByType(String index) throws IOException {
        Multimap<String, Map<String,Object>> ret = LinkedListMultimap.create();

        // The pattern matches only suffixed indices; an index named exactly the prefix is not
        // searched.
        SearchRequest request = new SearchRequest(index + "-*");
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        // Only one page of at most 10000 hits is read; further matching documents are not
        // returned.
        searchSourceBuilder.size(10000);
        request.source(searchSourceBuilder);

        SearchResponse searchResponse = client.rest().search(request, RequestOptions.DEFAULT);
        // When there are no hits, the empty multimap is returned.
        if (searchResponse.getHits().getTotalHits().value > 0) {
            for (SearchHit hit : searchResponse.getHits()) {
                Map<String, Object> source = hit.getSourceAsMap();
                // "_id" and "_index" are written into the source map and overwrite any source
                // fields with those names.
                source.put("_id", hit.getId());
                source.put("_index", hit.getIndex());
                // LinkedListMultimap keeps hits in response order under each type key.
                ret.put(hit.getType(), source);
            }
        }

        return ret;
    }

}
