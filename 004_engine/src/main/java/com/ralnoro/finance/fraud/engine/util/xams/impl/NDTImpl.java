package com.ralnoro.finance.fraud.engine.util.xams.impl;

import com.ralnoro.finance.fraud.engine.util.xams.Id;
import com.ralnoro.finance.fraud.engine.util.xams.NDT;

import java.util.AbstractList;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SimpleValue;
import org.apache.xmlbeans.XmlString;
import org.apache.xmlbeans.impl.values.XmlComplexContentImpl;

/**
 * Binds repeated t elements plus an optional id attribute. Accessors lock the store monitor and
 * check for orphaning first.
 */
public class NDTImpl extends XmlComplexContentImpl implements NDT
{
    private static final long serialVersionUID = 1L;
    
    public NDTImpl(SchemaType sType)
    {
        super(sType);
    }
    
    /**
     * t elements are qualified with the schema namespace. The id attribute uses the empty
     * namespace, as unqualified attributes do; changing either breaks lookups of existing content.
     */
    private static final QName T_QNAME = new QName("http://www.ralnoro.com/finance/fraud/engine/util/xams", "t");
    private static final QName ID_QNAME = new QName("", "id");
    
    /**
     * Live string view; each call reads the store again. Locks are taken per call, so a set or
     * remove made from a read and a write is not atomic across threads.
     */
    public List<String> getTList()
    {
        synchronized (monitor())
        {
            check_orphaned();
            final class TList extends AbstractList<String>
            {
                public String get(int i)
                    { return NDTImpl.this.getTArray(i); }
                
                public String set(int i, String o)
                {
                    String old = NDTImpl.this.getTArray(i);
                    NDTImpl.this.setTArray(i, o);
                    return old;
                }
                
                /**
                 * Stores o in a new element at i through insertT, shifting later entries up.
                 */
                public void add(int i, String o)
                    { NDTImpl.this.insertT(i, o); }
                
                public String remove(int i)
                {
                    String old = NDTImpl.this.getTArray(i);
                    NDTImpl.this.removeT(i);
                    return old;
                }
                
                public int size()
                    { return NDTImpl.this.sizeOfTArray(); }
                
            }
            return new TList();
        }
    }
    
    /**
     * Snapshot of the text values under one lock; empty when there are no t elements.
     */
    public String[] getTArray()
    {
        synchronized (monitor())
        {
            check_orphaned();
            java.util.List<XmlString> targetList = new java.util.ArrayList<XmlString>();
            get_store().find_all_element_users(T_QNAME, targetList);
            String[] result = new String[targetList.size()];
            for (int i = 0, len = targetList.size(); i < len; i++)
            {
                result[i] = targetList.get(i).getStringValue();
            }
            return result;
        }
    }
    
    public String getTArray(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            // A null from the store for an index past the end becomes IndexOutOfBoundsException.
            target = (SimpleValue)get_store().find_element_user(T_QNAME, i);
            if (target == null)
            {
                throw new IndexOutOfBoundsException();
            }
            return target.getStringValue();
        }
    }
    
    /**
     * Typed view over the same elements as getTList. Removals and sizes are shared, so edits
     * through one view appear in the other.
     */
    public List<XmlString> xgetTList()
    {
        synchronized (monitor())
        {
            check_orphaned();
            final class TList extends AbstractList<XmlString>
            {
                public XmlString get(int i)
                    { return NDTImpl.this.xgetTArray(i); }
                
                public XmlString set(int i, XmlString o)
                {
                    XmlString old = NDTImpl.this.xgetTArray(i);
                    NDTImpl.this.xsetTArray(i, o);
                    return old;
                }
                
                /**
                 * Inserts an empty element and copies o's content; o itself stays detached.
                 */
                public void add(int i, XmlString o)
                    { NDTImpl.this.insertNewT(i).set(o); }
                
                public XmlString remove(int i)
                {
                    XmlString old = NDTImpl.this.xgetTArray(i);
                    NDTImpl.this.removeT(i);
                    return old;
                }
                
                public int size()
                    { return NDTImpl.this.sizeOfTArray(); }
                
            }
            return new TList();
        }
    }
    
    public XmlString[] xgetTArray()
    {
        synchronized (monitor())
        {
            check_orphaned();
            java.util.List<XmlString> targetList = new java.util.ArrayList<XmlString>();
            get_store().find_all_element_users(T_QNAME, targetList);
            XmlString[] result = new XmlString[targetList.size()];
            targetList.toArray(result);
            return result;
        }
    }
    
    public XmlString xgetTArray(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            XmlString target = null;
            target = (XmlString)get_store().find_element_user(T_QNAME, i);
            if (target == null)
            {
                throw new IndexOutOfBoundsException();
            }
            return target;
        }
    }
    
    public int sizeOfTArray()
    {
        synchronized (monitor())
        {
            check_orphaned();
            return get_store().count_elements(T_QNAME);
        }
    }
    
    /**
     * Replaces all t elements with the array's contents in one locked step.
     */
    public void setTArray(String[] tArray)
    {
        synchronized (monitor())
        {
            check_orphaned();
            arraySetterHelper(tArray, T_QNAME);
        }
    }
    
    /**
     * Changes only an existing element's text; index must be below sizeOfTArray.
     */
    public void setTArray(int i, String t)
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue)get_store().find_element_user(T_QNAME, i);
            if (target == null)
            {
                throw new IndexOutOfBoundsException();
            }
            target.setStringValue(t);
        }
    }
    
    public void xsetTArray(XmlString[] tArray)
    {
        synchronized (monitor())
        {
            check_orphaned();
            arraySetterHelper(tArray, T_QNAME);
        }
    }
    
    public void xsetTArray(int i, XmlString t)
    {
        synchronized (monitor())
        {
            check_orphaned();
            XmlString target = null;
            target = (XmlString)get_store().find_element_user(T_QNAME, i);
            if (target == null)
            {
                throw new IndexOutOfBoundsException();
            }
            target.set(t);
        }
    }
    
    /**
     * Later entries shift up one index after the insert.
     */
    public void insertT(int i, String t)
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue)get_store().insert_element_user(T_QNAME, i);
            target.setStringValue(t);
        }
    }
    
    public void addT(String t)
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue)get_store().add_element_user(T_QNAME);
            target.setStringValue(t);
        }
    }
    
    /**
     * Returns an empty element that the caller must fill.
     */
    public XmlString insertNewT(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            XmlString target = null;
            target = (XmlString)get_store().insert_element_user(T_QNAME, i);
            return target;
        }
    }
    
    public XmlString addNewT()
    {
        synchronized (monitor())
        {
            check_orphaned();
            XmlString target = null;
            target = (XmlString)get_store().add_element_user(T_QNAME);
            return target;
        }
    }
    
    public void removeT(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            get_store().remove_element(T_QNAME, i);
        }
    }
    
    /**
     * Null when the attribute is absent, which differs from an empty id.
     */
    public String getId()
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue)get_store().find_attribute_user(ID_QNAME);
            if (target == null)
            {
                return null;
            }
            return target.getStringValue();
        }
    }
    
    public Id xgetId()
    {
        synchronized (monitor())
        {
            check_orphaned();
            Id target = null;
            target = (Id)get_store().find_attribute_user(ID_QNAME);
            return target;
        }
    }
    
    /**
     * Distinguishes an absent attribute from one that is present but empty.
     */
    public boolean isSetId()
    {
        synchronized (monitor())
        {
            check_orphaned();
            return get_store().find_attribute_user(ID_QNAME) != null;
        }
    }
    
    /**
     * Creates the attribute on first use and reuses it afterward, so there is never more than one
     * id attribute.
     */
    public void setId(String id)
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue)get_store().find_attribute_user(ID_QNAME);
            if (target == null)
            {
                target = (SimpleValue)get_store().add_attribute_user(ID_QNAME);
            }
            target.setStringValue(id);
        }
    }
    
    public void xsetId(Id id)
    {
        synchronized (monitor())
        {
            check_orphaned();
            Id target = null;
            target = (Id)get_store().find_attribute_user(ID_QNAME);
            if (target == null)
            {
                target = (Id)get_store().add_attribute_user(ID_QNAME);
            }
            target.set(id);
        }
    }
    
    /**
     * Removes the attribute entirely; getId then returns null.
     */
    public void unsetId()
    {
        synchronized (monitor())
        {
            check_orphaned();
            get_store().remove_attribute(ID_QNAME);
        }
    }
}
