/*
 * Wraps the single top-level alertAmendment element of an XML document and exposes it as an
 * AlertAmendmentDataType. As in the data type, each method locks the monitor and checks that the
 * object is still attached before it touches the store. The getter and setter act on the first
 * alertAmendment child, and addNew appends one.
 */
package com.ralnoro.finserv.creditfraud.ags.xams.impl;

import com.ralnoro.finserv.creditfraud.ags.xams.AlertAmendmentDataType;
import com.ralnoro.finserv.creditfraud.ags.xams.AlertAmendmentDocument;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.impl.values.XmlComplexContentImpl;

/**
 * A document containing one "alertAmendment" element.
 *
 * This is a complex type.
 */
public class AlertAmendmentDocumentImpl extends XmlComplexContentImpl implements AlertAmendmentDocument
{
    public AlertAmendmentDocumentImpl(SchemaType sType)
    {
        super(sType);
    }

    /**
     * Root element name; it must match the namespace used by the data type's child names for a
     * parsed document to be found.
     */
    private static final QName ALERT_AMENDMENT_QNAME = new QName("http://www.ralnoro.com/finserv/creditfraud/ags/xams", "alertAmendment");

    /**
     * Gets the "alertAmendment" element
     */
    public AlertAmendmentDataType getAlertAmendment()
    {
        synchronized ( monitor() )
        {
            check_orphaned();
            AlertAmendmentDataType target = null;
            target = (AlertAmendmentDataType)get_store().find_element_user(ALERT_AMENDMENT_QNAME, 0);
            if (target == null)
            {
                // Null means the document has no root element yet; callers then build one with
                // addNewAlertAmendment or setAlertAmendment.
                return null;
            }
            return target;
        }
    }

    /**
     * Sets the "alertAmendment" element
     */
    public void setAlertAmendment(AlertAmendmentDataType alertAmendment)
    {
        synchronized ( monitor() )
        {
            check_orphaned();
            AlertAmendmentDataType target = null;
            target = (AlertAmendmentDataType)get_store().find_element_user(ALERT_AMENDMENT_QNAME, 0);
            if (target == null)
            {
                // Creates the root on first use so that the following set always has a target
                // whose content it can replace.
                target = (AlertAmendmentDataType)get_store().add_element_user(ALERT_AMENDMENT_QNAME);
            }
            target.set(alertAmendment);
        }
    }

    /**
     * Appends and returns a new empty "alertAmendment" element
     */
    public AlertAmendmentDataType addNewAlertAmendment()
    {
        synchronized ( monitor() )
        {
            check_orphaned();
            AlertAmendmentDataType target = null;
            // Appends unconditionally, so use it only on an empty document; a second root would
            // not be reached by the getter or setter.
            target = (AlertAmendmentDataType)get_store().add_element_user(ALERT_AMENDMENT_QNAME);
            return target;
        }
    }
}
