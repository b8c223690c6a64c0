package com.ralnoro.finance.fraud.engine.meta;

/**
 * The 2byte return code denotes the type of result.
 */
public enum ReturnCode {
	/** error processing the transaction */
	ERROR("08"),
	/** successful execution */
	OK("00"),
	/** Reject authorization and transaction */
	REJECT("12"),
	/** time out, retry if you must */
	RETRY("04"),
	/** warning issued during execution */
	WARN("04");

	public final String	stringValue;


	private ReturnCode(String stringValue) {
		this.stringValue = stringValue;
	}
}
