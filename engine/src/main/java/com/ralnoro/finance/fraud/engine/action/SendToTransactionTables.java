/*
 * Routes each transaction, by transaction name, to a SendToTransactionTable for the table its
 * definition names. start registers two connectivity listeners: one on the target database that
 * forwards every change to all current table actions, and one on the metadata database that
 * rebuilds the name-to-action map from transaction definitions whenever it connects. The map is
 * replaced as a whole through a volatile field, so execute and accept each read one map. Alerted
 * transactions whose connection belongs to another database are inserted on a separate connection
 * from this database, committed, and retried until they succeed or fail unrecoverably.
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
	
	/**
	 * What execute does for a transaction name with no table: return silently, throw
	 * ConfigurationException, or log a warning and return.
	 */
	public static enum OnNo {IGNORE,THROW,WARN};
    
	public final SqlDatabase database;
	private OnNo onNoTable = OnNo.THROW;
	private boolean enabled = true;
	private boolean vxxEnabled = true;
	/**
	 * Guards start so listeners are registered and the database started only once.
	 */
	private boolean started;
	/**
	 * Last state reported by the database listener; handed to table actions created later so they
	 * can initialize without waiting for another event.
	 */
	private volatile boolean databaseConnected;
	
	@CheckForNull
	private volatile HashMap<String,SendToTransactionTable> actions;
	
	public SendToTransactionTables(SqlDatabase database) {
		this.database = database;
	}
	
	@Override
	public void accept(Stat.Visitor v) {
		// Read once into a local so a single map is used even if the metadata listener replaces
		// the field meanwhile.
		HashMap<String,SendToTransactionTable> map = this.actions;
		if (map != null)
			for (Action action : map.values()) {
				action.accept(v);
			}
	}
	
	public void setEnabled(boolean b) {
		enabled = b;
	}
	
	public void setOnNoTable(OnNo onNo) {
		onNoTable = onNo;
	}
	
	public void setVxxEnabled(boolean b) {
		vxxEnabled = b;
	}
	
	@Override
	public synchronized void shutdown() {
		if (actions != null)
			Services.shutdown(actions.values());
		Services.shutdown(database);
	}
	
	@Override
	public synchronized void start(StartContext ctx) {
		if (started)
			return;
		started = true;
		if (!enabled) {
			actions = null;
			logger.info("disabled");
			return;
		}
		actions = new HashMap<String,SendToTransactionTable>();
		final ServerContext sctx = (ServerContext)ctx;
		database.addListener(new SqlDatabase.Listener() {
			public void databaseConnectivityChanged(boolean connected) throws SQLException {
				databaseConnected = connected;
				// The field is read at each event, so actions from the latest metadata rebuild
				// receive it.
				for (SendToTransactionTable action : actions.values()) {
					action.databaseConnectivityChanged(connected);
				}
			}
		});
		database.start(sctx);
		SqlDatabase metadataDb = sctx.ose.metadataService.database;
		// Only an informational message; both databases are still used as configured.
		if (database != metadataDb && database.connectionUrl.trim().equals(metadataDb.connectionUrl.trim())) {
			logger.info("The SqlDatabase uses the same JDBC URL as the MetadataService.  Unless other properties differentiate them, consider using the same instance.");
		}
		metadataDb.addListener(new SqlDatabase.Listener() {
			public void databaseConnectivityChanged(boolean connected) throws SQLException {
				if (connected) metadataDbAvailable(sctx);
			}
		});
	}
	
	/**
	 * Builds a fresh map, then replaces the old one. Transaction names sharing a table name share
	 * one action, so each table is started once: names A and B on table T both map to the same
	 * instance.
	 */
	private void metadataDbAvailable(ServerContext ctx) throws SQLException {
		MetadataService svc = ctx.ose.metadataService;
		HashMap<String, TransactionDefinition> defsByTxnNm = svc.getView().transactionDefinitions;
		int sz = 3*defsByTxnNm.size();
		HashMap<String,SendToTransactionTable> sendTosByTblNm = new HashMap<String,SendToTransactionTable>(sz);
		HashMap<String,SendToTransactionTable> newActions = new HashMap<String,SendToTransactionTable>(sz);
		for (Map.Entry<String, TransactionDefinition> e : defsByTxnNm.entrySet()) {
			String tblNm = e.getValue().tdr_table_name;
			SendToTransactionTable s = sendTosByTblNm.get(tblNm);
			if (s == null) {
				// An existing action under this transaction name is copied rather than reused,
				// keeping its statistics but repeating start and initialization.
				s = actions.get(e.getKey());
				if (s == null) {
					s = new SendToTransactionTable(database,tblNm);
					s.setVxxEnabled(vxxEnabled);
				}
				else
					s = new SendToTransactionTable(s);
				s.start(ctx);
				sendTosByTblNm.put(tblNm, s);
			}
			newActions.put(e.getKey(),s);
		}
		// Each new action gets the last known connectivity, so those created while the database is
		// up initialize now.
		for (SendToTransactionTable action : newActions.values()) {
			action.databaseConnectivityChanged(databaseConnected);
		}
		actions = newActions;
	}
	
	@Override
	public void execute(Transaction unnamed) {
		HashMap<String,SendToTransactionTable> map = actions;
		if (map == null)
			return;
		ServerTransaction stxn = (ServerTransaction)unnamed;
		String txnNm = stxn.getTransactionName();
		Action a = map.get(txnNm);
		if (a == null) {
			// WARN falls through to IGNORE, so both return; THROW, the default setting, reaches
			// the default branch.
			switch (onNoTable) {
			case WARN:
				logger.warn("No table configured for transaction name " + txnNm);
				//$FALL-THROUGH$
			case IGNORE:
				return;
			default:
				throw new ConfigurationException("No table configured for transaction name " + txnNm);
			}
		}
		AlertContext ctx = stxn.alertContext;
		// An alert holding a connection to a different database cannot share it, so the insert
		// goes through alertedTdrInsert on a connection of this database.
		if (ctx != null && ctx.sqlConnection != null && ctx.sqlConnection.database != database) {
			try {
				alertedTdrInsert(stxn, a);
			} catch (SqlDatabase.UnavailableException e) {
				throw new SamsAlertAction.InFlightException(e);
			}
		}
		else {
			// Non-alerted transactions, and alerted ones already on this database's connection,
			// are executed directly.
			a.execute(unnamed);
		}
	}

	private void alertedTdrInsert(ServerTransaction stxn, Action a) {
		AlertContext ctx = stxn.alertContext;
		SqlConnection sav = ctx.sqlConnection;
		// Retries with a new connection each pass until a commit succeeds or an error is not
		// recoverable; a failing connect propagates to execute.
		retry:while (true) {
			SqlConnection cnxn = database.connect();
			// Swapped temporarily because the table actions insert on ctx.sqlConnection.
			ctx.sqlConnection = cnxn;
			try {
				a.execute(stxn);
				cnxn.commit();
				break retry;
			}
			catch (SamsAlertAction.InFlightException x) {
				// The table action closed the connection or found it closed, so the loop starts
				// over with a new one.
				continue retry;
			}
			catch (SQLException x) {
				// Table actions wrap their own SQL errors, so this handles failures such as those
				// from commit.
				if (cnxn.isClosed())
					continue retry;
				if (SqlDatabase.isRecoverable(x)) {
					cnxn.close();
					continue retry;
				}
				logger.error(x, x);
				throw new TransactionExecutionException(x); 
			} finally {
				// Runs on every pass, restoring the alert's original connection and releasing the
				// one taken for this attempt.
				ctx.sqlConnection = sav;
				database.release(cnxn);
			}
		}
	}
}
