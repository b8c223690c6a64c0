/*
 * An execution failure that carries an SMH reason code and an info1 code, both set on the base
 * exception at construction so handlers can read them along with the message and cause.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.client.SmhReasonCode;
import com.ralnoro.finance.fraud.engine.client.TransactionExecutionException;

public class DNXException extends TransactionExecutionException {

    private static final long serialVersionUID = 1L;

    public DNXException(String msg, SmhReasonCode reasonCode, String smhInfo1Code, Throwable cause) {
        super(msg, cause);
        setSmhReasonCode(reasonCode);
        setSmhInfo1Code(smhInfo1Code);
    }
}
