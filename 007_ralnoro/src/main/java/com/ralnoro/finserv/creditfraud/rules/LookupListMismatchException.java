package com.ralnoro.finserv.creditfraud.rules;

import com.ralnoro.finserv.creditfraud.rules.domain.LookupListColumn;

import java.util.List;
import java.util.Locale;

import org.apache.struts.util.MessageResources;

/**
 * Upload of the new lookup list has been a mismatch from the current one
 * 
 */

public class LookupListMismatchException extends Exception
{
  private static final long serialVersionUID = -149420354808046536L;

  public static enum LookupListMismatchType
  {
    MISMATCH_COLUMN_NAME,
    MISMATCH_COLUMN_DATATYPE,
    MISMATCH_FILENAME
  }

  private LookupListColumn expectedColumn; // column that is currently expected
  private List<LookupListColumn> foundColumns; // columns that were found
  private LookupListColumn foundColumn; // column that was found

  private String foundFilename;
  private String expectedFilename;

  private LookupListMismatchType type;

  /**
   * Construct a meaningful message to return back to the user
   */
  public String getLocalizedMessage(Locale locale)
  {
    MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");
    String msg;
    // Each type needs its own fields set beforehand. A name mismatch uses expectedColumn and
    // foundColumns, or foundFilename when foundColumns is null. A datatype mismatch uses
    // expectedColumn and foundColumn. Any other value, including a null type, compares
    // expectedFilename with foundFilename.
    if (type == LookupListMismatchType.MISMATCH_COLUMN_NAME)
    {
      if (this.foundColumns == null)
      {
        msg = msgs.getMessage(locale, "rules.lookupLists.no.cols.to.upload.fmt.txt", this.foundFilename);
      }
      else
      {
        // A null expectedColumn throws NullPointerException here.
        msg = msgs.getMessage(locale, "rules.lookupLists.cols.name.mismatch.fmt.txt", this.expectedColumn.getName(), this.getFoundColumns());
      }
    }
    else if (type == LookupListMismatchType.MISMATCH_COLUMN_DATATYPE)
    {
      // Argument order is column name, found data type, then expected data type.
      msg = msgs.getMessage(locale, "rules.lookupLists.cols.datatype.mismatch.fmt.txt", this.expectedColumn.getName(), this.foundColumn.getDataType(), this.expectedColumn.getDataType());
    }
    else
    {
      msg = msgs.getMessage(locale, "rules.lookupLists.filename.mismatch.fmt.txt", this.expectedFilename, this.foundFilename);
    }
    return msg;
  }

  public LookupListMismatchException()
  {
  }

  public LookupListMismatchException(String message)
  {
    super(message);
  }

  public LookupListMismatchException(Throwable cause)
  {
    super(cause);
  }

  public LookupListMismatchException(String message, Throwable cause)
  {
    super(message);
  }

  /**
   * Returns new key
   * 
   * @return the newKey
   */
  public LookupListColumn getFoundColumn()
  {
    return this.foundColumn;
  }

  /**
   * @param newKey
   *          the newKey to set
   */
  public void setFoundColumn(LookupListColumn newKey)
  {
    this.foundColumn = newKey;
  }

  /**
   * Each name is followed by a space, e.g. columns A and B give "A B ". A null list gives "".
   */
  public String getFoundColumns()
  {
    if (foundColumns == null)
    {
      return "";
    }
    StringBuffer columnNames = new StringBuffer();
    for (int ii = 0; ii < this.foundColumns.size(); ii++)
    {
      LookupListColumn column = this.foundColumns.get(ii);
      columnNames.append(column.getName() + " ");
    }
    return columnNames.toString();
  }

  /**
   * Sets new keys
   * 
   * @param newKeys
   *          the newKeys to set
   */
  public void setFoundColumns(List<LookupListColumn> newKeys)
  {
    this.foundColumns = newKeys;
  }

  /**
   * Returns old key
   * 
   * @return the oldKey
   */
  public LookupListColumn getExpectedColumn()
  {
    return expectedColumn;
  }

  /**
   * @param oldKey
   *          the oldKey to set
   */
  public void setExpectedColumn(LookupListColumn oldKey)
  {
    this.expectedColumn = oldKey;
  }

  /**
   * Returns found filename
   * 
   * @return the foundFilename
   */
  public String getFoundFilename()
  {
    return foundFilename;
  }

  /**
   * @param filename
   *          the foundFilename to set
   */
  public void setFoundFilename(String filename)
  {
    this.foundFilename = filename;
  }

  /**
   * Returns expected filename
   * 
   * @return the expectedFilename
   */
  public String getExpectedFilename()
  {
    return expectedFilename;
  }

  /**
   * @param filename
   *          the expectedFilename to set
   */
  public void setExpectedFilename(String filename)
  {
    this.expectedFilename = filename;
  }

  /**
   * Sets the mismatch type of this exception
   * 
   * @param type
   */
  public void setMismatchType(LookupListMismatchType type)
  {
    // The type is only set here, since no constructor takes one.
    this.type = type;
  }

  public LookupListMismatchType getMismatchType()
  {
    return this.type;
  }
}
