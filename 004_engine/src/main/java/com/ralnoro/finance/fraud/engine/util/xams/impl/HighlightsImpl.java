/*
 * Binds a complex XML element that holds a repeated "highlight" child, each child a Highlight
 * object attached to the document. All access goes through the store by qualified name, under the
 * store monitor, after checking that this object is still attached. getHighlightList returns a
 * live view that hands every call to the indexed methods, while getHighlightArray returns a
 * snapshot; positions are zero-based and counted among "highlight" children only.
 */
package com.ralnoro.finance.fraud.engine.util.xams.impl;

import com.ralnoro.finance.fraud.engine.util.xams.Highlight;
import com.ralnoro.finance.fraud.engine.util.xams.Highlights;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.impl.values.XmlComplexContentImpl;

/**
 * An XML highlights.
 *
 * This is a complex type.
 */
public class HighlightsImpl extends XmlComplexContentImpl implements Highlights
{
    private static final long serialVersionUID = 1L;
    
    public HighlightsImpl(SchemaType sType)
    {
        super(sType);
    }
    
    private static final javax.xml.namespace.QName HIGHLIGHT_QNAME = new javax.xml.namespace.QName("http://www.ralnoro.com/finance/fraud/engine/util/xams", "highlight");
    
    /**
     * Gets a List of "highlight" elements
     */
    public java.util.List<Highlight> getHighlightList()
    {
        // Live view with no storage of its own: its size and elements are read from the store on
        // each call, so it follows any change made through other methods.
        final class HighlightList extends java.util.AbstractList<Highlight>
        {
            public Highlight get(int i)
                { return HighlightsImpl.this.getHighlightArray(i); }
            
            public Highlight set(int i, Highlight o)
            {
                Highlight old = HighlightsImpl.this.getHighlightArray(i);
                HighlightsImpl.this.setHighlightArray(i, o);
                return old;
            }
            
            /**
             * Inserts an empty child at i and then copies o's content into it, so the list holds a
             * copy rather than o itself; on a list of two, add(2, h) appends.
             */
            public void add(int i, Highlight o)
                { HighlightsImpl.this.insertNewHighlight(i).set(o); }
            
            public Highlight remove(int i)
            {
                Highlight old = HighlightsImpl.this.getHighlightArray(i);
                HighlightsImpl.this.removeHighlight(i);
                return old;
            }
            
            public int size()
                { return HighlightsImpl.this.sizeOfHighlightArray(); }
            
        }
        
        // Only the creation of the view is locked here; each list operation locks again inside the
        // method it calls.
        synchronized (monitor())
        {
            check_orphaned();
            return new HighlightList();
        }
    }
    
    /**
     * Gets array of all "highlight" elements
     */
    public Highlight[] getHighlightArray()
    {
        synchronized (monitor())
        {
            check_orphaned();
            java.util.List<Highlight> targetList = new java.util.ArrayList<Highlight>();
            get_store().find_all_element_users(HIGHLIGHT_QNAME, targetList);
            // The entries are the attached children, in document order; the result is an empty
            // array when there are no highlights.
            Highlight[] result = new Highlight[targetList.size()];
            targetList.toArray(result);
            return result;
        }
    }
    
    /**
     * Gets ith "highlight" element
     */
    public Highlight getHighlightArray(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            Highlight target = null;
            target = (Highlight)get_store().find_element_user(HIGHLIGHT_QNAME, i);
            if (target == null)
            {
              // Raised when i is past the last highlight; with two children, index 2 throws.
              throw new IndexOutOfBoundsException();
            }
            return target;
        }
    }
    
    /**
     * Returns number of "highlight" element
     */
    public int sizeOfHighlightArray()
    {
        synchronized (monitor())
        {
            check_orphaned();
            return get_store().count_elements(HIGHLIGHT_QNAME);
        }
    }
    
    /**
     * Sets array of all "highlight" element
     */
    public void setHighlightArray(Highlight[] highlightArray)
    {
        synchronized (monitor())
        {
            check_orphaned();
            // Replaces every "highlight" child with the array's entries, one child per entry, in
            // array order.
            arraySetterHelper(highlightArray, HIGHLIGHT_QNAME);
        }
    }
    
    /**
     * Sets ith "highlight" element
     */
    public void setHighlightArray(int i, Highlight highlight)
    {
        synchronized (monitor())
        {
            check_orphaned();
            Highlight target = null;
            target = (Highlight)get_store().find_element_user(HIGHLIGHT_QNAME, i);
            if (target == null)
            {
              throw new IndexOutOfBoundsException();
            }
            // Copies the given content into the existing child, so that child keeps its position.
            target.set(highlight);
        }
    }
    
    /**
     * Inserts and returns a new empty value (as xml) as the ith "highlight" element
     */
    public Highlight insertNewHighlight(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            Highlight target = null;
            // The new empty child takes position i and the later ones move back by one; it is
            // returned so the caller can fill it in place.
            target = (Highlight)get_store().insert_element_user(HIGHLIGHT_QNAME, i);
            return target;
        }
    }
    
    /**
     * Appends and returns a new empty value (as xml) as the last "highlight" element
     */
    public Highlight addNewHighlight()
    {
        synchronized (monitor())
        {
            check_orphaned();
            Highlight target = null;
            // Appended after the last highlight; with three present it becomes index 3.
            target = (Highlight)get_store().add_element_user(HIGHLIGHT_QNAME);
            return target;
        }
    }
    
    /**
     * Removes the ith "highlight" element
     */
    public void removeHighlight(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            // The following highlights each move up one place, which changes the indexes the list
            // view reports.
            get_store().remove_element(HIGHLIGHT_QNAME, i);
        }
    }
}
