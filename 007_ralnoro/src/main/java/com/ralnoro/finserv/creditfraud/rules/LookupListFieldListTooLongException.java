package com.ralnoro.finserv.creditfraud.rules;

/**
 * Occurs when the lookup list header rows are too long to fit into the xml
 * 
 */

public class LookupListFieldListTooLongException extends Exception
{
  private static final long serialVersionUID = -149420356848080436L;

  /**
   * Holds the header field list that did not fit.
   */
  private String fieldList;
  private String filename;

  public LookupListFieldListTooLongException()
  {
  }

  /**
   * The first argument is the file name, not a message, so getMessage stays null.
   */
  public LookupListFieldListTooLongException(String name, String fieldList)
  {
    this.fieldList = fieldList;
    this.filename = name;
  }

  public LookupListFieldListTooLongException(Throwable cause)
  {
    super(cause);
  }

  public LookupListFieldListTooLongException(String message, Throwable cause)
  {
    super(message, cause);
  }

  /**
   * @return the filename
   */
  public String getFilename()
  {
    return filename;
  }

  /**
   * @param name
   *          the filename to set
   */
  public void setFilename(String name)
  {
    this.filename = name;
  }

  /**
   * @return the fieldList
   */
  public String getFieldList()
  {
    return fieldList;
  }

  /**
   * @param fieldList
   *          the fieldList to set
   */
  public void setFieldList(String fieldList)
  {
    this.fieldList = fieldList;
  }

}
