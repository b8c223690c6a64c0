/*
 * Hands each transaction to a ThreadPoolExecutor, whose threads run the configured execute action,
 * and sends any submission the executor rejects to a reject action. The constructor requires a
 * HybridQueue and no core-thread timeout. start runs once and installs the rejection handler. It
 * gives the queue's disk store a transaction factory if it lacks one, starts the queue and both
 * actions, and registers database listeners. Pool threads are prestarted only after the OSE
 * reports initialization complete and in-memory entries are restored from disk. Taking from the
 * queue is switched on or off by the connectivity of the optional sor and tdr databases.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.HybridQueue;
import com.ralnoro.finance.fraud.engine.OSE;
import com.ralnoro.finance.fraud.engine.OSETransactionFactory;
import com.ralnoro.finance.fraud.engine.ServerContext;
import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.action.Action;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.engine.client.utils.Services;
import com.ralnoro.finance.fraud.engine.client.utils.Shutdownable;
import com.ralnoro.finance.fraud.engine.sas.meta.MultiOrg;
import com.ralnoro.finance.fraud.engine.sql.SqlDatabase;
import com.ralnoro.finance.fraud.engine.util.FutureTasks;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.TransactionContext;
import com.ralnoro.finance.fraud.transaction.util.Factory;

import java.beans.ConstructorProperties;
import java.sql.SQLException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.CheckForNull;

/**
 * Requires a {@link HybridQueue} as the queue implementation of the {@link ThreadPoolExecutor}. The starting thread
 * pool should equal the maximum pool size.
 * 
 * @see HybridQueue
 */
public class ThreadPoolAction extends Action {
	private final ThreadPoolExecutor executor;
	private final Action executeAction;
	private final Action rejectAction;
	/**
	 * Incremented once per rejection by the handler installed in start.
	 */
	private final AtomicLong rejectCount = new AtomicLong();
	private final ElapsedTimeStats elapsedTimeStats;
	private volatile boolean started;
	private volatile boolean shutdown;
	/**
	 * Last connectivity each listener reported. These are written from listener callbacks and read
	 * in enableDisable, hence volatile.
	 */
	private volatile boolean sorReady;
	private volatile boolean tdrReady;
	private SqlDatabase sor;
	private SqlDatabase tdr;

	/**
	 * Configures the required attributes.
	 * 
	 * @param executor
	 *            Cannot be null
	 * @param executeAction
	 *            Cannot be null
	 * @param rejectAction
	 *            Cannot be null
	 */
	@ConstructorProperties({ "executor", "executeAction", "rejectAction" })
	public ThreadPoolAction(ThreadPoolExecutor executor,
			final Action executeAction, final Action rejectAction) {
		this.executor = executor;
		this.executeAction = executeAction;
		this.rejectAction = rejectAction;

		if (executor.allowsCoreThreadTimeOut())
			throw new ConfigurationException(
					"allowsCoreThreadTimeOut not supported");

		if (executor.getQueue() instanceof HybridQueue == false)
			throw new ConfigurationException("a HybridQueue must be used");

		this.elapsedTimeStats = new ElapsedTimeStats("Walk",
				"Elapsed times and error count.");
	}

	/**
	 * Optionally indicate that the task will only be taken when the system of record is available.
	 * 
	 * @param db
	 *            a SQL database
	 * @see ThreadPoolExecutor
	 */
	public void setSor(SqlDatabase db) {
		sor = db;
	}

	/**
	 * Optionally indicate that the task will only be taken when the transient data repository is available.
	 * 
	 * @param db
	 *            a SQL database
	 * @see ThreadPoolExecutor
	 */
	public void setTdr(SqlDatabase db) {
		tdr = db;
	}

	public ElapsedTimeStats getElapsedTimeStats() {
		return elapsedTimeStats;
	}

	@Override
	public void accept(Stat.Visitor v) {
		if (executor.getQueue() instanceof HybridQueue)
			((HybridQueue) executor.getQueue()).accept(v);

		executeAction.accept(v);
		rejectAction.accept(v);

		v.visit(elapsedTimeStats);
	}

	/**
	 * Waits for the OSE to be initialized and then prestarts all of the threads.
	 * 
	 * @see ThreadPoolExecutor#prestartAllCoreThreads()
	 * @see HybridQueue#restoreInMemFromDisk
	 */
	@Override
	public synchronized void start(StartContext ctx) throws Exception {
		if (started)
			return;

		// ThreadPoolExecutor calls this on the submitting thread with the FutureTask that submit
		// created. findRealTask recovers the ServerTransaction inside it, so the reject action
		// receives the same transaction.
		executor.setRejectedExecutionHandler(new RejectedExecutionHandler() {
			@Override
			public void rejectedExecution(Runnable r,
					ThreadPoolExecutor executor) {
				rejectCount.incrementAndGet();
				ServerTransaction t = (ServerTransaction) FutureTasks
						.findRealTask((FutureTask<?>) r);
				rejectAction.execute(t);
			}
		});

		BlockingQueue<?> q = executor.getQueue();
		if (q instanceof HybridQueue) {
			HybridQueue hq = (HybridQueue) q;
			// A factory already present on the disk store is kept. Otherwise one bound to this
			// server's OSE is set before the queue starts.
			if (hq.disk.transactionFactory == null) {
				OSE ose = ((ServerContext) ctx).ose;
				hq.disk.setTransactionFactory(createTransactionFactory(ose));
			}

			hq.start((ServerContext) ctx);
		}

		executeAction.start(ctx);
		rejectAction.start(ctx);

		// Each listener records the new state before calling the shared enableDisable, so the
		// recomputation sees the updated flag.
		if (sor != null)
			sor.addListener(new DatabaseListener() {
				@Override
				public void databaseConnectivityChanged(boolean connected)
						throws SQLException {
					sorReady = connected;
					super.databaseConnectivityChanged(connected);
				}
			});

		// When tdr is the same database as sor, the sor listener covers both, and enableDisable
		// then ignores tdrReady.
		if (tdr != null && tdr != sor) {
			tdr.addListener(new DatabaseListener() {
				@Override
				public void databaseConnectivityChanged(boolean connected)
						throws SQLException {
					tdrReady = connected;
					super.databaseConnectivityChanged(connected);
				}
			});
		}

		((ServerContext) ctx).ose.addListener(new OSE.Listener() {
			// Restoring before prestarting means the threads start with the restored entries
			// already in memory.
			@Override
			public void initializationComplete(OSE ose) {
				BlockingQueue<?> q = executor.getQueue();
				if (q instanceof HybridQueue)
					((HybridQueue) q).restoreInMemFromDisk();

				executor.prestartAllCoreThreads();
			}
		});

		// The flag is set last, so a start that throws part-way can be tried again.
		started = true;
	}

	public class DatabaseListener implements SqlDatabase.Listener {
		@Override
		public void databaseConnectivityChanged(boolean connected)
				throws SQLException {
			enableDisable();
		}
	}

	/**
	 * Synchronized so that callbacks from the two databases do not interleave. Example: sor
	 * connected and tdr null gives true, but sor connected with a distinct tdr not yet reported
	 * gives false, since tdrReady starts false.
	 */
	private synchronized void enableDisable() {
		boolean enabled = (sor == null || sorReady)
				&& (tdr == null || tdr == sor || tdrReady);
		((HybridQueue) executor.getQueue()).enableTake(enabled);
	}

	/**
	 * Transactions rebuilt from disk get a fresh context from the TransactionContext factory. They
	 * resolve their multi-org by name in the OSE's current metadata view.
	 */
	private Factory<ServerTransaction> createTransactionFactory(OSE ose) {
		Factory<TransactionContext> f = new TransactionContext.Factory();
		return new OSETransactionFactory(f, ose, executeAction) {
			@Override
			public ServerTransaction create() {
				ServerTransaction rv = new ResurrectedTransaction(ose,
						executeAction);
				rv.context = contextFactory.next();
				return rv;
			}

			class ResurrectedTransaction extends ServerTransaction {
				public ResurrectedTransaction(OSE ose, final Action executeAction) {
					super(ose, executeAction);
				}

				@CheckForNull
				@Override
				protected MultiOrg getMultiOrg(CharSequence nm) {
					return ose.metadataService.getView().getMultiOrg(nm);
				}
			}
		};
	}

	/**
	 * Stops the pool.
	 * 
	 * @see ThreadPoolExecutor#shutdown
	 */
	@Override
	public synchronized void shutdown() {
		// Guarded like start. The queue is shut down first, then the executor, then both actions.
		if (shutdown)
			return;

		super.shutdown();

		if (executor.getQueue() instanceof HybridQueue)
			Services.shutdown((Shutdownable) (HybridQueue) executor.getQueue());

		executor.shutdown();
		Services.shutdown(executeAction);
		Services.shutdown(rejectAction);

		shutdown = true;
	}

	/**
	 * Submits the transaction to the executor.
	 * 
	 * @param txn
	 *            Cannot be null.
	 */
	@Override
	public void execute(Transaction txn) {
		ServerTransaction stxn = (ServerTransaction) txn;
		// The transaction itself is the submitted task, so the action and timing stats must be on
		// it before submit.
		stxn.executeAction = executeAction;
		stxn.executeActionStat = elapsedTimeStats;
		executor.submit(stxn);
	}
}
