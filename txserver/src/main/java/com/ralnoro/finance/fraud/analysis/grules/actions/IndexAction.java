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
import com.ralnoro.finance.fraud.analysis.index.IndexConfigAdapter;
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
 * Builds an enriched index from database transactions. A reader on the configured executor feeds
 * batches through a queue to the enricher, which then passes them to the index writer.
 */
public class IndexAction extends GRIndexAction {

	private static final Logger trace = LogManager.getLogger(IndexAction.class);

	private static final String INDEX_DATA = "Index Data";

	private static final String INDEX = "index";
	private static final String I = "i";

	private final TxDAO dao;
	private final GuidedRuleConfigAdapter cfg;
	private final TypeModel typeModel;
	private final Map<String, String> ruaAliasMapping;

	public IndexAction(IndexSessionFactory factory, TxDAO dao, GuidedRuleConfigAdapter cfg, TypeModel typeModel) {
		super(factory);
		this.dao = dao;
		this.cfg = cfg;
		this.typeModel = typeModel;
		addOption(new DBTablesOption());
		addOption(new SchemaOption());
		addOption(new IndexNameOption());
		// The alias map is built once from the type model here. Every later execute reuses it.
		this.ruaAliasMapping = initRUAAliases(typeModel);

	}

	@Override
	public Object execute(ActionContext ctx) throws TASException {
		// The context's db type names the transaction table the reader queries.
		// An HTTP request names no table (-dbts); the index is named after its table.
		String transactionTypeTable = (ctx.getDbType() != null) ? ctx.getDbType() : ctx.getIndexName();
		IndexSession sess = null;

		boolean enrichTask = true;
		try {
			// A console or HTTP request carries no inclusion fields; the registered fields are used, as the cron does.
			Set<String> inclusionFields = (ctx.getInclusionFields() != null) ? ctx.getInclusionFields() : cfg.getIndexType().getRegisteredFieldNames(true);
			sess = getSessionFactory(IndexSessionFactory.class).openDefaultSession();

			// The index is opened read-write for the context's schema and index. The resource
			// lives as long as the session closed in finally.
			IndexResource<IndexableMap, Serializable> fir = sess.getReadWriteIndexResource(ctx.getSchemaName(),
					ctx.getIndexName(), IndexableMap.class);
			IndexDAO<IndexableMap, Serializable> findexDAO = fir.getIndexDAO();

			/*
			 * Writes the processed transactions to the index
			 */
			IndexSessionCallback indexCB = new IndexSessionCallback(findexDAO);
			/*
			 * Since we want a ENRICHED index we use this callback
			 */
			EnricherCallback enrichCB = enrichTask ? new LuceneEnricherCallback(indexCB, cfg, inclusionFields, typeModel) : new LuceneEnricherCallback(indexCB);
			/*
			 * This will send batches of transactions to the indexer and enricher
			 * in the background
			 */
			QueueCallback queueCB = new QueueCallback(enrichCB, cfg.getQueueSize());
			/*
			 * Receives the result set in batchSize unit(s)
			 */
			final BatchResultCallback cb = new BatchResultCallback(cfg.getBatchSize(), queueCB);
			final AtomicReference<DbException> readError = new AtomicReference<DbException>();

			/*
			 * Reads the transactions from the database on the configured
			 * executor
			 */
			Runnable dbr = new Runnable() {

				@Override
				public void run() {
					try {
						// This runs on the executor thread, so table row size and lookback days
						// are read from the configuration at run time, not when execute starts.
						dao.getTransactions(cb, transactionTypeTable, cfg.getTableRowSize(), cfg.getLookbackDays(),
								inclusionFields, ruaAliasMapping);
					} catch (DbException e) {
						// A database failure is logged on the reader thread and kept for the caller
						// of execute.
						trace.error(e.getLocalizedMessage(), e);
						readError.set(e);
					}
				}
			};

			// Reading starts asynchronously. The session must stay open until the queue wait below
			// returns, which is why closing it is left to finally.
			cfg.execute(dbr);

			/*
			 * A blocking call until we have finished processing all callbacks
			 */
			queueCB.get();
			if (readError.get() != null) {
				throw new TASException(readError.get().getMessage(), readError.get());
			}

		} catch (IndexException e) {
			// Only IndexException is translated to TASException. Other runtime failures propagate
			// unchanged, and the session is still closed.
			trace.error(e.getLocalizedMessage(), e);
			throw new TASException(e.getMessage(), e);
		} 
		finally {
			if (sess != null) {
				sess.close();
			}
		}

		// Indexing yields no result object, so callers always get null on success.
		return null;
	}

	/**
	 * Initialize the option groups for the action
	 */
	@Override
	public OptionGroup initOptionGroups(OptionGroup group) {
		OptionGroup ret = super.initOptionGroups(group);
		Option opt = new Option(I, INDEX, false, INDEX_DATA);
		return ret.addOption(opt);
	}

	@Override
	protected boolean updateContext(ActionContext ctx, CommandLine line) {
		return super.updateContext(ctx, line, INDEX);
	}

	@Override
	protected boolean updateContext(ActionContext ctx, URI uri, String query) {
		return super.updateContext(ctx, uri, query, INDEX);
	}

	protected IndexConfigAdapter getIndexConfiguration() {
		return cfg;
	}

	@Override
	public void primeFacetIndex(ActionContext ctx) {
		IndexSession sess = null;
		try {
			// Priming needs only a read-only resource for the facet DAO.
			sess = getSessionFactory(IndexSessionFactory.class).openDefaultSession();
			IndexResource<IndexableMap, Serializable> ir = sess.getReadOnlyIndexResource(ctx.getSchemaName(),
					ctx.getIndexName(), IndexableMap.class);
			FacetIndexDAO idao = ir.getFacetDAO();
			// The configuration adapter does the priming, given the facet DAO and the schema and
			// index names.
			cfg.callOnPrime(idao, ctx.getSchemaName(), ctx.getIndexName());
		} catch (Exception e) {
			// Any failure is logged as a warning only. The caller is not told that priming did not
			// happen.
			trace.warn(e.getMessage());
			return;
		} finally {
			if (sess != null) {
				sess.close();
			}
		}
	}
}
