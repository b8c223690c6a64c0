/*
 * Owns the bulk transport client for one Elasticsearch-backed index resource and manages its life
 * cycle. open builds the client once, using configuration values with defaults. It then replaces
 * the index template, pushes new field mappings when a template already existed, and waits up to
 * 30 seconds for yellow cluster health. ESWritableIndexDAO takes the client through getClientAPI
 * and queues writes on it. close flushes that queue, waits up to 60 seconds, ends bulk mode,
 * refreshes, shuts the client down and clears it, which lets a later open build a fresh client.
 * The commits do nothing, because writes travel only through the bulk client.
 */
package com.ralnoro.finance.fraud.analysis.elasticsearch;

import com.ralnoro.finance.fraud.analysis.elasticsearch.client.ClientAPI;
import com.ralnoro.finance.fraud.analysis.elasticsearch.client.ClientBuilder;
import com.ralnoro.finance.fraud.txserver.index.IndexConfiguration;
import com.ralnoro.finance.fraud.txserver.index.IndexException;
import com.ralnoro.finance.fraud.txserver.index.IndexResource;
import com.ralnoro.finance.fraud.txserver.index.WritableIndexResource;
import com.ralnoro.finance.fraud.txserver.index.lucene.LuceneField;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.log4j.Logger;
import org.elasticsearch.action.admin.indices.template.delete.DeleteIndexTemplateAction;
import org.elasticsearch.action.admin.indices.template.delete.DeleteIndexTemplateRequestBuilder;
import org.elasticsearch.action.admin.indices.template.delete.DeleteIndexTemplateResponse;
import org.elasticsearch.action.admin.indices.template.get.GetIndexTemplatesAction;
import org.elasticsearch.action.admin.indices.template.get.GetIndexTemplatesRequestBuilder;
import org.elasticsearch.action.admin.indices.template.get.GetIndexTemplatesResponse;
import org.elasticsearch.action.admin.indices.template.put.PutIndexTemplateAction;
import org.elasticsearch.action.admin.indices.template.put.PutIndexTemplateRequestBuilder;
import org.elasticsearch.action.admin.indices.template.put.PutIndexTemplateResponse;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.ToXContent;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.joda.time.Period;

/**
 * Write to Elasticsearch index
 */
public class ESWritableIndexResource<V, PK extends Serializable>
        extends WritableIndexResource<V, PK> {

    /**
     * logger
     */
    private static final Logger logger = Logger.getLogger(ESWritableIndexResource.class);

    /**
     * {@link ClientAPI}
     */
    private ClientAPI clientAPI;

    /**
     * {@link ElasticsearchConfiguration}
     */
    private ElasticsearchConfiguration cfg;

    /**
     * index name
     */
    private String index;

    /**
     * Constructor
     * 
     * @param tableName
     *            table name
     * @param name
     *            suggested name of index
     * @param config
     *            index creation information
     * @param clazz
     *            value class
     */
    public ESWritableIndexResource(String tableName, String name, IndexConfiguration config,
            Class<V> clazz) {
        super(tableName, name, config, clazz);
        // The cast throws ClassCastException unless the configuration is an
        // ElasticsearchConfiguration. Every connection and template setting used by open is read
        // from it.
        cfg = (ElasticsearchConfiguration) config;
    }

    /**
     * Prepare for usage
     * 
     * @return this
     * @throws IndexException
     *             Index exception so IndexDAO will throw
     */
    @Override
    public IndexResource<V, PK> open() throws IndexException {

        // The client is built only on the first open, or after close has cleared it, so repeated
        // opens reuse one connection. Each argument passed to a getter is the default used when
        // the configuration is silent: cluster "elasticsearch" and port 9300, for example.
        if (clientAPI == null) {
            Settings.Builder settingsBuilder = Settings.settingsBuilder()
                    .put("cluster.name", cfg.getClusterName("elasticsearch"))
                    .putArray("host", cfg.getHostArray())
                    .put("port", cfg.getRemotePort(9300))
                    .put("sniff", cfg.isSniff(false))
                    .put("autodiscover", cfg.isAutodiscover(false))
                    .put("name", "importer")
                    .put("client.transport.ignore_cluster_name", false)
                    .put("client.transport.ping_timeout",
                            cfg.getClientTransportPingTimeoutAsTimeValue(5L))
                    .put("client.transport.nodes_sampler_interval",
                            cfg.getClientTransportNodesSamplerIntervalAsTimeValue(5L));
            // transport.type is added only when it is configured, which leaves the client's own
            // default otherwise.
            if (cfg.getTransportType() != null) {
                settingsBuilder = settingsBuilder.put("transport.type", cfg.getTransportType());
            }

            // The bulk limits default to 10000 actions per request, "10m" of volume per request
            // and twice the processor count for concurrent requests. On 8 processors, for example,
            // that is 16 concurrent requests.
            clientAPI = ClientBuilder.builder().put(settingsBuilder.build())
                    .put("max_actions_per_request", cfg.getMaxBulkActions(10000))
                    .put("max_concurrent_requests", cfg.getMaxConcurrentBulkRequests(
                            Runtime.getRuntime().availableProcessors() * 2))
                    .put("max_volume_per_request", cfg.getMaxBulkVolume("10m"))
                    .put("flush_interval", cfg.getFlushIntervalAsTimeValue(5L)).toBulkTransportClient();

        }

        // When the wrapper holds no underlying client, open skips the template, mapping and health
        // steps and still returns this, and isOpen then reports false.
        if (clientAPI.client() != null) {

            // Mappings are pushed only when a template already existed. Indices created before the
            // template was replaced do not pick up its new fields, so they need the mapping
            // update.
            boolean updateOnly = createTemplate();

            if (updateOnly) {
                updateMappings();
            }

            try {
                // A cluster that does not reach at least yellow within 30 seconds raises
                // IOException here, and open rethrows it as IndexException.
                clientAPI.waitForCluster("YELLOW", TimeValue.timeValueSeconds(30));
            } catch (IOException e) {
                e.printStackTrace();
                throw new IndexException(e);
            }
        }

        return this;
    }

    @SuppressWarnings("unused")
    private void createIndex(Settings settings, String indexType, String indexName)
            throws Exception {
        if (indexName == null) {
            return;
        }
        if (clientAPI.client() != null) {
            try {
                clientAPI.waitForCluster("YELLOW", TimeValue.timeValueSeconds(30));
                // get index settings
                Settings indexSettings = settings.getAsSettings("explore.index.index_settings");
                logger.info(indexSettings.getAsMap());
                // get type mapping
                Map<String, String> mappings = new HashMap<String, String>();
                if (indexType != null) {
                    Settings typeMapping = settings.getAsSettings("explore.index.type_mapping");
                    XContentBuilder builder = XContentFactory.jsonBuilder();
                    builder.startObject();
                    typeMapping.toXContent(builder, ToXContent.EMPTY_PARAMS);
                    builder.endObject();
                    mappings.put(indexType, builder.string());
                }
                // create the index with settings
                logger.info("creating index {} type {} with mapping {} " + indexName + ","
                        + indexType + "," + mappings);
                clientAPI.newIndex(indexName, indexSettings, mappings);
                logger.info("index created");
                long startRefreshInterval =
                        indexSettings.getAsTime("bulk." + indexName + ".refresh_interval.start",
                                TimeValue.timeValueMillis(-1)).getMillis();
                long stopRefreshInterval =
                        indexSettings.getAsTime("bulk." + indexName + ".refresh_interval.stop",
                                indexSettings.getAsTime("index.refresh_interval",
                                        TimeValue.timeValueSeconds(1)))
                                .getMillis();

                logger.info("start bulk mode, refresh at start = {}, refresh at stop = {} "
                        + startRefreshInterval + "," + stopRefreshInterval);
                clientAPI.startBulk(indexName, startRefreshInterval, stopRefreshInterval);
            } catch (Exception e) {
                if (settings.getAsBoolean("ignoreindexcreationerror", false)) {
                    logger.warn("index creation error, but configured to ignore", e);
                } else {
                    throw e;
                }
            }
        }
    }

   /**
    * Creates the index template, replacing an existing one of the same name
    * 
    * @return true if a template already existed, false otherwise
    */
    private boolean createTemplate()

    {
        // Each request blocks on actionGet, so a failed get, delete or put escapes open as an
        // unchecked exception instead of an IndexException.
        boolean isUpdate = false;
        if (clientAPI.client() == null) {
            return isUpdate;
        }
        Settings templateSettings = cfg.getTemplateSettings();
        // The whole template settings tree supplies the template's name, its index pattern under
        // "template" and, through the structured map, the body that is sent.
        String templateName = templateSettings.get("name");
        GetIndexTemplatesRequestBuilder getBuilder =
                clientAPI.client().prepareExecute(GetIndexTemplatesAction.INSTANCE);
        getBuilder.request().names(templateName);
        GetIndexTemplatesResponse getIndexTemplate = getBuilder.execute().actionGet();
        // The old template is deleted before the put because setCreate(true) makes the put fail
        // when a template of that name still exists.
        if (!getIndexTemplate.getIndexTemplates().isEmpty()) {
            DeleteIndexTemplateRequestBuilder deleteBuilder =
                    clientAPI.client().prepareExecute(DeleteIndexTemplateAction.INSTANCE);
            deleteBuilder.request().name(templateName);
            DeleteIndexTemplateResponse deleteIndexTemplateResponse =
                    deleteBuilder.execute().actionGet();
            if (!deleteIndexTemplateResponse.isAcknowledged()) {
                // a missing acknowledgement is ignored
            }
            isUpdate = true;
        }
        PutIndexTemplateRequestBuilder builder =
                clientAPI.client().prepareExecute(PutIndexTemplateAction.INSTANCE);
        builder.request().name(templateName);
        builder.request().template(templateSettings.get("template"));
        builder.setCreate(true);
        builder.setSource(templateSettings.getAsStructuredMap());
        PutIndexTemplateResponse updateTemplateSettings = builder.execute().actionGet();
        if (!updateTemplateSettings.isAcknowledged()) {
            // a missing acknowledgement is ignored
        }
        return isUpdate;
    }

    private void updateMappings() {
        if (clientAPI.client() == null) {
            return;
        }
        // A null map means there are no new field types, and nothing is sent.
        Map<String, LuceneField> newExploreFieldTypes = cfg.getNewExploreFieldTypes();

        if (newExploreFieldTypes != null) {
            // The trailing star applies the mapping to every index whose name starts with the
            // configured name. For "tx", for example, that covers both "tx_a" and "tx_b".
            String idxName = cfg.getIndexName() + "*";
            Settings setCfg = cfg.getMappingSettings(newExploreFieldTypes);
            clientAPI.updateMappings(idxName, setCfg);
        }
    }


    private void setIndex(String index) {
        this.index = index;
    }

    @Override
    public void commit() throws IndexException {
        // no-op
    }

    @Override
    public void commit(Map<String, String> commitUserData) throws IndexException {
        // no-op
    }

   /**
    * Close client
    * 
    * @throws IndexException
    *             Index exception
    */
    @Override
    public void close() throws IndexException {

        // Once a close has cleared the client, later calls to close return here, so calling close
        // twice is harmless.
        if (clientAPI == null) {
            return;
        }

        logger.debug("afterFetch: flush");
        try {
            // The queued writes are flushed and awaited first, then bulk mode ends, then the
            // refresh runs. In that order every queued document is sent before refresh makes it
            // searchable. An IOException from the flush or from stopBulk becomes an IndexException
            // and skips the refresh and the shutdown.
            flushIngest();
            logger.debug("afterFetch: stop bulk");
            clientAPI.stopBulk(index);
        } catch (IOException e) {
            throw new IndexException(e.getMessage(), e);
        }
        logger.debug("afterFetch: refresh index");
        clientAPI.refreshIndex(index);
        logger.debug("afterFetch: before client shutdown");
        clientAPI.shutdown();
        // Clearing the field is what makes isOpen false and lets the next open build a new client.
        clientAPI = null;
        logger.debug("afterFetch: after client shutdown");
    }

    /**
     * Flush data
     * 
     * @throws IOException
     *             IOException
     */
    private void flushIngest() throws IOException {

        if (clientAPI == null) {
            return;
        }

        // The flush sends whatever is queued, and the wait then allows up to 60 seconds for
        // outstanding bulk responses.
        clientAPI.flushIngest();
        try {
            clientAPI.waitForResponses(TimeValue.timeValueSeconds(60));
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the caller can still see it. An ExecutionException
            // is only logged, so close goes on to stop bulk mode and shut the client down.
            logger.warn("interrupted while waiting for responses");
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            logger.warn("exception while executing", e);
        }
    }

    @Override
    public void purge(String lastestConcreteIndexName, Period retentionPeriod, int minimumToKeep)
            throws IndexException {
        // The resource name is used as the index pattern for retention, and the client must exist,
        // so this needs open to have run first.
        clientAPI.performRetentionPolicy(getName(), lastestConcreteIndexName, retentionPeriod,
                minimumToKeep);
    }

    /**
     * Returns true only while the wrapper exists and holds an underlying client, so it is false
     * both before open and after close.
     */
    @Override
    public boolean isOpen() {
        // the client is released on close
        return clientAPI != null && clientAPI.client() != null;
    }

    /**
     * returns ClientAPI
     * 
     * @return ClientAPI
     */
    ClientAPI getClientAPI() {
        // Package-private, so ESWritableIndexDAO in the same package can share this client. It
        // returns null before open and after close.
        return clientAPI;
    }

}
