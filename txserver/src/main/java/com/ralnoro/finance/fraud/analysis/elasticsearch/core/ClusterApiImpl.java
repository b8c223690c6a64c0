/*
 * Answers cluster questions over the shared REST client: a ping, the node info as JSON or as a
 * summary object, and a health check with a timeout. Each method sends its own request with
 * default options and keeps no state besides the client.
 */
package com.ralnoro.finance.fraud.analysis.elasticsearch.core;

import com.ralnoro.finance.fraud.analysis.elasticsearch.client.RestClients;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.elasticsearch.action.admin.cluster.health.ClusterHealthRequest;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.core.MainResponse;
import org.elasticsearch.common.Strings;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.json.JsonXContent;
import org.springframework.util.Assert;

public class ClusterApiImpl implements ClusterApi {


    private final RestClients.ElasticsearchRestClient client;

    public ClusterApiImpl(RestClients.ElasticsearchRestClient client) {
        Assert.notNull(client, "Client must not be null");
        this.client = client;
    }

    @Override
    public boolean ping() throws IOException {
        return client.rest().ping(RequestOptions.DEFAULT);
    }

    @Override
    public String info() throws IOException {
        MainResponse response = client.rest().info(RequestOptions.DEFAULT);
        // The MainResponse is written through its ToXContent form into a JSON builder with null
        // params, then turned into a string.
        XContentBuilder xContentBuilder = ((ToXContent) response).toXContent(JsonXContent.contentBuilder(),null);
        String json = Strings.toString(xContentBuilder);
        return json;
    }

    @Override
    public InfoSummary infoSummary() throws IOException {
        MainResponse response = client.rest().info(RequestOptions.DEFAULT);
        // One info request is made; the getters and toString read the captured response, so they
        // report values from that moment and send nothing more.
        return new ClusterApi.InfoSummary()
        {
            @Override
            public String getClusterName()
            {
                return response.getClusterName();
            }

            @Override
            public String getClusterUuid()
            {
                return response.getClusterUuid();
            }

            @Override
            public String getNodeName()
            {
                return response.getNodeName();
            }

            @Override
            public String getVersion()
            {
                return response.getVersion().toString();
            }

            @Override
            public String toString()
            {
                // Insertion order is kept, giving {name=..., cluster_name=..., cluster_uuid=...,
                // version.number=...}.
                Map<String, String> ret = new LinkedHashMap<>();
                ret.put("name", response.getNodeName());
                ret.put("cluster_name", response.getClusterName());
                ret.put("cluster_uuid", response.getClusterUuid());

                ret.put("version.number", response.getVersion().toString());
                return ret.toString();
            }
        };
    }

    @Override
    public boolean waitForCluster(HealthStatus status, String timeout, String... indices) throws IOException {

        ClusterHealthRequest request = new ClusterHealthRequest();
        // With indices null or empty, health is asked for the whole cluster.
        if(indices != null && indices.length > 0) request.indices(indices);
        // The timeout is a time string such as "30s", parsed by the request.
        request.timeout(timeout);

        ClusterHealthResponse health = client.rest().cluster().health(request,RequestOptions.DEFAULT);

        if (health != null)
        {
            // A timed-out health call raises IOException naming the current and the requested
            // status; otherwise, a null response included, the method returns true.
            if (health.isTimedOut()) {
                throw new IOException("cluster state is " + health.getStatus().name() + " and not " + status.name() + ", from here on, everything will fail!");
            }
        }

        return true;
    }
}
