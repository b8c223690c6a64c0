/*
 * Supplies the Elasticsearch side of the index configuration as a Spring bean. Connection, client,
 * bulk, index, template, time-series and table settings are injected from property placeholders
 * and exposed through getters, many of them with an overload that returns a caller default when
 * the injected value is null. Raw values are converted on demand into Elasticsearch TimeValue and
 * ByteSizeValue objects and Joda Periods. They are also flattened into Elasticsearch Settings for
 * index creation, the index template and incremental type mappings. Auto-mapping field types are
 * kept as a current and a previous snapshot so that newly added fields can be found by diffing the
 * two. Of the factory overrides, only the writable resource and writable DAO methods return
 * objects; the readable and facet methods return null.
 */
package com.ralnoro.finance.fraud.analysis.elasticsearch;

import com.ralnoro.finance.fraud.txserver.index.FacetIndexDAO;
import com.ralnoro.finance.fraud.txserver.index.FacetReadableIndexResource;
import com.ralnoro.finance.fraud.txserver.index.FacetWritableIndexResource;
import com.ralnoro.finance.fraud.txserver.index.IndexConfiguration;
import com.ralnoro.finance.fraud.txserver.index.ReadableIndexDAO;
import com.ralnoro.finance.fraud.txserver.index.ReadableIndexResource;
import com.ralnoro.finance.fraud.txserver.index.WritableIndexDAO;
import com.ralnoro.finance.fraud.txserver.index.WritableIndexResource;
import com.ralnoro.finance.fraud.txserver.index.lucene.LuceneField;
import com.ralnoro.finance.fraud.txserver.index.lucene.LuceneFieldType;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.common.unit.TimeValue;
import org.joda.time.Period;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

/**
 * Registered as a Spring configuration bean and inherits the factory contract and table filtering
 * from IndexConfiguration. Spring shares a single instance by default, so the mutable state (field
 * types, enrichment bulk size, executor) is shared by every caller.
 */
@Configuration
public class ElasticsearchConfiguration extends IndexConfiguration
{
    //CONNECTION
    @Value("${explore.index.name.txt}")
    private String indexName;
    @Value("${explore.index.type.txt}")
    private String type;
    @Value("${explore.index.cluster.name.txt}")
    private String clusterName;
    @Value("${explore.index.host.txt}")
    private String host;
    /**
     * Boxed so that it can be null; the getRemotePort(Integer) overload then returns the caller's
     * default instead.
     */
    @Value("${explore.index.port.txt}")
    private Integer remotePort;
    @Value("${explore.index.sniff.txt}")
    private Boolean sniff;
    @Value("${explore.index.autodiscover.txt}")
    private Boolean autodiscover;
    //CLIENT
    @Value("${explore.index.client.transport.ignore_cluster_name.txt}")
    private Boolean clientTransportIgnoreClusterName;
    /**
     * Read as a number of seconds: getClientTransportPingTimeoutAsTimeValue wraps it with
     * TimeValue.timeValueSeconds, so a value of 5 becomes a five-second timeout.
     */
    @Value("${explore.index.client.transport.ping_timeout.txt}")
    private Long clientTransportPingTimeout;
    /**
     * Also seconds, so 30 becomes a 30-second TimeValue through
     * getClientTransportNodesSamplerIntervalAsTimeValue.
     */
    @Value("${explore.index.client.transport.nodes_sampler_interval.txt}")
    private Long clientTransportNodesSamplerInterval;

    //TRANSFORMER
    @Value("${explore.index.max_bulk_actions.txt}")
    private Integer maxBulkActions;
    /**
     * Kept as a primitive, unlike the other bulk settings, and it has a public setter, so code
     * holding this bean can overwrite the injected value after startup.
     */
    @Value("${explore.enrich.index.max_bulk_actions.txt}")
    private int enrichmentBulkActions;
    @Value("${explore.index.max_concurrent_bulk_requests.txt}")
    private Integer maxConcurrentBulkRequests;
    /**
     * Size text such as 10mb. It is parsed only when getMaxBulkVolumeAsByteSizeValue is called, so
     * a malformed value surfaces as an exception at that call rather than at injection.
     */
    @Value("${explore.index.max_bulk_volume.txt}")
    private String maxBulkVolume;
    /**
     * Seconds, converted the same way as the ping timeout in getFlushIntervalAsTimeValue.
     */
    @Value("${explore.index.flush_interval.txt}")
    private Long flushInterval;
    @Value("${explore.index.transport.type.txt}")
    private String transportType;

    //INDEX SETTINGS
    @Value("${explore.index.index_settings.index.number_of_shards.txt}")
    private int numberOfShards;
    /**
     * Together with the shard count above, copied as text into getExploreSettings; the template
     * has its own separate shard and replica values.
     */
    @Value("${explore.index.index_settings.index.number_of_replicas.txt}")
    private int numberOfReplicas;
    @Value("${explore.index.ignore_null_values.txt}")
    private Boolean ignoreNullValues;

    //TYPE SETTINGS
    @Value("${explore.index.type_mapping._all.enabled.txt}")
    private Boolean enabledAllMapping;
    @Value("${explore.index.type_mapping._source.enabled.txt}")
    private Boolean enabledSourceMapping;

    //INDEX TEMPLATES
    @Value("${explore.templates.name.txt}")
    private String templateName;
    @Value("${explore.templates.template.txt}")
    private String template;
    /**
     * Emitted under settings.refresh_interval in getTemplateSettings, one level shallower than the
     * property name that feeds it.
     */
    @Value("${explore.templates.settings.index.refresh_interval.txt}")
    private String templateRefreshInterval;
    @Value("${explore.templates.settings.index.number_of_shards.txt}")
    private Integer templateNumberOfShards;
    @Value("${explore.templates.settings.index.number_of_replicas.txt}")
    private Integer templateNumberOfReplica;

    /**
     * These four dynamic-template values become the first entry of the _default_ mapping's
     * dynamic_templates array in getTemplateSettings, under the name strings.
     */
    @Value("${explore.templates.mappings._default_.dynamic_templates.strings.match.txt}")
    private String templateStringMatch;
    @Value("${explore.templates.mappings._default_.dynamic_templates.strings.match_mapping_type.txt}")
    private String templateStringMatchMappingType;
    @Value("${explore.templates.mappings._default_.dynamic_templates.strings.mapping.type.txt}")
    private String templateStringMappingType;
    @Value("${explore.templates.mappings._default_.dynamic_templates.strings.mapping.index.txt}")
    private String templateStringMappingIndex;

    @Value("${explore.templates.mappings._default_._all.enabled.txt}")
    private Boolean templateDefaultAllEnabled;
    @Value("${explore.templates.mappings._default_._source.enabled.txt}")
    private Boolean templateDefaultSourceEnabled;

    @Value("${explore.templates.mappings._default_.properties.timestamp.type.txt}")
    private String templateDefaultPropertiesTimestampType;
    @Value("${explore.templates.mappings._default_.properties.timestamp.doc_values.txt}")
    private Boolean templateDefaultPropertiesTimestampDocValues;

    //TIME SERIES
    @Value("${explore.statefile.location.txt}")
    private String stateFileLocation;
    
    /**
     * ISO-8601 period strings such as P7D. They stay as text and are parsed into Joda Periods on
     * each call to the matching AsPeriod getter.
     */
    @Value("${explore.index.timeseries.initialLookBack.isoperiod.txt}")
    private String timeSeriesInitialLookbackISOPeriod;
    @Value("${explore.index.timeseries.retention.isoperiod.txt}")
    private String timeSeriesRetentionISOPeriod;
    @Value("${explore.index.timeseries.retention.minimumToKeep.txt}")
    private int timeSeriesRetentionMinToKeep;

    /**
     * Fixed mappings for the DBTABLE and FRAUD_IND properties, written into the template alongside
     * the auto-mapped fields.
     */
    @Value("${explore.templates.mappings._default_.properties.DBTABLE.type.txt}")
    private String dbTableType;
    @Value("${explore.templates.mappings._default_.properties.DBTABLE.index.txt}")
    private String dbTableIndex;
    @Value("${explore.templates.mappings._default_.properties.FRAUD_IND.type.txt}")
    private String dbFraudIndType;
    @Value("${explore.templates.mappings._default_.properties.FRAUD_IND.index.txt}")
    private String dbFraudIndIndex;

    //TABLES
    @Value("${explore.index.queue.size.txt}")
    private int queueSize;
    /**
     * SpEL splits the comma-separated property into a list. Entries are not trimmed, so a space
     * after a comma stays part of the next table name.
     */
    @Value("#{'${explore.index.tables.inclusions.txt}'.split(',')}")
    private List<String> includeExplorableTables;
    @Value("#{'${explore.index.tables.exclusions.txt}'.split(',')}")
    private List<String> excludeExplorableTables;

    //EXECUTION
    @Value("${explore.index.table.extract.querystrategy.single.txt}")
    private boolean singleQueryStrategy;
    /**
     * Switch for retention purging, reported by isPurge; the retention period and the minimum
     * count to keep are separate settings above.
     */
    @Value("${explore.index.timeseries.retention.enabled.txt}")
    private boolean purge;
    
    
    /**
     * Not field-injected: it is set through setTimeSeriesISOPeriod so that the value can be
     * checked before it is stored.
     */
    private String timeSeriesISOPeriod;
    
    //FIELD TYPES FOR AUTO-MAPPING
    private Map<String,LuceneField> exploreFieldTypes;
    /**
     * Previous snapshot of the auto-mapping field types. It stays null until setExploreFieldTypes
     * has been called twice, and it is read and written only inside synchronized methods.
     */
    private Map<String,LuceneField> prevExploreFieldTypes = null;
    
    /**
     * A single worker thread, so tasks passed to execute run one at a time in the order they were
     * submitted.
     */
    private ExecutorService idxPool = Executors.newFixedThreadPool(1);
    
    /**
     * Hands the task to idxPool and returns at once; an exception thrown by the task does not
     * reach this caller.
     */
    public void execute(Runnable r)
    {
         idxPool.execute(r);
    }

    public String getIndexName()
    {
        return indexName;
    }

    public String getType()
    {
        return type;
    }

    public String getClusterName()
    {
        return clusterName;
    }

    public String getHost()
    {
        return host;
    }

    /**
     * Wraps the one configured host in a one-element array without splitting it, so a
     * comma-separated value stays a single entry.
     */
    public String[] getHostArray()
    {
        return new String[] {host};
    }

    public Integer getRemotePort()
    {
        return remotePort;
    }

    public Boolean isSniff()
    {
        return sniff;
    }

    public Boolean isAutodiscover()
    {
        return autodiscover;
    }

    public Boolean isClientTransportIgnoreClusterName()
    {
        return clientTransportIgnoreClusterName;
    }

    public Long getClientTransportPingTimeout()
    {
        return clientTransportPingTimeout;
    }

    public Long getClientTransportNodesSamplerInterval()
    {
        return clientTransportNodesSamplerInterval;
    }

    public Integer getMaxBulkActions()
    {
        return maxBulkActions;
    }

    public Integer getMaxConcurrentBulkRequests()
    {
        return maxConcurrentBulkRequests;
    }

    public String getMaxBulkVolume()
    {
        return maxBulkVolume;
    }

    public int getEnrichmentBulkActions()
    {
        return enrichmentBulkActions;
    }

    public void setEnrichmentBulkActions(int enrichmentBulkVolume)
    {
        enrichmentBulkActions = enrichmentBulkVolume;
    }

    public Long getFlushInterval()
    {
        return flushInterval;
    }

    public String getTransportType()
    {
        return transportType;
    }

    public int getNumberOfShards()
    {
        return numberOfShards;
    }

    public int getNumberOfReplicas()
    {
        return numberOfReplicas;
    }

    public Boolean getIgnoreNullValues()
    {
        return ignoreNullValues;
    }

    public Boolean getEnabledAllMapping()
    {
        return enabledAllMapping;
    }

    public Boolean getEnabledSourceMapping()
    {
        return enabledSourceMapping;
    }

    public String getTemplateName()
    {
        return templateName;
    }

    public String getTemplate()
    {
        return template;
    }

    public String getTemplateRefreshInterval()
    {
        return templateRefreshInterval;
    }

    public Integer getTemplateNumberOfShards()
    {
        return templateNumberOfShards;
    }

    public Integer getTemplateNumberOfReplica()
    {
        return templateNumberOfReplica;
    }

    public String getTemplateStringMatch()
    {
        return templateStringMatch;
    }

    public String getTemplateStringMatchMappingType()
    {
        return templateStringMatchMappingType;
    }

    public String getTemplateStringMappingType()
    {
        return templateStringMappingType;
    }

    public String getTemplateStringMappingIndex()
    {
        return templateStringMappingIndex;
    }

    public Boolean getTemplateDefaultAllEnabled()
    {
        return templateDefaultAllEnabled;
    }

    public Boolean getTemplateDefaultSourceEnabled()
    {
        return templateDefaultSourceEnabled;
    }

    public String getTemplateDefaultPropertiesTimestampType()
    {
        return templateDefaultPropertiesTimestampType;
    }

    public Boolean getTemplateDefaultPropertiesTimestampDocValues()
    {
        return templateDefaultPropertiesTimestampDocValues;
    }

    /**
     * Like every other overload that takes a default, this returns the default only when the
     * injected value is null; any non-null value is returned as is.
     */
    public String getIndexName(String defaultValue)
    {
        if (indexName == null)
            return defaultValue;

        return indexName;
    }

    public String getType(String defaultValue)
    {
        if (type == null)
            return defaultValue;

        return type;
    }

    public String getClusterName(String defaultValue)
    {
        if (clusterName == null)
            return defaultValue;

        return clusterName;
    }

    public String getHost(String defaultValue)
    {
        if (host == null)
            return defaultValue;

        return host;
    }

    public Integer getRemotePort(Integer defaultValue)
    {
        if (remotePort == null)
            return defaultValue;

        return remotePort;
    }

    public Boolean isSniff(Boolean defaultValue)
    {
        if (sniff == null)
            return defaultValue;

        return sniff;
    }

    public Boolean isAutodiscover(Boolean defaultValue)
    {
        if (autodiscover == null)
            return defaultValue;

        return autodiscover;
    }

    public Boolean isClientTransportIgnoreClusterName(Boolean defaultValue)
    {
        if (clientTransportIgnoreClusterName == null)
            return defaultValue;

        return clientTransportIgnoreClusterName;
    }

    public Long getClientTransportPingTimeout(Long defaultValue)
    {
        if (clientTransportPingTimeout == null)
            return defaultValue;

        return clientTransportPingTimeout;
    }

    /**
     * Both the injected value and the fallback are taken as seconds. The default is unboxed to
     * long, so it must be non-null whenever the field is null.
     */
    public TimeValue getClientTransportPingTimeoutAsTimeValue(Long defaultValue)
    {
        if (clientTransportPingTimeout == null)
            return TimeValue.timeValueSeconds(defaultValue);

        return TimeValue.timeValueSeconds(clientTransportPingTimeout);
    }

    public Long getClientTransportNodesSamplerInterval(Long defaultValue)
    {
        if (clientTransportNodesSamplerInterval == null)
            return defaultValue;

        return clientTransportNodesSamplerInterval;
    }

    public TimeValue getClientTransportNodesSamplerIntervalAsTimeValue(Long defaultValue)
    {
        if (clientTransportNodesSamplerInterval == null)
            return TimeValue.timeValueSeconds(defaultValue);

        return TimeValue.timeValueSeconds(clientTransportNodesSamplerInterval);
    }

    public Integer getMaxBulkActions(Integer defaultValue)
    {
        if (maxBulkActions == null)
            return defaultValue;

        return maxBulkActions;
    }

    public Integer getMaxConcurrentBulkRequests(Integer defaultValue)
    {
        if (maxConcurrentBulkRequests == null)
            return defaultValue;

        return maxConcurrentBulkRequests;
    }

    public String getMaxBulkVolume(String defaultValue)
    {
        if (maxBulkVolume == null)
            return defaultValue;

        return maxBulkVolume;
    }

    /**
     * Uses the injected size text, or the default when none was injected, and parses it with
     * Elasticsearch's size syntax. For example, 5mb gives 5 * 1024 * 1024 = 5242880 bytes.
     */
    public ByteSizeValue getMaxBulkVolumeAsByteSizeValue(String defaultValue)
    {
        final String val = (maxBulkVolume == null) ? defaultValue : maxBulkVolume;

        return ByteSizeValue.parseBytesSizeValue(val, "");
    }

    public Long getFlushInterval(Long defaultValue)
    {
        if (flushInterval == null)
            return defaultValue;

        return flushInterval;
    }

    public TimeValue getFlushIntervalAsTimeValue(Long defaultValue)
    {
        if (flushInterval == null)
            return TimeValue.timeValueSeconds(defaultValue);

        return TimeValue.timeValueSeconds(flushInterval);
    }

    public String getStateFileLocation()
    {
        return stateFileLocation;
    }

    /**
     * Spring calls this with the resolved placeholder value. Only the prefix is checked, so P0D is
     * rejected with IllegalArgumentException, which makes creation of this bean fail, while P1D is
     * stored.
     */
    @Value("${explore.index.timeseries.isoperiod.txt}")
    public void setTimeSeriesISOPeriod(String timeSeriesISOPeriod)
    {
        if (timeSeriesISOPeriod.startsWith("P0"))
            throw new IllegalArgumentException("explore.index.timeseries.isoperiod must be >P0");
        
        this.timeSeriesISOPeriod = timeSeriesISOPeriod;
    }

    public String getTimeSeriesISOPeriod()
    {
        return timeSeriesISOPeriod;
    }

    /**
     * Parses on every call; a string that Joda cannot read as an ISO period makes Period.parse
     * throw IllegalArgumentException.
     */
    public Period getTimeSeriesISOPeriodAsPeriod()
    {
        return Period.parse(timeSeriesISOPeriod);
    }

    public String getTimeSeriesInitialLookbackISOPeriod()
    {
        return timeSeriesInitialLookbackISOPeriod;
    }

    public Period getTimeSeriesInitialLookbackISOPeriodAsPeriod()
    {
        return Period.parse(timeSeriesInitialLookbackISOPeriod);
    }

    public String getTimeSeriesRetentionISOPeriod()
    {
        return timeSeriesRetentionISOPeriod;
    }

    public Period getTimeSeriesRetentionISOPeriodAsPeriod()
    {
        return Period.parse(timeSeriesRetentionISOPeriod);
    }

    public int getTimeSeriesRetentionMinToKeep()
    {
        return timeSeriesRetentionMinToKeep;
    }

    /**
     * Shifts the current map into the previous slot before storing the new one, so
     * getNewExploreFieldTypes always compares the last two maps passed in. The map is stored by
     * reference, not copied.
     */
    public synchronized void setExploreFieldTypes(Map<String,LuceneField> exploreFieldTypes)
    {
        this.prevExploreFieldTypes = this.exploreFieldTypes;
        this.exploreFieldTypes = exploreFieldTypes;
    }
    
    /**
     * Returns a read-only view backed by the stored map, so later changes made to that map by
     * whoever passed it in stay visible. Before the first setExploreFieldTypes call the field is
     * null and Collections.unmodifiableMap throws NullPointerException.
     */
    public synchronized Map<String,LuceneField> getExploreFieldTypes()
    {
        return Collections.unmodifiableMap(exploreFieldTypes);
    }
    
    /**
     * Only keys are compared, so a field whose type changed under an existing name is not
     * reported. Example: previous keys {A, B} and current {A, B, C} give {C}. Identical key sets
     * give null. With no previous snapshot the whole current map is returned, or null if that map
     * is empty.
     */
    public synchronized Map<String,LuceneField> getNewExploreFieldTypes()
    {
        //IF THERE ARE DIFFERENCES RETURN A NEW SET OF ONLY NEW DATA, 
        //OTHERWISE RETURN A NULL
        Map<String,LuceneField> diffedExploreFieldTypes = new HashMap<>(getExploreFieldTypes());

        if(prevExploreFieldTypes != null)
        {
            for(String key : prevExploreFieldTypes.keySet())
                diffedExploreFieldTypes.remove(key);
        }

        if(diffedExploreFieldTypes.isEmpty())
            return null;
        
        return diffedExploreFieldTypes;
    }
    
    public String getDbTableType()
    {
        return dbTableType;
    }

    public String getDbTableIndex()
    {
        return dbTableIndex;
    }

    public String getDbFraudIndType()
    {
        return dbFraudIndType;
    }

    public String getDbFraudIndIndex()
    {
        return dbFraudIndIndex;
    }

    @Override
    public int getQueueSize()
    {
        return queueSize;
    }

    public List<String> getIncludeExplorableTables()
    {
        return includeExplorableTables;
    }

    public List<String> getExcludeExplorableTables()
    {
        return excludeExplorableTables;
    }

    /**
     * Delegates to the inherited checkInclusionAndExclusion with the two table lists injected
     * above.
     */
    public boolean isExplorableTable(String tableName)
    {
        return checkInclusionAndExclusion(
            tableName, 
            getIncludeExplorableTables(), 
            getExcludeExplorableTables()
        );
    }

    public boolean isSingleQueryStrategy()
    {
        return singleQueryStrategy;
    }

    public boolean isPurge()
    {
        return purge;
    }

	/**
	 * Callers asking this configuration for a readable resource get null back and must not
	 * dereference the result.
	 */
	@Override
	public <V, PK extends Serializable> ReadableIndexResource<V, PK> newReadableResource(String schemaName,
			String name, Class<V> type) {
		//WE ONLY WRITE TO ES
		return null;
	}

	@Override
	public <V, PK extends Serializable> WritableIndexResource<V, PK> newWritableResource(String schemaName,
			String name, Class<V> type)
	{
		return new ESWritableIndexResource<V, PK>(schemaName, name, this, type);
	}

	@Override
	public <V, PK extends Serializable> WritableIndexDAO<V, PK> newReadWriteIndexDAO(WritableIndexResource<V, PK> resource,
			Class<V> type) {
		return new ESWritableIndexDAO<V, PK>(resource, type);
	}


	@Override
	public <V, PK extends Serializable> ReadableIndexDAO<V, PK> newReadOnlyIndexDAO(ReadableIndexResource<V, PK> resource,
			Class<V> type) {
		//WE ONLY PUT
		return null;
	}

	/**
	 * This method and the three facet factory methods after it all return null.
	 */
	@Override
	public <V, PK extends Serializable> FacetReadableIndexResource<V, PK> newTaxoReadableResource(String schemaName,
			String name, Class<V> type) {
		//FACETS ARE NOT SUPPORTED IN ES
		return null;
	}

	@Override
	public <V, PK extends Serializable> FacetWritableIndexResource<V, PK> newTaxoWritableResource(String schemaName,
			String name, Class<V> type) {
		return null;
	}

	@Override
	public <V, PK extends Serializable> FacetIndexDAO newFacetTaxoIndexDAO(FacetReadableIndexResource<V, PK> resource,
			Class<V> type) {
		return null;
	}

	@Override
	public <V, PK extends Serializable> FacetIndexDAO newFacetTaxoIndexDAO(FacetWritableIndexResource<V, PK> resource,
			Class<V> type) {
		return null;
	}

    /**
     * Each value is turned into text by string concatenation, so a null Boolean becomes the text
     * null. Keys keep their full explore.index prefix because, unlike in getTemplateSettings, no
     * sub-settings are extracted.
     */
    public Settings getExploreSettings()
    {
        Properties props = new Properties();

        props.setProperty("explore.index.index_settings.index.number_of_shards", ""+getNumberOfShards());
        props.setProperty("explore.index.index_settings.index.number_of_replicas", ""+getNumberOfReplicas());
        props.setProperty("explore.index.ignore_null_values", ""+getIgnoreNullValues());
        props.setProperty("explore.index.type_mapping._all.enabled", ""+getEnabledAllMapping());
        props.setProperty("explore.index.type_mapping._source.enabled", ""+getEnabledSourceMapping());

        Settings ret = Settings.settingsBuilder()
            .put(props)
            .build();

        return ret;
    }

    public Settings getTemplateSettings()
    {
        Properties props = new Properties();

        props.setProperty("explore.templates.name", ""+getTemplateName());
        props.setProperty("explore.templates.template", ""+getTemplate());
        props.setProperty("explore.templates.settings.refresh_interval", ""+getTemplateRefreshInterval());
        props.setProperty("explore.templates.settings.number_of_shards", ""+getTemplateNumberOfShards()); 
        props.setProperty("explore.templates.settings.number_of_replicas", ""+getTemplateNumberOfReplica()); 
        // The .0. segment addresses the first element of the dynamic_templates array in
        // Elasticsearch's flattened settings form.
        props.setProperty("explore.templates.mappings._default_.dynamic_templates.0.strings.match", ""+getTemplateStringMatch()); 
        props.setProperty("explore.templates.mappings._default_.dynamic_templates.0.strings.match_mapping_type", ""+getTemplateStringMatchMappingType()); 
        props.setProperty("explore.templates.mappings._default_.dynamic_templates.0.strings.mapping.type", ""+getTemplateStringMappingType()); 
        props.setProperty("explore.templates.mappings._default_.dynamic_templates.0.strings.mapping.index", ""+getTemplateStringMappingIndex()); 
        props.setProperty("explore.templates.mappings._default_._all.enabled", ""+getTemplateDefaultAllEnabled()); 
        props.setProperty("explore.templates.mappings._default_._source.enabled", ""+getTemplateDefaultSourceEnabled()); 
        props.setProperty("explore.templates.mappings._default_.properties.@timestamp.type", ""+getTemplateDefaultPropertiesTimestampType()); 
        props.setProperty("explore.templates.mappings._default_.properties.@timestamp.doc_values", ""+getTemplateDefaultPropertiesTimestampDocValues());  
        props.setProperty("explore.templates.mappings._default_.properties.DBTABLE.type", ""+getDbTableType());  
        props.setProperty("explore.templates.mappings._default_.properties.DBTABLE.index", ""+getDbTableIndex());  
        props.setProperty("explore.templates.mappings._default_.properties.FRAUD_IND.type", ""+getDbFraudIndType());  
        props.setProperty("explore.templates.mappings._default_.properties.FRAUD_IND.index", ""+getDbFraudIndIndex());  
        
        // Adds two keys per auto-mapped field: .index set to not_analyzed, and .type taken from
        // the field's LuceneFieldType. Entries with a null value are skipped. exploreFieldTypes
        // must already have been set, or keySet throws NullPointerException.
        LuceneField lf;
        LuceneFieldType lft;
        for(String exploreField : exploreFieldTypes.keySet())
        {
            lf = exploreFieldTypes.get(exploreField);

            if(lf == null)
                continue;

            props.setProperty("explore.templates.mappings._default_.properties."+exploreField+".index", "not_analyzed"); 

            lft = LuceneFieldType.valueOf(lf);
            props.setProperty("explore.templates.mappings._default_.properties."+exploreField+".type", lft.toDataTypeName(lf)); 
        }

        Settings ret = Settings.builder()
            .put(props)
            .build()
            .getAsSettings("explore.templates");

        return ret;
    }

    /**
     * Builds the same per-field index and type pairs as the template loop, but rooted at
     * properties with no template prefix. For example, a field AMOUNT yields
     * properties.AMOUNT.index=not_analyzed and properties.AMOUNT.type from toDataTypeName. A null
     * map fails at keySet, and getNewExploreFieldTypes returns null when nothing is new.
     */
    public Settings getMappingSettings(Map<String,LuceneField> newFields)
    {
        Properties props = new Properties();

        LuceneField lf;
        LuceneFieldType lft;
        for(String exploreField : newFields.keySet())
        {
            lf = newFields.get(exploreField);

            if(lf == null)
                continue;

            props.setProperty("properties."+exploreField+".index", "not_analyzed"); 

            lft = LuceneFieldType.valueOf(lf);
            props.setProperty("properties."+exploreField+".type", lft.toDataTypeName(lf)); 
        }

        Settings ret = Settings.builder()
            .put(props)
            .build();

        return ret;
    }

    

}
