package com.ralnoro.finserv.creditfraud.rules;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.util.ResourceEntry;

/**
 * Carries extra context about the failed operation: variable type, field length, segment acronym
 * and initial value. All are set through setters after construction and are unset by default.
 */
public class BadOperationException extends ApplicationException {


    private static final long serialVersionUID = -1492778080435L;

    private String variableType;
    
    /**
     * Stays 0 unless setFieldLength is called, so 0 cannot be told apart from "not set".
     */
    private int fieldLength;
    
    private String segmentAcronym;
    
    private String initialValue;
    
    /**
     * Getter for fieldLength.
     * @return the fieldLength
     */
    public int getFieldLength() {
        return fieldLength;
    }

    
    /**
     * Default constructor.
     */
    public BadOperationException() {
        super();
    }

    /**
     * Constructor.
     * @param message
     */
    public BadOperationException(String message) {
        super(message);
    }

    /**
     * Constructor.
     * @param cause
     */
    public BadOperationException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructor.
     * @param message
     * @param cause
     */
    public BadOperationException(String message, Throwable cause) {
        super(message, cause);
    }


    
    /**
     * Constructor.
     * @param resourceEntry
     */
    public BadOperationException(ResourceEntry resourceEntry) {
        // Takes the message as a resource entry rather than fixed text, so the text can come from
        // the resource bundle.
        super(resourceEntry);
    }



    /**
     * Setter for fieldLength.
     * @param fieldLength the fieldLength to set
     */
    public void setFieldLength(int fieldLength) {
        this.fieldLength = fieldLength;
    }


    /**
     * Getter for segmentAcronym.
     * @return the segmentAcronym
     */
    public String getSegmentAcronym() {
        return segmentAcronym;
    }


    /**
     * Setter for segmentAcronym.
     * @param segmentAcronym the segmentAcronym to set
     */
    public void setSegmentAcronym(String segmentAcronym) {
        this.segmentAcronym = segmentAcronym;
    }


    /**
     * Getter for initialValue.
     * @return the initialValue
     */
    public String getInitialValue() {
        return initialValue;
    }


    /**
     * Setter for initialValue.
     * @param initialValue the initialValue to set
     */
    public void setInitialValue(String initialValue) {
        this.initialValue = initialValue;
    }


    /**
     * Getter for variableType.
     * @return the variableType
     */
    public String getVariableType() {
        return variableType;
    }


    /**
     * Setter for variableType.
     * @param variableType the variableType to set
     */
    public void setVariableType(String variableType) {
        this.variableType = variableType;
    }



    
}
