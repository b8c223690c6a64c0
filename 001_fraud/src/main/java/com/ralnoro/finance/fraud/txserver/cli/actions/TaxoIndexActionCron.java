/*
 * Rebuilds per-table search indexes into a standby schema directory and swaps it in as the
 * primary, or, in read-only mode, re-reads the primary without rebuilding. The constructor keeps
 * only indexable transaction types, one per table. run first calls indexChanges, which executes
 * the inherited indexing action for each type and sums the document counts. It then calls
 * commitChanges, which rotates directories through a .OLD sibling and repoints snapshots, and
 * finally primeChanges, which warms readers and facet caches. Each loop reuses a single
 * ActionContext and overwrites it for every type.
 */
package com.ralnoro.finance.fraud.txserver.cli.actions;

import com.ralnoro.finance.fraud.txserver.cli.ActionContext;
import com.ralnoro.finance.fraud.txserver.common.TxDAO;
import com.ralnoro.finance.fraud.txserver.index.FacetIndexDAO;
import com.ralnoro.finance.fraud.txserver.index.FacetReadableIndexResource;
import com.ralnoro.finance.fraud.txserver.index.IndexDAO;
import com.ralnoro.finance.fraud.txserver.index.IndexResource;
import com.ralnoro.finance.fraud.txserver.index.IndexSession;
import com.ralnoro.finance.fraud.txserver.index.IndexSessionFactory;
import com.ralnoro.finance.fraud.txserver.index.lucene.IndexableFieldMap;
import com.ralnoro.finance.fraud.txserver.index.lucene.LuceneConfiguration;
import com.ralnoro.finance.fraud.txserver.index.lucene.LuceneIndex;
import com.ralnoro.finserv.common.model.domain.TransactionType;
import com.ralnoro.finserv.common.model.domain.TypeModel;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.junit.Test;

public class TaxoIndexActionCron extends TaxoIndexAction implements Runnable {

    /**
     * Appended to the primary directory's absolute path to name the backup directory used during
     * the swap.
     */
    private static final String SUFFIX_OLD = ".OLD";

    private static final Logger trace = Logger
            .getLogger(TaxoIndexActionCron.class);

    /**
     * Indexable types with one entry per table, built once by filter; both run modes iterate this
     * list.
     */
    private final List<TransactionType> list;

    /**
     * Also handed to super; kept here for indexable-table checks, field lists, priming and
     * snapshot replacement.
     */
    private LuceneConfiguration cfg;

    public TaxoIndexActionCron(final IndexSessionFactory factory,
            final TxDAO dao, LuceneConfiguration cfg,
            List<TransactionType> list, TypeModel typeModel) {
        super(factory, dao, cfg, typeModel);
        this.cfg = cfg;
        // filter reads cfg, so cfg must be assigned before this call.
        this.list = filter(list);
    }

    private String getStandbyDefaultSchemaName() {
        return getIndexConfiguration().getStandbyDefaultSchemaName();
    }

    private String getPrimaryDefaultSchemaName() {
        return getIndexConfiguration().getDefaultSchemaName();
    }

    private File getStandbySchemaFilePath() {
        // schemaName is also the name of the directory
        String schemaName = getStandbyDefaultSchemaName();
        String path = this.getIndexConfiguration().getPath(schemaName);
        return new File(path);
    }

    private File getSchemaFilePath() {
        // schemaName is also the name of the directory
        String schemaName = getPrimaryDefaultSchemaName();
        String path = this.getIndexConfiguration().getPath(schemaName);
        return new File(path);
    }

    /**
     * check if the index path does not exist yet. no command line argument.
     */
    public boolean initiate() {
        // true if there is no file means this is the first run.
        return (!getSchemaFilePath().exists());
    }

    /**
     * The backup sits beside the primary directory, e.g. /idx/main becomes /idx/main.OLD.
     */
    private File getOldDir() {
        File oldDir = new File(getSchemaFilePath().getAbsolutePath()
                + SUFFIX_OLD);
        return oldDir;
    }

    /**
     * Returns true only if the backup existed and deleteQuietly removed it; a missing directory
     * gives false without error.
     */
    private boolean deleteOldDir() {
        boolean ret = false;
        File oldDir = getOldDir();
        if (oldDir.exists()) {
            ret = FileUtils.deleteQuietly(oldDir);
        }
        return ret;
    }

    /**
     * Evict any transactionType that is not in the lucene indexable list
     * 
     * @param incomingList
     */
    final private List<TransactionType> filter(
            List<TransactionType> incomingList) {
        List<TransactionType> ret = new ArrayList<TransactionType>();
        Set<String> checkDups = new HashSet<String>();
        // Keeps the first type seen for each table name and drops later types with the same table
        // and any non-indexable table, e.g. [A(t1), B(t1), C(t2 not indexable)] yields [A].
        for (TransactionType transactionType : incomingList) {
            String tableName = transactionType.getDbTableName();
            if (cfg.isIndexableTable(tableName) && !checkDups.contains(tableName)) {
                ret.add(transactionType);
                checkDups.add(tableName);
            }
        }
        return ret;
    }

    @Override
    public void run() {
        // The scheduled path builds into the standby schema, which is swapped in once indexing
        // finishes.
        run(getStandbyDefaultSchemaName(), true);
    }

    /**
     * Read from current primary without building a new index.
     */
    public void readOnlyRun() {
        // Stats and priming target the primary schema; no indexing or swap happens.
        run(getPrimaryDefaultSchemaName(), false);
    }

    private void run(String schemaName, boolean createIndex) {
        if (list == null) {
            trace.warn("No transaction types to process");
        }
        long start = System.currentTimeMillis();
        // Both modes first clear the standby directory so a rebuild starts empty; in read-only
        // mode this still removes any leftover standby.
        boolean deleteQuietly = FileUtils
                .deleteQuietly(getStandbySchemaFilePath());
        trace.debug("Delete " + getStandbySchemaFilePath() + ":"
                + deleteQuietly);
        // The document total decides in commitChanges whether the standby replaces the primary;
        // zero keeps the current primary.
        int indexChanges = indexChanges(schemaName, list, createIndex);
        if (createIndex) {
            commitChanges(indexChanges);
        }
        // Priming comes after any swap, so it reads the promoted index; each context's schema name
        // is set from the null passed here.
        primeChanges(null, list);
        long stop = System.currentTimeMillis();
        displayIntervalMS(stop - start);
    }

    private void displayIntervalMS(long diff) {

        // Each unit is the remainder within the next larger unit, e.g. 93,784,000 ms gives 1 day,
        // 2 hrs, 3 mins, 4 secs.
        long diffSeconds = diff / 1000 % 60;
        long diffMinutes = diff / (60 * 1000) % 60;
        long diffHours = diff / (60 * 60 * 1000) % 24;
        long diffDays = diff / (24 * 60 * 60 * 1000);

        StringBuilder builder = new StringBuilder();
        builder.append(diffDays);
        builder.append(" days,");
        builder.append(diffHours);
        builder.append(" hrs,");
        builder.append(diffMinutes);
        builder.append(" mins,");
        builder.append(diffSeconds);
        builder.append(" secs");

        trace.info("#Rock On! (" + diff + ") " + builder.toString());
    }

    /**
     * Prime by query every cube and rollup
     * 
     * @param schemaName
     * @param list
     */
    private void primeChanges(String schemaName, List<TransactionType> list) {
        // One context is reused; setActionContext overwrites it for every type, with inclusion
        // fields set to null here, and types without a table name are skipped.
        ActionContext ctx = new ActionContext();
        for (TransactionType ttype : list) {
            boolean retVal = setActionContext(ctx, schemaName, ttype, null);
            if (!retVal) {
                continue;
            }
            // Each type gets a reader warm-up and then a facet warm-up; both log and swallow their
            // own failures, so one bad table does not stop the rest.
            primeIndex(ctx);
            primeFacetIndex(ctx);
        }
    }

    /**
     * Index each transaction type and return the total number of documents
     * 
     * @param schemaName
     * @param list
     */
    private int indexChanges(String schemaName, List<TransactionType> list,
            boolean createIndex) {
        ActionContext ctx = new ActionContext();
        // Registered field names are fetched once and shared by every type to limit which fields
        // are indexed.
        final Set<String> inclusionFields = cfg.getIndexType()
                .getRegisteredFieldNames(true);
        int cummulativeDocs = 0;
        float cummulativeTps = 0;
        int numOfIndexes = 0;
        for (TransactionType ttype : list) {
            boolean retVal = setActionContext(ctx, schemaName, ttype,
                    inclusionFields);
            if (!retVal) {
                continue;
            }
            try {
                long timeToIndex = 0;
                // Only the rebuild mode calls the inherited execute; in read-only mode timeToIndex
                // stays 0.
                if (createIndex) {
                    trace.info("Begin Index of " + ttype.getDbTableName());
                    long start = System.currentTimeMillis();
                    super.execute(ctx);
                    long stop = System.currentTimeMillis();
                    timeToIndex = stop - start;
                    trace.info("End Index of " + ttype.getDbTableName()
                            + " in (ms)" + timeToIndex);
                }
                long start = System.currentTimeMillis();
                // Stats are read for every type in both modes, and the returned index supplies the
                // document count.
                LuceneIndex index = testIndexStats(ctx);
                long stop = System.currentTimeMillis();
                int numOfDocs = index.getNumDocuments();
                cummulativeDocs += numOfDocs;
                // Throughput is documents per second, e.g. 5000 docs in 2500 ms gives 5000 / 2.5 =
                // 2000; a zero duration yields 0 instead of a division.
                float tps = timeToIndex == 0 ? 0 : numOfDocs
                        / (timeToIndex / 1000.0f);
                cummulativeTps += tps;
                // Only non-empty indexes are counted in numOfIndexes, the divisor for the average
                // tps in the summary.
                if (numOfDocs > 0) {
                    numOfIndexes += 1;
                }
                trace.info("#Stats:" + ttype.getDbTableName() + ",idxTimeMS:"
                        + timeToIndex + ",idxStatsMS:" + (stop - start)
                        + ",total:" + index.getNumDocuments() + ",tps:" + tps);
            } catch (Exception e) {
                // Failures are logged per type and the loop continues, so the returned total
                // covers only the types that succeeded.
                trace.error(e.getLocalizedMessage(), e);
            }
        }
        trace.info("#Summary:" + list.size() + ",totalDocs:" + cummulativeDocs
                + " Avg tps:" + (int) (cummulativeTps / numOfIndexes));
        return cummulativeDocs;
    }

    private boolean setActionContext(ActionContext ctx, String schemaName,
            TransactionType ttype, Set<String> inclusionFields) {
        // The table name serves as both dbType and index name, so a type without one cannot be
        // mapped and callers skip it.
        if (ttype.getDbTableName() == null) {
            return false;
        }
        ctx.setDbType(ttype.getDbTableName());
        ctx.setSchemaName(schemaName);
        ctx.setIndexName(ttype.getDbTableName());
        ctx.setInclusionFields(inclusionFields);
        return true;
    }

    /**
     * This will read the schema, but not populate any luceneIndex. We are
     * warming up the index for retrieval tests
     * 
     * @param ctx
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    @Test
    final public LuceneIndex testIndexStats(ActionContext ctx)
            throws Exception {
        // Opens a session only to bind the read-only resource's DAO to the snapshot's LuceneIndex
        // for this schema and table, loading its metadata; the session is closed before the index
        // is returned.
        IndexSession sess = getIndexSessionFactory().openDefaultSession();
        IndexResource<IndexableFieldMap, Serializable> ir = sess
                .getReadOnlyIndexResource(ctx.getSchemaName(),
                        ctx.getIndexName(), IndexableFieldMap.class);
        IndexDAO<IndexableFieldMap, Serializable> idao = ir.getIndexDAO();
        LuceneIndex luceneIndex = cfg.getIndexType()
                .getSnapshot(ctx.getSchemaName())
                .getLuceneIndex(ctx.getIndexName());
        idao.initMetadata(luceneIndex);

        sess.close();
        return luceneIndex;
    }
    
    /**
     * By default, we will be searching for all the fields that are priority and primeable.
     * 
     */
    @SuppressWarnings("unchecked")
    @Test
    final public void primeIndex(ActionContext ctx) {
        // With no configured prime fields, nothing is queried and no session is opened.
        if (cfg.getPrimeFields().isEmpty()) {
            return;
        }
        IndexSession sess = null;
        try {
            sess = getIndexSessionFactory().openDefaultSession();
            IndexResource<IndexableFieldMap, Serializable> ir = sess.getReadOnlyIndexResource(
                    ctx.getSchemaName(), ctx.getIndexName(), IndexableFieldMap.class);
            IndexDAO<IndexableFieldMap, Serializable> idao = ir
                    .getIndexDAO();
            // this should be enough to warm up the indexReader (but not the cube)
            idao.find(null, cfg.getPrimeFields().toArray(new String[] {}));
        }
        catch (Exception e) {
            // Warm-up failures are only logged; the finally block still closes the session.
            trace.warn(e.getMessage(), null);
        }
        finally {
            if (sess != null) {
                sess.close();
            }
        }
    }

    /**
     * Call the primer(s) for the FacetIndex. This ensures that the facetCounts
     * are loaded and cached so that cube calls are quick. 
     * 
     */
    @SuppressWarnings("unchecked")
    @Test
    final public void primeFacetIndex(ActionContext ctx) {
        IndexSession sess = null;
        try {
            sess = getIndexSessionFactory().openDefaultSession();
            FacetReadableIndexResource<IndexableFieldMap, Serializable> ir = sess
                    .getReadOnlyFacetIndexResource(ctx.getSchemaName(),
                            ctx.getIndexName(), IndexableFieldMap.class);
            FacetIndexDAO idao = ir
                    .getFacetTaxoIndexDAO();
            // The configuration runs whatever primers it holds against the facet DAO for this
            // schema and index.
            cfg.callOnPrime(idao, ctx.getSchemaName(), ctx.getIndexName());
        }
        catch (Exception e) {
            trace.warn(e.getMessage(), null);
        }
        finally {
            if (sess != null) {
                sess.close();
            }
        }
    }

    private void commitChanges(int indexChanges) {
        try {
            // With zero documents, the standby directory is moved to the backup name and deleted,
            // leaving the primary untouched.
            if (indexChanges == 0) {
                if (getStandbySchemaFilePath().exists()) {
                    Files.move(Paths.get(getStandbySchemaFilePath()
                            .getAbsolutePath()),
                            Paths.get(getOldDir().getAbsolutePath()));
                }
                deleteOldDir();
                return;
            }
            // Any stale backup is removed first so the primary can take that name.
            deleteOldDir();
            // The rotation moves the primary to the backup and the standby to the primary, then
            // repoints snapshots and deletes the backup; if a move throws, the later steps are
            // skipped and the error is logged.
            if (getSchemaFilePath().exists()) {
                Files.move(Paths.get(getSchemaFilePath().getAbsolutePath()),
                        Paths.get(getOldDir().getAbsolutePath()));
            }
            if (getStandbySchemaFilePath().exists()) {
                Files.move(Paths.get(getStandbySchemaFilePath()
                        .getAbsolutePath()), Paths.get(getSchemaFilePath()
                        .getAbsolutePath()));
            }
            // adjust what your snapshots are pointing to. Making the swap
            cfg.replaceSnapshot(getStandbyDefaultSchemaName(),
                    getPrimaryDefaultSchemaName());
            deleteOldDir();
        } catch (IOException e) {
            trace.error(e.getLocalizedMessage(), e);
        }
    }
}
