/*
 * Declares a fluent Elasticsearch client facade in which most operations return ClientAPI so calls
 * can be chained. It covers setup from either an existing ElasticsearchClient or Settings, each
 * paired with an IngestMetric. It also covers single and bulk document operations with tunable
 * batch limits, index and mapping creation, alias resolution and switching, retention, and cluster
 * health and recovery waits. Failures can be queried through hasThrowable and getThrowable.
 */
package com.ralnoro.finance.fraud.analysis.elasticsearch.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.ElasticsearchClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.common.unit.TimeValue;
import org.joda.time.Period;

public
interface ClientAPI
    extends ClientParameters

{

    /**
     * One overload wraps a client the caller already holds, and the other is built from Settings;
     * both may throw IOException and return the instance for chaining.
     */
    ClientAPI
    init(ElasticsearchClient newClient, IngestMetric _ingestMetric)
        throws IOException
    ;
    ClientAPI
    init(Settings s, IngestMetric _ingestMetric)
        throws IOException
    ;
    ElasticsearchClient
    client();


    ClientAPI
    index(String indexName, String type, String id, String source);

    ClientAPI
    delete(String indexName, String type, String id);

    ClientAPI
    update(String indexName, String type, String id, String source);

    /**
     * These bulk limits cap actions per request, concurrent requests and bytes per request, and
     * set a time interval for flushing pending actions.
     */
    ClientAPI
    maxActionsPerRequest(int actions);

    ClientAPI
    maxConcurrentRequests(int concurrentRequests);

    ClientAPI
    maxVolumePerRequest(ByteSizeValue maxVolumePerRequest);

    ClientAPI
    flushIngestInterval(TimeValue deadline);

    void
    mapping(String name, InputStream in)
            throws IOException
    ;

    void
    mapping(String name, String json)
            throws IOException
    ;

    void
    putMapping(String index);

    void
    updateMappings(String index, Settings svalues);

    ClientAPI
    newIndex(String index);

    ClientAPI
    newIndex(String index, String mappingName, InputStream mapping,InputStream settings) throws IOException;

    ClientAPI
    newIndex(String index, Settings settings, Map<String, String> mapping);

    ClientAPI
    newMapping(String index, String type, Map<String, Object> mapping);

    ClientAPI
    deleteIndex(String indexName);

    /**
     * Takes two refresh intervals in seconds, named for the start and the stop of a bulk phase on
     * the index; stopBulk takes only the index name.
     */
    ClientAPI
    startBulk(String index, long startRefreshIntervalSeconds, long stopRefreshIntervalSeconds)
            throws IOException;


    ClientAPI
    stopBulk(String index)
            throws IOException;

    ClientAPI
    bulkIndex(IndexRequest indexRequest);

    ClientAPI
    bulkDelete(DeleteRequest deleteRequest);

    ClientAPI
    bulkUpdate(UpdateRequest updateRequest);

    ClientAPI
    flushIngest();

    /**
     * Callers must handle both an interrupted wait and a failed request, since either exception
     * can be thrown.
     */
    ClientAPI
    waitForResponses(TimeValue timeout)
            throws InterruptedException, ExecutionException;

    void
    refreshIndex(String index);

    void
    flushIndex(String index);

    int
    updateReplicaLevel(String index, int level)
            throws IOException;

    void
    waitForCluster(String status, TimeValue timeout)
            throws IOException;

    String
    healthColor();

    int
    waitForRecovery(String index)
            throws IOException;

    String
    resolveAlias(String index);


    String
    resolveMostRecentIndex(String alias);


    /**
     * Map of "index" to "filter" for aliases
     * @param alias
     * @return
     */
    Map<String,String>
    getAliasFilters(String alias);



    void
    switchAliases(String index, String fullIndexName,List<String> oldIndices);

    /**
     * This overload lets an IndexAliasAdder add extra aliases, for example ones with filters, to
     * the request builder during the switch.
     */
    void
    switchAliases(String index, String fullIndexName,List<String> oldIndices,IndexAliasAdder extraAliasAdder);

    /**
     * Retention is given both as a time period and as a count of versions to keep.
     */
    void performRetentionPolicy(String tenantId,String aliasName,Period timeBasedRetentionPeriod,int versionedRetention);

    Long mostRecentDocument(String index) throws IOException;
    /**
     * Errors can be polled here and read through getThrowable instead of being received as
     * exceptions.
     */
    boolean
    hasThrowable();

    Throwable
    getThrowable();

    void
    shutdown();


}
