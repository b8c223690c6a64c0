package com.ralnoro.finserv.creditfraud.rules;

import com.ralnoro.finserv.common.ApplicationException;

/**
 * Carries details of the offending variable through setters. No constructor sets them, so
 * fieldLength reads 0 and the strings read null until set.
 */
public class BadOperationException extends ApplicationException {

    private static final long serialVersionUID = -1492778080435L;
    
    private String variableType;
    /**
     * Primitive, so an unset length reads 0, not null.
     */
    private int fieldLength;
    private String segmentAcronym;
    private String initialValue;
    
    
    
    /**
     * @return the fieldLength
     */
    public int getFieldLength() {
        return fieldLength;
    }
    
    public BadOperationException() { super(); }
    public BadOperationException( String message ) { super( message ); }
    public BadOperationException( Throwable cause ) { super( cause ); }
    /**
     * The cause goes into the inherited _cause field rather than through the superclass
     * constructor.
     */
    public BadOperationException( String message, Throwable cause ) 
    { 
        super( message );
        _cause = cause; 
    }
    
    /**
     * @param fieldLength the fieldLength to set
     */
    public void setFieldLength(int fieldLength) {
        this.fieldLength = fieldLength;
    }
    
    /**
     * @return the segmentAcronym
     */
    public String getSegmentAcronym() {
        return segmentAcronym;
    }
    
    /**
     * @param segmentAcronym the segmentAcronym to set
     */
    public void setSegmentAcronym(String segmentAcronym) {
        this.segmentAcronym = segmentAcronym;
    }
    
    
    /**
     * @return the initialValue
     */
    public String getInitialValue() {
        return initialValue;
    }
    
    /**
     * @param initialValue the initialValue to set
     */
    public void setInitialValue(String initialValue) {
        this.initialValue = initialValue;
    }
    
    /**
     * @return the variableType
     */
    public String getVariableType() {
        return variableType;
    }
    
    /**
     * @param variableType the variableType to set
     */
    public void setVariableType(String variableType) {
        this.variableType = variableType;
    }

}
