/*
 * Builds and holds the Lucene settings shared by the index layer. It creates the resource and DAO
 * objects for readable, writable and taxonomy-backed indexes, and passes this configuration to
 * each resource. It also turns inherited tuning values into an IndexWriterConfig, a merge policy,
 * a merge scheduler and a storage Directory. init() must run first, because it creates the
 * LuceneIndexType that tracks snapshots and the two thread pools that execute() and
 * getSearchPool() hand out. Directories are resolved through a snapshot found by schema name and
 * then through the named LuceneIndex inside it. It also parses query strings and passes field
 * registration and priming to the configured plugins.
 */
package com.ralnoro.finance.fraud.txserver.index.lucene;

import com.ralnoro.finance.fraud.txserver.index.FacetIndexDAO;
import com.ralnoro.finance.fraud.txserver.index.FacetReadableIndexResource;
import com.ralnoro.finance.fraud.txserver.index.FacetWritableIndexResource;
import com.ralnoro.finance.fraud.txserver.index.IndexConfiguration;
import com.ralnoro.finance.fraud.txserver.index.ReadableIndexDAO;
import com.ralnoro.finance.fraud.txserver.index.ReadableIndexResource;
import com.ralnoro.finance.fraud.txserver.index.WritableIndexDAO;
import com.ralnoro.finance.fraud.txserver.index.WritableIndexResource;
import com.ralnoro.finance.fraud.txserver.plugins.IPlugin;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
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
import org.apache.lucene.store.MMapDirectory;
import org.apache.lucene.store.NIOFSDirectory;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.store.SimpleFSDirectory;
import org.apache.lucene.util.Constants;
import org.apache.lucene.util.PrintStreamInfoStream;
import org.springframework.context.annotation.Configuration;

@Configuration
public class LuceneConfiguration extends IndexConfiguration {
    private static final Logger trace = Logger.getLogger(LuceneConfiguration.class);


    /**
     * KeywordAnalyzer keeps each field value as one whole token, so index terms and parsed queries
     * match only on the exact full value. Writer configs and query parsers read this field when
     * they are created, so a replacement must be set before they are built.
     */
    private Analyzer analyzer = new KeywordAnalyzer();

    /**
     * CREATE_OR_APPEND opens an existing index and creates a new one only when the directory holds
     * none.
     */
    private IndexWriterConfig.OpenMode openMode = IndexWriterConfig.OpenMode.CREATE_OR_APPEND;

    /**
     * Set to true by createFacetDirectory and never reset here, so canFacet() reports whether any
     * facet directory has been opened through this configuration.
     */
    private boolean canFacet = false;

    private LuceneIndexType indexType;

    private ExecutorService dbPool;
    private ExecutorService searchPool;

    /**
     * Must be called before execute, getSearchPool or getIndexType, which otherwise see null.
     * dbPool has one thread, so tasks given to execute run one at a time in the order they were
     * submitted. searchPool gets one thread per available processor, for example 8 threads on an
     * 8-core host.
     */
    public void init() {
        int numProc = Runtime.getRuntime().availableProcessors();
        indexType = new LuceneIndexType(this);
        dbPool = Executors.newFixedThreadPool(1);
        searchPool = Executors.newFixedThreadPool(numProc);
    }

    public void execute(Runnable r) {
        dbPool.execute(r);
    }

    public ExecutorService getSearchPool() {
        return searchPool;
    }

    public LuceneIndexType getIndexType() {
        return indexType;
    }

    public Analyzer getAnalyzer() {
        return analyzer;
    }

    public void setAnalyzer(Analyzer analyzer) {
        this.analyzer = analyzer;
    }

    public IndexWriterConfig.OpenMode getOpenMode() {
        return openMode;
    }

    public void setOpenMode(IndexWriterConfig.OpenMode openMode) {
        this.openMode = openMode;
    }

    @Override
    public <V, PK extends Serializable> WritableIndexDAO<V, PK>
    newReadWriteIndexDAO(WritableIndexResource<V, PK> resource, Class<V> cls) {

        return new LuceneWritableIndexDAO<V, PK>(resource, cls);
    }

    @Override
    public <V, PK extends Serializable> ReadableIndexDAO<V, PK>
    newReadOnlyIndexDAO(ReadableIndexResource<V, PK> resource, Class<V> cls) {

        return new LuceneReadableIndexDAO<V, PK>(resource, cls);
    }


    @Override
    public <V, PK extends Serializable> FacetReadableIndexResource<V, PK> newTaxoReadableResource(String schemaName, String name, Class<V> type) {
        LuceneReadableIndexResource<V, PK> indexResource = new LuceneReadableIndexResource<V, PK>(schemaName, name, this, type);
        TaxoReadableIndexResource<V, PK> taxoRes = new TaxoReadableIndexResource<V, PK>(schemaName, name, this, type, indexResource);

        return taxoRes;
    }

    /**
     * The writable index resource gets a back-reference to its taxonomy wrapper, so each half of
     * the facet index can reach the other. Callers receive the wrapper.
     */
    @Override
    public <V, PK extends Serializable> FacetWritableIndexResource<V, PK> newTaxoWritableResource(String schemaName, String name, Class<V> type) {
        LuceneWritableIndexResource<V, PK> indexResource = new LuceneWritableIndexResource<V, PK>(schemaName, name, this, type);
        TaxoWritableIndexResource<V, PK> taxoRes = new TaxoWritableIndexResource<V, PK>(schemaName, name, this, type, indexResource);
        indexResource.setTaxonomyResource(taxoRes);
        return taxoRes;
    }

    @Override
    public <V, PK extends Serializable> ReadableIndexResource<V, PK> newReadableResource(String schemaName, String name, Class<V> type) {

        return new LuceneReadableIndexResource<V, PK>(schemaName, name, this, type);
    }

    @Override
    public <V, PK extends Serializable> WritableIndexResource<V, PK> newWritableResource(String schemaName, String name, Class<V> type) {

        return new LuceneWritableIndexResource<V, PK>(schemaName, name, this, type);
    }


    /**
     * Reads the analyzer, RAM buffer size, open mode and debug setting when called, so changes
     * made through the setters apply only to configs created afterwards.
     */
    IndexWriterConfig createIndexWriterConfig() {

        IndexWriterConfig iwc = new IndexWriterConfig(getAnalyzer());
        iwc.setRAMBufferSizeMB(getRamSizeMB());

        iwc.setOpenMode(getOpenMode());

        // A debug value of "*" turns on Lucene's info output for every component. Any other
        // non-empty value turns it on only for the component whose name equals it; for example,
        // "IW" prints only IndexWriter messages. Output goes to standard out.
        if (getDebug() != null && !getDebug().isEmpty()) {
            iwc.setInfoStream(new PrintStreamInfoStream(System.out) {
                @Override
                public boolean isEnabled(String component) {
                    if (component == null) return false;

                    if ("*".equals(getDebug()))
                        return true;   //everything

                    return component.equals(getDebug());
                }
            });
        }
        // Both helpers cast the defaults that a new IndexWriterConfig installs, TieredMergePolicy
        // and ConcurrentMergeScheduler, and change them in place.
        initializeMergePolicy(iwc);
        initializeMergeScheduler(iwc);
        return iwc;
    }


    private void initializeMergeScheduler(IndexWriterConfig iwc) {

        ConcurrentMergeScheduler ms = (ConcurrentMergeScheduler) iwc.getMergeScheduler();

        int maxMergeCount = ms.getMaxMergeCount();
        int maxThreadCount = ms.getMaxThreadCount();

        // Both branches end with the configured value: when Lucene's default differs, the
        // configured value is taken, and when they are equal the two are the same. The default is
        // kept only for the log lines, which print the new value followed by the old one in
        // parentheses.
        int activeMergeCount = (maxMergeCount != getMaxMergeCount()) ? getMaxMergeCount() : maxMergeCount;
        int activeMaxThreadCount = (maxThreadCount != getMaxThreadCount()) ? getMaxThreadCount() : maxThreadCount;
        ms.setMaxMergesAndThreads(activeMergeCount, activeMaxThreadCount);

        boolean autoIOThrottle = ms.getAutoIOThrottle();
        // Lucene offers enable and disable calls rather than a setter, so the throttle is toggled
        // only when the default differs from the configured flag.
        if (autoIOThrottle != getAutoIOThrottle()) {
            if (getAutoIOThrottle()) {
                ms.enableAutoIOThrottle();
            } else {
                ms.disableAutoIOThrottle();
            }
        }


        trace.info("index.merge.scheduler.max_thread_count" + ".txt=" + ms.getMaxThreadCount() + " (" + maxThreadCount + ")");
        trace.info("index.merge.scheduler.max_merge_count" + ".txt=" + ms.getMaxMergeCount() + " (" + maxMergeCount + ")");
        trace.info("index.merge.scheduler.io_throttle" + ".txt=" + ms.getAutoIOThrottle() + " (" + autoIOThrottle + ")");

    }

    private void initializeMergePolicy(IndexWriterConfig iwc) {

        TieredMergePolicy policy = (TieredMergePolicy) iwc.getMergePolicy();

        // Each setting is copied from the inherited configuration only when it differs from the
        // policy's default. The earlier values are kept so the log lines below can show new and
        // old side by side.
        int maxMergeAtOnce = policy.getMaxMergeAtOnce();
        if (maxMergeAtOnce != getMaxMergeAtOnce()) {
            policy.setMaxMergeAtOnce(getMaxMergeAtOnce());
        }

        double segmentsPerTier = policy.getSegmentsPerTier();
        if (segmentsPerTier != getSegmentsPerTier()) {
            policy.setSegmentsPerTier(getSegmentsPerTier());
        }

        double maxMergedSegmentMB = policy.getMaxMergedSegmentMB();
        if (maxMergedSegmentMB != getMaxMergedSegmentMB()) {
            policy.setMaxMergedSegmentMB(getMaxMergedSegmentMB());
        }

        double noCFSRatio = policy.getNoCFSRatio();
        if (noCFSRatio != getNoCFSRatio()) {
            policy.setNoCFSRatio(getNoCFSRatio());
        }

        trace.info("index.merge.policy" + ".segmentsPerTier=" + policy.getSegmentsPerTier() + " (" + segmentsPerTier + ")");
        trace.info("index.merge.policy" + ".maxMergeAtOnce=" + policy.getMaxMergeAtOnce() + " (" + maxMergeAtOnce + ")");
        trace.info("index.merge.policy" + ".maxMergedSegmentMB=" + policy.getMaxMergedSegmentMB() + " (" + maxMergedSegmentMB + ")");
        trace.info("index.merge.policy" + ".noCFSRatio=" + policy.getNoCFSRatio() + " (" + noCFSRatio + ")");
    }


    /**
     * Only looks up an existing snapshot for schemaName and never creates one.
     */
    public boolean isSnapshotAvailable(String schemaName, String name) {
        return createOrGetSnapshot(schemaName, name, false) != null;
    }

    /**
     * Snapshots are found by schema name alone. With isCreate false, a missing snapshot yields
     * null; with isCreate true, one is created through the index type.
     */
    private LuceneSnapshot createOrGetSnapshot(String schemaName, String name, boolean isCreate) {

        LuceneIndexType indexType = getIndexType();
        LuceneSnapshot snapshot = indexType.getSnapshot(schemaName);

        if (snapshot == null && isCreate) {
            snapshot = indexType.createSnapshot(schemaName);
        }
        return snapshot;
    }

    /**
     * Unless isCreate is true, a snapshot for schemaName must already exist; otherwise
     * snapshot.getLuceneIndex throws NullPointerException. The directory is the configured index
     * directory name placed under the index's root directory.
     */
    Directory createIndexDirectory(String schemaName, String name, boolean isCreate) throws IOException {
        LuceneSnapshot snapshot = createOrGetSnapshot(schemaName, name, isCreate);

        LuceneIndex luceneIndex = snapshot.getLuceneIndex(name);
        File indexPath = new File(luceneIndex.getIndexRootDir(), getIndexDirName());

        Directory dir = createDirectory(indexPath.getAbsolutePath());
        return dir;
    }

    /**
     * Resolves the directory the same way as createIndexDirectory, but uses the facet directory
     * name, and marks this configuration as able to facet.
     */
    Directory createFacetDirectory(String schemaName, String name, boolean isCreate) throws IOException {
        LuceneSnapshot snapshot = createOrGetSnapshot(schemaName, name, isCreate);

        LuceneIndex luceneIndex = snapshot.getLuceneIndex(name);
        File facetPath = new File(luceneIndex.getIndexRootDir(), getFacetDirName());
        Directory dir = createDirectory(facetPath.getAbsolutePath());
        canFacet = true;
        return dir;
    }


    public boolean canFacet() {
        return canFacet;
    }

    /**
     * Chooses the Directory implementation from the storage type. MEMORY keeps everything on the
     * heap, DISK_FILE always uses NIOFSDirectory, and any other type leaves the choice to the
     * platform. When the fsync flag is off, anonymous subclasses replace fsync with a no-op, so
     * commits return without forcing file data to stable storage, and a power loss can drop recent
     * commits. These early-return branches skip the "Using directory" log line.
     */
    private Directory createDirectory(String pathStr) throws IOException {
        Object dir = null;
        Path path = Paths.get(pathStr);
        FSLockFactory factory = FSLockFactory.getDefault();
        if (getStorageType() == StorageType.MEMORY) {
            dir = new RAMDirectory();

        } else if (getStorageType() == StorageType.DISK_FILE) {
            if (!isFsync()) {
                NIOFSDirectory dir2 = new NIOFSDirectory(path, factory) {
                    @Override
                    protected void fsync(String name) throws IOException {
                    }
                };
                return dir2;
            }
            dir = new NIOFSDirectory(path);

        } else {
            if (!isFSync()) {

                // On a 64-bit JRE that can unmap buffers, memory-mapped files are used. Otherwise
                // Windows gets SimpleFSDirectory and other systems get NIOFSDirectory.
                if (Constants.JRE_IS_64BIT && MMapDirectory.UNMAP_SUPPORTED) {
                    MMapDirectory dir2 = new MMapDirectory(path, factory) {
                        @Override
                        protected void fsync(String name) throws IOException {
                        }
                    };
                    return dir2;
                } else if (Constants.WINDOWS) {
                    SimpleFSDirectory dir2 = new SimpleFSDirectory(path, factory) {
                        @Override
                        protected void fsync(String name) throws IOException {
                        }
                    };
                    return dir2;
                } else {
                    NIOFSDirectory dir2 = new NIOFSDirectory(path, factory) {
                        @Override
                        protected void fsync(String name) throws IOException {
                        }
                    };
                    return dir2;
                }


            } else {
                // FSDirectory.open makes the same kind of platform choice on its own and keeps
                // normal fsync behaviour.
                dir = FSDirectory.open(path);
            }

        }

        trace.info("Using directory:" + dir);
        return (Directory) dir;
    }

    /**
     * Holds the result of getPaths: the facet dimension and its path components.
     */
    class LabelAndValues {
        public String dim;
        public String[] paths;
    }

    /**
     * Splits "dim:a/b/c" at the colon, then splits the part after it at each slash. For example,
     * "region:EU/DE/Berlin" gives dim "region" and paths {"EU","DE","Berlin"}. The input needs at
     * least one character after the colon: "region:" splits into a single element, because
     * String.split drops trailing empty strings, and fvs[1] then throws
     * ArrayIndexOutOfBoundsException. Text after a second colon is dropped.
     */
    public LabelAndValues getPaths(String facetDimWithValues) {
        LabelAndValues ret = new LabelAndValues();

        List<String> values = new ArrayList<String>();

        String fvs[] = facetDimWithValues.split("\\:");

        ret.dim = fvs[0];

        String vals[] = fvs[1].split("\\/");

        if (vals != null) {
            for (int i = 0; i < vals.length; i++) {
                String val = vals[i];
                if (val != null)
                    values.add(val);
            }
        }
        ret.paths = values.toArray(new String[]{});
        return ret;


    }


    /**
     * A null, empty or "*" query string becomes a query that matches every document. Any other
     * string goes through CustomQueryParser with the current analyzer, and syntax errors come back
     * as ParseException.
     */
    public Query getQuery(String defaultField, final String queryStr) throws ParseException {

        Query query = new MatchAllDocsQuery();
        if (queryStr != null && queryStr.length() > 0 && !queryStr.equals("*")) {

            CustomQueryParser parser = new CustomQueryParser(" ", getAnalyzer(), this);
            query = (Query) parser.parse(queryStr, true);

        }
        return query;

    }


    @Override
    public <V, PK extends Serializable> FacetIndexDAO newFacetTaxoIndexDAO(FacetReadableIndexResource<V, PK> resource, Class<V> type) {

        return new TaxoReadableIndexDAO<V, PK>(resource, type);
    }


    @Override
    public <V, PK extends Serializable> FacetIndexDAO newFacetTaxoIndexDAO(FacetWritableIndexResource<V, PK> resource, Class<V> type) {
        return null;
    }

    public void replaceSnapshot(String standbyDefaultSchemaName, String primaryDefaultSchemaName) {
        this.getIndexType().replaceSnapshot(standbyDefaultSchemaName, primaryDefaultSchemaName);
    }

    /**
     * Plugins are called in getPlugins() order with the index type so they can register their
     * fields. An exception from any plugin stops the loop and reaches the caller.
     */
    public void callOnRegisterFields() {

        for (IPlugin plugin : getPlugins()) {
            plugin.onRegisterFields(this.getIndexType());
        }
    }

    /**
     * The snapshot for schemaName must exist, or the lookup throws before any plugin runs. An
     * exception from one plugin is logged and swallowed, so the remaining plugins are still
     * primed.
     */
    public void callOnPrime(FacetIndexDAO idao, String schemaName, String idxName) {
        LuceneIndex idx = this.getIndexType().getSnapshot(schemaName).getLuceneIndex(idxName);
        for (IPlugin plugin : getPlugins()) {
            try {
                plugin.onPrime(idao, idx);
            } catch (Exception e) {
                trace.error(e.getLocalizedMessage(), e);
            }
        }
    }


}
