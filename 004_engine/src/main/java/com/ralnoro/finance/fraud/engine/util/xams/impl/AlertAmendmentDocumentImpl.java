/*
 * Wraps the document node whose content is a single alertAmendment root element and hands out that
 * element as an AlertAmendmentDataType for reading and writing its fields. Each accessor uses the
 * same lock, attachment check and first-match lookup by QName on the XmlBeans store, so the root
 * is found, created or replaced in one place.
 */
package com.ralnoro.finance.fraud.engine.util.xams.impl;

import com.ralnoro.finance.fraud.engine.util.xams.AlertAmendmentDocument;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.impl.values.XmlComplexContentImpl;

/**
 * A document containing one alertAmendment element.
 *
 * This is a complex type.
 */
public class AlertAmendmentDocumentImpl extends XmlComplexContentImpl implements AlertAmendmentDocument
{
    private static final long serialVersionUID = 1L;
    
    public AlertAmendmentDocumentImpl(SchemaType sType)
    {
        super(sType);
    }
    
    /**
     * The root element must carry exactly this namespace and local name to be found by
     * getAlertAmendment.
     */
    private static final QName ALERTAMENDMENT_QNAME = new QName("http://www.ralnoro.com/finance/fraud/engine/util/xams", "alertAmendment");
    
    
    /**
     * Gets the "alertAmendment" element
     */
    @Override
    public com.ralnoro.finance.fraud.engine.util.xams.AlertAmendmentDataType getAlertAmendment()
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.ralnoro.finance.fraud.engine.util.xams.AlertAmendmentDataType target = null;
            // Returns null for an empty document, for example one made fresh by a factory before
            // any root has been added.
            target = (com.ralnoro.finance.fraud.engine.util.xams.AlertAmendmentDataType)get_store().find_element_user(ALERTAMENDMENT_QNAME, 0);
            if (target == null)
            {
                return null;
            }
            return target;
        }
    }
    
    /**
     * Sets the "alertAmendment" element
     */
    @Override
    public void setAlertAmendment(com.ralnoro.finance.fraud.engine.util.xams.AlertAmendmentDataType alertAmendment)
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.ralnoro.finance.fraud.engine.util.xams.AlertAmendmentDataType target = null;
            // Find-or-create: the first call adds the root element and later calls overwrite its
            // content in place, copied from the argument.
            target = (com.ralnoro.finance.fraud.engine.util.xams.AlertAmendmentDataType)get_store().find_element_user(ALERTAMENDMENT_QNAME, 0);
            if (target == null)
            {
                target = (com.ralnoro.finance.fraud.engine.util.xams.AlertAmendmentDataType)get_store().add_element_user(ALERTAMENDMENT_QNAME);
            }
            target.set(alertAmendment);
        }
    }
    
    /**
     * Appends and returns a new empty "alertAmendment" element
     */
    @Override
    public com.ralnoro.finance.fraud.engine.util.xams.AlertAmendmentDataType addNewAlertAmendment()
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.ralnoro.finance.fraud.engine.util.xams.AlertAmendmentDataType target = null;
            // Always appends, so it should be called once on an empty document; calling it again
            // would add a second root element.
            target = (com.ralnoro.finance.fraud.engine.util.xams.AlertAmendmentDataType)get_store().add_element_user(ALERTAMENDMENT_QNAME);
            return target;
        }
    }
}
