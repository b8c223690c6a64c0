/*
 * Builds the taxonomy facet index from database transactions. execute opens a read-write facet
 * index resource for the context's schema and index. It then chains callbacks so that rows fetched
 * by TxDAO pass through a batching callback, a queue and an enricher limited to the inclusion
 * fields, and finally an IndexSessionCallback writes them through the index DAO. The database read
 * runs as a task handed to the configuration's execute. After that, execute waits on the queue,
 * checks for a database failure and closes the session, and it returns null.
 */
package com.ralnoro.finance.fraud.txserver.cli.actions;

import com.ralnoro.finance.fraud.txserver.cli.AbstractAction;
import com.ralnoro.finance.fraud.txserver.cli.ActionContext;
import com.ralnoro.finance.fraud.txserver.common.BatchResultCallback;
import com.ralnoro.finance.fraud.txserver.common.EnricherCallback;
import com.ralnoro.finance.fraud.txserver.common.IndexSessionCallback;
import com.ralnoro.finance.fraud.txserver.common.QueueCallback;
import com.ralnoro.finance.fraud.txserver.common.TxDAO;
import com.ralnoro.finance.fraud.txserver.common.exceptions.DbException;
import com.ralnoro.finance.fraud.txserver.common.exceptions.TASException;
import com.ralnoro.finance.fraud.txserver.index.IndexConfiguration;
import com.ralnoro.finance.fraud.txserver.index.IndexDAO;
import com.ralnoro.finance.fraud.txserver.index.IndexException;
import com.ralnoro.finance.fraud.txserver.index.IndexResource;
import com.ralnoro.finance.fraud.txserver.index.IndexSession;
import com.ralnoro.finance.fraud.txserver.index.IndexSessionFactory;
import com.ralnoro.finance.fraud.txserver.index.lucene.IndexableFieldMap;
import com.ralnoro.finance.fraud.txserver.index.lucene.LuceneConfiguration;
import com.ralnoro.finserv.common.model.domain.TypeModel;

import java.io.Serializable;
import java.net.URI;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.log4j.Logger;

public class TaxoIndexAction extends AbstractAction {

  private static final Logger trace = Logger.getLogger(TaxoIndexAction.class);
  private static final String TAXO_FACET_INDEX = "Taxo. Facet Index";
  private static final String TINDEX = "tindex";
  private static final String H = "h";
  private final TxDAO dao;
  private final LuceneConfiguration cfg;
  private final TypeModel typeModel;

  public TaxoIndexAction(IndexSessionFactory factory, TxDAO dao, LuceneConfiguration cfg, TypeModel typeModel) {
    super(factory);
    this.dao = dao;
    this.cfg = cfg;
    this.typeModel = typeModel;
    addOption(new DBTablesOption());
    addOption(new SchemaOption());
    addOption(new IndexNameOption());
  }

  @Override
  protected Object execute(ActionContext ctx) throws TASException {
    // The database type from the context names the transaction table to read.
    String transactionTypeTable = ctx.getDbType();
    IndexSession sess = null;
    boolean enrichTask = true;
    try {
      final Set<String> inclusionFields = ctx.getInclusionFields();
      sess = getIndexSessionFactory().openDefaultSession();
      IndexResource<IndexableFieldMap, Serializable> fir = sess.getReadWriteFacetIndexResource(ctx.getSchemaName(), ctx.getIndexName(),
          IndexableFieldMap.class);
      IndexDAO<IndexableFieldMap, Serializable> findexDAO = fir.getIndexDAO();
      final IndexSessionCallback indexCB = (new IndexSessionCallback(findexDAO));
      // With enrichment on, rows are enriched in batches of the configured size using the
      // inclusion fields and type model before they reach the index callback.
      EnricherCallback enrichCB = (enrichTask ? new EnricherCallback(indexCB, cfg.getEnrichmentBatchSize(), inclusionFields, typeModel) : new EnricherCallback(indexCB));
      final QueueCallback queueCB = (new QueueCallback(enrichCB, cfg.getQueueSize()));
      // The callbacks are built from the end of the chain backwards because each one wraps the
      // next one it forwards to.
      final BatchResultCallback cb = (new BatchResultCallback(cfg.getBatchSize(), queueCB));
      // An AtomicReference lets the task record a DbException that run cannot throw, and makes it
      // visible to execute after the wait.
      final AtomicReference<DbException> dbFailure = new AtomicReference<DbException>();
      Runnable dbr = (new Runnable() {
        @Override
        public void run() {
          try {
            // Database errors are logged inside the task and handed back to execute, which fails on them.
            dao.getTransactions(cb, transactionTypeTable, cfg.getTableRowSize(), cfg.getLookbackDays(), inclusionFields);
          } catch (DbException e) {
            trace.error(e.getLocalizedMessage(), e);
            dbFailure.set(e);
          }
        }
      });
      cfg.execute(dbr);
      // wait for the queue to process all of its work
      queueCB.get();
      // The failure is checked only after the queue has finished its work, so rows already fetched
      // are processed before the error is reported.
      DbException dbError = dbFailure.get();
      if (dbError != null) {
        throw new TASException(dbError.getMessage(), dbError);
      }
    } catch (IndexException e) {
      // Index errors are wrapped in TASException; the finally block closes the session on success
      // and on failure.
      trace.error(e.getLocalizedMessage(), e);
      throw new TASException(e.getMessage(), e);
    } finally {
      if (sess != null) {
        sess.close();
      }
    }

    return null;
  }

  @Override
  protected OptionGroup initOptionGroups(OptionGroup group) {
    // Adds -h/--tindex straight to the given group, without calling the base implementation.
    Option opt = new Option(H, TINDEX, false, TAXO_FACET_INDEX);
    return group.addOption(opt);
  }

  @Override
  protected boolean updateContext(ActionContext ctx, CommandLine line) {
    return super.updateContext(ctx, line, TINDEX);
  }

  @Override
  protected boolean updateContext(ActionContext ctx, URI uri, String query) {
    return super.updateContext(ctx, uri, query, TINDEX);
  }

  /**
   * Exposes the Lucene configuration as this action's IndexConfiguration.
   */
  protected IndexConfiguration getIndexConfiguration() {
    return cfg;
  }

}
