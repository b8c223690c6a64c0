/*
 * Reports a SAS-side error: appends the code to the message and records it as SMH info under the
 * SAS_ERROR reason code.
 */
package com.ralnoro.finance.fraud.engine.sas;

import com.ralnoro.finance.fraud.engine.client.SmhReasonCode;
import com.ralnoro.finance.fraud.engine.client.TransactionExecutionException;

public class SharedMemorySASException extends TransactionExecutionException {

	private static final long serialVersionUID = 1L;

	public SharedMemorySASException(String msg, int errorCode) {
		super(msg + " rc=" + errorCode);
		this.setSmhReasonCode(SmhReasonCode.SAS_ERROR);
		this.setSmhInfo1Code(Integer.toString(errorCode));
	}

}
