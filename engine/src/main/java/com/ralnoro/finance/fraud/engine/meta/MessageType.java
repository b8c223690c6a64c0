/*
 * Maps each message kind to its single-character code.
 */
package com.ralnoro.finance.fraud.engine.meta;

public enum MessageType {
	ERROR				('0'),
	REQUEST 		('1'),
	RESPONSE 		('2');

	public final char	value;

	private MessageType(char value) {
		this.value = value;
	}
}
