/*
 * Decides whether a transaction needs alert work and, if it does, opens, reopens, updates or
 * closes alert rows for each alert type inside one database connection, then runs the configured
 * follow-up action and commits. Control runs from evaluate0 through alertProcessingRequired and
 * processAlerts into processAlerts0, which retries on the connection, and then into
 * evaluateAlertTypes, which retries on key contention, and updateAlert. The per-transaction
 * AlertContext is shared state: each step fills in the alert type, queue, fired rule, existing
 * alert and action type before calling the alert factories, which read them from it. start must
 * run before any evaluation so the score and timestamp fields are resolved. When database
 * connectivity is lost, the transaction is resubmitted to the executor and an InFlightException is
 * thrown.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.alert.Alert;
import com.ralnoro.finance.fraud.engine.alert.AlertActionType;
import com.ralnoro.finance.fraud.engine.alert.AlertContext;
import com.ralnoro.finance.fraud.engine.alert.AlertService;
import com.ralnoro.finance.fraud.engine.alert.AlertStatus;
import com.ralnoro.finance.fraud.engine.alert.meta.AlertType;
import com.ralnoro.finance.fraud.engine.alert.meta.CallResult;
import com.ralnoro.finance.fraud.engine.alert.meta.QueueCallResultInfo;
import com.ralnoro.finance.fraud.engine.alert.meta.RuleInfo;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.action.Action;
import com.ralnoro.finance.fraud.engine.client.action.FieldPredicate;
import com.ralnoro.finance.fraud.engine.client.action.IndValue;
import com.ralnoro.finance.fraud.engine.client.action.Predicate;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.CountStatistic;
import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.engine.client.utils.Services;
import com.ralnoro.finance.fraud.engine.meta.EntityType;
import com.ralnoro.finance.fraud.engine.sql.SqlDatabase;
import com.ralnoro.finance.fraud.transaction.MessageAPI;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.beans.ConstructorProperties;
import java.sql.SQLException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

/**
 * This is an action that performs the alert processing.
 * It skips transactions that don't require alert processing.
 */
public class SamsAlertAction extends Predicate {
	private static Logger logger = Logger.getLogger(SamsAlertAction.class);
	
	private final ThreadPoolExecutor executor;
	/**
	 * Checked first in alertProcessingRequired; a match there is enough to require alert
	 * processing.
	 */
	private final FieldPredicate queueRuleFired = new FieldPredicate("rrf_rule_data", 750, 375);
	
	private final ElapsedTimeStats stats = new ElapsedTimeStats("Walk.Alert",
				"Elapsed times and error count for transactions requiring alert processing.");
	/**
	 * Counts transactions that passed alertProcessingRequired but for which evaluateAlertTypes
	 * reported no alert change.
	 */
	private final AtomicLong falsePositiveCount = new AtomicLong();
	private final CountStatistic falsePositiveStat = new CountStatistic("Walk.Alert.False Positives",
				"Number of transactions flagged for alert processing that didn't need it.",
				true, falsePositiveCount);
	
	/**
	 * Indexed by CallResult.ResultType ordinal; true lets a close indicator of "1" close an alert
	 * with that call result. By default only ConfirmedRisk may be closed.
	 */
	private final boolean[] closeAllowed; 
	
	/**
	 * Runs after alerts change and before the commit, on the same transaction; it is only started
	 * by start if it was set before start ran.
	 */
	private Action onAlertAction = Action.NO_OP_ACTION;
	
	private Field rrr_score_1;
	private Field rrr_score_2;
	private Field rrr_score_3;
	private Field rrr_score_4;
	
	private Field cqf_queue_timestamp;
	
	private boolean tag42M1Checkout = true;
	private boolean tagClosed = false;
	
	@ConstructorProperties({"executor"})
	public SamsAlertAction(ThreadPoolExecutor executor) {
		this.executor = executor;
		
		// The array is sized from values() so every result type has a slot, and any type not set
		// below stays false.
		CallResult.ResultType[] types = CallResult.ResultType.values();
		closeAllowed = new boolean[types.length];
		closeAllowed[CallResult.ResultType.ConfirmedRisk.ordinal()] = true;
		closeAllowed[CallResult.ResultType.ConfirmedOK.ordinal()] = false;
		closeAllowed[CallResult.ResultType.Unconfirmed.ordinal()] = false;
	}
	
	public void setTag42M1Checkout(boolean b) {
		this.tag42M1Checkout = b;
	}
	
	public void setTagClosed(boolean b) {
		this.tagClosed = b;
	}
	
	public void setAlertAction(Action a) {
		this.onAlertAction = a;
	}
	
	public void setAllowCloseOfUnconfirmed(boolean b) {
		closeAllowed[CallResult.ResultType.Unconfirmed.ordinal()] = b;
	}
	
	public void setAllowCloseOfConfirmedRisk(boolean b) {
		closeAllowed[CallResult.ResultType.ConfirmedRisk.ordinal()] = b;
	}
	
	public void setAllowCloseOfConfirmedOK(boolean b) {
		closeAllowed[CallResult.ResultType.ConfirmedOK.ordinal()] = b;
	}
	
	@Override
	public void accept(Stat.Visitor v) {
		super.accept(v);
		v.visit(stats);
		v.visit(falsePositiveStat);
	}
	
	@Override
	public void start(StartContext ctx) throws Exception {
		super.start(ctx);
		final MessageAPI api = ctx.getMessageApiEncoding().api;
		rrr_score_1 = api.getField("rrr_score_1");
		rrr_score_2 = api.getField("rrr_score_2");
		rrr_score_3 = api.getField("rrr_score_3");
		rrr_score_4 = api.getField("rrr_score_4");
		cqf_queue_timestamp = api.getField("cqf_queue_timestamp");
		queueRuleFired.start(ctx);
		onAlertAction.start(ctx);
	}
	
	public ElapsedTimeStats getElapsedTimeStats() {
		return stats;
	}
	
	@Override
	public void shutdown() {
		super.shutdown();
		Services.shutdown(onAlertAction);
	}
	
	/**
	 * Returns true as soon as one of three checks holds: the queue rule predicate matches, any
	 * alert type's close indicator is "1", or the service reports an alerted entity for this
	 * transaction.
	 */
	private boolean alertProcessingRequired(ServerTransaction txn) {
		if (queueRuleFired.evaluate(txn))
			return true;
		
		final AlertService svc = txn.alertService;
		for (AlertType alertType: svc.metadataView.alertTypes) {
			if (alertType.rrf_close_alert_$_ind.hasValue(txn, "1"))
				return true;
		}

		return svc.hasAlertedEntity(txn);
	}
	
	/**
	 * Each pass takes a fresh connection, and finally releases and clears it on every exit,
	 * including the return paths. A closed connection or a recoverable error (the connection is
	 * closed first) starts another pass, while any other SQL error is logged with the cmx_tran_id
	 * and yields false. Only a true result from evaluateAlertTypes runs onAlertAction and commits.
	 */
	private boolean processAlerts0(ServerTransaction txn) {
		final AlertContext ctx = txn.alertContext;
		for (;;) {
			ctx.sqlConnection = txn.ose.metadataService.database.connect();
			try {
				if (evaluateAlertTypes(txn)) {
					onAlertAction.execute(txn);
					ctx.sqlConnection.commit();
					return true;
				}
				else {
					falsePositiveCount.incrementAndGet();
					return false;
				}
			}
			catch (SQLException e) {
				if (ctx.sqlConnection.isClosed())
					continue;
				
				if (SqlDatabase.isRecoverable(e)) {
					ctx.sqlConnection.close();
					continue;
				}
				
				StringBuilder sb = txn.context.getStringBuilder();
				sb.append("alert processing failed (cmx_tran_id=");
				txn.getMessageApiEncoding().cmxTranId.decodeWide(txn, sb);
				sb.append(")");
				logger.error(sb, e);
				return false;
			}
			finally {
				txn.ose.metadataService.database.release(ctx.sqlConnection);
				ctx.sqlConnection = null;
			}
		}
	}
	
	/**
	 * A new AlertContext is created for each call and cleared in finally, so no alert state
	 * carries over between transactions.
	 */
	private boolean processAlerts(ServerTransaction txn) {
		txn.alertContext = new AlertContext();
		try {
			return processAlerts0(txn);
		}
		finally {
			txn.alertContext = null;
		}
	}
	
	@Override
	protected boolean evaluate0(Transaction txn) {
		final ServerTransaction stxn = (ServerTransaction)txn;
		
		if (!alertProcessingRequired(stxn))
			return false;
				
		// Timing starts only for transactions that need alert work, and the queue data load time
		// is stamped into cqf_queue_timestamp before processing.
		final long t = stats.nanoTime();
		final long mt = stxn.alertService.metadataView.queueData.loadMilliTime;
		cqf_queue_timestamp.encodeMilliTime(stxn, mt);
		
		try {
			final boolean rv = processAlerts(stxn);
			stats.addElapsedTime(t);
			return rv;
		}
		catch (InFlightException e) {
			logger.warn("Database connectivity was lost while processing. The transaction is being put back in queue (out of order).");
			executor.execute(stxn);
			throw e;
		}
		catch (SqlDatabase.UnavailableException e) {
			logger.warn("Database connectivity was lost while processing. The transaction is being put back in queue (out of order).");
			executor.execute(stxn);
			throw new InFlightException(e);
		}
		catch (RuntimeException e) {
			stats.error(e);
			throw e;
		}
		catch (Error e) {
			stats.error(e);
			throw e;
		}
	}
	
	/**
	 * Derives the call result type from result_id via the queue's result info; no result_id, or an
	 * id the queue doesn't know (logged), leaves it Unconfirmed. Returns whether the alert counts
	 * as changed.
	 */
	private boolean updateAlert(ServerTransaction txn) throws SQLException {
		final AlertContext ctx = txn.alertContext;		
		final AlertType alertType = ctx.alertType;
		final Alert alert = ctx.existingAlert;
		final RuleInfo firedRule = ctx.firedRule;
		final AlertService svc = txn.alertService;
		
		CallResult.ResultType resultType = CallResult.ResultType.Unconfirmed;
		QueueCallResultInfo qcr = null;
		final Integer resultId = alert.result_id;
		if (resultId != null) {
			qcr = ctx.queue.getResultInfo(resultId);
			if (qcr != null)
				resultType = qcr.resultType;
			else {
				logger.error("queue_id " + alert.queue_id + " doesn't have a result_id " + alert.result_id + " (found on alert_id + " + alert.alert_id + ")");
			}
		}
		
		AlertStatus alertStatus = alert.alert_status;
		boolean close_ind = false;
		long version_nbr = alert.alert_version_nbr;
		IndValue create_ind = IndValue.FALSE;
		
		// Determine if we need to change the state to closed, as permitted for the alert's call result.
		// This works for both ACTIVE and CHECKOUT alerts.
		if (alertStatus != AlertStatus.CLOSED && alertType.rrf_close_alert_$_ind.hasValue(txn, "1") && closeAllowed[resultType.ordinal()]) {
			ctx.actionType = AlertActionType.CLOSE;
			svc.alertFactory.updateAlert(txn);
			svc.alertActionFactory.insert.execute(txn);
			close_ind = true;
			alertStatus = AlertStatus.CLOSED;
		}
		
		switch (alertStatus) {
		case CLOSED:
			// A closed alert with no newly fired rule is tagged only if it was closed just now or
			// tagClosed is set, and it counts as changed only when it was closed just now.
			if (firedRule == null) {
				if (close_ind || tagClosed)
					alertType.tag(txn, alert.alert_id, version_nbr, create_ind);
				return close_ind;
			}
				
			ctx.actionType = AlertActionType.REOPEN;
			ctx.queue = firedRule.queue;
			
			// Reopening tags the next version with the create flag, so an alert at version 3 is
			// tagged as version 4.
			version_nbr += 1;
			create_ind = IndValue.TRUE;
			// proceed to update the alert
			break;

		case CHECKOUT:			
			// On 42M1, a checked-out alert is left unchanged in the database but still reported as
			// changed.
			if (txn.ose.is42M1) {
				if (tag42M1Checkout)
					alertType.tag(txn, alert.alert_id, version_nbr, create_ind);

				if (logger.isDebugEnabled())
					logger.debug("alert_id " + alert.alert_id + " is checked out.  FCM_ALERT update and FCM_ALERT_ACTION insert skipped. (42M1)");

				return true;
			}
			
			ctx.actionType = alertActionType(txn, alert);
			break;
			
		case ACTIVE:
			// Moves the alert only if the fired rule's queue differs, the result is Unconfirmed,
			// the current queue isn't sticky, and the new priority number is lower; for example,
			// current priority 5 with fired priority 2 gives QUEUE_CHANGED.
			if (firedRule != null && firedRule.queue != ctx.queue && resultType == CallResult.ResultType.Unconfirmed && !ctx.queue.queue_sticky_ind && firedRule.queue.queue_priority < ctx.queue.queue_priority) {
				ctx.actionType = AlertActionType.QUEUE_CHANGED;
				ctx.queue = firedRule.queue;
			}
			else if (!alert.serviceable$ && resultType != CallResult.ResultType.ConfirmedRisk && qcr != null && qcr.bbw(txn, alert)) {
				ctx.actionType = AlertActionType.BBW;
			}
			else
				ctx.actionType = alertActionType(txn, alert);
			break;
		}
		
		// Shared tail for reopened, non-42M1 checked-out and active alerts; the close step above
		// writes its own update and action row.
		alertType.tag(txn, alert.alert_id, version_nbr, create_ind);		
		svc.alertFactory.updateAlert(txn);
		svc.alertActionFactory.insert.execute(txn);
		return true;
	}
	
	/**
	 * Scores 1 to 4 are checked in order and the first change found wins; if none changed, the
	 * result is AMT_CHANGED.
	 */
	private AlertActionType alertActionType(ServerTransaction txn, Alert a) {
		AlertActionType rv = scoreChanged(txn, rrr_score_1, a.fraud_score_1, a.hwm_fraud_score_1);
		if (rv != null)
			return rv;
		
		rv = scoreChanged(txn, rrr_score_2, a.fraud_score_2, a.hwm_fraud_score_2);
		if (rv != null)
			return rv;
		
		rv = scoreChanged(txn, rrr_score_3, a.fraud_score_3, a.hwm_fraud_score_3);
		if (rv != null)
			return rv;
		
		rv = scoreChanged(txn, rrr_score_4, a.fraud_score_4, a.hwm_fraud_score_4);
		if (rv != null)
			return rv;
		
		
		// No score changed
		return AlertActionType.AMT_CHANGED;
	}
	
	/**
	 * The high-water mark test comes first: with hwm 700 and score 650, an incoming 720 gives
	 * HWM_CHANGED, 680 gives SCORE_CHANGED, and 650 gives null. A missing field gives null, and a
	 * null stored score means any present value counts as SCORE_CHANGED.
	 */
	private AlertActionType scoreChanged(Transaction txn, Field scoreField, Integer score, Integer hwm) {
		if (!scoreField.isMissing(txn)) {
			int intVal = scoreField.decodeInt(txn);
			if (hwm != null && hwm < intVal)
				return AlertActionType.HWM_CHANGED;
			
			if (score == null || intVal != score)
				return AlertActionType.SCORE_CHANGED;
		}
		
		return null;
	}
	
	/**
	 * On a constraint violation the whole evaluation reruns on the same connection and re-reads
	 * the existing alerts. Other SQL errors go up to processAlerts0.
	 */
	private boolean evaluateAlertTypes(ServerTransaction txn) throws SQLException {
		for (;;) {
			try {
				return evaluateAlertTypes0(txn);
			}
			catch (SQLException e) {
				if (!txn.alertContext.sqlConnection.database.type.isConstraintViolation(e))
					throw e; // let somebody else handle it
				
				if (logger.isInfoEnabled())
					logger.info("constraint error (key contention): " + e);
			}
		}
	}
	
	/**
	 * Works in three passes over arrays indexed by entity-type ordinal: insert alerts for fired
	 * rules with no existing alert, then write their action rows, then update existing alerts. All
	 * inserts happen before any action row so that the new IDs are known.
	 */
	private boolean evaluateAlertTypes0(ServerTransaction txn) throws SQLException {
		final AlertService svc = txn.alertService;
		
		final Alert[] existing = svc.alertFactory.select.getAlertsByEntityType(txn);
		final RuleInfo[] firedRules = svc.getWinningFiredRuleByEntityType(txn);
		final AlertContext ctx = txn.alertContext;
		boolean rv = false;
		long[] insertAlertIds = null;
		
		// Read the alert types once so that all loops below use the same set
		final AlertType[] alertTypes = svc.metadataView.alertTypes;
		
		// Insert new Alerts as required so that their IDs are known later.
		for (AlertType alertType: alertTypes) {			
			final int ordinal = alertType.type.ordinal();
			ctx.firedRule = firedRules[ordinal];
			if (ctx.firedRule == null || existing[ordinal] != null)
				continue;
			
			if (alertType.field_name.isMissing(txn))
				logger.warn(String.format("Rule '%s' id=%d fired an alert, but field %s has no value.", ctx.firedRule.rule_name, ctx.firedRule.rule_id, alertType.field_name.name));
			else {
				if (insertAlertIds == null)
					insertAlertIds = new long[EntityType.valueCount];
				
				ctx.alertType = alertType;
				ctx.actionType = AlertActionType.OPEN;
				ctx.queue = ctx.firedRule.queue;
				ctx.existingAlert = null;
				insertAlertIds[ordinal] = svc.alertFactory.insert.insert(txn);
			}
		}
		
		if (insertAlertIds != null) {			
			// New alerts are tagged at version 0 with the create flag and marked as alerted
			// entities, which makes the result true.
			for (AlertType alertType: alertTypes) {			
				final int ordinal = alertType.type.ordinal();
				if (insertAlertIds[ordinal] == 0)
					continue;

				// Set properties on the AlertContext that aren't set otherwise
				ctx.alert_id = insertAlertIds[ordinal];
				ctx.alertType = alertType;
				ctx.firedRule = firedRules[ordinal];
				ctx.queue = ctx.firedRule.queue;
				alertType.cqf_rule_$_id.setLong(txn, ctx.firedRule.base_rule_id);
				alertType.cqf_rule_version_$_nbr.setLong(txn, ctx.firedRule.rule_version_nbr);
				alertType.tag(txn, ctx.alert_id, 0, IndValue.TRUE);

				// Finally actually insert the actions
				svc.alertActionFactory.insert.execute(txn);
				svc.addAlertedEntity(txn);
				rv = true;
			}			
		}
		
		// Existing alerts whose queue_id is not in the queue data are logged and skipped, and
		// changes from updateAlert are OR-ed into the result.
		for (AlertType alertType: alertTypes) {
			final int ordinal = alertType.type.ordinal();
			if (existing[ordinal] == null)
				continue;
			
			ctx.alertType = alertType;
			ctx.existingAlert = existing[ordinal];
			ctx.alert_id = ctx.existingAlert.alert_id;
			
			Long queueId = ctx.existingAlert.queue_id;
			ctx.queue = svc.metadataView.queueData.queues.get(queueId);
			if (ctx.queue == null)
				logger.error("alert_id " + ctx.existingAlert.alert_id + " refers to non-existant queue_id " + queueId);
			else {
				ctx.firedRule = firedRules[ordinal];
				if (ctx.firedRule != null) {
					alertType.cqf_rule_$_id.setLong(txn, ctx.firedRule.base_rule_id);
					alertType.cqf_rule_version_$_nbr.setLong(txn, ctx.firedRule.rule_version_nbr);
				}
				rv |= updateAlert(txn);
			}
		}
		
		return rv;
	}
	
	/**
	 * Signals that database connectivity was lost while processing alerts for the in-flight
	 * transaction. The transaction is put back in queue (to be processed later) and this
	 * exception is thrown.
	 */
	public static class InFlightException extends RuntimeException {
		private static final long serialVersionUID = 1L;
		
		/**
		 * Package-private, so only classes in this package can create it; it wraps the underlying
		 * connectivity failure as its cause.
		 */
		InFlightException(Throwable t) {
			super(t);
		}
	}
}
