/*
 * Binds a complex XML element that holds a repeated "id" child, offering the children as strings
 * or as attached Id objects. Each method locks the store monitor, verifies that this object is
 * still attached, and then works on the children through the store by qualified name and
 * zero-based position. The List views are thin wrappers that call the indexed methods on every
 * access, so they reflect the current document, while the array getters copy the state at the
 * moment of the call.
 */
package com.ralnoro.finance.fraud.engine.util.xams.impl;

import com.ralnoro.finance.fraud.engine.util.xams.Ids;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.impl.values.XmlComplexContentImpl;

/**
 * An XML ids.
 *
 * This is a complex type.
 */
public class IdsImpl extends XmlComplexContentImpl implements Ids
{
    private static final long serialVersionUID = 1L;
    
    /**
     * The schema type given here is kept by the superclass, which also supplies the store, the
     * monitor and the attachment check used below.
     */
    public IdsImpl(SchemaType sType)
    {
        super(sType);
    }
    
    /**
     * Every lookup, count, insert and removal in this class uses this name, so children with
     * another name or namespace are never touched.
     */
    private static final javax.xml.namespace.QName ID_QNAME = new javax.xml.namespace.QName("http://www.ralnoro.com/finance/fraud/engine/util/xams", "id");
    
    /**
     * Gets a List of "id" elements
     */
    public java.util.List<String> getIdList()
    {
        // String view over the "id" children; with "p","q", set(1,"r") returns "q" and leaves
        // "p","r", and add(0,"s") gives "s","p","r".
        final class IdList extends java.util.AbstractList<String>
        {
            public String get(int i)
                { return IdsImpl.this.getIdArray(i); }
            
            public String set(int i, String o)
            {
                // The old value is read first so that it can be returned; the read and the update
                // are separate locked calls.
                String old = IdsImpl.this.getIdArray(i);
                IdsImpl.this.setIdArray(i, o);
                return old;
            }
            
            public void add(int i, String o)
                { IdsImpl.this.insertId(i, o); }
            
            public String remove(int i)
            {
                // The value is captured before the removal, because the child is gone afterwards.
                String old = IdsImpl.this.getIdArray(i);
                IdsImpl.this.removeId(i);
                return old;
            }
            
            public int size()
                { return IdsImpl.this.sizeOfIdArray(); }
            
        }
        
        // The lock covers only the creation of the view; its later operations lock through the
        // methods they call.
        synchronized (monitor())
        {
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
            // The store puts the matching children into this list in document order; their text
            // values are then copied into a new array, which is empty when no ids exist.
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
            // find_element_user returns null when no child sits at position i, and that case is
            // turned into an IndexOutOfBoundsException.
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
        // Works like the string view but returns the attached Id objects, so changes made through
        // them write into the document; add inserts an empty child and copies o's value into it.
        final class IdList extends java.util.AbstractList<com.ralnoro.finance.fraud.engine.util.xams.Id>
        {
            public com.ralnoro.finance.fraud.engine.util.xams.Id get(int i)
                { return IdsImpl.this.xgetIdArray(i); }
            
            public com.ralnoro.finance.fraud.engine.util.xams.Id set(int i, com.ralnoro.finance.fraud.engine.util.xams.Id o)
            {
                com.ralnoro.finance.fraud.engine.util.xams.Id old = IdsImpl.this.xgetIdArray(i);
                IdsImpl.this.xsetIdArray(i, o);
                return old;
            }
            
            public void add(int i, com.ralnoro.finance.fraud.engine.util.xams.Id o)
                { IdsImpl.this.insertNewId(i).set(o); }
            
            public com.ralnoro.finance.fraud.engine.util.xams.Id remove(int i)
            {
                com.ralnoro.finance.fraud.engine.util.xams.Id old = IdsImpl.this.xgetIdArray(i);
                IdsImpl.this.removeId(i);
                return old;
            }
            
            public int size()
                { return IdsImpl.this.sizeOfIdArray(); }
            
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
            // The array entries are the store's own objects for each child, not detached copies of
            // their values.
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
            // The number of "id" children; the list views return this as their size.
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
            // Replaces all existing "id" children with one child per array entry, in array order.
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
            // The child keeps its place; only its text is replaced.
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
            // The value of id is copied into the child at i; the id object itself is not inserted.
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
            // Insertion happens at position i, and the ids that were at i and beyond each move
            // back one place.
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
            // The new child becomes the last "id"; with one id present it lands at index 1.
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
            // Returns an empty child that is already in the document, ready to be filled in place.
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
            // The later ids each shift up one position, so indexes held from before the removal
            // may now point to different children.
            get_store().remove_element(ID_QNAME, i);
        }
    }
}
