/*
 * Wraps a document whose content is one xams "alert" element, reading and writing it through the
 * inherited XMLBeans store. Each accessor locks the object's monitor and checks that the object is
 * still attached before touching the store.
 */
package com.ralnoro.finserv.creditfraud.ags.xams.impl;

import com.ralnoro.finserv.creditfraud.ags.xams.AlertDataType;
import com.ralnoro.finserv.creditfraud.ags.xams.AlertDocument;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.impl.values.XmlComplexContentImpl;

/**
 * An XML document.
 * This is a complex type.
 */
public class AlertDocumentImpl extends XmlComplexContentImpl implements AlertDocument {
  
  public AlertDocumentImpl(SchemaType sType) {
    super(sType);
  }
  
  private static final QName ALERT$0 = 
      new QName("http://www.ralnoro.com/finserv/creditfraud/ags/xams", "alert");
  
  
  /**
   * Gets the "alert" element
   */
  @Override
  public AlertDataType getAlert() {
    synchronized (monitor()) {
      check_orphaned();
      AlertDataType target = null;
      // Index 0 picks the first "alert" child; when none exists the getter returns null instead of
      // throwing.
      target = (AlertDataType)get_store().find_element_user(ALERT$0, 0);
      if (target == null) {
        return null;
      }
      return target;
    }
  }
  
  /**
   * Sets the "alert" element
   */
  @Override
  public void setAlert(AlertDataType alert)
  {
    synchronized (monitor()) {
      check_orphaned();
      AlertDataType target = null;
      target = (AlertDataType)get_store().find_element_user(ALERT$0, 0);
      if (target == null) {
        // Created only when missing, so repeated setAlert calls overwrite the same element.
        target = (AlertDataType)get_store().add_element_user(ALERT$0);
      }
      target.set(alert);
    }
  }
  
  /**
   * Appends and returns a new empty "alert" element
   */
  @Override
  public AlertDataType addNewAlert()
  {
    synchronized (monitor()) {
      check_orphaned();
      AlertDataType target = null;
      // Appends even if an alert already exists; getAlert still reads only the first.
      target = (AlertDataType)get_store().add_element_user(ALERT$0);
      return target;
    }
  }
}
