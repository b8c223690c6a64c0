/*
 * Backs an element with one "ids" child and an optional "links" child, reading and writing each by
 * qualified name through the store under the object's monitor. Getters look only at the first
 * matching child and return null when there is none. Setters reuse that child or create it, then
 * copy the given value in. The addNew methods always append a fresh child, and the presence of
 * "links" is tested by counting matches.
 */
package com.ralnoro.finserv.creditfraud.ags.xams.impl;

import com.ralnoro.finserv.creditfraud.ags.xams.Highlight;
import com.ralnoro.finserv.creditfraud.ags.xams.HighlightIds;
import com.ralnoro.finserv.creditfraud.ags.xams.Links;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.impl.values.XmlComplexContentImpl;

/**
 * Complex type with an "ids" element and an optional "links" element.
 */
public class HighlightImpl extends XmlComplexContentImpl implements Highlight {
    public HighlightImpl(SchemaType sType) {
        super(sType);
    }

    /**
     * Both names share one namespace; lookups match only children with these exact names.
     */
    private static final QName IDS_QNAME = new QName("http://www.ralnoro.com/finserv/creditfraud/ags/xams", "ids");
    private static final QName LINKS_QNAME = new QName("http://www.ralnoro.com/finserv/creditfraud/ags/xams", "links");

    /**
     * Gets the "ids" element
     */
    public HighlightIds getIds() {
        synchronized (monitor()) {
            check_orphaned();
            HighlightIds target = null;
            // Looks only at the first "ids" child; null means none exists.
            target = (HighlightIds) get_store().find_element_user(IDS_QNAME, 0);
            if (target == null) {
                return null;
            }
            return target;
        }
    }

    /**
     * Sets the "ids" element
     */
    public void setIds(HighlightIds ids) {
        synchronized (monitor()) {
            check_orphaned();
            HighlightIds target = null;
            // Reuses the first existing "ids" child or creates one, then copies the argument's
            // content into it, so later changes to ids do not reach this element.
            target = (HighlightIds) get_store().find_element_user(IDS_QNAME, 0);
            if (target == null) {
                target = (HighlightIds) get_store().add_element_user(IDS_QNAME);
            }
            target.set(ids);
        }
    }

    /**
     * Appends and returns a new empty "ids" element
     */
    public HighlightIds addNewIds() {
        synchronized (monitor()) {
            check_orphaned();
            HighlightIds target = null;
            // Appends whether or not an "ids" child exists, so calling it when one is present adds
            // a second rather than returning the first.
            target = (HighlightIds) get_store().add_element_user(IDS_QNAME);
            return target;
        }
    }

    /**
     * Gets the "links" element
     */
    public Links getLinks() {
        synchronized (monitor()) {
            check_orphaned();
            Links target = null;
            target = (Links) get_store().find_element_user(LINKS_QNAME, 0);
            if (target == null) {
                return null;
            }
            return target;
        }
    }

    /**
     * True if has "links" element
     */
    public boolean isSetLinks() {
        synchronized (monitor()) {
            check_orphaned();
            // True for one or more "links" children, false for none.
            return get_store().count_elements(LINKS_QNAME) != 0;
        }
    }

    /**
     * Sets the "links" element
     */
    public void setLinks(Links links) {
        synchronized (monitor()) {
            check_orphaned();
            Links target = null;
            target = (Links) get_store().find_element_user(LINKS_QNAME, 0);
            if (target == null) {
                target = (Links) get_store().add_element_user(LINKS_QNAME);
            }
            // Copies the content in the same way as setIds; the argument object stays separate
            // from this document.
            target.set(links);
        }
    }

    /**
     * Appends and returns a new empty "links" element
     */
    public Links addNewLinks() {
        synchronized (monitor()) {
            check_orphaned();
            Links target = null;
            // Like addNewIds, it appends without checking for an existing "links" child.
            target = (Links) get_store().add_element_user(LINKS_QNAME);
            return target;
        }
    }

    /**
     * Unsets the "links" element
     */
    public void unsetLinks() {
        synchronized (monitor()) {
            check_orphaned();
            // Removes only the first "links" child.
            get_store().remove_element(LINKS_QNAME, 0);
        }
    }
}
