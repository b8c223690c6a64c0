/*
 * Supplies the Lucene side of guided-rule indexing from one injected configuration object,
 * covering field and table indexing decisions, index-writer tuning, on-disk or in-memory
 * directories, query parsing and factories for readable, writable and taxonomy index resources and
 * DAOs. The index type and the three worker pools are created in init, so they stay null until
 * init has run, and execute, invokeAll, getSearchPool and the snapshot lookups depend on it.
 * Directories are resolved through snapshots held by the index type: the schema name selects a
 * snapshot, the index name selects a LuceneIndex, and the configured index or facet subdirectory
 * under its root is opened with the configured storage type. Registered plugins are called back
 * when fields are registered and when an index is primed.
 */
package com.ralnoro.finance.fraud.analysis.index.lucene;

import com.ralnoro.finance.fraud.analysis.configuration.ApplicationConfig;
import com.ralnoro.finance.fraud.analysis.configuration.DefaultSchemaFieldTypes;
import com.ralnoro.finance.fraud.analysis.data.model.schema.SchemaRegistry;
import com.ralnoro.finance.fraud.analysis.index.FacetIndexDAO;
import com.ralnoro.finance.fraud.analysis.index.FacetReadableIndexResource;
import com.ralnoro.finance.fraud.analysis.index.FacetWritableIndexResource;
import com.ralnoro.finance.fraud.analysis.index.IndexConfigAdapter;
import com.ralnoro.finance.fraud.analysis.index.ReadableIndexDAO;
import com.ralnoro.finance.fraud.analysis.index.ReadableIndexResource;
import com.ralnoro.finance.fraud.analysis.index.WritableIndexDAO;
import com.ralnoro.finance.fraud.analysis.index.WritableIndexResource;
import com.ralnoro.finance.fraud.analysis.system.app.Application;
import com.ralnoro.finance.fraud.txserver.plugins.FraudAnalysisPlugin;
import com.ralnoro.finance.fraud.txserver.plugins.IPlugin;
import com.ralnoro.finserv.common.model.domain.FieldType;
import com.ralnoro.finserv.common.model.domain.FieldTypeModel;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.index.ConcurrentMergeScheduler;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.TieredMergePolicy;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.FSLockFactory;
import org.apache.lucene.store.LockFactory;
import org.apache.lucene.store.MMapDirectory;
import org.apache.lucene.store.NIOFSDirectory;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.store.SimpleFSDirectory;
import org.apache.lucene.util.Constants;
import org.apache.lucene.util.PrintStreamInfoStream;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.stereotype.Component;

@Component
@ComponentScan
public class GuidedRuleConfigAdapter extends IndexConfigAdapter {
    private static final Logger log = LogManager.getLogger(GuidedRuleConfigAdapter.class);
    /**
     * Nearly every getter reads through getConfig, so changes to this object are seen on the next
     * call rather than cached.
     */
    private final ApplicationConfig.GuidedRuleConfiguration config;

    /**
     * Configured storage names must match these constants exactly, case included, because
     * getStorageType uses Enum.valueOf.
     */
    private enum StorageType {MEMORY, MEMORY_MAPPED, DISK_FILE}

    /**
     * Keyed by analyzer simple class name; only KeywordAnalyzer is registered, so any other
     * configured analyzer name makes getAnalyzer return null.
     */
    private static final Map<String, Analyzer> analyzers = new HashMap<>();

    /**
     * Built in init with a back-reference to this adapter; snapshot lookups return null while it
     * is unset.
     */
    private LuceneIndexType indexType;

    /**
     * A single thread, so runnables passed to execute run one at a time in submission order.
     */
    private ExecutorService dbPool;
    /**
     * Sized to the processor count at init time.
     */
    private ExecutorService searchPool;
    /**
     * Sized from the pipeline's enrich thread size, which must be positive or newFixedThreadPool
     * throws IllegalArgumentException.
     */
    private ExecutorService enrichPool;

    /**
     * Fixed to a singleton list, so adding a plugin through getPlugins throws
     * UnsupportedOperationException.
     */
    private List<IPlugin> plugins;

    static {
        analyzers.put(KeywordAnalyzer.class.getSimpleName(), new KeywordAnalyzer());
    }

    {
        // The instance initializer runs before the constructor body, so plugins are already set
        // when the constructor finishes.
        plugins = Collections.singletonList(new FraudAnalysisPlugin());
    }

    @Inject
    public GuidedRuleConfigAdapter(SchemaRegistry registry, ApplicationConfig.GuidedRuleConfiguration config) {
        this.config = config;
        super.setRegistry(registry);
    }

    /**
     * Must run before any pool or snapshot use; each call builds a new index type and new pools.
     */
    @Override
    public void init() {
        int availableProcessors = Runtime.getRuntime().availableProcessors();
        indexType = new LuceneIndexType(this);
        dbPool = Executors.newFixedThreadPool(1);
        searchPool = Executors.newFixedThreadPool(availableProcessors);
        enrichPool = Executors.newFixedThreadPool(getEnrichmentThreadPoolSize());
    }

    int getEnrichmentThreadPoolSize() {
        return getConfig().getPipeline().getEnrichThreadSize();
    }

    <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> cbs) throws InterruptedException {
        // Blocks until every callable finishes on the enrich pool; the futures come back in the
        // same order as the input collection.
        return enrichPool.invokeAll(cbs);
    }

    boolean canFacet() {
        return getConfig().getLucene().isCanFacet();
    }

    /**
     * Queues the runnable on the single database thread and returns without waiting for it.
     */
    public void execute(Runnable r) {
        dbPool.execute(r);
    }

    ExecutorService getSearchPool() {
        return searchPool;
    }

    public LuceneIndexType getIndexType() {
        return indexType;
    }

    private Analyzer getAnalyzer() {
        // Returns null when the configured name is not a key in the analyzers map.
        return analyzers.get(getConfig().getLucene().getAnalyzer());
    }

    String getSchemaPrefix() {
        return getConfig().getSchemaPrefix();
    }

    String getIndexLocation() {
        return getServerDataPath();
    }

    /**
     * A null schema name becomes "0", so with a location of /data, "gr0" gives "/data/gr0/" and
     * null gives "/data/0/"; the result always ends with a separator.
     */
    public String getPath(String schemaName) {
        if (schemaName == null)
            schemaName = String.valueOf(0);
        return getIndexLocation() + File.separator + schemaName + File.separator;
    }

    private StorageType getStorageType() {
        String storageType = getConfig().getLucene().getStorageType();
        // Throws IllegalArgumentException for an unknown name and NullPointerException when the
        // storage type is not configured.
        return StorageType.valueOf(storageType);
    }

    public int getQueueSize() {
        return getConfig().getPipeline().getQueueSize();
    }

    public int getBatchSize() {
        return getConfig().getPipeline().getBatchSize();
    }

    int getEnrichmentBatchSize() {
        return getConfig().getPipeline().getEnrichBatchSize();
    }

    public List<String> getIncludeIndexFields() {
        return getConfig().getLucene().getIndex().getIndexFields();
    }

    int getSearchableTopN() {
        return getConfig().getSearchableTopN();
    }

    double[] getScoreRanges() {
        return getConfig().getScoreRanges();
    }

    private boolean isFsync() {
        return getConfig().getLucene().isFsync();
    }

    public int getLookbackDays() {
        return getConfig().getLookbackDays();
    }

    @Override
    public boolean isIndexableTable(String tableName) {
        List<String> includeDbTables = getConfig().getTables().getIncludeDbTables();
        List<String> excludeDbTables = getConfig().getTables().getExcludeDbTables();
        return checkInclusionAndExclusion(tableName, includeDbTables, excludeDbTables);

    }

    /**
     * Ignores configuration and passes the built-in wildcard fields as the include list and the
     * identity fields as the exclude list.
     */
    @Override
    public boolean isSearchable(String fieldName) {
        List<String> defaultWildcardField = DefaultSchemaFieldTypes.defaultWildcardField;
        List<String> defaultIdentityFields = DefaultSchemaFieldTypes.defaultIdentityFields;
        return checkInclusionAndExclusion(fieldName, defaultWildcardField, defaultIdentityFields);

    }

    @Override
    public boolean isCustomFieldIndexable(String fieldName, FieldType fieldType, FieldTypeModel model) {
        List<String> indexFields = getConfig().getLucene().getIndex().getIndexFields();
        List<String> nonIndexFields = getConfig().getLucene().getIndex().getNonIndexFields();
        return checkCustomFieldIndexable(fieldName, fieldType, model, indexFields, nonIndexFields);
    }

    @Override
    public boolean isIndexable(String fieldName, FieldType fieldType, Application app, Collection<String> includedFields) {
        if (fieldName == null || fieldType == null)
            return false;
        boolean isRuleAccessible = fieldType.isRuleAccessible();
        List<String> exclusions = getConfig().getLucene().getIndex().getNonIndexFields();
        if (exclusions.contains("*") || exclusions.contains(fieldName))
            return false;
        if (exclusions.contains("@RULEACCESSIBLE") && isRuleAccessible) {
            return false;
        }
        List<String> inclusions = getConfig().getLucene().getIndex().getIndexFields();
        if (inclusions.contains("*"))
            return true;
        if (inclusions.contains(fieldName))
            return true;
        return (inclusions.contains("@RULEACCESSIBLE") && isRuleAccessible);
    }

    @Override
    public boolean isFacetable(String fieldName) {
        List<String> facetFields = getConfig().getLucene().getIndex().getFacetFields();
        List<String> nonFacetFields = getConfig().getLucene().getIndex().getNonFacetFields();
        return checkInclusionAndExclusion(fieldName, facetFields, nonFacetFields);
    }

    /**
     * Only exact name matches count, with no wildcard handling, and a null stored-field list means
     * no field is stored.
     */
    @Override
    public boolean isStorable(String fieldName) {
        boolean isStorable = false;
        List<String> idxStoreFields = getConfig().getLucene().getIndex().getStoredFields();
        if (idxStoreFields != null && idxStoreFields.contains(fieldName)) {
            isStorable = true;
        }
        return isStorable;
    }

    public List<String> getPrimeFields() {
        return getConfig().getLucene().getIndex().getPrimeFields();
    }


    @Override
    public boolean isEnabled() {
        return getConfig().getIsEnabled();
    }

    public String getDefaultSchemaName() {
        // The prefix is joined with the digit zero, so a prefix of "gr" gives "gr0".
        return getSchemaPrefix() + 0;
    }

    public String getStandbyDefaultSchemaName() {
        // The standby name is the default name with a leading dot, such as ".gr0".
        return "." + getDefaultSchemaName();
    }

    /**
     * A null schema name here falls back to the default schema name, unlike getPath, which falls
     * back to "0".
     */
    File getSchemaFile(String schemaName) {
        if (schemaName == null)
            schemaName = getDefaultSchemaName();
        String path = getPath(schemaName);
        return new File(path);
    }

    File getDefaultSchemaFile() {
        String schemaName = getDefaultSchemaName();
        return getSchemaFile(schemaName);
    }

    public int getTableRowSize() {
        return getConfig().getTables().getTableRowSize();
    }

    public String getDebug() {
        return getConfig().getLucene().getDebugComponent();
    }

    LuceneFacetField.FacetType getFacetType() {
        return getConfig().getLucene().getFacetType();
    }

    @Override
    public <V, PK extends Serializable> WritableIndexDAO<V, PK> newReadWriteIndexDAO(WritableIndexResource<V, PK> resource, Class<V> cls) {
        return new LuceneWritableIndexDAO<>(resource, cls);
    }

    @Override
    public <V, PK extends Serializable> ReadableIndexDAO<V, PK> newReadOnlyIndexDAO(ReadableIndexResource<V, PK> resource, Class<V> cls) {
        return new LuceneReadableIndexDAO<>(resource, cls);
    }

    @Override
    public <V, PK extends Serializable> FacetReadableIndexResource<V, PK> newTaxoReadableResource(String schemaName, String name, Class<V> type) {
        LuceneReadableIndexResource<V, PK> indexResource = new LuceneReadableIndexResource<>(schemaName, name, this, type);
        return new TaxoReadableIndexResource<>(schemaName, name, this, type, indexResource);
    }

    /**
     * The writable resource and its taxonomy wrapper point at each other, so writes through the
     * inner resource can reach the taxonomy side; callers get the wrapper.
     */
    @Override
    public <V, PK extends Serializable> FacetWritableIndexResource<V, PK> newTaxoWritableResource(String schemaName, String name, Class<V> type) {
        LuceneWritableIndexResource<V, PK> indexResource = new LuceneWritableIndexResource<>(schemaName, name, this, type);
        TaxoWritableIndexResource<V, PK> taxoRes = new TaxoWritableIndexResource<>(schemaName, name, this, type, indexResource);
        indexResource.setTaxonomyResource(taxoRes);
        return taxoRes;
    }

    @Override
    public <V, PK extends Serializable> ReadableIndexResource<V, PK> newReadableResource(String schemaName, String name, Class<V> type) {
        return new LuceneReadableIndexResource<>(schemaName, name, this, type);
    }

    @Override
    public <V, PK extends Serializable> WritableIndexResource<V, PK> newWritableResource(String schemaName, String name, Class<V> type) {
        return new LuceneWritableIndexResource<>(schemaName, name, this, type);
    }


    /**
     * The analyzer comes from configuration and may be null if the configured name is not
     * registered; the merge policy and scheduler are tuned after the info stream is set.
     */
    IndexWriterConfig createIndexWriterConfig() {
        IndexWriterConfig iwc = new IndexWriterConfig(getAnalyzer());
        iwc.setRAMBufferSizeMB(config.getLucene().getRamSizeMB());

        if (getDebug() != null && !getDebug().isEmpty()) {
            // Debug output goes to stdout only for the component named in configuration, or for
            // every component when the setting is "*".
            iwc.setInfoStream(new PrintStreamInfoStream(System.out) {
                public boolean isEnabled(String component) {
                    if (component == null)
                        return false;
                    if ("*".equals(getDebug()))
                        return true;
                    return component.equals(getDebug());
                }
            });
        }
        initializeMergePolicy(iwc);
        initializeMergeScheduler(iwc);

        return iwc;
    }

    private void initializeMergeScheduler(IndexWriterConfig iwc) {
        // The cast relies on ConcurrentMergeScheduler being Lucene's default scheduler on a fresh
        // IndexWriterConfig.
        ConcurrentMergeScheduler ms = (ConcurrentMergeScheduler)iwc.getMergeScheduler();
        ApplicationConfig.LuceneConfiguration lucene = getConfig().getLucene();
        int maxMCnt = ms.getMaxMergeCount();
        int maxTCnt = ms.getMaxThreadCount();
        int activeMergeCount = lucene.getMergeSchedularMaxMergeCount();
        int activeMaxThreadCount = lucene.getMergeSchedularMaxThreadCount();
        // Lucene rejects a merge count below the thread count with IllegalArgumentException, so
        // the two configured values must keep that order.
        ms.setMaxMergesAndThreads(activeMergeCount, activeMaxThreadCount);

        boolean aIOThrottle = ms.getAutoIOThrottle();
        // Auto IO throttling is toggled only when the configured flag differs from the current
        // setting.
        if(aIOThrottle != lucene.isMergeSchedularIoThrottle()){
            if(lucene.isMergeSchedularIoThrottle())
                ms.enableAutoIOThrottle();
            else ms.disableAutoIOThrottle();
        }
        // Each log line shows the applied value, followed by the Lucene default it replaced in
        // parentheses.
        log.info("index.merge.scheduler.max_thread_count.txt=" + ms.getMaxThreadCount() + " (" + maxTCnt  +")");
        log.info("index.merge.scheduler.max_merge_count.txt=" + ms.getMaxMergeCount() + " (" + maxMCnt  +")");
        log.info("index.merge.scheduler.io_throttle.txt=" + ms.getAutoIOThrottle() + " (" + aIOThrottle  +")");
    }

    private void initializeMergePolicy(IndexWriterConfig iwc) {
        ApplicationConfig.LuceneConfiguration lucene = getConfig().getLucene();

        // The cast relies on TieredMergePolicy being Lucene's default merge policy; each setter
        // below runs only when the configured value differs.
        TieredMergePolicy policy = (TieredMergePolicy) iwc.getMergePolicy();
        int mxMergeAtOnce = policy.getMaxMergeAtOnce();
        if(mxMergeAtOnce != lucene.getMergePolicyMaxMergeAtOnce()) {
            policy.setMaxMergeAtOnce(lucene.getMergePolicyMaxMergeAtOnce());
        }
        double segmentsPerTier = policy.getSegmentsPerTier();
        if(segmentsPerTier != lucene.getMergePolicySegmentsPerTier()) {
            policy.setSegmentsPerTier(lucene.getMergePolicySegmentsPerTier());
        }
        double mxMergedSegmentMB = policy.getMaxMergedSegmentMB();
        if(mxMergedSegmentMB != lucene.getMergePolicyMaxMergedSegmentMB()) {
            policy.setMaxMergedSegmentMB(lucene.getMergePolicyMaxMergedSegmentMB());
        }
        double nCFSRatio = policy.getNoCFSRatio();
        if(nCFSRatio != lucene.getMergePolicyNoCfsRatio()) {
            // Lucene requires the no-CFS ratio to lie between 0 and 1 and throws
            // IllegalArgumentException otherwise.
            policy.setNoCFSRatio(lucene.getMergePolicyNoCfsRatio());
        }
        log.info("index.merge.policy.segmentsPerTier=" + policy.getSegmentsPerTier() + " (" + segmentsPerTier + ")");
        log.info("index.merge.policy.maxMergeAtOnce=" + policy.getMaxMergeAtOnce() + " (" + mxMergeAtOnce + ")");
        log.info("index.merge.policy.maxMergedSegmentMB=" + policy.getMaxMergedSegmentMB() + " (" + mxMergedSegmentMB + ")");
        log.info("index.merge.policy.noCFSRatio=" + policy.getNoCFSRatio() + " (" + nCFSRatio + ")");
    }

    /**
     * Returns true when the schema has no snapshot or the index directory under the index root
     * does not exist; it never creates a snapshot.
     */
    public boolean unavailableSnapshot(String schemaName, String name) throws IOException {
        boolean ret = false;
        String indexDirName = getConfig().getLucene().getIndexDir();

        LuceneSnapshot snapshot = createOrGetSnapshot(schemaName, false);
        if (snapshot != null) {
            LuceneIndex luceneIndex = snapshot.getLuceneIndex(name);
            File indexPath = new File(luceneIndex.getIndexRootDir(), indexDirName);
            if (indexPath.exists()) {
                ret = true;
            }
        }

        return !ret;
    }

    /**
     * Returns null before init, or when the snapshot is absent and isCreate is false.
     */
    private LuceneSnapshot createOrGetSnapshot(String schemaName, boolean isCreate) throws IOException {
        LuceneIndexType idxType = getIndexType();
        if (idxType == null)
            return null;

        LuceneSnapshot snapshot = idxType.getSnapshot(schemaName);
        if (snapshot == null && isCreate) {
            snapshot = idxType.createSnapshot(schemaName);
        }
        return snapshot;
    }

    /**
     * With isCreate false and no existing snapshot, this throws IllegalStateException instead of
     * creating one.
     */
    Directory createIndexDirectory(String schemaName, String name, boolean isCreate) throws IOException {
        String indexDirName = getConfig().getLucene().getIndexDir();
        LuceneSnapshot snapshot = createOrGetSnapshot(schemaName, isCreate);
        if (snapshot == null) {
            throw new IllegalStateException("snapshot cannot be null");
        }
        LuceneIndex luceneIndex = snapshot.getLuceneIndex(name);
        File indexPath = new File(luceneIndex.getIndexRootDir(), indexDirName);
        return createDirectory(indexPath.getAbsolutePath());
    }

    Directory createFacetDirectory(String schemaName, String name, boolean isCreate) throws IOException {
        LuceneSnapshot snapshot = createOrGetSnapshot(schemaName, isCreate);
        if (snapshot == null) {
            throw new IllegalStateException("snapshot cannot be null");
        }
        LuceneIndex luceneIndex = snapshot.getLuceneIndex(name);
        File facetPath = new File(luceneIndex.getIndexRootDir(), getConfig().getLucene().getFacetDir());
        return createDirectory(facetPath.getAbsolutePath());
    }

    /**
     * MEMORY ignores the path and fsync and uses a RAMDirectory. DISK_FILE always uses NIO.
     * MEMORY_MAPPED with fsync on lets FSDirectory.open pick the implementation. With fsync off,
     * it uses mmap on a 64-bit JRE that supports unmapping, otherwise SimpleFS on Windows,
     * otherwise NIO.
     */
    private Directory createDirectory(String pathStr) throws IOException {
        Directory ret;

        Path path = Paths.get(pathStr);
        // The shared default file-system lock factory is passed only to the directory subclasses
        // that skip fsync.
        FSLockFactory factory = FSLockFactory.getDefault();

        if (getStorageType() == StorageType.MEMORY) {
            ret = new RAMDirectory();
        } else if (getStorageType() == StorageType.DISK_FILE) {
            if(!isFsync())
                return new NIOFSDirectory(path,factory){
                    protected void fsync(String name){
                        // fsync disabled by configuration
                    }
                };
            ret = new NIOFSDirectory(path);
        } else {
            if(!isFsync()){
                if (Constants.JRE_IS_64BIT && MMapDirectory.UNMAP_SUPPORTED) {
                    return new MMapDirectory(path,factory){
                        protected void fsync(String name){
                        }
                    };
                }else if (Constants.WINDOWS) {
                    return new SimpleFSDirectory(path,factory){
                        protected void fsync(String name){

                        }
                    };
                }else {
                    return new NIOFSDirectory(path,factory){
                        protected void fsync(String name){
                            // fsync disabled by configuration
                        }
                    };
                }
            }
            ret = FSDirectory.open(path);
        }
        log.info("Using directory:" + ret);
        return ret;
    }

    /**
     * Holds a facet dimension and its path components, as produced by getPaths.
     */
    static class LabelAndValues {
        String dim;
        String[] paths;
    }

    /**
     * "foundbyrulelabel:rule1/SUSPICIOUS" gives dim "foundbyrulelabel" and paths ["rule1",
     * "SUSPICIOUS"]. Input without a colon throws ArrayIndexOutOfBoundsException at fvs[1], and
     * any text after a second colon is dropped.
     */
    LabelAndValues getPaths(String facetDimWithValues) {
        LabelAndValues ret = new LabelAndValues();
        List<String> values = new ArrayList<>();
        // Eg: foundbyrulelabel:rule1/SUSPICIOUS
        String[] fvs = facetDimWithValues.split(":");
        ret.dim = fvs[0];
        String vals[] = fvs[1].split("/");
        for (String val : vals) {
            if (val != null)
                values.add(val);
        }
        ret.paths = values.toArray(new String[]{});
        return ret;

    }

    /**
     * Null, empty or "*" queries match every document; anything else is parsed by
     * CustomQueryParser with the configured analyzer and this adapter.
     */
    public Query getQuery(String queryStr) throws ParseException {
        Query query;
        query = new MatchAllDocsQuery();
        if (queryStr != null && queryStr.length() > 0 && ! queryStr.equals("*")) {
            CustomQueryParser parser = new CustomQueryParser(" ", getAnalyzer(), this);
            query = parser.parse(queryStr, true);
        }
        return query;
    }


    @Override
    public <V, PK extends Serializable> FacetIndexDAO newFacetTaxoIndexDAO(FacetReadableIndexResource<V, PK> resource, Class<V> type) {
        return new TaxoReadableIndexDAO<>(resource, type);
    }

    /**
     * Facet DAOs can only be built over readable resources; the writable overloads always throw
     * UnsupportedOperationException.
     */
    @Override
    public <V, PK extends Serializable> FacetIndexDAO newFacetTaxoIndexDAO(FacetWritableIndexResource<V, PK> resource, Class<V> type) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <V, PK extends Serializable> FacetIndexDAO newDocValueFacetIndexDAO(ReadableIndexResource<V, PK> resource, Class<V> type) {
        return new DocValuesReadableIndexDAO<>(resource, type);
    }

    @Override
    public <V, PK extends Serializable> FacetIndexDAO newDocValueFacetIndexDAO(WritableIndexResource<V, PK> resource, Class<V> type) {
        throw new UnsupportedOperationException();
    }

    public void replaceSnapshot(String standbyDefaultSchemaName, String primaryDefaultSchemaName) {
        getIndexType().replaceSnapshot(standbyDefaultSchemaName, primaryDefaultSchemaName);
    }

    /**
     * Exceptions from a plugin propagate here and stop the loop, unlike in callOnPrime.
     */
    public void callOnRegisterFields(

    ) {
        for (IPlugin plugin : getPlugins()) {
            plugin.onRegisterFields(getIndexType());
        }
    }

    /**
     * Throws NullPointerException if the schema has no snapshot. A failing plugin is logged and
     * the remaining plugins still run.
     */
    public void callOnPrime(
            FacetIndexDAO idao, String schemaName, String idxName
    ) {
        LuceneIndex idx = getIndexType().getSnapshot(schemaName).getLuceneIndex(idxName);

        for (IPlugin plugin : getPlugins()) {
            try {
                 plugin.onPrime(idao,idx);
            } catch (Exception e) {
                log.error(e.getLocalizedMessage(), e);
            }
        }
    }

    public List<IPlugin> getPlugins() {
        return plugins;
    }

    public  String getServerDataPath() {
        return getConfig().getServerDataPath();
    }

    @Override
    public ApplicationConfig.GuidedRuleConfiguration getConfig(){
        return config;
    }
}
