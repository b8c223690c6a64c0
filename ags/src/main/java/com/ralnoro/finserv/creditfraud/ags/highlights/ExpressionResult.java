/*
 * Mutable holder pairing an expression id with a string or a long result.
 */
package com.ralnoro.finserv.creditfraud.ags.highlights;

public class ExpressionResult {

	public long expressionId;
	public String stringResult;
	public Long longResult;
}
