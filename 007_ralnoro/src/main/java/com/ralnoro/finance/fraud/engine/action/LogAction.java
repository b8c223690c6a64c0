/*
 * Extends the client LogAction to print elapsed time in milliseconds with one decimal and to
 * report the transaction's failure reason. A Throwable reason is either logged with its stack
 * trace or reduced to its message, depending on setStacktraceEnabled and setStacktraceExceptions.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.util.Utils;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.util.ThreadLocalStringBuilder;

//overridden extension to LogAction so that the elapsedTime is formatted differently

public class LogAction extends com.ralnoro.finance.fraud.engine.client.action.LogAction {
    private static final ThreadLocalStringBuilder stringBuilder = new ThreadLocalStringBuilder();

    private boolean stacktraceEnabled;
    /**
     * Exception types checked through Utils.isCausedBy when deciding whether to suppress the stack
     * trace; empty by default.
     */
    private Class<? extends Throwable>[] stacktraceExceptions = new Class[0];

    public void setStacktraceEnabled(boolean enabled) {
        this.stacktraceEnabled = enabled;
    }

    public void setStacktraceExceptions(Class<? extends Throwable>... e) {
        this.stacktraceExceptions = e;
    }

    @Override
    protected void appendElapsedTime(Transaction txn, StringBuilder sb) {
        ServerTransaction stxn = (ServerTransaction) txn;
        // Divides the elapsed nanos by nanosPerMilli and formats the result with one decimal, so
        // 2.46 ms prints as elapsed=2.5ms.
        double emillis = stxn.getElapsedNanos() / nanosPerMilli;
        sb.append(String.format(" elapsed=%1.1fms", emillis));
    }

    @Override
    protected void log(Transaction txn) {
        if (logger.isEnabledFor(level)) {
            StringBuilder sb = stringBuilder.get();
            append(txn, sb);
            ServerTransaction stxn = (ServerTransaction) txn;
            // A Throwable reason is logged with its stack trace, and without failure_reason text,
            // when traces are enabled and Utils.isCausedBy does not match it; otherwise only its
            // message is appended. Any other reason is appended in its string form.
            Object r = stxn.failureReason;
            if (r != null) {
                if (r instanceof Throwable) {
                    Throwable t = (Throwable) r;
                    if (stacktraceEnabled && !Utils.isCausedBy(t, stacktraceExceptions)) {
                        logger.log(level, sb, t);
                        return;
                    } else {
                        r = t.getMessage();
                    }
                }
                sb.append("  failure_reason=\"").append(r).append("\"");
            }
            logger.log(level, sb);
        }
    }

}
