/*
 * Binds a complex XML element with an "ids" child and an optional "links" child, each found in the
 * store by its qualified name. Every method takes the store monitor and checks that the object is
 * still attached before it touches the store. Getters look only at the first matching child and
 * return null when there is none; setters reuse that first child or create one, then copy the
 * given value into it. Only "links" has a presence test and an unset.
 */
package com.ralnoro.finance.fraud.engine.util.xams.impl;

import com.ralnoro.finance.fraud.engine.util.xams.Highlight;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.impl.values.XmlComplexContentImpl;

/**
 * An XML highlight.
 *
 * This is a complex type.
 */
public class HighlightImpl extends XmlComplexContentImpl implements Highlight
{
    private static final long serialVersionUID = 1L;
    
    public HighlightImpl(SchemaType sType)
    {
        super(sType);
    }
    
    /**
     * Both names share the schema's namespace; a lookup matches the namespace and the local name
     * together.
     */
    private static final javax.xml.namespace.QName IDS_QNAME = new javax.xml.namespace.QName("http://www.ralnoro.com/finance/fraud/engine/util/xams", "ids");
    private static final javax.xml.namespace.QName LINKS_QNAME = new javax.xml.namespace.QName("http://www.ralnoro.com/finance/fraud/engine/util/xams", "links");
    
    /**
     * Gets the "ids" element
     */
    public com.ralnoro.finance.fraud.engine.util.xams.HighlightIds getIds()
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.ralnoro.finance.fraud.engine.util.xams.HighlightIds target = null;
            // Index 0 selects the first "ids" child; any further ones appended through addNewIds
            // are not reached here.
            target = (com.ralnoro.finance.fraud.engine.util.xams.HighlightIds)get_store().find_element_user(IDS_QNAME, 0);
            if (target == null)
            {
              return null;
            }
            return target;
        }
    }
    
    /**
     * Sets the "ids" element
     */
    public void setIds(com.ralnoro.finance.fraud.engine.util.xams.HighlightIds ids)
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.ralnoro.finance.fraud.engine.util.xams.HighlightIds target = null;
            target = (com.ralnoro.finance.fraud.engine.util.xams.HighlightIds)get_store().find_element_user(IDS_QNAME, 0);
            if (target == null)
            {
                // A child is created only when no "ids" child exists yet, so repeated setIds calls
                // keep a single element and overwrite its content.
                target = (com.ralnoro.finance.fraud.engine.util.xams.HighlightIds)get_store().add_element_user(IDS_QNAME);
            }
            // set copies the content of ids into the stored child; the argument itself is not
            // attached, so later edits to it do not reach the document.
            target.set(ids);
        }
    }
    
    /**
     * Appends and returns a new empty "ids" element
     */
    public com.ralnoro.finance.fraud.engine.util.xams.HighlightIds addNewIds()
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.ralnoro.finance.fraud.engine.util.xams.HighlightIds target = null;
            // Appends without checking, so a second "ids" child appears even when one is already
            // present.
            target = (com.ralnoro.finance.fraud.engine.util.xams.HighlightIds)get_store().add_element_user(IDS_QNAME);
            return target;
        }
    }
    
    /**
     * Gets the "links" element
     */
    public com.ralnoro.finance.fraud.engine.util.xams.Links getLinks()
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.ralnoro.finance.fraud.engine.util.xams.Links target = null;
            target = (com.ralnoro.finance.fraud.engine.util.xams.Links)get_store().find_element_user(LINKS_QNAME, 0);
            if (target == null)
            {
              return null;
            }
            return target;
        }
    }
    
    /**
     * True if has "links" element
     */
    public boolean isSetLinks()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // Presence test for the optional child: true when one or more "links" children exist,
            // false when there are none.
            return get_store().count_elements(LINKS_QNAME) != 0;
        }
    }
    
    /**
     * Sets the "links" element
     */
    public void setLinks(com.ralnoro.finance.fraud.engine.util.xams.Links links)
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.ralnoro.finance.fraud.engine.util.xams.Links target = null;
            target = (com.ralnoro.finance.fraud.engine.util.xams.Links)get_store().find_element_user(LINKS_QNAME, 0);
            if (target == null)
            {
                target = (com.ralnoro.finance.fraud.engine.util.xams.Links)get_store().add_element_user(LINKS_QNAME);
            }
            // As with "ids", the value is copied into the first "links" child, which is created
            // only when it is missing.
            target.set(links);
        }
    }
    
    /**
     * Appends and returns a new empty "links" element
     */
    public com.ralnoro.finance.fraud.engine.util.xams.Links addNewLinks()
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.ralnoro.finance.fraud.engine.util.xams.Links target = null;
            target = (com.ralnoro.finance.fraud.engine.util.xams.Links)get_store().add_element_user(LINKS_QNAME);
            return target;
        }
    }
    
    /**
     * Unsets the "links" element
     */
    public void unsetLinks()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // Removes only the first "links" child, at position 0.
            get_store().remove_element(LINKS_QNAME, 0);
        }
    }
}
