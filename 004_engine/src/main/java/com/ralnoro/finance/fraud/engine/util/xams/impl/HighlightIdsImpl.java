/*
 * Binds a complex XML element that holds a repeated "id" child, and exposes those children either
 * as plain strings or as Id objects that stay attached to the document. Every accessor locks the
 * store monitor, checks that this object is still attached, and then reads or edits the children
 * through the store by element name and position. The two List views hold no data of their own:
 * each call goes back through the indexed methods, so the views always show the current children,
 * while the array getters return snapshots taken at call time. Indexes are zero-based positions
 * counted among the "id" children only.
 */
package com.ralnoro.finance.fraud.engine.util.xams.impl;

import com.ralnoro.finance.fraud.engine.util.xams.HighlightIds;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.impl.values.XmlComplexContentImpl;

/**
 * An XML highlightIds.
 *
 * This is a complex type.
 */
public class HighlightIdsImpl extends XmlComplexContentImpl implements HighlightIds
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Receives the schema type this instance is bound to; the superclass keeps that type and owns
     * the backing store that every accessor below queries.
     */
    public HighlightIdsImpl(SchemaType sType)
    {
        super(sType);
    }
    
    /**
     * Qualified name used for every store lookup in this class; a child is counted, read or
     * changed only when both its namespace and its local name "id" match.
     */
    private static final javax.xml.namespace.QName ID_QNAME = new javax.xml.namespace.QName("http://www.ralnoro.com/finance/fraud/engine/util/xams", "id");
    
    /**
     * Gets a List of "id" elements
     */
    public java.util.List<String> getIdList()
    {
        // Live string view backed by the indexed accessors. For example, with children
        // "a","b","c", add(1,"x") gives "a","x","b","c", and remove(0) returns "a" and deletes it.
        final class IdList extends java.util.AbstractList<String>
        {
            public String get(int i)
                { return HighlightIdsImpl.this.getIdArray(i); }
            
            public String set(int i, String o)
            {
                // The old value is read before the overwrite so that set can return it as List.set
                // requires; the read and the write each take the lock separately.
                String old = HighlightIdsImpl.this.getIdArray(i);
                HighlightIdsImpl.this.setIdArray(i, o);
                return old;
            }
            
            public void add(int i, String o)
                { HighlightIdsImpl.this.insertId(i, o); }
            
            public String remove(int i)
            {
                String old = HighlightIdsImpl.this.getIdArray(i);
                HighlightIdsImpl.this.removeId(i);
                return old;
            }
            
            public int size()
                { return HighlightIdsImpl.this.sizeOfIdArray(); }
            
        }
        
        // Only the creation of the view happens under the lock; each later list call locks again
        // through the method it delegates to.
        synchronized (monitor())
        {
            // check_orphaned raises an exception when this object is no longer attached to its
            // store, so no view is handed out for a removed element.
            check_orphaned();
            return new IdList();
        }
    }
    
    /**
     * Gets array of all "id" elements
     */
    public String[] getIdArray()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // Collects all matching children in document order into a temporary list, then copies
            // out each text value; with no "id" children the result is an empty array, never null.
            java.util.List<com.ralnoro.finance.fraud.engine.util.xams.Id> targetList = new java.util.ArrayList<com.ralnoro.finance.fraud.engine.util.xams.Id>();
            get_store().find_all_element_users(ID_QNAME, targetList);
            String[] result = new String[targetList.size()];
            int len = targetList.size();
            for (int i = 0 ; i < len ; i++)
                result[i] = ((org.apache.xmlbeans.SimpleValue)targetList.get(i)).getStringValue();
            return result;
        }
    }
    
    /**
     * Gets ith "id" element
     */
    public String getIdArray(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = null;
            target = (org.apache.xmlbeans.SimpleValue)get_store().find_element_user(ID_QNAME, i);
            // An index past the last child finds nothing and becomes an IndexOutOfBoundsException;
            // for example, with three ids, index 3 throws.
            if (target == null)
            {
              throw new IndexOutOfBoundsException();
            }
            return target.getStringValue();
        }
    }
    
    /**
     * Gets (as xml) a List of "id" elements
     */
    public java.util.List<com.ralnoro.finance.fraud.engine.util.xams.Id> xgetIdList()
    {
        // Same live view as getIdList, but it yields the attached Id objects, so edits made
        // through a returned Id change the XML directly; add first inserts an empty child and then
        // copies o's value into it.
        final class IdList extends java.util.AbstractList<com.ralnoro.finance.fraud.engine.util.xams.Id>
        {
            public com.ralnoro.finance.fraud.engine.util.xams.Id get(int i)
                { return HighlightIdsImpl.this.xgetIdArray(i); }
            
            public com.ralnoro.finance.fraud.engine.util.xams.Id set(int i, com.ralnoro.finance.fraud.engine.util.xams.Id o)
            {
                com.ralnoro.finance.fraud.engine.util.xams.Id old = HighlightIdsImpl.this.xgetIdArray(i);
                HighlightIdsImpl.this.xsetIdArray(i, o);
                return old;
            }
            
            public void add(int i, com.ralnoro.finance.fraud.engine.util.xams.Id o)
                { HighlightIdsImpl.this.insertNewId(i).set(o); }
            
            public com.ralnoro.finance.fraud.engine.util.xams.Id remove(int i)
            {
                com.ralnoro.finance.fraud.engine.util.xams.Id old = HighlightIdsImpl.this.xgetIdArray(i);
                HighlightIdsImpl.this.removeId(i);
                return old;
            }
            
            public int size()
                { return HighlightIdsImpl.this.sizeOfIdArray(); }
            
        }
        
        synchronized (monitor())
        {
            check_orphaned();
            return new IdList();
        }
    }
    
    /**
     * Gets (as xml) array of all "id" elements
     */
    public com.ralnoro.finance.fraud.engine.util.xams.Id[] xgetIdArray()
    {
        synchronized (monitor())
        {
            check_orphaned();
            java.util.List<com.ralnoro.finance.fraud.engine.util.xams.Id> targetList = new java.util.ArrayList<com.ralnoro.finance.fraud.engine.util.xams.Id>();
            get_store().find_all_element_users(ID_QNAME, targetList);
            com.ralnoro.finance.fraud.engine.util.xams.Id[] result = new com.ralnoro.finance.fraud.engine.util.xams.Id[targetList.size()];
            // Fills the presized array with the same objects the store returned, so each entry is
            // still tied to its child element.
            targetList.toArray(result);
            return result;
        }
    }
    
    /**
     * Gets (as xml) ith "id" element
     */
    public com.ralnoro.finance.fraud.engine.util.xams.Id xgetIdArray(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.ralnoro.finance.fraud.engine.util.xams.Id target = null;
            target = (com.ralnoro.finance.fraud.engine.util.xams.Id)get_store().find_element_user(ID_QNAME, i);
            if (target == null)
            {
              throw new IndexOutOfBoundsException();
            }
            return target;
        }
    }
    
    /**
     * Returns number of "id" element
     */
    public int sizeOfIdArray()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // Counts only the children named by ID_QNAME; the list views use this as their size.
            return get_store().count_elements(ID_QNAME);
        }
    }
    
    /**
     * Sets array of all "id" element
     */
    public void setIdArray(String[] idArray)
    {
        synchronized (monitor())
        {
            check_orphaned();
            // arraySetterHelper replaces the whole run of "id" children with the array's entries,
            // one child per entry, in array order.
            arraySetterHelper(idArray, ID_QNAME);
        }
    }
    
    /**
     * Sets ith "id" element
     */
    public void setIdArray(int i, String id)
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = null;
            target = (org.apache.xmlbeans.SimpleValue)get_store().find_element_user(ID_QNAME, i);
            if (target == null)
            {
              throw new IndexOutOfBoundsException();
            }
            // Only the text changes; the child element stays where it is, so its position among
            // the ids is kept.
            target.setStringValue(id);
        }
    }
    
    /**
     * Sets (as xml) array of all "id" element
     */
    public void xsetIdArray(com.ralnoro.finance.fraud.engine.util.xams.Id[] idArray)
    {
        synchronized (monitor())
        {
            check_orphaned();
            arraySetterHelper(idArray, ID_QNAME);
        }
    }
    
    /**
     * Sets (as xml) ith "id" element
     */
    public void xsetIdArray(int i, com.ralnoro.finance.fraud.engine.util.xams.Id id)
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.ralnoro.finance.fraud.engine.util.xams.Id target = null;
            target = (com.ralnoro.finance.fraud.engine.util.xams.Id)get_store().find_element_user(ID_QNAME, i);
            if (target == null)
            {
              throw new IndexOutOfBoundsException();
            }
            // set copies the value of id into the existing child rather than attaching the id
            // object itself.
            target.set(id);
        }
    }
    
    /**
     * Inserts the value as the ith "id" element
     */
    public void insertId(int i, String id)
    {
        synchronized (monitor())
        {
            check_orphaned();
            // Creates a new child at position i and moves the later ids back by one; inserting at
            // 0 into "a","b" gives the new id, then "a", then "b".
            org.apache.xmlbeans.SimpleValue target = 
                (org.apache.xmlbeans.SimpleValue)get_store().insert_element_user(ID_QNAME, i);
            target.setStringValue(id);
        }
    }
    
    /**
     * Appends the value as the last "id" element
     */
    public void addId(String id)
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = null;
            // The new child goes after the current last "id"; with two ids present it becomes
            // index 2.
            target = (org.apache.xmlbeans.SimpleValue)get_store().add_element_user(ID_QNAME);
            target.setStringValue(id);
        }
    }
    
    /**
     * Inserts and returns a new empty value (as xml) as the ith "id" element
     */
    public com.ralnoro.finance.fraud.engine.util.xams.Id insertNewId(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.ralnoro.finance.fraud.engine.util.xams.Id target = null;
            // The returned Id is empty but already part of the document, so filling it in later
            // writes straight into the XML.
            target = (com.ralnoro.finance.fraud.engine.util.xams.Id)get_store().insert_element_user(ID_QNAME, i);
            return target;
        }
    }
    
    /**
     * Appends and returns a new empty value (as xml) as the last "id" element
     */
    public com.ralnoro.finance.fraud.engine.util.xams.Id addNewId()
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.ralnoro.finance.fraud.engine.util.xams.Id target = null;
            target = (com.ralnoro.finance.fraud.engine.util.xams.Id)get_store().add_element_user(ID_QNAME);
            return target;
        }
    }
    
    /**
     * Removes the ith "id" element
     */
    public void removeId(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            // The following "id" children each move up one place; removing index 0 from "a","b"
            // leaves "b" at index 0.
            get_store().remove_element(ID_QNAME, i);
        }
    }
}
