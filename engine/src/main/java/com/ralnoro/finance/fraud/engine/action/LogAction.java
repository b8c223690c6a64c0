/*
 * Extends the client log action for server transactions by adding the elapsed time in milliseconds
 * and the failure reason to each line. When stack traces are enabled and the reason is a
 * Throwable, the line is logged together with that throwable and append returns early.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.transaction.Transaction;

public class LogAction extends com.ralnoro.finance.fraud.engine.client.action.LogAction {

    protected boolean stacktraceEnabled;

    public void setStacktraceEnabled(boolean enabled) {
        this.stacktraceEnabled = enabled;
    }

    @Override
    protected void appendElapsedTime(Transaction txn, StringBuilder sb) {
        ServerTransaction stxn = (ServerTransaction)txn;
        // The result is formatted to one decimal place, so an elapsed time of 1.25 ms is printed
        // as elapsed=1.3ms.
        double emillis = ((double)stxn.getElapsedNanos())/nanosPerMilli;
        sb.append(String.format(" elapsed=%1.1fms", emillis));
    }

    @Override
    protected void append(Transaction txn, StringBuilder sb) {
        super.append(txn, sb);
        ServerTransaction stxn = (ServerTransaction)txn;
        // A non-Throwable reason, or a Throwable while stack traces are off, is appended as text
        // through its toString.
        if (stxn.failureReason != null) {
            if (stxn.failureReason instanceof Throwable) {
                Throwable t = (Throwable) stxn.failureReason;
                if (stacktraceEnabled) {
                    logger.log(level, sb, t);
                    return;
                }
            }
            sb.append(" reason: ").append(stxn.failureReason);
        }
    }

    protected void log(Transaction txn) {
        StringBuilder sb = txn.context.getStringBuilder();
        append(txn, sb);
        logger.log(level, sb);
    }

}
