/*
 * Builds the indexing server on top of TAServer. The constructor registers six command actions
 * that share one index session factory, DAO and configuration, and startUp launches the taxonomy
 * indexing job. The factory is created in init(), which the TAServer constructor calls before this
 * class's own field initializers run, so getFactory() already returns it when the actions are
 * built. startUp must follow construction: it either starts the cron job on its own thread or runs
 * it once in read-only mode. A JVM shutdown hook calls stop() when the process exits.
 */
package com.ralnoro.finance.fraud.txserver.cli;

import com.ralnoro.finance.fraud.txserver.cli.actions.CountAction;
import com.ralnoro.finance.fraud.txserver.cli.actions.FindAction;
import com.ralnoro.finance.fraud.txserver.cli.actions.IndexAction;
import com.ralnoro.finance.fraud.txserver.cli.actions.StatsAction;
import com.ralnoro.finance.fraud.txserver.cli.actions.TaxoFindAction;
import com.ralnoro.finance.fraud.txserver.cli.actions.TaxoIndexAction;
import com.ralnoro.finance.fraud.txserver.cli.actions.TaxoIndexActionCron;
import com.ralnoro.finance.fraud.txserver.cli.actions.TaxoIndexActionSpringCron;
import com.ralnoro.finance.fraud.txserver.common.ApplicationInitializer;
import com.ralnoro.finance.fraud.txserver.common.exceptions.DbException;
import com.ralnoro.finance.fraud.txserver.index.IndexException;
import com.ralnoro.finance.fraud.txserver.index.IndexSessionFactory;
import com.ralnoro.finserv.common.model.domain.TransactionType;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class LuceneIndexServer extends TAServer {
	private final static String INDEXER = "Indexer";
	private static final Logger trace = Logger.getLogger(LuceneIndexServer.class);

	/**
	 * Assigned only in init(), which runs inside the super constructor. It must keep having no
	 * initializer, or that initializer would run afterwards and reset the value to null.
	 */
	private IndexSessionFactory factory;

	/**
	 * The actions are added in a fixed order: find, index, taxo-find, taxo-index, count and stats.
	 */
	protected final List<AbstractAction> actions = new ArrayList<AbstractAction>();

	private TaxoIndexActionSpringCron cron;

	public LuceneIndexServer(ApplicationInitializer ai, boolean isAllConnectorsAreRunning) throws DbException {
		super(ai, isAllConnectorsAreRunning);

		// Indexing actions
		actions.add(new FindAction(getFactory(), getConfiguration()));
		actions.add(new IndexAction(getFactory(), getTxDAO(), getConfiguration()));
		actions.add(new TaxoFindAction(getFactory(), getConfiguration()));
		actions.add(new TaxoIndexAction(getFactory(), getTxDAO(), getConfiguration(), ai.getApplication()
				.getTypeModel()));

		// information actions
		actions.add(new CountAction(factory, getTxDAO(), getConfiguration()));
		actions.add(new StatsAction(factory, getTxDAO(), getConfiguration()));

		// The hook holds a reference to this server, so stop() runs on JVM shutdown whether or not
		// startUp ever ran.
		Runtime.getRuntime().addShutdownHook(new ShutdownHookThread(this));
	}

	private class ShutdownHookThread extends Thread {

		private final TAServer server;

		public ShutdownHookThread(TAServer server) {
			this.server = server;
		}

		@Override
		public void run() {
			trace.info("Server shutting down...");
			server.stop();
			trace.info("Server shut down");
		}
	}

	protected IndexSessionFactory getFactory() {
		return factory;
	}

	@Override
	protected void init() throws DbException {
		super.init();
		factory = new IndexSessionFactory(getConfiguration());
		trace.info("index.location:" + getConfiguration().getIndexLocation());
		trace.info("index.ram.size:" + getConfiguration().getRamSizeMB());
		trace.info("analyzer:" + getConfiguration().getAnalyzer());
	}

	@Override
	public void startUp() throws IndexException {
		// The cron bean comes from the application context. The action it runs is built here with
		// a copy of every transaction type known to the type model.
		cron = getInitializer().getBean(TaxoIndexActionSpringCron.class);
		List<TransactionType> list = new ArrayList<TransactionType>(getApplication().getTypeModel()
				.getTransactionTypeModel().getAll());
		TaxoIndexActionCron cronAction = new TaxoIndexActionCron(factory, getTxDAO(), getConfiguration(), list,
				getApplication().getTypeModel());
		cron.setCronAction(cronAction);

		// initiate() chooses the mode. When it returns true, the cron bean runs on a new thread
		// named Indexer and startUp returns at once. Otherwise readOnlyRun executes on the
		// caller's thread.
		if (cronAction.initiate()) {
			Thread thr = new Thread(cron);
			thr.setName(INDEXER);
			thr.start();
		} else {
			cronAction.readOnlyRun();
		}
	}
}
