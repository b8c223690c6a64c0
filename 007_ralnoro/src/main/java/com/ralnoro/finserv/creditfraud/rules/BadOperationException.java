/*
 * ApplicationException describing a rejected operation on a variable. Besides the usual message
 * and cause constructors, it accepts a ResourceEntry, which is passed to the superclass. Its
 * variable type, field length, segment acronym and initial value are filled in through setters
 * after construction, so a thrower sets only the details it knows.
 */
package com.ralnoro.finserv.creditfraud.rules;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.util.ResourceEntry;

public class BadOperationException extends ApplicationException
{
  private static final long serialVersionUID = -1492778080435L;

  private String variableType;
  /**
   * Primitive, so it reads 0 until setFieldLength is called.
   */
  private int fieldLength;
  private String segmentAcronym;
  private String initialValue;

  /**
   * @return the fieldLength
   */
  public int getFieldLength()
  {
    return fieldLength;
  }

  public BadOperationException()
  {
  }

  public BadOperationException(String message)
  {
    super(message);
  }

  public BadOperationException(Throwable cause)
  {
    super(cause);
  }

  public BadOperationException(String message, Throwable cause)
  {
    super(message, cause);
  }

  /**
   * Passes the ResourceEntry straight to ApplicationException, giving callers an alternative to a
   * plain message string.
   */
  public BadOperationException(ResourceEntry entry)
  {
    super(entry);
  }

  public void setFieldLength(int fieldLength)
  {
    this.fieldLength = fieldLength;
  }

  public String getSegmentAcronym()
  {
    return segmentAcronym;
  }

  public void setSegmentAcronym(String segmentAcronym)
  {
    this.segmentAcronym = segmentAcronym;
  }

  /**
   * @return the initialValue
   */
  public String getInitialValue()
  {
    return initialValue;
  }

  /**
   * @param initialValue
   *          the initialValue to set
   */
  public void setInitialValue(String initialValue)
  {
    this.initialValue = initialValue;
  }

  /**
   * @return the variableType
   */
  public String getVariableType()
  {
    return variableType;
  }

  /**
   * @param variableType
   *          the variableType to set
   */
  public void setVariableType(String variableType)
  {
    this.variableType = variableType;
  }
}
