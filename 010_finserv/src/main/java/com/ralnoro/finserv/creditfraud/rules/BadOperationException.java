/*
 * Checked exception that carries the variable type, field length, segment acronym and initial
 * value involved in a failed operation, next to the usual message or cause. These four details are
 * not constructor arguments; the thrower sets them with the setters after construction, and the
 * handler reads them back with the getters.
 */
package com.ralnoro.finserv.creditfraud.rules;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.util.ResourceEntry;

public class BadOperationException extends ApplicationException {

	private static final long serialVersionUID = -1492778080435L;

	/**
	 * Each detail stays null, or 0 for fieldLength, unless its setter is called.
	 */
	private String variableType;
	private int fieldLength;
	private String segmentAcronym;
	private String initialValue;

	public int getFieldLength() {
		return fieldLength;
	}

	public BadOperationException() {
		super();
	}

	public BadOperationException(String message) {
		super(message);
	}

	public BadOperationException(Throwable cause) {
		super(cause);
	}

	public BadOperationException(String message, Throwable cause) {
		// The cause does not go to the superclass constructor. Only the message goes up, and the
		// cause is then assigned to the inherited _cause field.
		super(message);
		this._cause = cause;
	}

	public BadOperationException(ResourceEntry model) {
		super(model);
	}

	public void setFieldLength(int fieldLength) {
		this.fieldLength = fieldLength;
	}

	public String getSegmentAcronym() {
		return segmentAcronym;
	}

	public void setSegmentAcronym(String segmentAcronym) {
		this.segmentAcronym = segmentAcronym;
	}

	public String getInitialValue() {
		return initialValue;
	}

	public void setInitialValue(String initialValue) {
		this.initialValue = initialValue;
	}

	public String getVariableType() {
		return variableType;
	}

	public void setVariableType(String variableType) {
		this.variableType = variableType;
	}
}
