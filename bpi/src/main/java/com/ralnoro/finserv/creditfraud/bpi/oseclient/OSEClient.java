/*
 * Defines an OSE client's life cycle: connect, send transactions one at a time with
 * handleTransaction, then disconnect.
 */
package com.ralnoro.finserv.creditfraud.bpi.oseclient;

import com.ralnoro.finserv.creditfraud.bpi.transaction.Transaction;

/**
 * An abstract OSE client.
 */
public interface OSEClient {
    public void handleTransaction(Transaction transaction)
     throws OSEClientException;

    public void connect() throws ConnectionException;

    public void disconnect();
}
