package com.ralnoro.finserv.creditfraud.rules;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.util.ResourceEntry;

/** 
 * Exception to be thrown when a variable type is not available for a segment.
 */
public class VariableTypeNotAvailableException extends ApplicationException {

	/**
	 * COMMENTS:
	 * Default serial version number for this class
	 */
	private static final long serialVersionUID = -1492778080435L;

	
	/**
	 * No constructor sets these four fields. They stay null or 0 until the setters run, so a
	 * handler must cope with unset values.
	 */
	private String variableType;
	/**
	 * Length in bytes. A value of 0 means either unset or a genuine zero length, and the type
	 * cannot tell the two apart.
	 */
	private int fieldLength;
	private String segmentAcronym;
	/**
	 * These fields are part of the serialized form, since Throwable is Serializable. Adding or
	 * retyping them affects compatibility under the fixed serialVersionUID.
	 */
	private String nameForMessage;
	
	
	/**
	 * COMMENTS:
	 * Return field length in bytes
	 * @return field length in bytes
	 */
	public int getFieldLength() {
		return fieldLength;
	}
	
	/**
	 * COMMENTS:
	 * No-argument constructor
	 */
	public VariableTypeNotAvailableException() {
		super();
	}

	public VariableTypeNotAvailableException(String message) {
		super(message);
		
	}
	
	/**
	 * Creates an ApplicationException that wraps an underlying cause.
	 * 
	 * @param cause Cause exception that triggered the ApplicationException.
	 */
	public VariableTypeNotAvailableException(Throwable cause) {
		super(cause);
	}
	
	/**
	 * Creates an ApplicationException with a message that wraps an underlying cause.
	 * 
	 * @param message Message of the exception.
	 * @param cause Cause exception that triggered the ApplicationException.
	 */
	public VariableTypeNotAvailableException(String message, Throwable cause) {
		super(message, cause);
	}
	
	/**
	 * Creates an ApplicationException that corresponds to a resource entry in a message catalogue.
	 * 
	 * @param entry Resource entry with message catalogue entry.
	 */
	public VariableTypeNotAvailableException(ResourceEntry entry) {
		super(entry);
	}

	/**
	 * COMMENTS:
	 * Set field length in bytes
	 * @param fieldLength field length in bytes
	 */
	public void setFieldLength(int fieldLength) {
		// No range check is made, so a negative length is stored as given.
		this.fieldLength = fieldLength;
	}

	/**
	 * COMMENTS:
	 * Return segment acronym
	 * @return segment acronym
	 */
	public String getSegmentAcronym() {
		return segmentAcronym;
	}

	/**
	 * COMMENTS:
	 * Set segment acronym
	 * @param segmentAcronym segment acronym
	 */
	public void setSegmentAcronym(String segmentAcronym) {
		this.segmentAcronym = segmentAcronym;
	}

	/**
	 * COMMENTS:
	 * Retrieves name to be used in the message
	 * @return name to be used in the message
	 */
	public String getNameForMessage() {
		return nameForMessage;
	}

	/**
	 * COMMENTS:
	 * Sets name to be used in the message
	 * @param nameForMessage name to be used in the message
	 */
	public void setNameForMessage(String nameForMessage) {
		this.nameForMessage = nameForMessage;
	}

	/**
	 * COMMENTS:
	 * Gets variable type
	 * @return Returns the variableType.
	 */
	public String getVariableType() {
		return variableType;
	}

	/**
	 * COMMENTS:
	 * Sets variable type
	 * @param variableType The variableType to set.
	 */
	public void setVariableType(String variableType) {
		this.variableType = variableType;
	}
}
