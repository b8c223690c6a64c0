/*
 * Exposes the repeated "dataItem" children of a xams element as an array snapshot, by index, and
 * as a java.util.List view. The list holds no data of its own: each get, set, add, remove and size
 * call goes back to the indexed methods here, which read and change the XMLBeans store directly.
 * Store access happens under the object's monitor after an orphan check.
 */
package com.ralnoro.finserv.creditfraud.ags.xams.impl;

import com.ralnoro.finserv.creditfraud.ags.xams.Data;
import com.ralnoro.finserv.creditfraud.ags.xams.DataItem;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.impl.values.XmlComplexContentImpl;

/**
 * A list of "dataItem" elements.
 */
public class DataImpl extends XmlComplexContentImpl implements Data {
  
  public DataImpl(SchemaType sType) {
    super(sType);
  }
  
  private static final QName DATAITEM$0 = 
      new QName("http://www.ralnoro.com/finserv/creditfraud/ags/xams", "dataItem");
  
  
  /**
   * Gets a List of "dataItem" elements
   */
  @Override
  public List<DataItem> getDataItemList() {
    synchronized (monitor()) {
      check_orphaned();
      // Local class bound to the enclosing instance; because size is recounted on each call, the
      // view reflects items added or removed through any path.
      class DataItemList extends AbstractList<DataItem> {
        @Override
        public DataItem get(int i) {
          return DataImpl.this.getDataItemArray(i);
        }
        @Override
        public DataItem set(int i, final DataItem o1) {
          DataItem o = DataImpl.this.getDataItemArray(i);
          DataImpl.this.setDataItemArray(i,o1);
          return o;
        }
        @Override
        public void add(int i, DataItem o) {
          // Inserts an empty element at i and then copies o's content into it, shifting later
          // items up; adding at 1 to [a, b] gives [a, o, b].
          DataImpl.this.insertNewDataItem(i).set(o);
        }
        @Override
        public DataItem remove(int i) {
          // Fetched before removal so the caller gets the item that sat at position i.
          DataItem o = DataImpl.this.getDataItemArray(i);
          DataImpl.this.removeDataItem(i);
          return o;
        }
        @Override
        public int size() { return DataImpl.this.sizeOfDataItemArray(); }
      };
      return new DataItemList();
    }
  }
  
  /**
   * Gets array of all "dataItem" elements
   */
  @Override
  public DataItem[] getDataItemArray() {
    synchronized (monitor()) {
      check_orphaned();
      // find_all_element_users fills a raw list in document order; copying it into a typed array
      // gives a fixed-length snapshot, zero-length when there are no items.
      List targetList = new ArrayList();
      get_store().find_all_element_users(DATAITEM$0, targetList);
      DataItem[] result = new DataItem[targetList.size()];
      targetList.toArray(result);
      return result;
    }
  }
  
  /**
   * Gets ith "dataItem" element
   */
  @Override
  public DataItem getDataItemArray(int i) {
    synchronized (monitor()) {
      check_orphaned();
      DataItem target = null;
      target = (DataItem)get_store().find_element_user(DATAITEM$0, i);
      // A null from the store means i lies outside 0..size-1, reported as
      // IndexOutOfBoundsException rather than returned as null.
      if (target == null) {
        throw new IndexOutOfBoundsException();
      }
      return target;
    }
  }
  
  /**
   * Returns number of "dataItem" element
   */
  @Override
  public int sizeOfDataItemArray()
  {
    synchronized (monitor()) {
      check_orphaned();
      return get_store().count_elements(DATAITEM$0);
    }
  }
  
  /**
   * Sets array of all "dataItem" element
   */
  @Override
  public void setDataItemArray(DataItem[] dataItemArray)
  {
    synchronized (monitor()) {
      check_orphaned();
      // arraySetterHelper replaces the whole sequence, so afterwards the item count equals the
      // array length.
      arraySetterHelper(dataItemArray, DATAITEM$0);
    }
  }
  
  /**
   * Sets ith "dataItem" element
   */
  @Override
  public void setDataItemArray(int i, DataItem dataItem)
  {
    synchronized (monitor()) {
      check_orphaned();
      DataItem target = null;
      target = (DataItem)get_store().find_element_user(DATAITEM$0, i);
      if (target == null) {
        throw new IndexOutOfBoundsException();
      }
      // Copies the new content into the existing element at i; position and count stay the same.
      target.set(dataItem);
    }
  }
  
  /**
   * Inserts and returns a new empty value (as xml) as the ith "dataItem" element
   */
  @Override
  public DataItem insertNewDataItem(int i)
  {
    synchronized (monitor()) {
      check_orphaned();
      DataItem target = null;
      target = (DataItem)get_store().insert_element_user(DATAITEM$0, i);
      return target;
    }
  }
  
  /**
   * Appends and returns a new empty value (as xml) as the last "dataItem" element
   */
  @Override
  public DataItem addNewDataItem()
  {
    synchronized (monitor()) {
      check_orphaned();
      DataItem target = null;
      target = (DataItem)get_store().add_element_user(DATAITEM$0);
      return target;
    }
  }
  
  /**
   * Removes the ith "dataItem" element
   */
  @Override
  public void removeDataItem(int i)
  {
    synchronized (monitor()) {
      check_orphaned();
      get_store().remove_element(DATAITEM$0, i);
    }
  }
}
