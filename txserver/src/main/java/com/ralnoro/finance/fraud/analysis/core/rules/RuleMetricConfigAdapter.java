/*
 * Supplies the settings and worker pools used to index rule metrics into Elasticsearch. Most
 * getters read from the injected RuleMetricConfiguration, while host, REST URI, timeouts, SSL,
 * data path and some field checks are passed through to LocalElasticsearchConfigAdapter. init must
 * run before execute or invokeAll, because it creates the single-thread index pool and the
 * enrichment pool; shutdown stops whichever pools exist. setIndexableFieldTypes swaps in a new
 * field map and keeps the previous one, so getNewExploreFieldTypes can report the keys added
 * between the last two swaps, and updateTemplate does nothing until a map has been set.
 */
package com.ralnoro.finance.fraud.analysis.core.rules;

import com.ralnoro.finance.fraud.analysis.configuration.ApplicationConfig;
import com.ralnoro.finance.fraud.analysis.core.es.LocalElasticsearchConfigAdapter;
import com.ralnoro.finance.fraud.analysis.data.model.schema.SchemaField;
import com.ralnoro.finance.fraud.analysis.data.model.schema.SchemaRegistry;
import com.ralnoro.finance.fraud.analysis.elasticsearch.ESReadableIndexResource;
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
import com.ralnoro.finance.fraud.analysis.system.NamedThreadFactory;
import com.ralnoro.finance.fraud.analysis.system.app.Application;
import com.ralnoro.finserv.common.model.domain.FieldType;
import com.ralnoro.finserv.common.model.domain.FieldTypeModel;
import com.ralnoro.finserv.common.model.domain.TypeModel;
import com.ralnoro.finserv.common.model.domain.rules.RuntimeRule;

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
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.net.ssl.SSLContext;

import org.joda.time.Period;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.stereotype.Component;

@Component
@ComponentScan
public class RuleMetricConfigAdapter extends IndexConfigAdapter implements
                                                                IElasticsearchConfigAdapter, Serializable
{
   /**
    * Pools and field maps are transient, so a deserialized instance holds none of them until init
    * and setIndexableFieldTypes run again.
    */
   private static final long serialVersionUID = 1751710910552254465L;
   private final LocalElasticsearchConfigAdapter localElasticsearchConfigAdapter;
   private ApplicationConfig.RuleMetricConfiguration config;
   // exploreFieldTypes maps index field names to their schema fields
   private transient Map<String, SchemaField> exploreFieldTypes;
   /**
    * Holds the map replaced by the latest setIndexableFieldTypes call. After the first call it is
    * still null, because exploreFieldTypes starts as null, so the first diff reports every field
    * as new.
    */
   private transient Map<String, SchemaField> prevExploreFieldTypes = null;

   /**
    * Created by init with one thread, so tasks given to execute run one at a time in submission
    * order. It is null before init, so execute needs init first.
    */
   private transient ExecutorService idxPool;
   /**
    * Sized from the pipeline enrichThreadSize setting. Executors.newFixedThreadPool throws
    * IllegalArgumentException when that size is zero or negative.
    */
   private transient ExecutorService enrichPool;
   /**
    * Created lazily on the first scheduleAtFixedRate call, so shutdown may find it null.
    */
   private transient ScheduledExecutorService maintenanceExecutor;

   /**
    * Resolves the es.user property and falls back to null when it is unset. The password below
    * works the same way with es.pass.
    */
   @Value("${es.user:#{null}}")
   private String userName;

   @Value("${es.pass:#{null}}")
   private String password;

   @Override
   public String getUserName()
   {
      return userName;
   }

   @Override
   public String getPassword()
   {
      return password;
   }

   /**
    * Only stores the collaborators and hands the registry to the superclass. No pools are created
    * here; that waits for init.
    */
   @Inject
   public RuleMetricConfigAdapter(final SchemaRegistry registry,
                                  final LocalElasticsearchConfigAdapter localElasticsearchConfigAdapter,
                                  final ApplicationConfig.RuleMetricConfiguration config)
   {

      this.config = config;
      this.localElasticsearchConfigAdapter = localElasticsearchConfigAdapter;

      super.setRegistry(registry);

   }

   @Override
   public void init()
   {
      idxPool = Executors.newFixedThreadPool(1);
      enrichPool = Executors.newFixedThreadPool(getEnrichmentThreadPoolSize());
   }

   /**
    * Each pool is null-checked because init may not have run, and the maintenance executor exists
    * only after a schedule call. ExecutorService.shutdown lets queued tasks finish and returns
    * without waiting for them.
    */
   public void shutdown()
   {
      if ( idxPool != null )
      {
         idxPool.shutdown();
      }

      if ( enrichPool != null )
      {
         enrichPool.shutdown();
      }

      if ( maintenanceExecutor != null )
      {
         maintenanceExecutor.shutdown();
      }
   }

   @Override
   public void execute(Runnable task)
   {
      idxPool.execute(task);
   }

   /**
    * The executor has one thread, so every task scheduled here shares it and runs serially. A task
    * that runs long delays the others.
    */
   void scheduleAtFixedRate(final Runnable task, long initialDelay, long period, TimeUnit unit)
   {
      if (maintenanceExecutor == null)
      {
         NamedThreadFactory threadFactory = new NamedThreadFactory("maintenance", false);
         maintenanceExecutor = Executors.newScheduledThreadPool(1, threadFactory);
      }
      
      maintenanceExecutor.scheduleAtFixedRate(task, initialDelay, period, unit);
   }

   @Override
   public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks) throws InterruptedException
   {
      // Blocks until every task has finished, then returns the futures in the iteration order of
      // the given collection. A task's exception shows up only when its future's get is called.
      return enrichPool.invokeAll(tasks);
   }


   @Override
   public String getIndexName()
   {
      // Returns the configured prefix, not a complete index name.
      return config.getElasticsearch().getIndex().getIndexPrefix();
   }

   @Override
   public String getType()
   {
      return config.getElasticsearch().getIndex().getType();
   }

   @Override
   public String getClusterName()
   {
      return config.getElasticsearch().getClusterName();
   }

   @Override
   public String getHost()
   {
      return getLocalElasticsearchConfigAdapter().getHost();
   }

   @Override
   public Integer getMaxBulkActions()
   {
      return config.getElasticsearch().getBulkProcessor().getBulkActions();
   }

   @Override
   public int getEnrichmentBulkActions()
   {
      return config.getPipeline().getEnrichBatchSize();
   }

   @Override
   public int getEnrichmentThreadPoolSize()
   {
      return config.getPipeline().getEnrichThreadSize();
   }


   @Override
   public File getStateFile()
   {
      return config.getCheckpointFile();
   }

   @Override
   public String getTimeSeriesISOPeriod()
   {
      return config.getTimeseries().getIsoPeriod();
   }


   @Override
   public Period getTimeSeriesISOPeriodAsPeriod()
   {
      return config.getTimeseries().getIsoPeriodAsPeriod();
   }


   @Override
   public Period getTimeSeriesInitialLookbackISOPeriodAsPeriod()
   {
      return config.getTimeseries().getLookbackIsoPeriodAsPeriod();
   }


   @Override
   public String getTimeSeriesRetentionISOPeriod()
   {
      return getConfig().getTimeseries().getRetentionIsoPeriod();
   }


   @Override
   public Period getTimeSeriesRetentionISOPeriodAsPeriod()
   {
      return getConfig().getTimeseries().getRetentionIsoPeriodAsPeriod();
   }


   @Override
   public int getTimeSeriesRetentionMinToKeep()
   {
      return getConfig().getTimeseries().getMinimumToRetain();
   }


   /**
    * Wraps the current map in a read-only view. Collections.unmodifiableMap throws
    * NullPointerException if no map has been set yet, so getNewExploreFieldTypes needs a prior
    * setIndexableFieldTypes call.
    */
   private synchronized Map<String, SchemaField> getExploreFieldTypes()
   {
      return Collections.unmodifiableMap(exploreFieldTypes);
   }

   // Returns the fields added since the previous field set, or null when there are none
   @Override
   public synchronized Map<String, SchemaField> getNewExploreFieldTypes()
   {
      // Works on a copy so that removing keys leaves the stored map untouched. For example,
      // current keys {a, b, c} and previous keys {a, b} leave {c}. Only keys are compared, so a
      // field whose SchemaField changed under the same name is not reported.
      Map<String, SchemaField> diffedExploreFieldTypes = new HashMap<>(getExploreFieldTypes());

      if (prevExploreFieldTypes != null)
      {
         for (String key : prevExploreFieldTypes.keySet())
         {
            diffedExploreFieldTypes.remove(key);
         }
      }

      // If the current keys are all in the previous map, for example {a, b} against {a, b, c}, the
      // result is empty and null is returned, so callers must check for null.
      if (diffedExploreFieldTypes.isEmpty())
      {
         return null;
      }

      return diffedExploreFieldTypes;
   }

   @Override
   public int getQueueSize()
   {
      return getConfig().getPipeline().getQueueSize();
   }

   List<String> getDebugRuleIdList()
   {
      return getConfig().getDebugRuleIds();
   }

   @Override
   public boolean isIndexableTable(String tableName)
   {
      // Table names are filtered with the superclass inclusion and exclusion check, using the
      // configured include and exclude DB table lists.
      return checkInclusionAndExclusion(tableName, getConfig().getTables().getIncludeDbTables(), getConfig().getTables().getExcludeDbTables());
   }

   @Override
   public boolean isSingleQueryStrategy()
   {
      return getConfig().getTables().isExtractWithSingleQuery();
   }

   @Override
   public boolean isPurge()
   {
      // Taken from the timeseries section of the configuration, next to the retention period and
      // the minimum count to retain.
      return getConfig().getTimeseries().isPurge();
   }

   @Override
   public boolean isCustomFieldIndexable(String fieldName, FieldType fieldType, FieldTypeModel model)
   {
      // Passed straight to the local Elasticsearch adapter, which uses the same rule for both
      // index configurations.
      return getLocalElasticsearchConfigAdapter().isCustomFieldIndexable(fieldName, fieldType, model);
   }

   boolean isAccumulatorsByCurrentTimestamp()
   {
      return getConfig().isAccumulatorsByTimestampNow();
   }

   /************************************************************************************************
    * Life Cycle Management adapter APIs
    ***********************************************************************************************/

   @Override
   public <V, PK extends Serializable> ReadableIndexResource<V, PK> newReadableResource(String schemaName,
                                                                                        String name,
                                                                                        Class<V> type)
   {
      // Each resource receives this adapter, so it reads its index name, host and pools from here.
      return new ESReadableIndexResource<>(schemaName, name, this, type);
   }


   @Override
   public <V, PK extends Serializable> WritableIndexResource<V, PK> newWritableResource(String schemaName,
                                                                                        String name,
                                                                                        Class<V> type)
   {
      return new ESWritableIndexResource<>(schemaName, name, this, type);
   }


   @Override
   public <V, PK extends Serializable> WritableIndexDAO<V, PK> newReadWriteIndexDAO(WritableIndexResource<V, PK> resource,
                                                                                    Class<V> type)
   {
      return new ESWritableIndexDAO<>(resource, type);
   }


   @Override
   public <V, PK extends Serializable> ReadableIndexDAO<V, PK> newReadOnlyIndexDAO(ReadableIndexResource<V, PK> resource,
                                                                                   Class<V> type)
   {
      return null;
   }

   @Override
   public <V, PK extends Serializable> FacetReadableIndexResource<V, PK> newTaxoReadableResource(String schemaName, String name, Class<V> type)
   {
      return null;
   }

   @Override
   public <V, PK extends Serializable> FacetWritableIndexResource<V, PK> newTaxoWritableResource(String schemaName, String name, Class<V> type)
   {
      return null;
   }

   @Override
   public <V, PK extends Serializable> FacetIndexDAO newFacetTaxoIndexDAO(FacetReadableIndexResource<V, PK> resource,
                                                                          Class<V> type)
   {
      return null;
   }

   @Override
   public <V, PK extends Serializable> FacetIndexDAO newFacetTaxoIndexDAO(FacetWritableIndexResource<V, PK> resource,
                                                                          Class<V> type)
   {
      return null;
   }

   @Override
   public boolean isEnabled()
   {
      return config.getIsEnabled();
   }


   @Override
   public boolean isSearchable(String fieldName)
   {
      // Searchable fields are decided by the configured index fields together with the blocked
      // index fields list.
      List<String> includeSearchableFields = getConfig().getElasticsearch().getIndex().getIndexFields();
      List<String> excludeSearchableFields = getConfig().getElasticsearch().getIndex().getBlockedIndexFields();

      return checkInclusionAndExclusion(fieldName, includeSearchableFields, excludeSearchableFields);
   }


   @Override
   public boolean isFacetable(String fieldName)
   {
      // Uses the same superclass check as isSearchable, with the facet field lists instead.
      List<String> includeIndexFacetFields = getConfig().getElasticsearch().getIndex().getFacetFields();
      List<String> excludeIndexFacetFields = getConfig().getElasticsearch().getIndex().getBlockedFacetFields();

      return checkInclusionAndExclusion(fieldName, includeIndexFacetFields, excludeIndexFacetFields);
   }

   @Override
   public boolean isStorable(String fieldName)
   {

      // There is no exclusion list here. A field is stored only when it appears in the
      // stored-fields list, and a null list means no field is stored.
      List<String> indexStoreFields = getConfig().getElasticsearch().getIndex().getStoredFields();

      boolean isStorable = false;
      if ( indexStoreFields != null && indexStoreFields.contains(fieldName) )
      {
         isStorable = true;
      }

      return isStorable;

   }

   @Override
   public <V, PK extends Serializable> FacetIndexDAO newDocValueFacetIndexDAO(ReadableIndexResource<V, PK> resource, Class<V> type)
   {
      return null;
   }

   @Override
   public <V, PK extends Serializable> FacetIndexDAO newDocValueFacetIndexDAO(WritableIndexResource<V, PK> resource, Class<V> type)
   {
      return null;
   }

   /**
    * Synchronized together with the getters, so saving the previous map and installing the new one
    * happen as one step relative to the diff. The caller's map is kept by reference, not copied.
    */
   synchronized void setIndexableFieldTypes(Map<String, SchemaField> exploreFieldTypes)
   {
      prevExploreFieldTypes = this.exploreFieldTypes;
      this.exploreFieldTypes = exploreFieldTypes;
   }

   @Override
   public String getRestURI(boolean protocol)
   {
      // The protocol flag is passed through unchanged; the local adapter builds the URI.
      return getLocalElasticsearchConfigAdapter().getRestURI(protocol);
   }

   @Override
   public Duration getConnectTimeout()
   {
      return getLocalElasticsearchConfigAdapter().getConnectTimeout();
   }

   @Override
   public Duration getSocketTimeout()
   {
      return getLocalElasticsearchConfigAdapter().getSocketTimeout();
   }

   @Override
   public boolean isSsl()
   {
      return getLocalElasticsearchConfigAdapter().isSsl();
   }

   @Override
   public Optional<SSLContext> getSslContext()
   {
      return getLocalElasticsearchConfigAdapter().getSslContext();
   }

   public String getServerDataPath()
   {
      return getLocalElasticsearchConfigAdapter().getServerDataPath();
   }

   private LocalElasticsearchConfigAdapter getLocalElasticsearchConfigAdapter()
   {
      return localElasticsearchConfigAdapter;
   }

   @Override
   public boolean isIndexable(final String fieldName, final FieldType fieldType, final Application app, final Collection<String> includedFields)
   {
      // Delegates fully, including the application and the explicit list of included fields.
      return getLocalElasticsearchConfigAdapter().isIndexable(fieldName, fieldType, app, includedFields);
   }

   long getQuiescentTime()
   {
      // Read from the pipeline section as a plain long; no time unit is applied here.
      return getConfig().getPipeline().getIndexCloseQuiescentTime();
   }

   @Override
   public ApplicationConfig.RuleMetricConfiguration getConfig()
   {
      return config;
   }

   @Override
   public boolean updateTemplate(IndexApi indexApi) throws IOException
   {
      // Returns false without contacting the index API while no field map has been set. This check
      // reads the field outside the lock that setIndexableFieldTypes holds.
      if ( exploreFieldTypes == null )
      {
         return false;
      }

      // The template is built from every RuleMetricType value, not from the field map.
      return indexApi.updateTemplate(RuntimeRule.RuleMetricType.values(),
                                     config.getElasticsearch().getTemplates());
   }

   @Override
   public boolean updateMappings(IndexApi indexApi) throws IOException
   {
      // Any IOException from the index API propagates; otherwise the method reports true.
      indexApi.updateMappings(getIndexName(),
                              RuntimeRule.RuleMetricType.values(),
                              config.getElasticsearch().getTemplates());
      return true;
   }

   @Override
   public boolean destroyIndex(IndexApi indexApi) throws IOException
   {
      // Uses the template name and index pattern rather than getIndexName, so the index API
      // receives the pattern to match instead of the bare prefix.
      return indexApi.destroyIndex(config.getElasticsearch().getTemplates().getName(),
                                   config.getElasticsearch().getTemplates().getIndexPattern());

   }

   @Override
   public void startBulk(final BulkProcessorApi bulkProcessorApi)
   {
      // The bulk processor is configured entirely from the bulkProcessor section, which also
      // supplies getMaxBulkActions.
      bulkProcessorApi.startBulk(config.getElasticsearch().getBulkProcessor());
   }

   public Set<String> getFields(final SorDAO sorDAO, final TypeModel typeModel)
   {
      // Both parameters are left unused. The result is a new mutable set copied from the
      // configured index fields, and a null list makes the HashSet constructor throw
      // NullPointerException.
      return new HashSet<>(getConfig().getElasticsearch().getIndex().getIndexFields());
   }
}
