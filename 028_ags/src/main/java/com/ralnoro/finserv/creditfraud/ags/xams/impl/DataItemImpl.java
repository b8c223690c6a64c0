/*
 * Reads and writes the "name" and "value" children of one xams name/value pair. The plain getters
 * and setters convert through SimpleValue as Java strings, while the x-prefixed pair returns or
 * copies the XmlString object itself. Setters create a child on first use and overwrite it
 * afterwards, so a new item has neither element until one is set.
 */
package com.ralnoro.finserv.creditfraud.ags.xams.impl;

import com.ralnoro.finserv.creditfraud.ags.xams.DataItem;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SimpleValue;
import org.apache.xmlbeans.XmlString;
import org.apache.xmlbeans.impl.values.XmlComplexContentImpl;

/**
 * A name/value pair.
 */
public class DataItemImpl extends XmlComplexContentImpl implements DataItem {
  
  public DataItemImpl(SchemaType sType) {
    super(sType);
  }
  
  private static final QName NAME$0 = 
      new QName("http://www.ralnoro.com/finserv/creditfraud/ags/xams", "name");
  private static final QName VALUE$2 = 
      new QName("http://www.ralnoro.com/finserv/creditfraud/ags/xams", "value");
  
  
  /**
   * Gets the "name" element
   */
  @Override
  public String getName() {
    synchronized (monitor()) {
      check_orphaned();
      SimpleValue target = null;
      target = (SimpleValue)get_store().find_element_user(NAME$0, 0);
      // An absent "name" element yields null, so null means never set rather than empty text.
      if (target == null) {
        return null;
      }
      return target.getStringValue();
    }
  }
  
  /**
   * Gets (as xml) the "name" element
   */
  @Override
  public XmlString xgetName()
  {
    synchronized (monitor()) {
      check_orphaned();
      XmlString target = null;
      target = (XmlString)get_store().find_element_user(NAME$0, 0);
      // Returns the store's XmlString child, or null if absent; changes made to it change this
      // item directly.
      return target;
    }
  }
  
  /**
   * Sets the "name" element
   */
  @Override
  public void setName(String name)
  {
    synchronized (monitor()) {
      check_orphaned();
      SimpleValue target = null;
      target = (SimpleValue)get_store().find_element_user(NAME$0, 0);
      if (target == null) {
        // Created on first set, so later calls overwrite the single "name" element instead of
        // adding another.
        target = (SimpleValue)get_store().add_element_user(NAME$0);
      }
      target.setStringValue(name);
    }
  }
  
  /**
   * Sets (as xml) the "name" element
   */
  @Override
  public void xsetName(XmlString name)
  {
    synchronized (monitor()) {
      check_orphaned();
      XmlString target = null;
      target = (XmlString)get_store().find_element_user(NAME$0, 0);
      if (target == null) {
        target = (XmlString)get_store().add_element_user(NAME$0);
      }
      // set copies the given XmlString's content into the child rather than attaching that object.
      target.set(name);
    }
  }
  
  /**
   * Gets the "value" element
   */
  @Override
  public String getValue() {
    synchronized (monitor()) {
      check_orphaned();
      SimpleValue target = null;
      target = (SimpleValue)get_store().find_element_user(VALUE$2, 0);
      // Same null-when-absent rule as getName.
      if (target == null) {
        return null;
      }
      return target.getStringValue();
    }
  }
  
  /**
   * Gets (as xml) the "value" element
   */
  @Override
  public XmlString xgetValue()
  {
    synchronized (monitor()) {
      check_orphaned();
      XmlString target = null;
      target = (XmlString)get_store().find_element_user(VALUE$2, 0);
      return target;
    }
  }
  
  /**
   * Sets the "value" element
   */
  @Override
  public void setValue(String value)
  {
    synchronized (monitor()) {
      check_orphaned();
      SimpleValue target = null;
      target = (SimpleValue)get_store().find_element_user(VALUE$2, 0);
      if (target == null) {
        // Find-or-create keeps one "value" element across repeated calls.
        target = (SimpleValue)get_store().add_element_user(VALUE$2);
      }
      target.setStringValue(value);
    }
  }
  
  /**
   * Sets (as xml) the "value" element
   */
  @Override
  public void xsetValue(XmlString value)
  {
    synchronized (monitor()) {
      check_orphaned();
      XmlString target = null;
      target = (XmlString)get_store().find_element_user(VALUE$2, 0);
      if (target == null) {
        // Same find-or-create as setValue, but copies a typed XmlString instead of converting from
        // a Java string.
        target = (XmlString)get_store().add_element_user(VALUE$2);
      }
      target.set(value);
    }
  }
}
