/*
 * Command action that loads transactions from one database table and writes them into a read-write
 * Lucene index. Rows flow from TxDAO.getTransactions into a BatchResultCallback sized by the
 * configured batch size, which passes them on to an IndexSessionCallback bound to the index DAO.
 * The table comes from the db type set by DBTablesOption, and the schema and index name come from
 * their options. The index flag selects this action.
 */
package com.ralnoro.finance.fraud.txserver.cli.actions;

import com.ralnoro.finance.fraud.txserver.cli.AbstractAction;
import com.ralnoro.finance.fraud.txserver.cli.ActionContext;
import com.ralnoro.finance.fraud.txserver.common.BatchResultCallback;
import com.ralnoro.finance.fraud.txserver.common.IndexSessionCallback;
import com.ralnoro.finance.fraud.txserver.common.TxDAO;
import com.ralnoro.finance.fraud.txserver.common.exceptions.DbException;
import com.ralnoro.finance.fraud.txserver.common.exceptions.TASException;
import com.ralnoro.finance.fraud.txserver.index.IndexDAO;
import com.ralnoro.finance.fraud.txserver.index.IndexException;
import com.ralnoro.finance.fraud.txserver.index.IndexResource;
import com.ralnoro.finance.fraud.txserver.index.IndexSession;
import com.ralnoro.finance.fraud.txserver.index.IndexSessionFactory;
import com.ralnoro.finance.fraud.txserver.index.lucene.IndexableFieldMap;
import com.ralnoro.finance.fraud.txserver.index.lucene.LuceneConfiguration;

import java.io.Serializable;
import java.net.URI;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.log4j.Logger;

public class IndexAction extends AbstractAction {
	private static final Logger trace = Logger.getLogger(IndexAction.class);

	private static final String INDEX_DATA = "Index Data";

	private static final String INDEX = "index";

	private static final String I = "i";

	private final TxDAO dao;
	private final LuceneConfiguration cfg;

	public IndexAction(IndexSessionFactory factory, TxDAO dao, LuceneConfiguration cfg) {
		super(factory);
		this.dao = dao;
		this.cfg = cfg;
		addOption(new DBTablesOption());
		addOption(new SchemaOption());
		addOption(new IndexNameOption());
	}

	@Override
	protected Object execute(ActionContext ctx) throws TASException {
		// The table name as set by DBTablesOption, passed to the DAO unchanged.
		String transactionTypeTable = ctx.getDbType();
		IndexSession sess = null;
		try {
			sess = getIndexSessionFactory().openDefaultSession();
			// The resource is opened for writing and is typed to IndexableFieldMap documents with
			// Serializable keys.
			IndexResource<IndexableFieldMap, Serializable> fir = sess.getReadWriteIndexResource(ctx.getSchemaName(),
					ctx.getIndexName(), IndexableFieldMap.class);
			IndexDAO<IndexableFieldMap, Serializable> findexDAO = fir.getIndexDAO();
			IndexSessionCallback childCB = new IndexSessionCallback(findexDAO);
			BatchResultCallback cb = new BatchResultCallback(cfg.getBatchSize(), childCB);
			// The DAO drives the whole load. The table row size and lookback days come from
			// configuration, the included fields come from the context, and each batch passes
			// through the callbacks.
			dao.getTransactions(cb, transactionTypeTable, cfg.getTableRowSize(), cfg.getLookbackDays(),
					ctx.getInclusionFields());
		} catch (DbException e) {
			// Database and index failures are logged and rethrown as TASException. Other runtime
			// exceptions propagate unchanged, and the session is closed in finally in either case.
			trace.error(e.getLocalizedMessage(), e);
			throw new TASException(e.getMessage(), e);
		} catch (IndexException e) {
			trace.error(e.getLocalizedMessage(), e);
			throw new TASException(e.getMessage(), e);
		} finally {
			if (sess != null)
				sess.close();
		}
		// Nothing is returned; the loaded rows end up only in the index.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ralnoro.finance.fraud.txserver.cli.AbstractAction#initOptionGroups(org
	 * .apache.commons.cli.OptionGroup)
	 */
	@Override
	protected OptionGroup initOptionGroups(OptionGroup group) {
		OptionGroup ret = super.initOptionGroups(group);
		@SuppressWarnings("static-access")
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
}
