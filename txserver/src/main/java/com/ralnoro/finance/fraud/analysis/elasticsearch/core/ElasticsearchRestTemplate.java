/*
 * Builds all five API objects on one shared REST client and tracks whether that client is open.
 */
package com.ralnoro.finance.fraud.analysis.elasticsearch.core;

import com.ralnoro.finance.fraud.analysis.elasticsearch.client.RestClients;

import java.io.IOException;

import org.springframework.util.Assert;

public class ElasticsearchRestTemplate extends AbstractElasticsearchTemplate {

    private final RestClients.ElasticsearchRestClient client;
    private boolean open = false;

    public ElasticsearchRestTemplate(RestClients.ElasticsearchRestClient client) {
        Assert.notNull(client, "Client must not be null!");
        this.client = client;
        this.initialize(new BulkProcessorApiImpl(this.client),new IndexApiImpl(this.client), new SearchApiImpl(this.client), new ClusterApiImpl(this.client), new CustomApiImpl(this.client));
        this.open = true;
    }

    public boolean isOpen()
    {
        return open;
    }

    /**
     * Closes the shared client that every API object built in the constructor still uses, and
     * marks the template closed; nothing reopens it.
     */
    public void close() throws IOException
    {
        client.close();
        this.open = false;
    }

}
