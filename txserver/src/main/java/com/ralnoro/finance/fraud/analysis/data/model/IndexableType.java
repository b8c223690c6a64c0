/*
 * Holds a named index type with mutable collections of row and column bounds; the getters return
 * the live collections.
 */
package com.ralnoro.finance.fraud.analysis.data.model;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Represents an index type together with its row and column bounds.
 */
public class IndexableType
{

  private String name;
  private Collection<RowBound> rowBounds;
  private Collection<ColumnBound> columnBounds;

  public IndexableType(String name)
  {
    this.name = name;
    this.rowBounds = new ArrayList<>();
    this.columnBounds = new ArrayList<>();
  }

  public Collection<RowBound> getRowBounds()
  {
    return this.rowBounds;
  }

  public Collection<ColumnBound> getColumnBounds()
  {
    return this.columnBounds;
  }

  public Collection<RowBound> setRowBounds(Collection<RowBound> rowBounds)
  {
    // Null empties the current collection in place and returns it, so the field never becomes null
    // and any reference taken from getRowBounds sees the clear.
    if (rowBounds == null)
    {
      this.rowBounds.clear();
      return this.rowBounds;
    }
    // A non-null collection is adopted, not copied, so later addRowBound calls add to the caller's
    // collection.
    this.rowBounds = rowBounds;
    return this.rowBounds;
  }

  public Collection<ColumnBound> setColumnBounds(Collection<ColumnBound> columnBounds)
  {
    if (columnBounds == null)
    {
      this.columnBounds.clear();
      return this.columnBounds;
    }
    this.columnBounds = columnBounds;
    return this.columnBounds;
  }

  public String getName()
  {
    return this.name;
  }

  public void addRowBound(RowBound rb)
  {
    // Null bounds are ignored.
    if (rb != null)
    {
      this.rowBounds.add(rb);
    }
  }

  public void addColumnBound(ColumnBound cb)
  {
    if (cb != null)
    {
      this.columnBounds.add(cb);
    }
  }

}
