/*
 * Carries the per-alert working state that alert-writing code reads through
 * ServerTransaction.alertContext. now is taken once, when the context is constructed.
 */
package com.ralnoro.finance.fraud.engine.alert;

import com.ralnoro.finance.fraud.engine.alert.meta.AlertType;
import com.ralnoro.finance.fraud.engine.alert.meta.QueueInfo;
import com.ralnoro.finance.fraud.engine.alert.meta.RuleInfo;
import com.ralnoro.finance.fraud.engine.sql.SqlConnection;

import java.sql.Timestamp;

/** Maintains context across the generation of an alert. */
public class AlertContext {
    /** The alert being operated upon. */
    public long alert_id;
    public Alert existingAlert;
    public AlertType alertType;
    public RuleInfo firedRule;
    public QueueInfo queue;
    public Timestamp now;
    public AlertActionType actionType;
    public SqlConnection sqlConnection;

    public AlertContext() {
        now = new Timestamp(System.currentTimeMillis());
    }

    /**
     * Does nothing when no connection has been attached.
     */
    public void rollback() {
        if (sqlConnection != null) sqlConnection.rollback();
    }
}
