package com.ralnoro.finance.fraud.analysis.elasticsearch.config;

import com.ralnoro.finance.fraud.analysis.configuration.ApplicationConfig;
import com.ralnoro.finance.fraud.analysis.configuration.DefaultSchemaFieldTypes;
import com.ralnoro.finance.fraud.analysis.data.model.schema.SchemaField;
import com.ralnoro.finance.fraud.analysis.data.model.schema.SchemaRegistry;
import com.ralnoro.finance.fraud.analysis.elasticsearch.ESWritableIndexDAO;
import com.ralnoro.finance.fraud.analysis.elasticsearch.ESWritableIndexResource;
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
import com.ralnoro.finance.fraud.analysis.sql.SorDAO;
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
import org.springframework.util.Assert;

/**
 * Elasticsearch adapter driven by the explore configuration. It produces writable resources and
 * read-write DAOs. It remembers the field set across runs so that only newly seen fields are added
 * to the mappings. It also owns a single-thread pool for background index tasks and a sized pool
 * for enrichment.
 */
@Component
@ComponentScan
public class ExploreConfigAdapter extends IndexConfigAdapter implements IElasticsearchConfigAdapter {
	
	private final TypeModel typeModel;

    /**
     * This holds the field types of the fields in explore.
     */    
	private Map<String, SchemaField> exploreFieldTypes;

    /**
     * Holds the schema as implied by the previous run. This is kept to see what
     * new fields have been added and update the mappings accordingly.
     */
    private Map<String, SchemaField> prevExploreFieldTypes;

    /**
     * The single-threaded execution pool for background tasks.
     */
    private ExecutorService idxPool;
    
    /**
     * The pool used to manage the enricher threads.
     */
    private ExecutorService enrichPool;

    /**
     * READ ONLY reference that holds all of the configuration settings for
     * explore.
     */
    private final ApplicationConfig.ExploreConfiguration config;
   
	/**
	 * When the property is absent the user name is null rather than an empty string.
	 */
	@Value("${es.user:#{null}}")
    private String userName;
    
	/**
	 * When the property is absent the password is null rather than an empty string.
	 */
	@Value("${es.pass:#{null}}")
    private  String password;

    @Override
    public String getUserName() {
		return userName;
	}


	@Override
	public String getPassword() {
		return password;
	}


	/**
     * Constructor for ExploreConfigAdapter.
     *
     * @param registry
     *            The schema registry handed to the base adapter.
     * @param config
     *            The explore configuration; must not be null.
     * @param typeModel
     *            The type model.
     */
    @Inject
    public ExploreConfigAdapter(final SchemaRegistry registry, final ApplicationConfig.ExploreConfiguration config, final TypeModel typeModel) {
        super();
        // Fails fast with IllegalArgumentException, since nearly every getter below dereferences
        // config.
        Assert.notNull(config, "explore configuration must not be null");

        this.config = config;
        // A fixed pool of one thread, so tasks handed to execute run one at a time in submission
        // order.
        this.idxPool = Executors.newFixedThreadPool(1);
		this.prevExploreFieldTypes = null;
        this.typeModel = typeModel;
        // The registry is handed to the base adapter only after this class's own fields are set.
        super.setRegistry(registry);
    }
    
    /**
     * The type model is supplied once at construction and never replaced.
     */
    public TypeModel getTypeModel() {
		return typeModel;
	}

	@Override
    public void init() {
        // The enrichment pool exists only after init, so invokeAll must not be called before it.
        // Executors.newFixedThreadPool throws IllegalArgumentException unless the configured
        // thread size is at least 1.
        this.enrichPool = Executors.newFixedThreadPool(getEnrichmentThreadPoolSize());
    }


	/**
     * Returns the reference to the configuration for explore.
     *
     * @return The reference to the configuration.
     */
    @Override
    public ApplicationConfig.ExploreConfiguration getConfig() {
        return this.config;
    }

    /**
     * Returns true if explore is enabled.
     *
     * @return True if explore is enabled.
     */
    @Override
    public boolean isEnabled() {
        return this.config.getIsEnabled();
    }

    /**
     * Executes the runnable on the main index pool on background.
     *
     * @param r
     *            The runnable to run.
     */
    @Override
    public void execute(Runnable r) {
        // Runs on the single index thread, so a long task delays every task queued after it.
        this.idxPool.execute(r);
    }

    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> cbs)
            throws InterruptedException {
        // This blocks until every callable has completed or failed. The futures come back in the
        // iteration order of cbs.
        return this.enrichPool.invokeAll(cbs);
    }

    /**
     * Returns the name of the index.
     *
     * @return The name of the index.
     */
    @Override
    public String getIndexName() {
        // The index name is the configured prefix itself, not a full concrete index name.
        return this.config.getElasticsearch().getIndex().getIndexPrefix();
    }

    /**
     * Returns the type of the index.
     *
     * @return The type of the index.
     */
    @Override
    public String getType() {
        return this.config.getElasticsearch().getIndex().getType();
    }

    /**
     * Returns the name of the search cluster.
     *
     * @return The name of the search cluster.
     */
    @Override
    public String getClusterName() {
        return this.config.getElasticsearch().getClusterName();
    }

    /**
     * Returns the host name of the search server.
     *
     * @return The host name of the search server.
     */
    @Override
    public String getHost() {
        return this.config.getElasticsearch().getRest().getDefaultHost();
    }

    /**
     * Returns the default host and port of the REST endpoint, optionally
     * prefixed with the http or https protocol.
     *
     * @param protocol Whether to prefix the protocol.
     * @return The REST URI.
     */
    @Override
    public String getRestURI(boolean protocol) {
        StringBuilder ret = new StringBuilder();
        if (protocol) {
            // The same SSL flag decides the scheme here and the result of isSsl.
            if (getConfig().getElasticsearch().getRest().useSsl()) {
                ret.append("https://");
            } else {
                ret.append("http://");
            }
        }
        return ret.append(
                this.config.getElasticsearch().getRest().getDefaultHostAndPort())
                .toString();
    }

    /**
     * Gets the number of bulk operations to queue before an automatic bulk
     * processor commit.
     *
     * @return The number of bulk operations for an automatic bulk commit.
     */
    @Override
    public Integer getMaxBulkActions() {
        return this.config.getElasticsearch().getBulkProcessor().getBulkActions();
    }
    
    /**
     * Returns the number of items to enrich together.
     *
     * @return The number of items enrich.
     */
    @Override
    public int getEnrichmentBulkActions() {
        // The number of items handed to one enrichment batch.
        return this.config.getPipeline().getEnrichBatchSize();
    }

    /**
     * Returns the number of threads to use to enrich documents.
     *
     * @return The configured number of enrich thread.
     */
    @Override
    public int getEnrichmentThreadPoolSize() {
        // Read once by init to size the enrichment pool. Changing the configuration afterwards
        // does not resize it.
        return this.config.getPipeline().getEnrichThreadSize();
    }

    /**
     * Returns the handle to the file used to store explore state.
     *
     * @return The handle to the file used to store explore state.
     */
    @Override
    public File getStateFile() {
        return this.config.getCheckpointFile();
    }

    /**
     * Gets the configured ISO time period for the (re-)indexer.
     *
     * @return The ISO time period for the data (re-)indexer.
     */
    @Override
    public String getTimeSeriesISOPeriod() {
        return this.config.getTimeseries().getIsoPeriod();
    }

    /**
     * Returns the configured ISO time period as a JODA Period object.
     *
     * @return The processing period as a JODA time period.
     */
    @Override
    public Period getTimeSeriesISOPeriodAsPeriod() {
        return this.config.getTimeseries().getIsoPeriodAsPeriod();
    }

    /**
     * Returns the initial lookback period from which to begin indexing.
     *
     * @return The lookback period.
     */
    @Override
    public Period getTimeSeriesInitialLookbackISOPeriodAsPeriod() {
        return this.config.getTimeseries().getLookbackIsoPeriodAsPeriod();
    }
    
    /**
     * Returns the retention ISO time period for time series data.
     *
     * @return The retention ISO time period for time series data.
     */
    @Override
    public String getTimeSeriesRetentionISOPeriod() {
        return getConfig().getTimeseries().getRetentionIsoPeriod();
    }

    /**
     * Returns the retention ISO time period as a JODA Period object.
     *
     * @return The retention ISO time period as a JODA Period object.
     */
    @Override
    public Period getTimeSeriesRetentionISOPeriodAsPeriod() {
        return getConfig().getTimeseries().getRetentionIsoPeriodAsPeriod();
    }

    /**
     * Returns the minimum number of time series indices to keep.
     *
     * @return The minimum number of time series indices to keep.
     */
    @Override
    public int getTimeSeriesRetentionMinToKeep() {
        return getConfig().getTimeseries().getMinimumToRetain();
    }
    
    /**
     * Sets the fields and their field types present when exploring more data.
     *
     * @param exploreFieldTypes
     *            The fields and their field types present when exploring more
     *            data.
     */
    public synchronized void setExploreFieldTypes(
            Map<String, SchemaField> exploreFieldTypes) {
        // The previous current map becomes the baseline, so the new-field diff is always against
        // the last call. Passing the same map twice makes the next diff empty. The first call
        // leaves the baseline null, so every field counts as new.
        this.prevExploreFieldTypes = this.exploreFieldTypes;
        this.exploreFieldTypes = exploreFieldTypes;
    }

    /**
     * Returns the fields to index when using explore.
     *
     * @return The fields to index when using explore.
     */
    public synchronized Map<String, SchemaField> getExploreFieldTypes() {
        // This must not run before setExploreFieldTypes has stored a map, because
        // Collections.unmodifiableMap throws NullPointerException on null. getNewExploreFieldTypes
        // goes through here and has the same precondition.
        return Collections.unmodifiableMap(this.exploreFieldTypes);
    }
    

    /**
     * Gets the fields and their data types that were not present in the
     * previous run. On the first run all current fields are returned. Returns
     * null if there are no new fields.
     *
     * @return The new field names mapped to their data types as discovered by
     * comparing this indexing run to the previous run, or null if none.
     */
    @Override
    public synchronized Map<String, SchemaField> getNewExploreFieldTypes() {
        
        //Finds the diff of the current and previous indexes.
        final Map<String, SchemaField> diffedExploreFieldTypes = new HashMap<>(
                getExploreFieldTypes());
        // With no baseline, all current fields are returned as new. Otherwise only the keys are
        // compared: a field that keeps its name but changes type is not reported. For example, a
        // previous {a, b} and a current {a, b, c} give {c}.
        if (prevExploreFieldTypes != null) {
            for (String key : prevExploreFieldTypes.keySet()) {
                diffedExploreFieldTypes.remove(key);
            }
        }
        
        // An empty diff is reported as null rather than an empty map, and updateMappings relies on
        // that null to skip the server call.
        if (diffedExploreFieldTypes.isEmpty()) {
            return null;
        }
        return diffedExploreFieldTypes;

    }
    

    @Override
    public int getQueueSize() {
        // The configured pipeline queue size, passed through unchanged.
        return getConfig().getPipeline().getQueueSize();
    }

    /**
     * Check if the given table qualifies for indexing.
     *
     * @param tableName The name of the table
     * @return True if the table qualifies for indexing, false otherwise.
     */
    @Override
    public boolean isIndexableTable(String tableName) {
        // A table is indexable only if it passes the configured include list and is not caught by
        // the exclude list.
        return checkInclusionAndExclusion(tableName,
                getConfig().getTables().getIncludeDbTables(),
                getConfig().getTables().getExcludeDbTables());
    }

    /**
     * Returns true if the single query table extraction is enabled.
     *
     * @return Indicates if the single query table extraction is enabled.
     */
    @Override
    public boolean isSingleQueryStrategy() {
        return getConfig().getTables().isExtractWithSingleQuery();
    }

    /**
     * Gets if time series purging is enabled.
     *
     * @return If time series purging is enabled.
     */
    @Override
    public boolean isPurge() {
        return getConfig().getTimeseries().isPurge();
    }

    @Override
    public boolean isCustomFieldIndexable(String fieldName, FieldType fieldType, FieldTypeModel model) {
        // Custom fields are checked against the default wildcard inclusions with no exclusions, so
        // nothing in the explore configuration can block one.
        final List<String> inclusions = DefaultSchemaFieldTypes.defaultWildcardField;
        final List<String> exclusions = Collections.emptyList();
        return checkCustomFieldIndexable(fieldName, fieldType, model, inclusions, exclusions);
    }

    /**
     * Read-only resources are not supported by this adapter.
     *
     * @return Always null.
     */
    @Override
    public <V, PK extends Serializable> ReadableIndexResource<V, PK> newReadableResource(String schemaName, String name, Class<V> type) {

        return null;
    }

    /**
     * This method creates a new writable resource that is then used along with
     * the
     * {@link ExploreConfigAdapter#newReadWriteIndexDAO(
     * WritableIndexResource, Class)} to spawn a DAO that can be
     * used to both read and write to the index.
     *
     * @return An instance of the index resource instantiated for
     * this configuration adapter.
     */
    @Override
    public <V, PK extends Serializable> WritableIndexResource<V, PK> newWritableResource(
            String schemaName, String name, Class<V> type) {
        return new ESWritableIndexResource<>(schemaName, name, this, type);
    }

    /**
     * This method creates a new DAO that allows both read and write operations.
     *
     * @param resource The writable resource to use to feed the kind of DAO
     *                 being created.
     * @return A DAO that supports read and write operations with the search
     * engine.
     */
    @Override
    public <V, PK extends Serializable> WritableIndexDAO<V, PK> newReadWriteIndexDAO(
            WritableIndexResource<V, PK> resource, Class<V> type) {
        return new ESWritableIndexDAO<>(resource, type);
    }

    /**
     * Read-only DAOs are not supported by this adapter.
     *
     * @param resource The readable resource.
     * @return Always null.
     */
    @Override
    public <V, PK extends Serializable> ReadableIndexDAO<V, PK> newReadOnlyIndexDAO(
            ReadableIndexResource<V, PK> resource, Class<V> type) {
        return null;
    }

    /**
     * Taxonomy resources are not supported by this adapter.
     *
     * @throws UnsupportedOperationException always.
     */
    @Override
    public <V, PK extends Serializable> FacetReadableIndexResource<V, PK> newTaxoReadableResource(
            String schemaName, String name, Class<V> type) {

        throw new UnsupportedOperationException();
    }

    /**
     * Taxonomy resources are not supported by this adapter.
     *
     * @throws UnsupportedOperationException always.
     */
    @Override
    public <V, PK extends Serializable> FacetWritableIndexResource<V, PK> newTaxoWritableResource(
            String schemaName, String name, Class<V> type) {
        throw new UnsupportedOperationException();
    }

    /**
     * Taxonomy DAOs are not supported by this adapter.
     *
     * @param resource The readable resource.
     * @throws UnsupportedOperationException always.
     */
    @Override
    public <V, PK extends Serializable> FacetIndexDAO newFacetTaxoIndexDAO(
            FacetReadableIndexResource<V, PK> resource, Class<V> type) {
        throw new UnsupportedOperationException();
    }

    /**
     * Taxonomy DAOs are not supported by this adapter.
     *
     * @param resource The writable resource.
     * @throws UnsupportedOperationException always.
     */
    @Override
    public <V, PK extends Serializable> FacetIndexDAO newFacetTaxoIndexDAO(
            FacetWritableIndexResource<V, PK> resource, Class<V> type) {
        throw new UnsupportedOperationException();
    }

    /**
     * Updates the index template. This returns true if something was updated,
     * or false otherwise.
     *
     * @param indexApi The API used to contact the server and interact with
     *                 the index.
     * @return True if something was updated, or false otherwise.
     * @throws IOException If the template update fails.
     */
    @Override
    public boolean updateTemplate(IndexApi indexApi) throws IOException {
        // Before the first setExploreFieldTypes this returns false without contacting the server.
        // After that, the full current field map is sent, not just the new fields.
        if (exploreFieldTypes == null) {
            return false;
        }
        return indexApi.updateTemplate(
                exploreFieldTypes,
                config.getElasticsearch().getTemplates());
    }

    /**
     * Updates the index field mappings. If there are fields that are new and
     * have not been added to the current mapping, this method makes a call to
     * ES to update the mappings to the index.
     *
     * @param indexApi The API used to contact the server and interact with
     *                 the index.
     * @return True if something was updated, or false otherwise.
     */
    @Override
    public boolean updateMappings(IndexApi indexApi)
            throws IOException {
        boolean ret = false;

        // Reading the diff does not move the baseline. Calling this again with no
        // setExploreFieldTypes in between sends the same new fields again.
        Map<String, SchemaField> newExploreFieldTypes = getNewExploreFieldTypes();
        if (newExploreFieldTypes != null) {
            indexApi.updateMappings(getIndexName(),
                    newExploreFieldTypes,
                    config.getElasticsearch().getTemplates());
            // True is returned only once the server call has finished. If the call throws, the
            // IOException propagates and no result is returned.
            ret = true;
        }

        return ret;
    }

    /**
     * Destroys the index.
     *
     * @param indexApi The API used to contact the server and interact with the
     *                 index.
     * @return True if the index was destroyed.
     * @throws IOException If the index could not be destroyed.
     */
    @Override
    public boolean destroyIndex(IndexApi indexApi)
            throws IOException {
        // The index is removed by template name and index pattern, not by getIndexName, so every
        // index matching the pattern is covered.
        return indexApi.destroyIndex(
                config.getElasticsearch().getTemplates().getName(),
                config.getElasticsearch().getTemplates().getIndexPattern());
    }

    /**
     * Starts the bulk processing on the API with the bulk processor
     * configuration.
     *
     * @param bulkProcessorApi The API used to start processing.
     */
    @Override
    public void startBulk(BulkProcessorApi bulkProcessorApi) {
        // The bulk processor receives the configured bulk settings, including the action count
        // returned by getMaxBulkActions.
        bulkProcessorApi.startBulk(config.getElasticsearch().getBulkProcessor());
    }
    
    /**
     * Gets the fields being explored, as stored under "explore_fields".
     *
     * @param sorDAO    A handle to perform database operations.
     * @param typeModel The type model.
     * @return A set of fields that must be indexed by the system.
     */
    public Set<String> getFields(SorDAO sorDAO, TypeModel typeModel) {
      
        // The lookup key is fixed; the returned set depends only on what the SOR holds under
        // "explore_fields".
        return sorDAO.getExploreFields("explore_fields");
    }

    /**
     * checks if a field is searchable
     *
     * @param fieldName the field to check
     * @return true if the field name matches one of the included searchable
     * fields and false otherwise
     */
    @Override
    public boolean isSearchable(String fieldName) {
        final List<String> includeSearchableFields = getConfig().getElasticsearch().getIndex().getIndexFields();
        final List<String> excludeSearchableFields = getConfig().getElasticsearch().getIndex().getBlockedIndexFields();
        // Searchability follows the configured index fields minus the blocked index fields.
        return checkInclusionAndExclusion(fieldName, includeSearchableFields, excludeSearchableFields);
    }

    /**
     * Checks if a field is facetable.
     *
     * @param fieldName the field to check
     * @return true if the field name matches one of the included facetable
     * fields and false otherwise
     */
    @Override
    public boolean isFacetable(String fieldName) {
        final List<String> includeIndexFacetFields = getConfig().getElasticsearch().getIndex().getFacetFields();
        final List<String> excludeIndexFacetFields = getConfig().getElasticsearch().getIndex().getBlockedFacetFields();
        // Facetability follows the configured facet fields minus the blocked facet fields.
        return checkInclusionAndExclusion(fieldName, includeIndexFacetFields, excludeIndexFacetFields);
    }

    /**
     * Checks if a field is storable.
     *
     * @param fieldName the field to check
     * @return true if the field name matches one of the stored fields and false
     * otherwise
     */
    @Override
    public boolean isStorable(String fieldName) {
        final List<String> indexStoreFields = getConfig().getElasticsearch().getIndex().getStoredFields();
        boolean isStorable = false;
        // Only an exact name in the stored-field list counts; no wildcard is applied here. A
        // missing list means no field is storable.
        if (indexStoreFields != null && indexStoreFields.contains(fieldName)) {
            isStorable = true;
        }

        return isStorable;
    }

    @Override
    public boolean isIndexable(String fieldName, FieldType fieldType,
            Application app, Collection<String> inclusions) {

        // A null name or type is never indexable, whatever the inclusions hold.
        if (fieldName == null || fieldType == null) {
            return false;
        }
        boolean isRuleAccessible = fieldType.isRuleAccessible();
        // && binds tighter than ||. "*" or the exact field name matches any field, but
        // "@RULEACCESSIBLE" matches only fields whose type is rule accessible. inclusions must not
        // be null.
        return inclusions.contains("*")
                || inclusions.contains(fieldName)
                || inclusions.contains("@RULEACCESSIBLE")
                && isRuleAccessible;
    }

    /**
     * Doc value facet DAOs are not supported by this adapter.
     *
     * @param resource The readable resource.
     * @throws UnsupportedOperationException always.
     */
    @Override
    public <V, PK extends Serializable> FacetIndexDAO newDocValueFacetIndexDAO(
            ReadableIndexResource<V, PK> resource,
            Class<V> type) {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Doc value facet DAOs are not supported by this adapter.
     *
     * @param resource The writable resource.
     * @throws UnsupportedOperationException always.
     */
    @Override
    public <V, PK extends Serializable> FacetIndexDAO newDocValueFacetIndexDAO(
            WritableIndexResource<V, PK> resource, 
            Class<V> type) {
        throw new UnsupportedOperationException();
    }

    /**
     * The configured server data path.
     *
     * @return The path for data storage on the application server.
     */
    public String getServerDataPath() {
        return getConfig().getServerDataPath();
    }

	@Override
	public Duration getConnectTimeout() {
		return this.getConfig().getElasticsearch().getRest().getConnectTimeout();
	}


	@Override
	public Duration getSocketTimeout() {
		return this.getConfig().getElasticsearch().getRest().getSocketTimeout();
	}


	@Override
	public boolean isSsl() {
        return this.getConfig().getElasticsearch().getRest().useSsl();
	}


	@Override
	public Optional<SSLContext> getSslContext() {
		// Any SSL context comes straight from the REST configuration; this class builds none
		// itself.
		return this.getConfig().getElasticsearch().getRest().getSslContext();
	}
}
