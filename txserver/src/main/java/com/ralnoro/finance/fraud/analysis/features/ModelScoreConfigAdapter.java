/*
 * Supplies Elasticsearch connection, index, time-series and pipeline settings for model-score
 * indexing. Most values come from the injected ModelScoreConfiguration, and connection details
 * come from a LocalElasticsearchConfigAdapter. Work runs on two executors: a single-thread pool
 * behind execute(), and an enrichment pool behind invokeAll() that init() must create first.
 * setExploreFieldTypes replaces the explorable field map and keeps the one before it, so
 * getNewExploreFieldTypes and updateMappings send only the keys added since the last replacement.
 * The factories hand out a writable resource and an ESWritableIndexDAO; the readable, facet and
 * doc-value factories return null.
 */
package com.ralnoro.finance.fraud.analysis.features;

import com.ralnoro.finance.fraud.analysis.components.IConfigurable;
import com.ralnoro.finance.fraud.analysis.configuration.ApplicationConfig;
import com.ralnoro.finance.fraud.analysis.configuration.DefaultSchemaFieldTypes;
import com.ralnoro.finance.fraud.analysis.core.es.LocalElasticsearchConfigAdapter;
import com.ralnoro.finance.fraud.analysis.data.model.schema.SchemaField;
import com.ralnoro.finance.fraud.analysis.data.model.schema.SchemaRegistry;
import com.ralnoro.finance.fraud.analysis.elasticsearch.ESWritableIndexDAO;
import com.ralnoro.finance.fraud.analysis.elasticsearch.IElasticsearchConfigAdapter;
import com.ralnoro.finance.fraud.analysis.elasticsearch.core.BulkProcessorApi;
import com.ralnoro.finance.fraud.analysis.elasticsearch.core.IndexApi;
import com.ralnoro.finance.fraud.analysis.index.FacetIndexDAO;
import com.ralnoro.finance.fraud.analysis.index.FacetReadableIndexResource;
import com.ralnoro.finance.fraud.analysis.index.FacetWritableIndexResource;
import com.ralnoro.finance.fraud.analysis.index.IndexConfigAdapter;
import com.ralnoro.finance.fraud.analysis.index.ReadableIndexDAO;
import com.ralnoro.finance.fraud.analysis.index.ReadableIndexResource;
import com.ralnoro.finance.fraud.analysis.index.WritableIndexDAO;
import com.ralnoro.finance.fraud.analysis.index.WritableIndexResource;
import com.ralnoro.finance.fraud.analysis.system.app.Application;
import com.ralnoro.finserv.common.model.domain.FieldType;
import com.ralnoro.finserv.common.model.domain.FieldTypeModel;
import com.ralnoro.finserv.common.model.domain.TypeModel;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.inject.Inject;
import javax.net.ssl.SSLContext;

import org.joda.time.Period;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component and marked Serializable; the executors and field-type maps are
 * transient, so they are not part of the serialized state.
 */
@Component
@ComponentScan
public class ModelScoreConfigAdapter extends IndexConfigAdapter implements IElasticsearchConfigAdapter, Serializable {


    private static final long serialVersionUID = 1751710910552254465L;
    private String indexName;
    private  String type;
    private int enrichmentBulkActions;
    private int enrichmentThreadPoolSize = 1;
    private String stateFileLocation;
    private String timeSeriesInitialLookbackISOPeriod;
    private String timeSeriesRetentionISOPeriod;
    private int timeSeriesRetentionMinToKeep;
    private int queueSize;
    private String timeSeriesISOPeriod;
    private boolean singleQueryStrategy;
    private boolean purge;
    /**
     * Target of all connection-level calls: cluster name, host, URI, timeouts, SSL, enabled flag
     * and server data path.
     */
    private final LocalElasticsearchConfigAdapter localElasticsearchConfigAdapter;
    /**
     * Source of the index, template, bulk, time-series, table and pipeline settings read by the
     * getters below.
     */
    private ApplicationConfig.ModelScoreConfiguration config;
    private List<String> includeExplorableTables;
    private List<String> excludeExplorableTables;
    /**
     * Current explorable field map; stays null until setExploreFieldTypes is first called, and
     * updateTemplate checks for that case.
     */
    private transient Map<String, SchemaField> exploreFieldTypes;
    /**
     * Map that was current before the last setExploreFieldTypes call; while it is null, every
     * current field counts as new.
     */
    private transient Map<String, SchemaField> prevExploreFieldTypes;

    //Set the default thread size for Executor service
    private transient ExecutorService idxPool =  Executors.newFixedThreadPool(1);
    /**
     * Stays null until init() runs, so invokeAll must not be called before init().
     */
    private transient ExecutorService enrichPool;
    private Set<String> overideExploreFields;
    /**
     * The SpEL default #{null} leaves the user name null, rather than empty, when the es.user
     * property is absent; es.pass works the same way.
     */
    @Value("${es.user:#{null}}")
    private String userName;
    @Value("${es.pass:#{null}}")
    private String password;
    @Override
    public String getUserName() {
        return userName;
    }
    @Override
    public String getPassword() {
        return password;
    }

    /**
     * Constructor injection; the registry goes to the parent class, and the previous field map
     * starts as null.
     */
    @Inject
    public ModelScoreConfigAdapter(final SchemaRegistry registry, final LocalElasticsearchConfigAdapter localElasticsearchConfigAdapter, final ApplicationConfig.ModelScoreConfiguration config ) {
        this.prevExploreFieldTypes = null;
        this.config = config;
        this.localElasticsearchConfigAdapter = localElasticsearchConfigAdapter;
        //From parent class
        super.setRegistry(registry);
    }

    @Override
    public void init() {
        // Pool size comes from pipeline enrichThreadSize, the same value
        // getEnrichmentThreadPoolSize reports; Executors.newFixedThreadPool throws
        // IllegalArgumentException when it is zero or negative.
        enrichPool = Executors.newFixedThreadPool(config.getPipeline().getEnrichThreadSize());
    }

    @Override
    public void execute(final Runnable r){
        // The index pool has one thread, so tasks passed here run one at a time in the order
        // submitted.
        idxPool.execute(r);
    }

    @Override
    public <T> List<Future<T>> invokeAll(final Collection<? extends Callable<T>> cbs) throws InterruptedException {
        // Blocks until every callable finishes or fails; each outcome is read from its Future.
        return enrichPool.invokeAll(cbs);
    }

    private LocalElasticsearchConfigAdapter getLocalElasticsearchConfigAdapter() {
        return localElasticsearchConfigAdapter;
    }

    /**
     * Index name
     */
    @Override
    public String getIndexName() {
        // Returns the configured index prefix, which updateMappings also uses as the target index
        // name.
        return config.getElasticsearch().getIndex().getIndexPrefix();
    }

    /**
     * Doc Type
     */
    @Override
    public String getType(){
        return config.getElasticsearch().getIndex().getType();
    }

    /**
     * Get match on Cluster name
     */
    @Override
    public String getClusterName() {
        return getLocalElasticsearchConfigAdapter().getClusterName();
    }

    /**
     * Host of the Elasticsearch instance
     */
    @Override
    public String getHost() {
        return getLocalElasticsearchConfigAdapter().getHost();
    }

    /**
     * Get Server URI
     */
    @Override
    public String getRestURI(boolean protocol) {
        return getLocalElasticsearchConfigAdapter().getRestURI(protocol);
    }


    /**
     * Max docs / bulk ingest
     *
     * @return
     */
    @Override
    public Integer getMaxBulkActions() {
        // Fixed at 10000 documents per bulk request, regardless of configuration.
        return 10000;
    }

    /**
     * Max documents in single set of bulk actions
     * @return
     */

    @Override
    public int getEnrichmentBulkActions(){
        return enrichmentBulkActions;
    }

       /**
     * Thread Pool size
     * @return
     */
    @Override
    public int getEnrichmentThreadPoolSize() {
        // Read from the pipeline config, so it matches the size of the pool built in init().
        return config.getPipeline().getEnrichThreadSize();
    }

    /**
     * Uses the configured state file if it lies under the server data path, else the checkpoint path
     * @return
     */
    @Override
    public File getStateFile() {

        // Uses a substring test, not a prefix test. For example, a location of /data/es/state with
        // server data path /data/es is used as given; a null location or one not containing the
        // path falls back to the checkpoint path.
        if(stateFileLocation != null && stateFileLocation.contains(getServerDataPath())) {
            return new File(stateFileLocation);
        }
        else {
            return new File(config.getCheckpointPath());
        }
    }

    @Override
    public String getTimeSeriesISOPeriod(){
        return config.getTimeseries().getIsoPeriod();
    }


    @Override
    public Period getTimeSeriesISOPeriodAsPeriod(){
        return config.getTimeseries().getIsoPeriodAsPeriod();
    }

    @Override
    public Period getTimeSeriesInitialLookbackISOPeriodAsPeriod(){
        return config.getTimeseries().getLookbackIsoPeriodAsPeriod();
    }

    /**
     * Get how long of model scored data to keep
     * @return
     */
    @Override
    public String getTimeSeriesRetentionISOPeriod(){
        return config.getTimeseries().getRetentionIsoPeriod();
    }

    @Override
    public Period getTimeSeriesRetentionISOPeriodAsPeriod(){
        return config.getTimeseries().getRetentionIsoPeriodAsPeriod();
    }


    /**
     * Minimum number to always retain
     * @return
     */
    @Override
    public int getTimeSeriesRetentionMinToKeep(){
        // Minimum count of time-series entries kept whatever the retention period allows.
        return config.getTimeseries().getMinimumToRetain();
    }

    /**
     * Field mapping
     * @return
     */
    private synchronized Map<String, SchemaField> getExploreFieldTypes() {
        // Collections.unmodifiableMap throws NullPointerException on null, so this needs
        // setExploreFieldTypes to have stored a non-null map.
        return Collections.unmodifiableMap(exploreFieldTypes);
    }

    /**
     * Which fields are NEW as of last check
     * @return
     */
    @Override
    public synchronized Map<String, SchemaField> getNewExploreFieldTypes() {
        // Works on a copy so that removing keys never changes the current map.
        final Map<String, SchemaField> diffedExploreFieldTypes = new HashMap<>(getExploreFieldTypes());
        // Subtracts keys only. With previous {a,b} and current {a,b,c} the result is {c}; a key
        // whose SchemaField changed but whose name stayed the same is not reported.
        if(prevExploreFieldTypes != null) {
            //Remove anything that has been processed previously
            for (String key : prevExploreFieldTypes.keySet()) {
                diffedExploreFieldTypes.remove(key);
            }
        }
        if(diffedExploreFieldTypes.isEmpty()) {
            // Returns null rather than an empty map when nothing is new; updateMappings tests for
            // null.
            return  null;
        }
        else {
            return diffedExploreFieldTypes;
        }
    }

    @Override
    public int getQueueSize() {
        return config.getPipeline().getQueueSize();
    }

    /**
     * Tables with explorable fields
     * @return
     */
    private List<String> getIncludeExplorableTables() {
        return config.getTables().getIncludeDbTables();
    }

    private List<String> getExcludeExplorableTables(){
        return config.getTables().getExcludeDbTables();
    }

    /**
     * Stuff that per rule is explorable
     * @param tableName
     * @return
     */
    @Override
    public boolean isIndexableTable(String tableName) {
        // Table names go through the inherited include/exclude check against the configured
        // database table lists.
        return checkInclusionAndExclusion(tableName, config.getTables().getIncludeDbTables(),
                config.getTables().getExcludeDbTables());
    }

    @Override
    public boolean isSingleQueryStrategy() {
        return singleQueryStrategy;
    }

    @Override
    public boolean isPurge() {
        return purge;
    }

    @Override
    public boolean isCustomFieldIndexable(String fieldName, FieldType fieldType, FieldTypeModel model){
        // Custom fields are matched against the default wildcard field list, with no exclusions.
        final List<String> inclusions = DefaultSchemaFieldTypes.defaultWildcardField;
        final List<String> exclusions = Collections.emptyList();
        return checkCustomFieldIndexable(fieldName, fieldType, model, inclusions, exclusions);
    }
    //==================================================================
    //Not used in this app
    //==================================================================
    /**
     * No Provider
     * @param schemaName
     * @param name
     * @param type
     * @param <V>
     * @param <PK>
     * @return
     */
    @Override
    public <V, PK extends Serializable> ReadableIndexResource<V, PK> newReadableResource(String schemaName, String name, Class<V> type) {
        return null;
    }

    @Override
    public <V, PK extends Serializable> WritableIndexResource<V, PK> newWritableResource(final String schemaName, final String name, final Class<V> type) {
        // Passes this adapter so the resource takes its Elasticsearch settings from here.
        return new FGAWritableIndexResource<>(schemaName, name, this, type);
    }


    @Override
    public <V, PK extends Serializable> WritableIndexDAO<V, PK> newReadWriteIndexDAO(WritableIndexResource<V, PK> resource,
                                                                                     Class<V> type) {
        // Wraps any writable resource, including the one made by newWritableResource, in an
        // Elasticsearch DAO.
        return new ESWritableIndexDAO<>(resource, type);
    }

    /**
     * No Provider
     * @param resource
     * @param type
     * @param <V>
     * @param <PK>
     * @return
     */
    @Override
    public <V, PK extends Serializable> ReadableIndexDAO<V, PK> newReadOnlyIndexDAO(ReadableIndexResource<V, PK> resource,
                                                                                    Class<V> type){
        return null;
    }

    //==================================================================
    //Not used in this App

    @Override
    public <V, PK extends Serializable> FacetReadableIndexResource<V, PK> newTaxoReadableResource(String schemaName, String name,
                                                                                                  Class<V> type) {
        return null;
    }

    /**
     * No Provider
     * @param schemaName
     * @param name
     * @param type
     * @param <V>
     * @param <PK>
     * @return
     */
    @Override
    public <V, PK extends Serializable> FacetWritableIndexResource<V, PK> newTaxoWritableResource(String schemaName, String name,
                                                                                                  Class<V> type){
        return null;
    }

    /**
     * No Provider
     * @param resource
     * @param type
     * @param <V>
     * @param <PK>
     * @return
     */
    @Override
    public <V, PK extends Serializable> FacetIndexDAO newFacetTaxoIndexDAO(FacetReadableIndexResource<V, PK> resource,
                                                                           Class<V> type) {
        return null;
    }

    /**
     * No Provider
     * @param resource
     * @param type
     * @param <V>
     * @param <PK>
     * @return
     */
    @Override
    public <V, PK extends Serializable> FacetIndexDAO newFacetTaxoIndexDAO(FacetWritableIndexResource<V, PK> resource,
                                                                           Class<V> type){
        return null;
    }

    public Set<String> getFields(TypeModel typeModel) {
        // The typeModel argument is ignored; the configured index field list is copied into a new
        // HashSet, which drops duplicates and leaves the config list untouched if callers modify
        // the set.
        return new HashSet<>(config.getElasticsearch().getIndex().getIndexFields());
    }

    @Override
    public boolean isEnabled() {
        return getLocalElasticsearchConfigAdapter().isEnabled();
    }

    @Override
    public boolean isSearchable(final String fieldName) {
        final List<String> includeSearchableFields = config.getElasticsearch().getIndex().getIndexFields();
        final List<String> excludeSearchableFields = config.getElasticsearch().getIndex().getBlockedIndexFields();

        // A field is searchable only as the inherited check rules against the configured index
        // fields and blocked index fields.
        return checkInclusionAndExclusion(fieldName, includeSearchableFields, excludeSearchableFields);
    }

    @Override
    public boolean isFacetable(final String fieldName) {
        final List<String> includeIndexFacetFields = config.getElasticsearch().getIndex().getFacetFields();
        final List<String> excludeIndexFacetFields = config.getElasticsearch().getIndex().getBlockedFacetFields();
        // Same rule as isSearchable, but against the facet and blocked-facet lists.
        return checkInclusionAndExclusion(fieldName, includeIndexFacetFields, excludeIndexFacetFields);
    }

    @Override
    public boolean isStorable(final String fieldName) {
        List<String> indexStoreFields = config.getElasticsearch().getIndex().getStoredFields();
        boolean isStorable = false;
        // Exact membership in the stored-fields list; a null list or an absent name gives false,
        // and no exclusion list applies.
        if(indexStoreFields != null && indexStoreFields.contains(fieldName)){
            isStorable = true;
        }
        return isStorable;
    }


    /**
     * Delegates to the local Elasticsearch adapter
     *
     * @param fieldName
     * @param fieldType
     * @param owner
     * @return
     */
    @Override
    public boolean isIndexable(final String fieldName, final FieldType fieldType, final Application owner,
                               final Collection<String> includedFields) {
        // The owner application and included fields are passed through unchanged.
        return getLocalElasticsearchConfigAdapter().isIndexable(fieldName, fieldType, owner, includedFields);
    }


    @Override
    public <V, PK extends Serializable> FacetIndexDAO newDocValueFacetIndexDAO(ReadableIndexResource<V, PK> resource, Class<V> type) {
        return null;
    }
    @Override
    public <V, PK extends Serializable> FacetIndexDAO newDocValueFacetIndexDAO(WritableIndexResource<V, PK> resource, Class<V> type) {
        return null;
    }


    public synchronized void setExploreFieldTypes(final Map<String, SchemaField> exploreFieldTypes) {
        // Only one earlier map is kept. If the map is set to {a}, then {a,b}, then {a,b,c} with no
        // updateMappings call between, the diff is {c} and b is never reported; so updateMappings
        // should follow each replacement. Setting the same map twice makes the next diff null.
        this.prevExploreFieldTypes = this.exploreFieldTypes;
        this.exploreFieldTypes = exploreFieldTypes;
    }

    public void setOverideExploreFields(Set<String> overideExploreFields) {
        this.overideExploreFields = overideExploreFields;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setPurge( final boolean purge){
        this.purge = purge;
    }

    @Override
    public Duration getConnectTimeout() {
        return getLocalElasticsearchConfigAdapter().getConnectTimeout();
    }

    @Override
    public Duration getSocketTimeout() {
        return getLocalElasticsearchConfigAdapter().getSocketTimeout();
    }

    @Override
    public boolean isSsl() {
        return getLocalElasticsearchConfigAdapter().isSsl();
    }

    @Override
    public Optional<SSLContext> getSslContext() {
        return getLocalElasticsearchConfigAdapter().getSslContext();
    }

    public String getServerDataPath() {
        // Also used by getStateFile to decide whether the configured state file location applies.
        return getLocalElasticsearchConfigAdapter().getServerDataPath();
    }

    @Override
    public IConfigurable getConfig() {
        return config;
    }

    @Override
    public boolean updateTemplate(final IndexApi indexApi) throws IOException {
        // No field map has been set yet, so there is nothing to build a template from.
        if(exploreFieldTypes == null){
            return false;
        }
        // Sends the full current field map, not the diff, together with the configured template
        // settings.
        return indexApi.updateTemplate(exploreFieldTypes,
                config.getElasticsearch().getTemplates());
    }

    @Override
    public boolean updateMappings(final IndexApi indexApi) throws IOException {
        boolean ret = false;
        // Consumes the diff between the previous and current field maps; the result is true only
        // when new fields were sent.
        final Map<String, SchemaField> newExploreFieldTypes = getNewExploreFieldTypes();
        if(newExploreFieldTypes != null){
            // Pushes only the new fields to the index named by the configured prefix.
            indexApi.updateMappings(getIndexName(), newExploreFieldTypes,
                    config.getElasticsearch().getTemplates());
            ret = true;
        }
        return ret;
    }

    @Override
    public boolean destroyIndex(final IndexApi indexApi) throws IOException {
        // Removes the index by template name and index pattern, both from the template config.
        return indexApi.destroyIndex(config.getElasticsearch().getTemplates().getName(),
                config.getElasticsearch().getTemplates().getIndexPattern());
    }

    @Override
    public void startBulk(final BulkProcessorApi bulkProcessorApi) {
        // The bulk processor is started with the bulk settings from the Elasticsearch config.
        bulkProcessorApi.startBulk(config.getElasticsearch().getBulkProcessor());
    }
}
