/*
 * Pairs each SAS component kind with its four-character code.
 */
package com.ralnoro.finance.fraud.engine.meta;

public enum ComponentType {
	SAS_AGS("SFME"),
	SAS_OSE("FMCP");


	public final String	value;

	private ComponentType(String value) {
		this.value = value;
	}
}
