/*
 * Implements TransactionMessageProcessor with empty transaction and close bodies. Its one
 * behaviour is a credential string made of a fixed text followed by the build number from init,
 * which stays 0 until init is called.
 */
package com.ralnoro.finserv.creditfraud.ags.core;

import java.io.IOException;

public class LocalTransactionMessageProcessorImpl implements TransactionMessageProcessor {
    private static final String CLIENT_CREDENTIALS = "Local decode - no Queue Rules in build ";

    private int build;

    @Override
    public void processTransaction(TransactionProcData tpd) throws IOException, Exception {

    }

    @Override
    public void close() {
    }

    @Override
    public String getClientCredentials() {
        // With init(12), this returns the fixed text with 12 appended.
        return CLIENT_CREDENTIALS + build;
    }

    public void init(int build) {
        this.build = build;
    }

}
