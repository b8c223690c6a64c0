package com.ralnoro.finance.fraud.engine.util.xams.impl;

import com.ralnoro.finance.fraud.engine.util.xams.Id;
import com.ralnoro.finance.fraud.engine.util.xams.Links;

import java.util.AbstractList;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SimpleValue;
import org.apache.xmlbeans.impl.values.XmlComplexContentImpl;

/**
 * Binds a sequence of id elements, exposed both as plain strings and as typed Id values over the
 * same elements.
 */
public class LinksImpl extends XmlComplexContentImpl implements Links
{
    private static final long serialVersionUID = 1L;
    
    public LinksImpl(SchemaType sType)
    {
        super(sType);
    }
    
    /**
     * Qualified with the schema namespace; a different URI would make every lookup and count miss
     * the stored elements.
     */
    private static final QName ID_QNAME = new QName("http://www.ralnoro.com/finance/fraud/engine/util/xams", "id");
    
    /**
     * Live string view over the store, not a copy. Each call locks separately, so a set or remove
     * reads the old value and changes it in two locked steps.
     */
    public List<String> getIdList()
    {
        synchronized (monitor())
        {
            check_orphaned();
            final class IdList extends AbstractList<String>
            {
                public String get(int i)
                    { return LinksImpl.this.getIdArray(i); }
                
                public String set(int i, String o)
                {
                    String old = LinksImpl.this.getIdArray(i);
                    LinksImpl.this.setIdArray(i, o);
                    return old;
                }
                
                /**
                 * Goes through insertId, so the string is stored in a new element at i and later
                 * ids shift up.
                 */
                public void add(int i, String o)
                    { LinksImpl.this.insertId(i, o); }
                
                public String remove(int i)
                {
                    String old = LinksImpl.this.getIdArray(i);
                    LinksImpl.this.removeId(i);
                    return old;
                }
                
                public int size()
                    { return LinksImpl.this.sizeOfIdArray(); }
                
            }
            return new IdList();
        }
    }
    
    /**
     * Converts each element to its text under one lock, giving a consistent snapshot. The result
     * is empty when there are no ids.
     */
    public String[] getIdArray()
    {
        synchronized (monitor())
        {
            check_orphaned();
            java.util.List<Id> targetList = new java.util.ArrayList<Id>();
            get_store().find_all_element_users(ID_QNAME, targetList);
            String[] result = new String[targetList.size()];
            for (int i = 0, len = targetList.size(); i < len; i++)
            {
                result[i] = ((SimpleValue)targetList.get(i)).getStringValue();
            }
            return result;
        }
    }
    
    public String getIdArray(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            // A missing index becomes IndexOutOfBoundsException instead of a null return.
            target = (SimpleValue)get_store().find_element_user(ID_QNAME, i);
            if (target == null)
            {
                throw new IndexOutOfBoundsException();
            }
            return target.getStringValue();
        }
    }
    
    /**
     * Typed counterpart of getIdList. Both views share size and removal, so edits through either
     * show in the other.
     */
    public List<Id> xgetIdList()
    {
        synchronized (monitor())
        {
            check_orphaned();
            final class IdList extends AbstractList<Id>
            {
                public Id get(int i)
                    { return LinksImpl.this.xgetIdArray(i); }
                
                public Id set(int i, Id o)
                {
                    Id old = LinksImpl.this.xgetIdArray(i);
                    LinksImpl.this.xsetIdArray(i, o);
                    return old;
                }
                
                /**
                 * Creates an empty element at i, then copies o's content; o is not attached.
                 */
                public void add(int i, Id o)
                    { LinksImpl.this.insertNewId(i).set(o); }
                
                public Id remove(int i)
                {
                    Id old = LinksImpl.this.xgetIdArray(i);
                    LinksImpl.this.removeId(i);
                    return old;
                }
                
                public int size()
                    { return LinksImpl.this.sizeOfIdArray(); }
                
            }
            return new IdList();
        }
    }
    
    public Id[] xgetIdArray()
    {
        synchronized (monitor())
        {
            check_orphaned();
            java.util.List<Id> targetList = new java.util.ArrayList<Id>();
            get_store().find_all_element_users(ID_QNAME, targetList);
            Id[] result = new Id[targetList.size()];
            targetList.toArray(result);
            return result;
        }
    }
    
    public Id xgetIdArray(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            Id target = null;
            target = (Id)get_store().find_element_user(ID_QNAME, i);
            if (target == null)
            {
                throw new IndexOutOfBoundsException();
            }
            return target;
        }
    }
    
    public int sizeOfIdArray()
    {
        synchronized (monitor())
        {
            check_orphaned();
            return get_store().count_elements(ID_QNAME);
        }
    }
    
    public void setIdArray(String[] idArray)
    {
        synchronized (monitor())
        {
            check_orphaned();
            arraySetterHelper(idArray, ID_QNAME);
        }
    }
    
    /**
     * Overwrites the text of an existing element only; it never grows the sequence.
     */
    public void setIdArray(int i, String id)
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue)get_store().find_element_user(ID_QNAME, i);
            if (target == null)
            {
                throw new IndexOutOfBoundsException();
            }
            target.setStringValue(id);
        }
    }
    
    /**
     * Replaces every id element with copies of the given values, in one locked step.
     */
    public void xsetIdArray(Id[] idArray)
    {
        synchronized (monitor())
        {
            check_orphaned();
            arraySetterHelper(idArray, ID_QNAME);
        }
    }
    
    public void xsetIdArray(int i, Id id)
    {
        synchronized (monitor())
        {
            check_orphaned();
            Id target = null;
            target = (Id)get_store().find_element_user(ID_QNAME, i);
            if (target == null)
            {
                throw new IndexOutOfBoundsException();
            }
            target.set(id);
        }
    }
    
    /**
     * Inserts at i, shifting later ids up, and sets the text in the same lock.
     */
    public void insertId(int i, String id)
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue)get_store().insert_element_user(ID_QNAME, i);
            target.setStringValue(id);
        }
    }
    
    /**
     * Appends after the last id.
     */
    public void addId(String id)
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue)get_store().add_element_user(ID_QNAME);
            target.setStringValue(id);
        }
    }
    
    public Id insertNewId(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            Id target = null;
            target = (Id)get_store().insert_element_user(ID_QNAME, i);
            return target;
        }
    }
    
    public Id addNewId()
    {
        synchronized (monitor())
        {
            check_orphaned();
            Id target = null;
            target = (Id)get_store().add_element_user(ID_QNAME);
            return target;
        }
    }
    
    public void removeId(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            get_store().remove_element(ID_QNAME, i);
        }
    }
}
