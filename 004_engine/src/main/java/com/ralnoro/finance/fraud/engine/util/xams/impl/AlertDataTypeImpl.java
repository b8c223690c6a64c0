/*
 * Wraps one complex XML element of the alert data type and exposes its fifteen child elements as
 * typed Java properties. It holds no copies in fields: every accessor reads and writes the
 * XMLBeans store directly. Each accessor follows the same sequence: lock the store's monitor,
 * confirm with check_orphaned that the object is still attached, then look up the first child with
 * the matching qualified name. Plain getters convert the child's text to a Java value, while the
 * x-prefixed variants return the live typed XML object. Setters create the child on first use and
 * overwrite it afterwards. Only acctNumber, amount and customData offer isSet and unset
 * operations.
 */
package com.ralnoro.finance.fraud.engine.util.xams.impl;

import com.ralnoro.finance.fraud.engine.util.xams.AlertDataType;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.impl.values.XmlComplexContentImpl;

/**
 * An XML AlertDataType.
 *
 * This is a complex type.
 */
public class AlertDataTypeImpl extends XmlComplexContentImpl implements AlertDataType
{
  /**
   * Fixed serialization version for this serializable XMLBeans object; changing it stops
   * previously serialized instances from deserializing.
   */
  private static final long serialVersionUID = 1L;
  
  /**
   * The schema type is passed up unchanged. All element data lives in the store reached through
   * get_store(), never in fields of this class.
   */
  public AlertDataTypeImpl(SchemaType sType)
  {
    super(sType);
  }
  
  /**
   * Qualified names of the child elements; every store lookup below is keyed on one of them. All
   * share a single namespace, so a child with the same local name in another namespace is not
   * matched.
   */
  private static final QName TYPE$0 = 
    new QName("http://www.ralnoro.com/finance/fraud/engine/util/xams", "type");
  private static final QName ENTITYID$2 = 
    new QName("http://www.ralnoro.com/finance/fraud/engine/util/xams", "entityID");
  private static final QName ACCTNUMBER$4 = 
    new QName("http://www.ralnoro.com/finance/fraud/engine/util/xams", "acctNumber");
  private static final QName CUSTNUMBER$6 = 
    new QName("http://www.ralnoro.com/finance/fraud/engine/util/xams", "custNumber");
  private static final QName MULTIORG$8 = 
    new QName("http://www.ralnoro.com/finance/fraud/engine/util/xams", "multiOrg");
  private static final QName CREATETIMESTAMP$10 = 
    new QName("http://www.ralnoro.com/finance/fraud/engine/util/xams", "createTimestamp");
  private static final QName TRANSACTIONID$12 = 
    new QName("http://www.ralnoro.com/finance/fraud/engine/util/xams", "transactionID");
  private static final QName ACCOUNTTYPE$14 = 
    new QName("http://www.ralnoro.com/finance/fraud/engine/util/xams", "accountType");
  private static final QName ACTIVITYTYPE$16 = 
    new QName("http://www.ralnoro.com/finance/fraud/engine/util/xams", "activityType");
  private static final QName TABLENAME$18 = 
    new QName("http://www.ralnoro.com/finance/fraud/engine/util/xams", "tableName");
  private static final QName TIMESTAMP$20 = 
    new QName("http://www.ralnoro.com/finance/fraud/engine/util/xams", "timestamp");
  private static final QName AMOUNT$22 = 
    new QName("http://www.ralnoro.com/finance/fraud/engine/util/xams", "amount");
  private static final QName FRAUDSCORE$24 = 
    new QName("http://www.ralnoro.com/finance/fraud/engine/util/xams", "fraudScore");
  /**
   * firedRules and customData are complex children, so their accessors work with typed child
   * objects rather than converting element text to Java values.
   */
  private static final QName FIREDRULES$26 = 
    new QName("http://www.ralnoro.com/finance/fraud/engine/util/xams", "firedRules");
  private static final QName CUSTOMDATA$28 = 
    new QName("http://www.ralnoro.com/finance/fraud/engine/util/xams", "customData");
  
  
  /**
   * Gets the "type" element
   */
  @Override
  public java.lang.String getType()
  {
    // Holding the shared monitor serializes this read with any other access through the same
    // store, so the lookup and the value conversion see one consistent tree.
    synchronized (monitor())
    {
      // Throws if this object has been detached from its document instead of reading a store it no
      // longer belongs to. It runs inside the lock, so detachment cannot slip in between the check
      // and the lookup.
      check_orphaned();
      org.apache.xmlbeans.SimpleValue target = null;
      // Index 0 selects the first "type" child; any further children with the same name are
      // ignored by this getter.
      target = (org.apache.xmlbeans.SimpleValue)get_store().find_element_user(TYPE$0, 0);
      // A missing element yields null rather than an exception.
      if (target == null)
      {
        return null;
      }
      // Only the text content is returned; use xgetType to reach the typed element itself.
      return target.getStringValue();
    }
  }
  
  /**
   * Gets (as xml) the "type" element
   */
  @Override
  public com.ralnoro.finance.fraud.engine.util.xams.String1 xgetType()
  {
    synchronized (monitor())
    {
      check_orphaned();
      com.ralnoro.finance.fraud.engine.util.xams.String1 target = null;
      // Returns the live typed element or null when it is absent; changes made through the
      // returned object write straight into this document.
      target = (com.ralnoro.finance.fraud.engine.util.xams.String1)get_store().find_element_user(TYPE$0, 0);
      return target;
    }
  }
  
  /**
   * Sets the "type" element
   */
  @Override
  public void setType(java.lang.String type)
  {
    synchronized (monitor())
    {
      check_orphaned();
      org.apache.xmlbeans.SimpleValue target = null;
      target = (org.apache.xmlbeans.SimpleValue)get_store().find_element_user(TYPE$0, 0);
      // The first call finds nothing and appends the element; later calls find it at index 0 and
      // overwrite it. For example, setType("A") then setType("B") leaves a single "type" child
      // holding B.
      if (target == null)
      {
        target = (org.apache.xmlbeans.SimpleValue)get_store().add_element_user(TYPE$0);
      }
      target.setStringValue(type);
    }
  }
  
  /**
   * Sets (as xml) the "type" element
   */
  @Override
  public void xsetType(com.ralnoro.finance.fraud.engine.util.xams.String1 type)
  {
    synchronized (monitor())
    {
      check_orphaned();
      com.ralnoro.finance.fraud.engine.util.xams.String1 target = null;
      target = (com.ralnoro.finance.fraud.engine.util.xams.String1)get_store().find_element_user(TYPE$0, 0);
      if (target == null)
      {
        target = (com.ralnoro.finance.fraud.engine.util.xams.String1)get_store().add_element_user(TYPE$0);
      }
      // Copies the value of the supplied typed object into the stored element; the argument object
      // itself is not inserted into this document.
      target.set(type);
    }
  }
  
  /**
   * Gets the "entityID" element
   */
  @Override
  public java.lang.String getEntityID()
  {
    synchronized (monitor())
    {
      check_orphaned();
      org.apache.xmlbeans.SimpleValue target = null;
      // Same first-child lookup as getType, keyed on entityID; there is no isSet method for this
      // property, so a null return is the only sign of absence.
      target = (org.apache.xmlbeans.SimpleValue)get_store().find_element_user(ENTITYID$2, 0);
      if (target == null)
      {
        return null;
      }
      return target.getStringValue();
    }
  }
  
  /**
   * Gets (as xml) the "entityID" element
   */
  @Override
  public com.ralnoro.finance.fraud.engine.util.xams.String100 xgetEntityID()
  {
    synchronized (monitor())
    {
      check_orphaned();
      com.ralnoro.finance.fraud.engine.util.xams.String100 target = null;
      target = (com.ralnoro.finance.fraud.engine.util.xams.String100)get_store().find_element_user(ENTITYID$2, 0);
      return target;
    }
  }
  
  /**
   * Sets the "entityID" element
   */
  @Override
  public void setEntityID(java.lang.String entityID)
  {
    synchronized (monitor())
    {
      check_orphaned();
      org.apache.xmlbeans.SimpleValue target = null;
      target = (org.apache.xmlbeans.SimpleValue)get_store().find_element_user(ENTITYID$2, 0);
      if (target == null)
      {
        // Reached only when no entityID child exists yet; afterwards getEntityID stops returning
        // null.
        target = (org.apache.xmlbeans.SimpleValue)get_store().add_element_user(ENTITYID$2);
      }
      target.setStringValue(entityID);
    }
  }
  
  /**
   * Sets (as xml) the "entityID" element
   */
  @Override
  public void xsetEntityID(com.ralnoro.finance.fraud.engine.util.xams.String100 entityID)
  {
    synchronized (monitor())
    {
      // As with every xset method, the lookup and the copy happen under one lock, so no other
      // caller can add a second entityID child between the find and the add.
      check_orphaned();
      com.ralnoro.finance.fraud.engine.util.xams.String100 target = null;
      target = (com.ralnoro.finance.fraud.engine.util.xams.String100)get_store().find_element_user(ENTITYID$2, 0);
      if (target == null)
      {
        target = (com.ralnoro.finance.fraud.engine.util.xams.String100)get_store().add_element_user(ENTITYID$2);
      }
      target.set(entityID);
    }
  }
  
  /**
   * Gets the "acctNumber" element
   */
  @Override
  public java.lang.String getAcctNumber()
  {
    synchronized (monitor())
    {
      check_orphaned();
      org.apache.xmlbeans.SimpleValue target = null;
      // acctNumber is the first property here with an isSet and unset pair, so callers can test
      // presence directly instead of relying on a null return.
      target = (org.apache.xmlbeans.SimpleValue)get_store().find_element_user(ACCTNUMBER$4, 0);
      if (target == null)
      {
        return null;
      }
      return target.getStringValue();
    }
  }
  
  /**
   * Gets (as xml) the "acctNumber" element
   */
  @Override
  public com.ralnoro.finance.fraud.engine.util.xams.String34 xgetAcctNumber()
  {
    synchronized (monitor())
    {
      check_orphaned();
      com.ralnoro.finance.fraud.engine.util.xams.String34 target = null;
      target = (com.ralnoro.finance.fraud.engine.util.xams.String34)get_store().find_element_user(ACCTNUMBER$4, 0);
      return target;
    }
  }
  
  /**
   * True if has "acctNumber" element
   */
  @Override
  public boolean isSetAcctNumber()
  {
    synchronized (monitor())
    {
      check_orphaned();
      // Counts every acctNumber child: 0 gives false and 1 or more gives true, whatever the
      // element's text is, so an empty element still reports as set.
      return get_store().count_elements(ACCTNUMBER$4) != 0;
    }
  }
  
  /**
   * Sets the "acctNumber" element
   */
  @Override
  public void setAcctNumber(java.lang.String acctNumber)
  {
    synchronized (monitor())
    {
      check_orphaned();
      org.apache.xmlbeans.SimpleValue target = null;
      target = (org.apache.xmlbeans.SimpleValue)get_store().find_element_user(ACCTNUMBER$4, 0);
      if (target == null)
      {
        // Once this appends the element, isSetAcctNumber returns true until unsetAcctNumber
        // removes it.
        target = (org.apache.xmlbeans.SimpleValue)get_store().add_element_user(ACCTNUMBER$4);
      }
      target.setStringValue(acctNumber);
    }
  }
  
  /**
   * Sets (as xml) the "acctNumber" element
   */
  @Override
  public void xsetAcctNumber(com.ralnoro.finance.fraud.engine.util.xams.String34 acctNumber)
  {
    synchronized (monitor())
    {
      check_orphaned();
      com.ralnoro.finance.fraud.engine.util.xams.String34 target = null;
      target = (com.ralnoro.finance.fraud.engine.util.xams.String34)get_store().find_element_user(ACCTNUMBER$4, 0);
      if (target == null)
      {
        target = (com.ralnoro.finance.fraud.engine.util.xams.String34)get_store().add_element_user(ACCTNUMBER$4);
      }
      target.set(acctNumber);
    }
  }
  
  /**
   * Unsets the "acctNumber" element
   */
  @Override
  public void unsetAcctNumber()
  {
    synchronized (monitor())
    {
      check_orphaned();
      // Removes the first acctNumber child. If it was the only one, getAcctNumber then returns
      // null and isSetAcctNumber returns false.
      get_store().remove_element(ACCTNUMBER$4, 0);
    }
  }
  
  /**
   * Gets the "custNumber" element
   */
  @Override
  public java.lang.String getCustNumber()
  {
    synchronized (monitor())
    {
      check_orphaned();
      org.apache.xmlbeans.SimpleValue target = null;
      // custNumber has the same wrapper type as acctNumber but no isSet or unset pair; presence
      // can only be inferred from this null check.
      target = (org.apache.xmlbeans.SimpleValue)get_store().find_element_user(CUSTNUMBER$6, 0);
      if (target == null)
      {
        return null;
      }
      return target.getStringValue();
    }
  }
  
  /**
   * Gets (as xml) the "custNumber" element
   */
  @Override
  public com.ralnoro.finance.fraud.engine.util.xams.String34 xgetCustNumber()
  {
    synchronized (monitor())
    {
      check_orphaned();
      com.ralnoro.finance.fraud.engine.util.xams.String34 target = null;
      target = (com.ralnoro.finance.fraud.engine.util.xams.String34)get_store().find_element_user(CUSTNUMBER$6, 0);
      return target;
    }
  }
  
  /**
   * Sets the "custNumber" element
   */
  @Override
  public void setCustNumber(java.lang.String custNumber)
  {
    synchronized (monitor())
    {
      check_orphaned();
      org.apache.xmlbeans.SimpleValue target = null;
      target = (org.apache.xmlbeans.SimpleValue)get_store().find_element_user(CUSTNUMBER$6, 0);
      if (target == null)
      {
        // Once appended there is no method here to remove the custNumber child again; later calls
        // only overwrite its text.
        target = (org.apache.xmlbeans.SimpleValue)get_store().add_element_user(CUSTNUMBER$6);
      }
      target.setStringValue(custNumber);
    }
  }
  
  /**
   * Sets (as xml) the "custNumber" element
   */
  @Override
  public void xsetCustNumber(com.ralnoro.finance.fraud.engine.util.xams.String34 custNumber)
  {
    synchronized (monitor())
    {
      check_orphaned();
      com.ralnoro.finance.fraud.engine.util.xams.String34 target = null;
      target = (com.ralnoro.finance.fraud.engine.util.xams.String34)get_store().find_element_user(CUSTNUMBER$6, 0);
      if (target == null)
      {
        target = (com.ralnoro.finance.fraud.engine.util.xams.String34)get_store().add_element_user(CUSTNUMBER$6);
      }
      target.set(custNumber);
    }
  }
  
  /**
   * Gets the "multiOrg" element
   */
  @Override
  public java.lang.String getMultiOrg()
  {
    synchronized (monitor())
    {
      check_orphaned();
      org.apache.xmlbeans.SimpleValue target = null;
      // A missing multiOrg child yields null, the same convention as the other string properties.
      target = (org.apache.xmlbeans.SimpleValue)get_store().find_element_user(MULTIORG$8, 0);
      if (target == null)
      {
        return null;
      }
      return target.getStringValue();
    }
  }
  
  /**
   * Gets (as xml) the "multiOrg" element
   */
  @Override
  public com.ralnoro.finance.fraud.engine.util.xams.String16 xgetMultiOrg()
  {
    synchronized (monitor())
    {
      check_orphaned();
      com.ralnoro.finance.fraud.engine.util.xams.String16 target = null;
      target = (com.ralnoro.finance.fraud.engine.util.xams.String16)get_store().find_element_user(MULTIORG$8, 0);
      return target;
    }
  }
  
  /**
   * Sets the "multiOrg" element
   */
  @Override
  public void setMultiOrg(java.lang.String multiOrg)
  {
    synchronized (monitor())
    {
      check_orphaned();
      org.apache.xmlbeans.SimpleValue target = null;
      target = (org.apache.xmlbeans.SimpleValue)get_store().find_element_user(MULTIORG$8, 0);
      if (target == null)
      {
        target = (org.apache.xmlbeans.SimpleValue)get_store().add_element_user(MULTIORG$8);
      }
      target.setStringValue(multiOrg);
    }
  }
  
  /**
   * Sets (as xml) the "multiOrg" element
   */
  @Override
  public void xsetMultiOrg(com.ralnoro.finance.fraud.engine.util.xams.String16 multiOrg)
  {
    synchronized (monitor())
    {
      check_orphaned();
      com.ralnoro.finance.fraud.engine.util.xams.String16 target = null;
      target = (com.ralnoro.finance.fraud.engine.util.xams.String16)get_store().find_element_user(MULTIORG$8, 0);
      if (target == null)
      {
        // Copies the typed value into the first multiOrg child, creating it first when none
        // exists.
        target = (com.ralnoro.finance.fraud.engine.util.xams.String16)get_store().add_element_user(MULTIORG$8);
      }
      target.set(multiOrg);
    }
  }
  
  /**
   * Gets the "createTimestamp" element
   */
  @Override
  public java.util.Calendar getCreateTimestamp()
  {
    synchronized (monitor())
    {
      check_orphaned();
      org.apache.xmlbeans.SimpleValue target = null;
      target = (org.apache.xmlbeans.SimpleValue)get_store().find_element_user(CREATETIMESTAMP$10, 0);
      if (target == null)
      {
        return null;
      }
      // The element's dateTime text is parsed into a Calendar. A missing element returns null
      // before any parsing is attempted.
      return target.getCalendarValue();
    }
  }
  
  /**
   * Gets (as xml) the "createTimestamp" element
   */
  @Override
  public org.apache.xmlbeans.XmlDateTime xgetCreateTimestamp()
  {
    synchronized (monitor())
    {
      check_orphaned();
      org.apache.xmlbeans.XmlDateTime target = null;
      // Returns the stored XmlDateTime itself, or null, giving access to the value without
      // converting it to a Calendar.
      target = (org.apache.xmlbeans.XmlDateTime)get_store().find_element_user(CREATETIMESTAMP$10, 0);
      return target;
    }
  }
  
  /**
   * Sets the "createTimestamp" element
   */
  @Override
  public void setCreateTimestamp(java.util.Calendar createTimestamp)
  {
    synchronized (monitor())
    {
      check_orphaned();
      org.apache.xmlbeans.SimpleValue target = null;
      target = (org.apache.xmlbeans.SimpleValue)get_store().find_element_user(CREATETIMESTAMP$10, 0);
      if (target == null)
      {
        target = (org.apache.xmlbeans.SimpleValue)get_store().add_element_user(CREATETIMESTAMP$10);
      }
      // setCalendarValue writes the Calendar into the element's text, creating the element on the
      // first call.
      target.setCalendarValue(createTimestamp);
    }
  }
  
  /**
   * Sets (as xml) the "createTimestamp" element
   */
  @Override
  public void xsetCreateTimestamp(org.apache.xmlbeans.XmlDateTime createTimestamp)
  {
    synchronized (monitor())
    {
      check_orphaned();
      org.apache.xmlbeans.XmlDateTime target = null;
      target = (org.apache.xmlbeans.XmlDateTime)get_store().find_element_user(CREATETIMESTAMP$10, 0);
      if (target == null)
      {
        target = (org.apache.xmlbeans.XmlDateTime)get_store().add_element_user(CREATETIMESTAMP$10);
      }
      target.set(createTimestamp);
    }
  }
  
  /**
   * Gets the "transactionID" element
   */
  @Override
  public long getTransactionID()
  {
    synchronized (monitor())
    {
      check_orphaned();
      org.apache.xmlbeans.SimpleValue target = null;
      target = (org.apache.xmlbeans.SimpleValue)get_store().find_element_user(TRANSACTIONID$12, 0);
      if (target == null)
      {
        // A missing transactionID reads as 0L and there is no isSet method, so an ID of 0 cannot
        // be told apart from an absent element here. xgetTransactionID returns null in that case
        // and does make the distinction.
        return 0L;
      }
      // Converts the stored element text to a long.
      return target.getLongValue();
    }
  }
  
  /**
   * Gets (as xml) the "transactionID" element
   */
  @Override
  public com.ralnoro.finance.fraud.engine.util.xams.TransactionId xgetTransactionID()
  {
    synchronized (monitor())
    {
      check_orphaned();
      com.ralnoro.finance.fraud.engine.util.xams.TransactionId target = null;
      target = (com.ralnoro.finance.fraud.engine.util.xams.TransactionId)get_store().find_element_user(TRANSACTIONID$12, 0);
      return target;
    }
  }
  
  /**
   * Sets the "transactionID" element
   */
  @Override
  public void setTransactionID(long transactionID)
  {
    synchronized (monitor())
    {
      check_orphaned();
      org.apache.xmlbeans.SimpleValue target = null;
      target = (org.apache.xmlbeans.SimpleValue)get_store().find_element_user(TRANSACTIONID$12, 0);
      if (target == null)
      {
        target = (org.apache.xmlbeans.SimpleValue)get_store().add_element_user(TRANSACTIONID$12);
      }
      // Writes the primitive long as the element's text, appending the element on the first call
      // and overwriting it afterwards.
      target.setLongValue(transactionID);
    }
  }
  
  /**
   * Sets (as xml) the "transactionID" element
   */
  @Override
  public void xsetTransactionID(com.ralnoro.finance.fraud.engine.util.xams.TransactionId transactionID)
  {
    synchronized (monitor())
    {
      check_orphaned();
      com.ralnoro.finance.fraud.engine.util.xams.TransactionId target = null;
      target = (com.ralnoro.finance.fraud.engine.util.xams.TransactionId)get_store().find_element_user(TRANSACTIONID$12, 0);
      if (target == null)
      {
        target = (com.ralnoro.finance.fraud.engine.util.xams.TransactionId)get_store().add_element_user(TRANSACTIONID$12);
      }
      // Copies the supplied TransactionId value into the element found or created just above.
      target.set(transactionID);
    }
  }
  
  /**
   * Gets the "accountType" element
   */
  @Override
  public java.lang.String getAccountType()
  {
    synchronized (monitor())
    {
      check_orphaned();
      org.apache.xmlbeans.SimpleValue target = null;
      target = (org.apache.xmlbeans.SimpleValue)get_store().find_element_user(ACCOUNTTYPE$14, 0);
      if (target == null)
      {
        return null;
      }
      return target.getStringValue();
    }
  }
  
  /**
   * Gets (as xml) the "accountType" element
   */
  @Override
  public com.ralnoro.finance.fraud.engine.util.xams.String2 xgetAccountType()
  {
    synchronized (monitor())
    {
      check_orphaned();
      com.ralnoro.finance.fraud.engine.util.xams.String2 target = null;
      // accountType and activityType use the same wrapper type, so a typed value read from one can
      // be passed to the other's xset method.
      target = (com.ralnoro.finance.fraud.engine.util.xams.String2)get_store().find_element_user(ACCOUNTTYPE$14, 0);
      return target;
    }
  }
  
  /**
   * Sets the "accountType" element
   */
  @Override
  public void setAccountType(java.lang.String accountType)
  {
    synchronized (monitor())
    {
      check_orphaned();
      org.apache.xmlbeans.SimpleValue target = null;
      target = (org.apache.xmlbeans.SimpleValue)get_store().find_element_user(ACCOUNTTYPE$14, 0);
      if (target == null)
      {
        target = (org.apache.xmlbeans.SimpleValue)get_store().add_element_user(ACCOUNTTYPE$14);
      }
      target.setStringValue(accountType);
    }
  }
  
  /**
   * Sets (as xml) the "accountType" element
   */
  @Override
  public void xsetAccountType(com.ralnoro.finance.fraud.engine.util.xams.String2 accountType)
  {
    synchronized (monitor())
    {
      check_orphaned();
      com.ralnoro.finance.fraud.engine.util.xams.String2 target = null;
      target = (com.ralnoro.finance.fraud.engine.util.xams.String2)get_store().find_element_user(ACCOUNTTYPE$14, 0);
      if (target == null)
      {
        target = (com.ralnoro.finance.fraud.engine.util.xams.String2)get_store().add_element_user(ACCOUNTTYPE$14);
      }
      target.set(accountType);
    }
  }
  
  /**
   * Gets the "activityType" element
   */
  @Override
  public java.lang.String getActivityType()
  {
    synchronized (monitor())
    {
      check_orphaned();
      org.apache.xmlbeans.SimpleValue target = null;
      target = (org.apache.xmlbeans.SimpleValue)get_store().find_element_user(ACTIVITYTYPE$16, 0);
      if (target == null)
      {
        return null;
      }
      return target.getStringValue();
    }
  }
  
  /**
   * Gets (as xml) the "activityType" element
   */
  @Override
  public com.ralnoro.finance.fraud.engine.util.xams.String2 xgetActivityType()
  {
    synchronized (monitor())
    {
      check_orphaned();
      com.ralnoro.finance.fraud.engine.util.xams.String2 target = null;
      target = (com.ralnoro.finance.fraud.engine.util.xams.String2)get_store().find_element_user(ACTIVITYTYPE$16, 0);
      return target;
    }
  }
  
  /**
   * Sets the "activityType" element
   */
  @Override
  public void setActivityType(java.lang.String activityType)
  {
    synchronized (monitor())
    {
      check_orphaned();
      org.apache.xmlbeans.SimpleValue target = null;
      target = (org.apache.xmlbeans.SimpleValue)get_store().find_element_user(ACTIVITYTYPE$16, 0);
      // Same find-or-append pattern: a second call overwrites the one activityType child instead
      // of adding another.
      if (target == null)
      {
        target = (org.apache.xmlbeans.SimpleValue)get_store().add_element_user(ACTIVITYTYPE$16);
      }
      target.setStringValue(activityType);
    }
  }
  
  /**
   * Sets (as xml) the "activityType" element
   */
  @Override
  public void xsetActivityType(com.ralnoro.finance.fraud.engine.util.xams.String2 activityType)
  {
    synchronized (monitor())
    {
      check_orphaned();
      com.ralnoro.finance.fraud.engine.util.xams.String2 target = null;
      target = (com.ralnoro.finance.fraud.engine.util.xams.String2)get_store().find_element_user(ACTIVITYTYPE$16, 0);
      if (target == null)
      {
        target = (com.ralnoro.finance.fraud.engine.util.xams.String2)get_store().add_element_user(ACTIVITYTYPE$16);
      }
      target.set(activityType);
    }
  }
  
  /**
   * Gets the "tableName" element
   */
  @Override
  public java.lang.String getTableName()
  {
    synchronized (monitor())
    {
      check_orphaned();
      org.apache.xmlbeans.SimpleValue target = null;
      // A missing tableName child yields null; there is no isSet method for it.
      target = (org.apache.xmlbeans.SimpleValue)get_store().find_element_user(TABLENAME$18, 0);
      if (target == null)
      {
        return null;
      }
      return target.getStringValue();
    }
  }
  
  /**
   * Gets (as xml) the "tableName" element
   */
  @Override
  public com.ralnoro.finance.fraud.engine.util.xams.String8 xgetTableName()
  {
    synchronized (monitor())
    {
      check_orphaned();
      com.ralnoro.finance.fraud.engine.util.xams.String8 target = null;
      target = (com.ralnoro.finance.fraud.engine.util.xams.String8)get_store().find_element_user(TABLENAME$18, 0);
      return target;
    }
  }
  
  /**
   * Sets the "tableName" element
   */
  @Override
  public void setTableName(java.lang.String tableName)
  {
    synchronized (monitor())
    {
      check_orphaned();
      org.apache.xmlbeans.SimpleValue target = null;
      target = (org.apache.xmlbeans.SimpleValue)get_store().find_element_user(TABLENAME$18, 0);
      if (target == null)
      {
        target = (org.apache.xmlbeans.SimpleValue)get_store().add_element_user(TABLENAME$18);
      }
      target.setStringValue(tableName);
    }
  }
  
  /**
   * Sets (as xml) the "tableName" element
   */
  @Override
  public void xsetTableName(com.ralnoro.finance.fraud.engine.util.xams.String8 tableName)
  {
    synchronized (monitor())
    {
      check_orphaned();
      com.ralnoro.finance.fraud.engine.util.xams.String8 target = null;
      target = (com.ralnoro.finance.fraud.engine.util.xams.String8)get_store().find_element_user(TABLENAME$18, 0);
      if (target == null)
      {
        // Copies the supplied typed value into the first tableName child, appending that child if
        // none exists.
        target = (com.ralnoro.finance.fraud.engine.util.xams.String8)get_store().add_element_user(TABLENAME$18);
      }
      target.set(tableName);
    }
  }
  
  /**
   * Gets the "timestamp" element
   */
  @Override
  public java.util.Calendar getTimestamp()
  {
    synchronized (monitor())
    {
      check_orphaned();
      org.apache.xmlbeans.SimpleValue target = null;
      target = (org.apache.xmlbeans.SimpleValue)get_store().find_element_user(TIMESTAMP$20, 0);
      if (target == null)
      {
        return null;
      }
      // This reads the "timestamp" child, which is stored and updated separately from
      // createTimestamp; setting one leaves the other untouched.
      return target.getCalendarValue();
    }
  }
  
  /**
   * Gets (as xml) the "timestamp" element
   */
  @Override
  public org.apache.xmlbeans.XmlDateTime xgetTimestamp()
  {
    synchronized (monitor())
    {
      check_orphaned();
      org.apache.xmlbeans.XmlDateTime target = null;
      target = (org.apache.xmlbeans.XmlDateTime)get_store().find_element_user(TIMESTAMP$20, 0);
      return target;
    }
  }
  
  /**
   * Sets the "timestamp" element
   */
  @Override
  public void setTimestamp(java.util.Calendar timestamp)
  {
    synchronized (monitor())
    {
      check_orphaned();
      org.apache.xmlbeans.SimpleValue target = null;
      target = (org.apache.xmlbeans.SimpleValue)get_store().find_element_user(TIMESTAMP$20, 0);
      if (target == null)
      {
        target = (org.apache.xmlbeans.SimpleValue)get_store().add_element_user(TIMESTAMP$20);
      }
      // Writes the Calendar into the "timestamp" element's text, appending the element if needed.
      target.setCalendarValue(timestamp);
    }
  }
  
  /**
   * Sets (as xml) the "timestamp" element
   */
  @Override
  public void xsetTimestamp(org.apache.xmlbeans.XmlDateTime timestamp)
  {
    synchronized (monitor())
    {
      check_orphaned();
      org.apache.xmlbeans.XmlDateTime target = null;
      target = (org.apache.xmlbeans.XmlDateTime)get_store().find_element_user(TIMESTAMP$20, 0);
      if (target == null)
      {
        // Copies the supplied XmlDateTime into the element located or created above.
        target = (org.apache.xmlbeans.XmlDateTime)get_store().add_element_user(TIMESTAMP$20);
      }
      target.set(timestamp);
    }
  }
  
  /**
   * Gets the "amount" element
   */
  @Override
  public double getAmount()
  {
    synchronized (monitor())
    {
      check_orphaned();
      org.apache.xmlbeans.SimpleValue target = null;
      target = (org.apache.xmlbeans.SimpleValue)get_store().find_element_user(AMOUNT$22, 0);
      if (target == null)
      {
        // A missing amount reads as 0.0, so callers that need to tell zero from absent must call
        // isSetAmount first.
        return 0.0;
      }
      return target.getDoubleValue();
    }
  }
  
  /**
   * Gets (as xml) the "amount" element
   */
  @Override
  public org.apache.xmlbeans.XmlDouble xgetAmount()
  {
    synchronized (monitor())
    {
      check_orphaned();
      org.apache.xmlbeans.XmlDouble target = null;
      // Returns null when absent, unlike getAmount, which hides absence behind 0.0.
      target = (org.apache.xmlbeans.XmlDouble)get_store().find_element_user(AMOUNT$22, 0);
      return target;
    }
  }
  
  /**
   * True if has "amount" element
   */
  @Override
  public boolean isSetAmount()
  {
    synchronized (monitor())
    {
      check_orphaned();
      // True once at least one amount child exists. For example, after setAmount(0.0) this returns
      // true while getAmount alone looks the same as an absent element.
      return get_store().count_elements(AMOUNT$22) != 0;
    }
  }
  
  /**
   * Sets the "amount" element
   */
  @Override
  public void setAmount(double amount)
  {
    synchronized (monitor())
    {
      check_orphaned();
      org.apache.xmlbeans.SimpleValue target = null;
      target = (org.apache.xmlbeans.SimpleValue)get_store().find_element_user(AMOUNT$22, 0);
      if (target == null)
      {
        target = (org.apache.xmlbeans.SimpleValue)get_store().add_element_user(AMOUNT$22);
      }
      // Writes the double as the element's text. The element is created on first use, so
      // isSetAmount turns true even when the value is 0.0.
      target.setDoubleValue(amount);
    }
  }
  
  /**
   * Sets (as xml) the "amount" element
   */
  @Override
  public void xsetAmount(org.apache.xmlbeans.XmlDouble amount)
  {
    synchronized (monitor())
    {
      check_orphaned();
      org.apache.xmlbeans.XmlDouble target = null;
      target = (org.apache.xmlbeans.XmlDouble)get_store().find_element_user(AMOUNT$22, 0);
      if (target == null)
      {
        // Appends the amount element only when none exists, so repeated xsetAmount calls keep a
        // single child.
        target = (org.apache.xmlbeans.XmlDouble)get_store().add_element_user(AMOUNT$22);
      }
      target.set(amount);
    }
  }
  
  /**
   * Unsets the "amount" element
   */
  @Override
  public void unsetAmount()
  {
    synchronized (monitor())
    {
      check_orphaned();
      // Removes only the first amount child; getAmount returns 0.0 again once none remain.
      get_store().remove_element(AMOUNT$22, 0);
    }
  }
  
  /**
   * Gets the "fraudScore" element
   */
  @Override
  public int getFraudScore()
  {
    synchronized (monitor())
    {
      check_orphaned();
      org.apache.xmlbeans.SimpleValue target = null;
      target = (org.apache.xmlbeans.SimpleValue)get_store().find_element_user(FRAUDSCORE$24, 0);
      if (target == null)
      {
        // A missing fraudScore reads as 0 and there is no isSet method. Use xgetFraudScore, which
        // returns null when absent, to tell a zero score from a missing one.
        return 0;
      }
      return target.getIntValue();
    }
  }
  
  /**
   * Gets (as xml) the "fraudScore" element
   */
  @Override
  public com.ralnoro.finance.fraud.engine.util.xams.FraudScoreType xgetFraudScore()
  {
    synchronized (monitor())
    {
      check_orphaned();
      com.ralnoro.finance.fraud.engine.util.xams.FraudScoreType target = null;
      // Returns the live FraudScoreType element or null when no fraudScore child exists.
      target = (com.ralnoro.finance.fraud.engine.util.xams.FraudScoreType)get_store().find_element_user(FRAUDSCORE$24, 0);
      return target;
    }
  }
  
  /**
   * Sets the "fraudScore" element
   */
  @Override
  public void setFraudScore(int fraudScore)
  {
    synchronized (monitor())
    {
      check_orphaned();
      org.apache.xmlbeans.SimpleValue target = null;
      target = (org.apache.xmlbeans.SimpleValue)get_store().find_element_user(FRAUDSCORE$24, 0);
      if (target == null)
      {
        // Appends the fraudScore child on the first call; later calls overwrite the same child.
        target = (org.apache.xmlbeans.SimpleValue)get_store().add_element_user(FRAUDSCORE$24);
      }
      target.setIntValue(fraudScore);
    }
  }
  
  /**
   * Sets (as xml) the "fraudScore" element
   */
  @Override
  public void xsetFraudScore(com.ralnoro.finance.fraud.engine.util.xams.FraudScoreType fraudScore)
  {
    synchronized (monitor())
    {
      check_orphaned();
      com.ralnoro.finance.fraud.engine.util.xams.FraudScoreType target = null;
      // Finds the first fraudScore child or appends one, then copies the supplied typed value into
      // it.
      target = (com.ralnoro.finance.fraud.engine.util.xams.FraudScoreType)get_store().find_element_user(FRAUDSCORE$24, 0);
      if (target == null)
      {
        target = (com.ralnoro.finance.fraud.engine.util.xams.FraudScoreType)get_store().add_element_user(FRAUDSCORE$24);
      }
      target.set(fraudScore);
    }
  }
  
  /**
   * Gets the "firedRules" element
   */
  @Override
  public com.ralnoro.finance.fraud.engine.util.xams.FiredRulesType getFiredRules()
  {
    synchronized (monitor())
    {
      check_orphaned();
      com.ralnoro.finance.fraud.engine.util.xams.FiredRulesType target = null;
      target = (com.ralnoro.finance.fraud.engine.util.xams.FiredRulesType)get_store().find_element_user(FIREDRULES$26, 0);
      if (target == null)
      {
        // Null means no firedRules child exists yet. Otherwise the returned object is the stored
        // child itself, so edits to it change this document directly.
        return null;
      }
      return target;
    }
  }
  
  /**
   * Sets the "firedRules" element
   */
  @Override
  public void setFiredRules(com.ralnoro.finance.fraud.engine.util.xams.FiredRulesType firedRules)
  {
    synchronized (monitor())
    {
      check_orphaned();
      com.ralnoro.finance.fraud.engine.util.xams.FiredRulesType target = null;
      target = (com.ralnoro.finance.fraud.engine.util.xams.FiredRulesType)get_store().find_element_user(FIREDRULES$26, 0);
      if (target == null)
      {
        target = (com.ralnoro.finance.fraud.engine.util.xams.FiredRulesType)get_store().add_element_user(FIREDRULES$26);
      }
      // XmlObject.set copies the argument's content into the stored child, so later changes to the
      // argument do not reach this document.
      target.set(firedRules);
    }
  }
  
  /**
   * Appends and returns a new empty "firedRules" element
   */
  @Override
  public com.ralnoro.finance.fraud.engine.util.xams.FiredRulesType addNewFiredRules()
  {
    synchronized (monitor())
    {
      check_orphaned();
      com.ralnoro.finance.fraud.engine.util.xams.FiredRulesType target = null;
      // Appends without checking, so calling this when a firedRules child already exists creates a
      // second one. getFiredRules and setFiredRules keep working only on the first, at index 0.
      target = (com.ralnoro.finance.fraud.engine.util.xams.FiredRulesType)get_store().add_element_user(FIREDRULES$26);
      return target;
    }
  }
  
  /**
   * Gets the "customData" element
   */
  @Override
  public com.ralnoro.finance.fraud.engine.util.xams.Data getCustomData()
  {
    synchronized (monitor())
    {
      check_orphaned();
      com.ralnoro.finance.fraud.engine.util.xams.Data target = null;
      target = (com.ralnoro.finance.fraud.engine.util.xams.Data)get_store().find_element_user(CUSTOMDATA$28, 0);
      if (target == null)
      {
        return null;
      }
      // Like getFiredRules, this returns the stored Data element itself, so changes made through
      // it go straight into this document.
      return target;
    }
  }
  
  /**
   * True if has "customData" element
   */
  @Override
  public boolean isSetCustomData()
  {
    synchronized (monitor())
    {
      check_orphaned();
      // Counts customData children, so this is already true right after addNewCustomData, even
      // while the new element is still empty.
      return get_store().count_elements(CUSTOMDATA$28) != 0;
    }
  }
  
  /**
   * Sets the "customData" element
   */
  @Override
  public void setCustomData(com.ralnoro.finance.fraud.engine.util.xams.Data customData)
  {
    synchronized (monitor())
    {
      check_orphaned();
      com.ralnoro.finance.fraud.engine.util.xams.Data target = null;
      target = (com.ralnoro.finance.fraud.engine.util.xams.Data)get_store().find_element_user(CUSTOMDATA$28, 0);
      if (target == null)
      {
        target = (com.ralnoro.finance.fraud.engine.util.xams.Data)get_store().add_element_user(CUSTOMDATA$28);
      }
      // Replaces the content of the first customData child, or of a freshly appended one, with a
      // copy of the argument.
      target.set(customData);
    }
  }
  
  /**
   * Appends and returns a new empty "customData" element
   */
  @Override
  public com.ralnoro.finance.fraud.engine.util.xams.Data addNewCustomData()
  {
    synchronized (monitor())
    {
      check_orphaned();
      com.ralnoro.finance.fraud.engine.util.xams.Data target = null;
      // Appends without checking for an existing customData child, so two calls give two children;
      // getCustomData and setCustomData only use the first.
      target = (com.ralnoro.finance.fraud.engine.util.xams.Data)get_store().add_element_user(CUSTOMDATA$28);
      return target;
    }
  }
  
  /**
   * Unsets the "customData" element
   */
  @Override
  public void unsetCustomData()
  {
    synchronized (monitor())
    {
      check_orphaned();
      // Removes the first customData child. Any later children move down, so the next
      // getCustomData returns what was the second one, and isSetCustomData stays true until none
      // remain.
      get_store().remove_element(CUSTOMDATA$28, 0);
    }
  }
}
