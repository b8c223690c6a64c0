/*
 * Signals a malformed frame on the SAS connection, such as the zero message length Loopback
 * rejects.
 */
package com.ralnoro.finance.fraud.engine.sas;

import com.ralnoro.finance.fraud.engine.client.TransactionExecutionException;

public class SASProtocolException extends TransactionExecutionException {
    private static final long serialVersionUID = 1L;

    public SASProtocolException(String msg) {
        super(msg);
    }
}
