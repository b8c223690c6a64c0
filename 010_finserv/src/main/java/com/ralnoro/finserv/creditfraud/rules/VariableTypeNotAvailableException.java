/*
 * Checked exception for a variable type that is not available. It carries the variable type, field
 * length, segment acronym and a name for the message, next to the usual message or cause. These
 * details are not constructor arguments; the thrower fills them with setters after construction,
 * and whoever builds the message reads them back.
 */
package com.ralnoro.finserv.creditfraud.rules;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.util.ResourceEntry;

public class VariableTypeNotAvailableException extends ApplicationException {

	private static final long serialVersionUID = -1492778080435L;

	/**
	 * The details stay null, or 0 for fieldLength, until their setters are called.
	 */
	private String variableType;
	private int fieldLength;
	private String segmentAcronym;
	private String nameForMessage;

	public int getFieldLength() {
		return fieldLength;
	}

	public VariableTypeNotAvailableException() {
		super();
	}

	public VariableTypeNotAvailableException(String message) {
		super(message);
	}

	public VariableTypeNotAvailableException(Throwable cause) {
		super(cause);
	}

	public VariableTypeNotAvailableException(String message, Throwable cause) {
		// Only the message is passed to the superclass. The cause is held in the inherited _cause
		// field.
		super(message);
		this._cause = cause;
	}

	public VariableTypeNotAvailableException(ResourceEntry model) {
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

	/**
	 * Returns the nameForMessage.
	 * 
	 * @return String
	 */
	public String getNameForMessage() {
		return nameForMessage;
	}

	/**
	 * Sets the nameForMessage.
	 * 
	 * @param nameForMessage
	 *            The nameForMessage to set
	 */
	public void setNameForMessage(String nameForMessage) {
		this.nameForMessage = nameForMessage;
	}

	public String getVariableType() {
		return variableType;
	}

	public void setVariableType(String variableType) {
		this.variableType = variableType;
	}
}
