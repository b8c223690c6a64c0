/*
 * Two return statuses, each holding a fixed two-character code string that is exposed through the
 * public final code field.
 */
package com.ralnoro.finance.fraud.engine.client;

public enum SmhReturnCode
{
	// ===============================================================

	OK("00"), FAILED("12");

	// ===============================================================

	public final String code;

	// ===============================================================

	SmhReturnCode(final String code){
		this.code = code;
	}

	// ===============================================================
}
