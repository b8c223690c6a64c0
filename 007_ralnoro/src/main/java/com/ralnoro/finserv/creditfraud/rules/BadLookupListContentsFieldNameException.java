package com.ralnoro.finserv.creditfraud.rules;

import java.util.Locale;

import org.apache.struts.util.MessageResources;

/**
 * Occurs when the lookup list contains bad fieldnames
 * 
 * <pre>
 * This exception can be thrown because of multiple reasons: namely
 * 
 *  1. zero columns in the file
 *  2. column names are too long when turned into variable names
 *  3. column names have characters which cannot be easily converted into variable names.
 * </pre>
 */

public class BadLookupListContentsFieldNameException extends Exception
{
  private static final long serialVersionUID = -149420356848080436L;

  public static enum FieldNameExceptionType
  {
    NO_COLUMNS,
    MAX_LEN_EXCEEDED,
    BAD_CHARS_IN_NAME
  }
  /**
   * Picks "key" or "data" in the localized messages.
   */
  private boolean keyColumn = false;
  private Integer maxLength; // maximum allowed if problems with length
  private String fieldname; // name of field that has caused problems

  private Integer fieldLength; // actual length of field that has caused the problems
  private FieldNameExceptionType type; // reason for the failure

  /**
   * name of lookup list file stored in the database
   */
  private String filename;

  public BadLookupListContentsFieldNameException()
  {
  }

  public BadLookupListContentsFieldNameException(FieldNameExceptionType type)
  {
    this.type = type;
  }

  public BadLookupListContentsFieldNameException(FieldNameExceptionType type, String filename, String fieldname, boolean keyColumn)
  {
    this.type = type;
    this.fieldname = fieldname;
    this.filename = filename;
    this.keyColumn = keyColumn;
  }

  /**
   * fieldLength is taken from the fieldname, e.g. "ACCOUNT_ID" gives 10. A null fieldname throws
   * NullPointerException here.
   */
  public BadLookupListContentsFieldNameException(FieldNameExceptionType type, String filename, String fieldname, int maxLength, boolean keyColumn)
  {
    this.type = type;
    this.maxLength = maxLength;
    this.keyColumn = keyColumn;
    this.fieldname = fieldname;
    this.fieldLength = fieldname.length();
    this.filename = filename;
  }

  public BadLookupListContentsFieldNameException(Throwable cause)
  {
    super(cause);
  }

  public BadLookupListContentsFieldNameException(String message, Throwable cause)
  {
    super(message, cause);
  }

  /**
   * Returns the maximum column length allowed
   * 
   * @return the maxLength
   */
  public Integer getMaxLength()
  {
    return this.maxLength;
  }

  public boolean isKeyColumn()
  {
    return this.keyColumn;
  }

  /**
   * The type chooses the resource key. A null type uses the generic format and returns it.
   * NO_COLUMNS returns an empty string, so callers must supply their own text for that case.
   */
  public String getLocalizedMessage(Locale locale)
  {
    MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");
    String msg = this.getMessage();
    if (type == null)
    {
      // maxLength is joined into a string, so a missing limit shows as "null".
      msg = msgs.getMessage(locale, "rules.lookupLists.unknown.error.fmt.txt", this.getMessage(), this.filename, this.fieldname, ""+this.maxLength);
    }
    // length of fieldname has exceeded maximum allowable
    if (type == FieldNameExceptionType.MAX_LEN_EXCEEDED)
    {
      // Arguments are file name, field name, actual length, "key" or "data", and the limit.
      msg = msgs.getMessage(locale, "rules.lookupLists.badlen.column.fmt.txt", new Object[] { this.filename, this.fieldname, this.fieldLength, this.isKeyColumn() ? "key" : "data", this.maxLength });
    }
    // contains bad characters that cannot be converted
    else if (type == FieldNameExceptionType.BAD_CHARS_IN_NAME)
    {
      // The limit is passed here too, in third place, before "key" or "data".
      msg = msgs.getMessage(locale, "rules.lookupLists.bad.column.fmt.txt", new Object[] { this.filename, this.fieldname, this.maxLength, this.isKeyColumn() ? "key" : "data" });
    }
    // file without any columns at all
    else if (type == FieldNameExceptionType.NO_COLUMNS)
    {
      msg = "";
    }
    return msg;
  }

}
