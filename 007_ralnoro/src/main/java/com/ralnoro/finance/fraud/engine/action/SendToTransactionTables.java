/*
 * Routes each transaction to a SendToTransactionTable chosen by transaction name, so its fields
 * land in the table named by that transaction's definition. start registers two listeners. One
 * records connectivity of the target database and forwards it to every current per-table action.
 * The other rebuilds the whole name-to-action map from the transaction definitions each time the
 * metadata database connects. The map is swapped in as a whole through a volatile field, and
 * execute reads it once per call. Alerted transactions whose connection belongs to another
 * database get their own connection here, with retries and a commit.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.MetadataService;
import com.ralnoro.finance.fraud.engine.ServerContext;
import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.alert.AlertContext;
import com.ralnoro.finance.fraud.engine.alert.meta.TransactionDefinition;
import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.TransactionExecutionException;
import com.ralnoro.finance.fraud.engine.client.action.Action;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.Services;
import com.ralnoro.finance.fraud.engine.sql.SqlConnection;
import com.ralnoro.finance.fraud.engine.sql.SqlDatabase;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.CheckForNull;

import org.apache.log4j.Logger;

public class SendToTransactionTables extends Action {

	private static final Logger logger = Logger.getLogger(SendToTransactionTables.class);

	private final SqlDatabase database;
	
	/**
	 * Decides what execute does for a transaction name with no mapped table; THROW is the default.
	 */
	public static enum OnNo { IGNORE, THROW, WARN }
	private OnNo onNoTable = OnNo.THROW;
	private boolean enabled = true;
	private boolean vxxEnabled = true;
	private boolean ixxEnabled = false;
	
	private boolean started;
	private boolean nullOnFail = true;
	
	
	/**
	 * Latest connectivity seen on the target database, pushed to actions that metadataDbAvailable
	 * creates later.
	 */
	private volatile boolean databaseConnected;

	/**
	 * Maps from transaction name to a {@link SendToTransactionTable} for the table
	 * associated with the transaction. {@code null} if not {@link #enabled}.
	 */
	@CheckForNull
	private volatile HashMap<String, SendToTransactionTable> actions;
	
	public SendToTransactionTables(SqlDatabase database) {
		this.database = database;
	}
	
	public void setNullOnFail(boolean b) {
		this.nullOnFail = b;
	}

	@Override
	public void accept(Stat.Visitor v) {
		HashMap<String, SendToTransactionTable> map;
		if ((map = actions) != null) {
			for (SendToTransactionTable action : map.values())
				action.accept(v);
		}
	}
	
	public void setEnabled(boolean b) {
		enabled = b;
	}
	
	public void setOnNoTable(OnNo onNo) {
		this.onNoTable = onNo;
	}
	
	public void setVxxEnabled(boolean b) {
		this.vxxEnabled = b;
	}
	
	public void setIxxEnabled(boolean b) {
		this.ixxEnabled = b;
	}
	
	@Override
	public synchronized void shutdown() {
		if (actions != null)
			Services.shutdown(actions.values());
		Services.shutdown(database);
	}

	@Override
	public synchronized void start(StartContext ctx) throws Exception {
		// Runs once; a disabled instance leaves the map null, so execute and accept do nothing.
		if (started)
			return;
		started = true;
		
		if (!enabled) {
			actions = null;
			logger.info("disabled");
			return;
		}
		
		// The map is set before the listener below is registered, so the listener never sees null.
		actions = new HashMap<String, SendToTransactionTable>();
		final ServerContext sctx = (ServerContext) ctx;

		database.addListener(new SqlDatabase.Listener() {
			
			@Override
			public void databaseConnectivityChanged(boolean connected) throws SQLException {
				databaseConnected = connected;
				for (SendToTransactionTable action : actions.values())
					action.databaseConnectivityChanged(connected);
			}
		});
		
		database.start(sctx);
		SqlDatabase metadataDb = ((ServerContext)ctx).ose.metadataService.database;
		if (database != metadataDb && 
			database.connectionUrl.trim().equals(metadataDb.connectionUrl.trim()))
		{
			logger.info("The SqlDatabase uses the same JDBC URL as the MetadataService.  Unless other properties differentiate them, consider using the same instance.");
		}
		// Every metadata connect rebuilds the map, picking up changed transaction definitions.
		metadataDb.addListener(new SqlDatabase.Listener() {
			@Override
			public void databaseConnectivityChanged(boolean connected) throws SQLException {
				if (connected)
					metadataDbAvailable(sctx);
			}
		});
	}
	
	private void metadataDbAvailable(ServerContext ctx) throws SQLException {
		MetadataService svc = ctx.ose.metadataService;
		final HashMap<String, TransactionDefinition> defsByTxnNm = svc.getView().transactionDefinitions;
		// A capacity of three times the definition count keeps both maps below the default load
		// factor.
		final int sz = 3 * defsByTxnNm.size();
		final HashMap<String,SendToTransactionTable> sendTosByTblNm = new HashMap<String,SendToTransactionTable>(sz);
		final HashMap<String,SendToTransactionTable> newActions = new HashMap<String,SendToTransactionTable>(sz);
		SendToTransactionTable s;
		for (Map.Entry<String, TransactionDefinition> e : defsByTxnNm.entrySet()) {
			String tblNm = e.getValue().tdr_table_name;
			// Transactions that share a table share one instance, created or copied only on the
			// first definition naming that table.
			s = sendTosByTblNm.get(tblNm);
			if (s == null) {
				// try to reuse an existing instance from the current actions
				s = actions.get(e.getKey());
				if (s == null) {
					s = new SendToTransactionTable(database, tblNm);
					s.setVxxEnabled(vxxEnabled);
					s.setIxxEnabled(ixxEnabled);
					s.setNullOnFail(nullOnFail);
				}
				else
					s = new SendToTransactionTable(s);
				s.start(ctx);
				sendTosByTblNm.put(tblNm, s);
			}
			newActions.put(e.getKey(), s);
		}
		// New instances are told the current connectivity, so those already connected run init now
		// rather than waiting for the next change.
		for (SendToTransactionTable action : newActions.values())
			action.databaseConnectivityChanged(databaseConnected);
		// Published only after every instance is started, so execute never sees a half-built map.
		this.actions = newActions;
	}
	
	@Override
	public void execute(Transaction txn) {
		final HashMap<String, SendToTransactionTable> map;
		// Reads the volatile map once so the whole call works on one map.
		if ((map = actions) == null)
			return;
		final ServerTransaction stxn = (ServerTransaction) txn;
		final String txnNm = stxn.getTransactionName();
		Action a = map.get(txnNm);
		if (a == null) {
			switch(onNoTable) {
			case WARN: logger.warn("No table configured for transaction name " + txnNm); return;
			case IGNORE: return;
			default: throw new ConfigurationException("No table configured for transaction name " + txnNm);
			}
		}
		AlertContext ctx = stxn.alertContext;
		// Only an alerted transaction whose connection points at a different database is diverted;
		// otherwise the per-table action uses the alert connection itself or batches.
		if (ctx != null && ctx.sqlConnection != null && ctx.sqlConnection.database != database) {
			try {
				alertedTdrInsert(stxn, a);
			}
			catch (SqlDatabase.UnavailableException e) {
				// Unavailability of this database becomes an InFlightException, the same signal
				// the per-table action raises for retryable failures.
				throw new SamsAlertAction.InFlightException(e);
			}
		}
		else // not an alerted transaction, or its connection already belongs to this database
			a.execute(txn);
	}
	
	private void alertedTdrInsert(ServerTransaction stxn, Action a) {
		// this is an alerted transaction for a different database
		final AlertContext ctx = stxn.alertContext;
		SqlConnection sav = ctx.sqlConnection;
		// Loops until a commit succeeds or a non-recoverable SQL error occurs; each pass takes a
		// fresh connection and installs it on the alert context, so the per-table action inserts
		// through it at once.
		for (;;) {
			SqlConnection cnxn = database.connect();
			ctx.sqlConnection = cnxn;
			try {
				a.execute(stxn);
				cnxn.commit();
				return;
			}
			catch (SamsAlertAction.InFlightException e) {
				// retry with a new connection
			}
			catch (SQLException e) {
				// A closed connection or a recoverable error retries with a new connection,
				// closing a still open one first.
				if (cnxn.isClosed())
					continue;
				else if (SqlDatabase.isRecoverable(e)) {
					cnxn.close();
					continue;
				}
				logger.error(e,e);
				throw new TransactionExecutionException(e);
			}
			finally {
				// The alert's own connection is restored and this pass's connection released on
				// every exit, retries included.
				ctx.sqlConnection = sav;
				database.release(cnxn);
			}
		}
	}


}
