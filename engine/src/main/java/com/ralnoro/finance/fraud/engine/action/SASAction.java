/*
 * Submits the transaction to SAS for either key resolution or scoring, and times the call in a
 * per-type ElapsedTimeStats that is exposed to stat visitors. Failures are recorded on the
 * transaction and in the error count, then rethrown.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.client.TransactionExecutionException;
import com.ralnoro.finance.fraud.engine.client.action.Action;
import com.ralnoro.finance.fraud.engine.client.jmx.OSEStats;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.meta.SmhRespReq;

import java.beans.ConstructorProperties;

public class SASAction extends Action {

    /**
     * Each type carries a respReq character: '2' for RESOLVE, and the SmhRespReq.TIMEOUT character
     * for SCORE.
     */
    public enum Type {
        RESOLVE('2'),
        SCORE(SmhRespReq.TIMEOUT.charValue);

        public final char respReq;

        private Type(char respReq) {
            this.respReq = respReq;
        }
    }
    
    private final Type type;
    private final ElapsedTimeStats stats;
    
    /**
     * Any type other than SCORE, including RESOLVE or null, gets the resolve statistic name.
     */
    private static ElapsedTimeStats statsFor(Type type) {
        if (type == Type.SCORE) {
            return new ElapsedTimeStats(OSEStats.WellKnownName.SAS_SCORE.name,
                    "Elapsed execution times and error counts for the call to SAS to score.");
        } else {
            return new ElapsedTimeStats(OSEStats.WellKnownName.SAS_RESOLVE.name,
                    "Elapsed execution times and error counts for the call to SAS to resolve MEH keys.");
        }
    }
    
    @ConstructorProperties("type")
    public SASAction(Type type) {
        this.type = type;
        this.stats = statsFor(type);
    }
    
    @Override
    public void execute(final Transaction txn) {
        final ServerTransaction stxn = (ServerTransaction)txn;
        RuntimeException throwable = null;
        // Elapsed time is added only on success, so failed calls count as errors but not as
        // timings.
        final long t = stats.nanoTime();
        try {
            stxn.sas.submit(stxn, type);
            stats.addElapsedTime(t);
        } catch (InterruptedException e) {
            throwable = new TransactionExecutionException(e);
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            throwable = e;
        } catch (Error e) {
            stxn.fail(new RuntimeException(e));
            stats.error(e);
            throw e;
        } finally {
            // Only the interrupt and RuntimeException paths reach this point with throwable set.
            // The transaction is failed, the error is counted, and then the exception is rethrown.
            if (throwable != null) {
                stxn.fail(throwable);
                stats.error(throwable);
            }
            if (throwable != null)
                throw throwable;
        }
    }
    
    @Override
    public void accept(final Stat.Visitor v) {
        super.accept(v);
        v.visit(stats);
    }
    
}
