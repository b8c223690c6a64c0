/*
 * Fails the incoming transaction with configurable return and reason codes plus an info string,
 * which default to FAILED, INTERNAL and an empty string. When it starts, it also scans the
 * engine's configuration and throws a ConfigurationException if any FailAction sits inside a
 * thread pool under a connector's execution action or the cluster minion action, or anywhere under
 * an SQL database's insert-failed action. The execute method reads the three fields set by the
 * setters, unless the transaction already carries a pending exception.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.engine.Connector;
import com.ralnoro.finance.fraud.engine.OSE;
import com.ralnoro.finance.fraud.engine.ServerContext;
import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.action.ThreadPoolAction;
import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.engine.client.SmhReasonCode;
import com.ralnoro.finance.fraud.engine.client.SmhReturnCode;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.sas.ClusterSAS;
import com.ralnoro.finance.fraud.engine.sql.SqlDatabase;
import com.ralnoro.finance.fraud.transaction.Transaction;

/**
 * This action will fail the incoming transaction with the specified
 * return and reason codes, SmhReturnCode and SmhReasonCode respectively.
 */
public class FailAction extends Action {

    /**
     * Any FailAction the visitor reaches under a raises a ConfigurationException that names both
     * beans; every other action goes to the default visit0.
     */
    private static void findBogusFailActions(Action a) {
        a.accept(
                new ActionVisitor() {
            @Override
            protected void visit0(Action inner) {
                if (inner instanceof FailAction) {
                    throw new ConfigurationException(
                            inner.getBeanName() + " found inside " + a.getBeanName());
                } else {
                    super.visit0(inner);
                }
            }
        });
    }

    /**
     * Walks the tree under a and hands each ThreadPoolAction branch to findBogusFailActions.
     */
    private static void findBogusFailActionsInThreadPools(Action a) {
        a.accept(
                new ActionVisitor() {
            @Override
            protected void visit0(Action a) {
                if (a instanceof ThreadPoolAction) {
                    findBogusFailActions(a);
                } else {
                    super.visit0(a);
                }
            }
        });
    }

    /**
     * These defaults apply to any bean that never calls the matching setter.
     */
    private SmhReturnCode returnCode = SmhReturnCode.FAILED;
    private SmhReasonCode reasonCode = SmhReasonCode.INTERNAL;
    private String info1 = "";

    public void setReturnCode(final SmhReturnCode c) {
        returnCode = c;
    }

    public void setReasonCode(final SmhReasonCode c) {
        reasonCode = c;
    }

    public void setInfo1(final String s) {
        info1 = s;
    }

    /**
     * The method only scans configuration. It casts ctx to ServerContext, so it fails with a
     * ClassCastException for any other start context.
     */
    private static void ensureRunningInEngineThread(StartContext ctx) {
        ServerContext svrCtx = (ServerContext) ctx;
        final OSE o = svrCtx.ose;

        for (Connector c : o.getConnectors()) {
            findBogusFailActionsInThreadPools(c.getExecutionAction());
        }

        // Only a clustered SAS has a minion action to scan, so other SAS kinds are skipped.
        if (o.sas instanceof ClusterSAS) {
            ClusterSAS s = (ClusterSAS) o.sas;
            findBogusFailActionsInThreadPools(s.getMinionAction());
        }

        // Insert-failed actions are scanned whole rather than only in their thread pools, so any
        // FailAction under them is rejected.
        for (SqlDatabase db : o.findSqlDatabases()) {
            Action a = db.getInsertFailedAction();
            findBogusFailActions(a);
        }
    }

    @Override
    public void start(StartContext ctx) throws Exception {
        super.start(ctx);
        // The base start runs first; a misplaced FailAction then throws out of start and stops
        // startup.
        ensureRunningInEngineThread(ctx);
    }

    @Override
    public void execute(Transaction txn) {
        ServerTransaction stxn = (ServerTransaction) txn;
        // A pending exception takes precedence, so the transaction fails with that cause instead
        // of the configured codes.
        if (stxn.pendingException == null) {
            stxn.fail(returnCode, reasonCode, info1);
        } else {
            stxn.fail(stxn.pendingException);
        }
    }
}
