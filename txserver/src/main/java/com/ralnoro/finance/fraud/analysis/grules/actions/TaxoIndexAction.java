package com.ralnoro.finance.fraud.analysis.grules.actions;

import com.ralnoro.finance.fraud.analysis.actions.ActionContext;
import com.ralnoro.finance.fraud.analysis.actions.options.DBTablesOption;
import com.ralnoro.finance.fraud.analysis.actions.options.IndexNameOption;
import com.ralnoro.finance.fraud.analysis.actions.options.SchemaOption;
import com.ralnoro.finance.fraud.analysis.components.callbacks.BatchResultCallback;
import com.ralnoro.finance.fraud.analysis.components.callbacks.QueueCallback;
import com.ralnoro.finance.fraud.analysis.data.model.IndexableMap;
import com.ralnoro.finance.fraud.analysis.enrich.EnricherCallback;
import com.ralnoro.finance.fraud.analysis.exceptions.DbException;
import com.ralnoro.finance.fraud.analysis.exceptions.IndexException;
import com.ralnoro.finance.fraud.analysis.exceptions.TASException;
import com.ralnoro.finance.fraud.analysis.index.FacetIndexDAO;
import com.ralnoro.finance.fraud.analysis.index.FacetReadableIndexResource;
import com.ralnoro.finance.fraud.analysis.index.IndexDAO;
import com.ralnoro.finance.fraud.analysis.index.IndexResource;
import com.ralnoro.finance.fraud.analysis.index.IndexSession;
import com.ralnoro.finance.fraud.analysis.index.IndexSessionCallback;
import com.ralnoro.finance.fraud.analysis.index.IndexSessionFactory;
import com.ralnoro.finance.fraud.analysis.index.lucene.GuidedRuleConfigAdapter;
import com.ralnoro.finance.fraud.analysis.index.lucene.LuceneEnricherCallback;
import com.ralnoro.finance.fraud.analysis.sql.TxDAO;
import com.ralnoro.finserv.common.model.domain.TypeModel;

import java.io.Serializable;
import java.net.URI;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is the action to take from generating Taxonomy Facets for the Guided Rules.
 * Example commandline:
 * <li>&lt;taxo:tindex&gt;</li>
 */
public class TaxoIndexAction extends GRIndexAction {
    /** trace logger */
    private static final Logger trace = LogManager.getLogger(TaxoIndexAction.class);

    private static final String TAXO_FACET_INDEX = "Taxo. Facet Index";

    private static final String TINDEX = "tindex";
    private static final String TINDEX_SHORT_OPT = "h";

    private final TxDAO dao;
    private final GuidedRuleConfigAdapter cfg;
    private final Map<String, String> ruaAliasMapping;
    private final TypeModel typeModel;

    /**
     * Constructs this object with the input parameters.
     *
     * @param factory is the SessionFactory that can open the session
     * @param dao is the database connector
     * @param cfg is the index configuration (from SPRING profile)
     * @param typeModel the map containing domain and class types where the keys are field names and values are field types specified in the model
     */
    public TaxoIndexAction(IndexSessionFactory factory, TxDAO dao, GuidedRuleConfigAdapter cfg, TypeModel typeModel) {
        super(factory);

        this.dao = dao;
        this.cfg = cfg;
        this.typeModel = typeModel;

        addOption(new DBTablesOption());
        addOption(new SchemaOption());
        addOption(new IndexNameOption());

        // specific to the RUA table (fields we are looking for)
        this.ruaAliasMapping = initRUAAliases(typeModel);
    }

    /** {@inheritDoc} */
    @Override
    public Object execute(ActionContext ctx) throws TASException {
        // An HTTP request names no table (-dbts); the index is named after its table.
        final String transactionTypeTable = (ctx.getDbType() != null) ? ctx.getDbType() : ctx.getIndexName();

        // Call the DAO
        IndexSession sess = null;
        final boolean enrichTask = true;

        try {
            // fields that either comprise of a model or a exceptional filter as a 'field : value' comparator
            // A console or HTTP request carries no inclusion fields; the registered fields are used, as the cron does.
            final Set<String> inclusionFields = (ctx.getInclusionFields() != null) ? ctx.getInclusionFields() : cfg.getIndexType().getRegisteredFieldNames(true);

            // Open a session to the index facet resource (this is a facet resource)
            sess = getSessionFactory(IndexSessionFactory.class).openDefaultSession();
            IndexResource<IndexableMap, Serializable> fir = sess.getReadWriteFacetIndexResource(ctx.getSchemaName(), ctx.getIndexName(), IndexableMap.class);
            IndexDAO<IndexableMap, Serializable> findexDAO = fir.getIndexDAO();

            // build the wrapped callbacks
            // normal indexing
            IndexSessionCallback indexCB = new IndexSessionCallback(findexDAO);
            EnricherCallback enrichCB = (enrichTask) ? new LuceneEnricherCallback(indexCB, cfg, inclusionFields, typeModel) : new LuceneEnricherCallback(indexCB);

            QueueCallback queueCB = new QueueCallback(enrichCB, cfg.getQueueSize()); // parallel writer
            final BatchResultCallback cb = new BatchResultCallback(cfg.getBatchSize(), queueCB);
            final AtomicReference<DbException> readError = new AtomicReference<DbException>();

            // runs the (expensive) transaction query
            Runnable dbr = new Runnable() {
                @Override
                public void run() {
                    try {
                        dao.getTransactions(cb, transactionTypeTable, cfg.getTableRowSize(), cfg.getLookbackDays(), inclusionFields, ruaAliasMapping);
                    } catch (DbException e) {
                        trace.error(e.getLocalizedMessage(), e);
                        readError.set(e);
                    }
                }
            };

            // execute the TX query, parse/enrich and index in chunk sizes
            cfg.execute(dbr);

            // wait for the writer to complete
            queueCB.get();
            if (readError.get() != null) {
                throw new TASException(readError.get().getMessage(), readError.get());
            }
        } catch (IndexException e) {
            trace.error(e.getLocalizedMessage(), e);
            throw new TASException(e.getMessage(), e);
        } finally {
            if (sess != null) {
                sess.close();
            }
        }

        // nothing to pass back for now
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public OptionGroup initOptionGroups(OptionGroup group) {
        Option opt = new Option(TINDEX_SHORT_OPT, TINDEX, false, TAXO_FACET_INDEX);

        return group.addOption(opt);
    }

    /** {@inheritDoc} */
    @Override
    protected boolean updateContext(ActionContext ctx, CommandLine line) {
        return super.updateContext(ctx, line, TINDEX);
    }

    /** {@inheritDoc} */
    @Override
    protected boolean updateContext(ActionContext ctx, URI uri, String query) {
        return super.updateContext(ctx, uri, query, TINDEX);
    }

    protected GuidedRuleConfigAdapter getIndexConfiguration() {
        return cfg;
    }

    /** {@inheritDoc} */
    @Override
    public void primeFacetIndex(ActionContext ctx) {
        // Call the DAO
        IndexSession sess = null;

        try {
            // Open a session to the classified index resource facet resource
            sess = getSessionFactory(IndexSessionFactory.class).openDefaultSession();
            FacetReadableIndexResource<IndexableMap, Serializable> ir = sess.getReadOnlyFacetIndexResource(ctx.getSchemaName(), ctx.getIndexName(), IndexableMap.class);
            FacetIndexDAO idao = ir.getFacetDAO();

            // reload the current index
            cfg.callOnPrime(idao, ctx.getSchemaName(), ctx.getIndexName());
        } catch (Exception e) {
            trace.warn(e.getMessage(), (Throwable) null); // run-time
            return;
        } finally {
            if (sess != null) {
                sess.close();
            }
        }
    }
}
