/*
 * Exposes an XML document whose content is a single alert element as an AlertDataType. Each
 * accessor locks the shared document monitor and calls check_orphaned to confirm this object is
 * still attached. It then finds, creates or appends the alert child in the backing store, keyed on
 * ALERT$0.
 */
package com.ralnoro.finance.fraud.engine.util.xams.impl;

import com.ralnoro.finance.fraud.engine.util.xams.AlertDataType;
import com.ralnoro.finance.fraud.engine.util.xams.AlertDocument;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.impl.values.XmlComplexContentImpl;

/**
 * A document containing one alert (@alert) element.
 *
 * This is a complex type.
 */
public class AlertDocumentImpl extends XmlComplexContentImpl implements AlertDocument
{

	private static final long serialVersionUID = 1L;
	
	public AlertDocumentImpl(SchemaType sType)
    {
        super(sType);
    }
    
    /**
     * Every lookup matches on this namespace and local name. An alert element in any other
     * namespace is not found, so getAlert returns null for it.
     */
    private static final QName ALERT$0 = 
        new QName("http://www.ralnoro.com/finance/fraud/engine/util/xams", "alert");
    
    
    /**
     * Gets the "alert" element
     */
    public AlertDataType getAlert()
    {
    	
        synchronized (monitor())
        {
            check_orphaned();
            AlertDataType target = null;
            // Index 0 selects the first alert child. The store returns null when none exists, and
            // that null is passed straight back to the caller.
            target = (AlertDataType)get_store().find_element_user(ALERT$0, 0);
            if (target == null)
            {
                return null;
            }
            return target;
        }
    }
    
    /**
     * Sets the "alert" element
     */
    public void setAlert(AlertDataType alert)
    {
    	
        synchronized (monitor())
        {
            check_orphaned();
            AlertDataType target = null;
            target = (AlertDataType)get_store().find_element_user(ALERT$0, 0);
            // The element is created only when it is missing, so repeated setAlert calls overwrite
            // the one alert instead of adding more.
            if (target == null)
            {
                target = (AlertDataType)get_store().add_element_user(ALERT$0);
            }
            target.set(alert);
        }
    }
    
    /**
     * Appends and returns a new empty "alert" element
     */
    public AlertDataType addNewAlert()
    {
    	
        synchronized (monitor())
        {
            check_orphaned();
            AlertDataType target = null;
            // This appends without checking for an existing alert. If one is already present,
            // getAlert keeps returning the first alert, not this new one.
            target = (AlertDataType)get_store().add_element_user(ALERT$0);
            return target;
        }
    }
}
