/*
 * A contract for handling one transaction's data, reporting client credentials, and releasing
 * resources.
 */
package com.ralnoro.finserv.creditfraud.ags.core;

import java.io.IOException;

public interface TransactionMessageProcessor
{
    void processTransaction(TransactionProcData transactionProcData) throws IOException, Exception;

    String getClientCredentials();

    void close();
  
}
