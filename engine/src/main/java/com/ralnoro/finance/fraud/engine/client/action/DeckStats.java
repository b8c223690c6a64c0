/*
 * Tracks the count, total, minimum and maximum message length over all executed transactions, and
 * logs them at shutdown.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.transaction.MessageContent;
import com.ralnoro.finance.fraud.transaction.Transaction;

import org.apache.log4j.Logger;

public class DeckStats extends Action {

    public static final Logger logger = Logger.getLogger(DeckStats.class);

    private int transactionCount;
    private long totalLength;
    private int minimumLength;
    private int maximumLength;

    @Override
    public synchronized void execute(final Transaction txn) {
        int len = MessageContent.ALL.getLength(txn);
        // The first transaction sets the minimum directly, because the field starts at 0.
        minimumLength = transactionCount == 0 ? len : Math.min(len, minimumLength);
        maximumLength = Math.max(len, maximumLength);
        totalLength += len;

        transactionCount++;
    }

    @Override
    public void shutdown() {
        super.shutdown();
        // Integer average: total 250 over 3 transactions logs 83; with no transactions it logs 0.
        logger.info("avg=" + (transactionCount == 0 ? 0 : totalLength / transactionCount)
                + " max=" + maximumLength
                + " min=" + minimumLength
                + " count= "+transactionCount);
    }
}
