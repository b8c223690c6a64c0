/*
 * Gives typed read and write access to the four child elements of an alert amendment XML node:
 * entityId, createTimestamp, transactionId and firedRules, all under one namespace. Every accessor
 * follows the same steps. It locks the object's monitor, checks the object is still attached, then
 * looks up the first child element with the matching QName in the XmlBeans store. Getters report a
 * missing child as null, or 0 for transactionId. Setters create the child on first use and
 * overwrite it on later calls, so repeated sets leave a single element. Plain get/set convert to
 * and from Java values, while the x-prefixed forms read and write the schema-typed XML objects.
 */
package com.ralnoro.finance.fraud.engine.util.xams.impl;

import com.ralnoro.finance.fraud.engine.util.xams.AlertAmendmentDataType;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.impl.values.XmlComplexContentImpl;

/**
 * An XML AlertAmendmentDataType.
 *
 * This is a complex type.
 */
public class AlertAmendmentDataTypeImpl extends XmlComplexContentImpl implements AlertAmendmentDataType
{
    private static final long serialVersionUID = 1L;
    
    /**
     * sType is the schema type the type loader binds this instance to; the base class keeps it and
     * interprets the stored content against it.
     */
    public AlertAmendmentDataTypeImpl(SchemaType sType)
    {
        super(sType);
    }
    
    /**
     * Lookups match both namespace and local name, so a child named entityId in any other
     * namespace is not found by these accessors.
     */
    private static final QName ENTITYID_QNAME = new QName("http://www.ralnoro.com/finance/fraud/engine/util/xams", "entityId");
    private static final QName CREATETIMESTAMP_QNAME = new QName("http://www.ralnoro.com/finance/fraud/engine/util/xams", "createTimestamp");
    private static final QName TRANSACTIONID_QNAME = new QName("http://www.ralnoro.com/finance/fraud/engine/util/xams", "transactionId");
    private static final QName FIREDRULES_QNAME = new QName("http://www.ralnoro.com/finance/fraud/engine/util/xams", "firedRules");
    
    
    /**
     * Gets the "entityId" element
     */
    @Override
    public java.lang.String getEntityId()
    {
        // The lock is the store's monitor, so reads and writes made through other objects over the
        // same store cannot interleave with this one.
        synchronized (monitor())
        {
            // Runs before any store access, so a call on an object whose element has been detached
            // fails here instead of reading stale content.
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = null;
            // Index 0 selects the first entityId child; any further entityId children are ignored
            // by every accessor in this class.
            target = (org.apache.xmlbeans.SimpleValue)get_store().find_element_user(ENTITYID_QNAME, 0);
            if (target == null)
            {
                // A missing element yields null, not an empty string, so callers must null-check.
                return null;
            }
            return target.getStringValue();
        }
    }
    
    /**
     * Gets (as xml) the "entityId" element
     */
    @Override
    public com.ralnoro.finance.fraud.engine.util.xams.String34 xgetEntityId()
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.ralnoro.finance.fraud.engine.util.xams.String34 target = null;
            // No null check is needed because find_element_user already returns null when the
            // element is absent; unlike the setters, this never creates it.
            target = (com.ralnoro.finance.fraud.engine.util.xams.String34)get_store().find_element_user(ENTITYID_QNAME, 0);
            return target;
        }
    }
    
    /**
     * Sets the "entityId" element
     */
    @Override
    public void setEntityId(java.lang.String entityId)
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = null;
            target = (org.apache.xmlbeans.SimpleValue)get_store().find_element_user(ENTITYID_QNAME, 0);
            // Find-or-create keeps the element count at one: the first call appends the child, and
            // later calls overwrite its text.
            if (target == null)
            {
                target = (org.apache.xmlbeans.SimpleValue)get_store().add_element_user(ENTITYID_QNAME);
            }
            target.setStringValue(entityId);
        }
    }
    
    /**
     * Sets (as xml) the "entityId" element
     */
    @Override
    public void xsetEntityId(com.ralnoro.finance.fraud.engine.util.xams.String34 entityId)
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.ralnoro.finance.fraud.engine.util.xams.String34 target = null;
            target = (com.ralnoro.finance.fraud.engine.util.xams.String34)get_store().find_element_user(ENTITYID_QNAME, 0);
            if (target == null)
            {
                target = (com.ralnoro.finance.fraud.engine.util.xams.String34)get_store().add_element_user(ENTITYID_QNAME);
            }
            // set copies the content of the given XML value into the stored element; the argument
            // object itself is not attached to this document.
            target.set(entityId);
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
            target = (org.apache.xmlbeans.SimpleValue)get_store().find_element_user(CREATETIMESTAMP_QNAME, 0);
            if (target == null)
            {
                return null;
            }
            // The stored xs:dateTime text is parsed into a Calendar on each call, so changing the
            // returned Calendar does not change the document.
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
            target = (org.apache.xmlbeans.XmlDateTime)get_store().find_element_user(CREATETIMESTAMP_QNAME, 0);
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
            target = (org.apache.xmlbeans.SimpleValue)get_store().find_element_user(CREATETIMESTAMP_QNAME, 0);
            if (target == null)
            {
                target = (org.apache.xmlbeans.SimpleValue)get_store().add_element_user(CREATETIMESTAMP_QNAME);
            }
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
            target = (org.apache.xmlbeans.XmlDateTime)get_store().find_element_user(CREATETIMESTAMP_QNAME, 0);
            if (target == null)
            {
                target = (org.apache.xmlbeans.XmlDateTime)get_store().add_element_user(CREATETIMESTAMP_QNAME);
            }
            target.set(createTimestamp);
        }
    }
    
    /**
     * Gets the "transactionId" element
     */
    @Override
    public long getTransactionId()
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = null;
            target = (org.apache.xmlbeans.SimpleValue)get_store().find_element_user(TRANSACTIONID_QNAME, 0);
            if (target == null)
            {
                // Absence maps to 0L, so a missing transactionId cannot be told apart from one
                // equal to zero. Use xgetTransactionId, which returns null when absent, to
                // distinguish them.
                return 0L;
            }
            return target.getLongValue();
        }
    }
    
    /**
     * Gets (as xml) the "transactionId" element
     */
    @Override
    public com.ralnoro.finance.fraud.engine.util.xams.TransactionId xgetTransactionId()
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.ralnoro.finance.fraud.engine.util.xams.TransactionId target = null;
            target = (com.ralnoro.finance.fraud.engine.util.xams.TransactionId)get_store().find_element_user(TRANSACTIONID_QNAME, 0);
            return target;
        }
    }
    
    /**
     * Sets the "transactionId" element
     */
    @Override
    public void setTransactionId(long transactionId)
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = null;
            target = (org.apache.xmlbeans.SimpleValue)get_store().find_element_user(TRANSACTIONID_QNAME, 0);
            if (target == null)
            {
                target = (org.apache.xmlbeans.SimpleValue)get_store().add_element_user(TRANSACTIONID_QNAME);
            }
            // The long is written as the element's text, so setTransactionId(42) stores "42".
            target.setLongValue(transactionId);
        }
    }
    
    /**
     * Sets (as xml) the "transactionId" element
     */
    @Override
    public void xsetTransactionId(com.ralnoro.finance.fraud.engine.util.xams.TransactionId transactionId)
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.ralnoro.finance.fraud.engine.util.xams.TransactionId target = null;
            target = (com.ralnoro.finance.fraud.engine.util.xams.TransactionId)get_store().find_element_user(TRANSACTIONID_QNAME, 0);
            if (target == null)
            {
                target = (com.ralnoro.finance.fraud.engine.util.xams.TransactionId)get_store().add_element_user(TRANSACTIONID_QNAME);
            }
            target.set(transactionId);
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
            // The returned object is the live child element, so edits made through it change this
            // document directly.
            target = (com.ralnoro.finance.fraud.engine.util.xams.FiredRulesType)get_store().find_element_user(FIREDRULES_QNAME, 0);
            if (target == null)
            {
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
            target = (com.ralnoro.finance.fraud.engine.util.xams.FiredRulesType)get_store().find_element_user(FIREDRULES_QNAME, 0);
            if (target == null)
            {
                target = (com.ralnoro.finance.fraud.engine.util.xams.FiredRulesType)get_store().add_element_user(FIREDRULES_QNAME);
            }
            // The content of firedRules is copied into the existing or newly created child; later
            // changes to the argument do not reach this document.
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
            // Appends without looking for an existing child. Calling it twice, or after
            // setFiredRules, leaves two firedRules elements, and the getter still sees only the
            // first.
            target = (com.ralnoro.finance.fraud.engine.util.xams.FiredRulesType)get_store().add_element_user(FIREDRULES_QNAME);
            return target;
        }
    }
}
