package com.ralnoro.finance.fraud.engine.util.xams.impl;

import com.ralnoro.finance.fraud.engine.util.xams.ItemType;
import com.ralnoro.finance.fraud.engine.util.xams.ItemsType;

import java.util.AbstractList;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SimpleValue;
import org.apache.xmlbeans.XmlString;
import org.apache.xmlbeans.impl.values.XmlComplexContentImpl;

/**
 * Binds a complex type with repeated item elements and a name attribute. Every accessor locks the
 * shared store monitor, then calls check_orphaned so a detached object fails before touching the
 * store.
 */
public class ItemsTypeImpl extends XmlComplexContentImpl implements ItemsType
{
    private static final long serialVersionUID = 1L;
    
    public ItemsTypeImpl(SchemaType sType)
    {
        super(sType);
    }
    
    /**
     * Items are qualified with the schema namespace, but the name attribute uses the empty
     * namespace. Changing either URI makes lookups miss existing content.
     */
    private static final QName ITEM_QNAME = new QName("http://www.ralnoro.com/finance/fraud/engine/util/xams", "item");
    private static final QName NAME_QNAME = new QName("", "name");
    
    /**
     * Returns a live view, not a copy: every call goes back to the store, so later edits show
     * through. The lock is held only while the view is built. Each list call locks on its own, so
     * get-then-set pairs are not atomic across threads.
     */
    public List<ItemType> getItemList()
    {
        synchronized (monitor())
        {
            check_orphaned();
            final class ItemList extends AbstractList<ItemType>
            {
                public ItemType get(int i)
                    { return ItemsTypeImpl.this.getItemArray(i); }
                
                public ItemType set(int i, ItemType o)
                {
                    ItemType old = ItemsTypeImpl.this.getItemArray(i);
                    ItemsTypeImpl.this.setItemArray(i, o);
                    return old;
                }
                
                /**
                 * Inserts an empty element at i and copies o's content into it; o itself is never
                 * attached.
                 */
                public void add(int i, ItemType o)
                    { ItemsTypeImpl.this.insertNewItem(i).set(o); }
                
                public ItemType remove(int i)
                {
                    ItemType old = ItemsTypeImpl.this.getItemArray(i);
                    ItemsTypeImpl.this.removeItem(i);
                    return old;
                }
                
                public int size()
                    { return ItemsTypeImpl.this.sizeOfItemArray(); }
                
            }
            return new ItemList();
        }
    }
    
    /**
     * Snapshot taken under the lock; later edits do not change it, and it is empty when there are
     * no items.
     */
    public ItemType[] getItemArray()
    {
        synchronized (monitor())
        {
            check_orphaned();
            java.util.List<ItemType> targetList = new java.util.ArrayList<ItemType>();
            get_store().find_all_element_users(ITEM_QNAME, targetList);
            ItemType[] result = new ItemType[targetList.size()];
            targetList.toArray(result);
            return result;
        }
    }
    
    public ItemType getItemArray(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            ItemType target = null;
            // The store yields null for an index past the end, so callers get an exception, never
            // null.
            target = (ItemType)get_store().find_element_user(ITEM_QNAME, i);
            if (target == null)
            {
                throw new IndexOutOfBoundsException();
            }
            return target;
        }
    }
    
    public int sizeOfItemArray()
    {
        synchronized (monitor())
        {
            check_orphaned();
            return get_store().count_elements(ITEM_QNAME);
        }
    }
    
    /**
     * Replaces every item element with the array's contents in one locked step.
     */
    public void setItemArray(ItemType[] itemArray)
    {
        synchronized (monitor())
        {
            check_orphaned();
            arraySetterHelper(itemArray, ITEM_QNAME);
        }
    }
    
    /**
     * Copies item into the existing element at i and never appends; i must be below
     * sizeOfItemArray.
     */
    public void setItemArray(int i, ItemType item)
    {
        synchronized (monitor())
        {
            check_orphaned();
            ItemType target = null;
            target = (ItemType)get_store().find_element_user(ITEM_QNAME, i);
            if (target == null)
            {
                throw new IndexOutOfBoundsException();
            }
            target.set(item);
        }
    }
    
    /**
     * Later items shift up one index; the new element is empty until filled.
     */
    public ItemType insertNewItem(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            ItemType target = null;
            target = (ItemType)get_store().insert_element_user(ITEM_QNAME, i);
            return target;
        }
    }
    
    public ItemType addNewItem()
    {
        synchronized (monitor())
        {
            check_orphaned();
            ItemType target = null;
            target = (ItemType)get_store().add_element_user(ITEM_QNAME);
            return target;
        }
    }
    
    public void removeItem(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            get_store().remove_element(ITEM_QNAME, i);
        }
    }
    
    /**
     * Null means the attribute is absent, which differs from an empty name.
     */
    public String getName()
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue)get_store().find_attribute_user(NAME_QNAME);
            if (target == null)
            {
                return null;
            }
            return target.getStringValue();
        }
    }
    
    /**
     * Does not create the attribute when it is absent; returns null instead.
     */
    public XmlString xgetName()
    {
        synchronized (monitor())
        {
            check_orphaned();
            XmlString target = null;
            target = (XmlString)get_store().find_attribute_user(NAME_QNAME);
            return target;
        }
    }
    
    /**
     * Reuses an existing attribute, so repeated calls never add a second name attribute.
     */
    public void setName(String name)
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue)get_store().find_attribute_user(NAME_QNAME);
            if (target == null)
            {
                target = (SimpleValue)get_store().add_attribute_user(NAME_QNAME);
            }
            target.setStringValue(name);
        }
    }
    
    public void xsetName(XmlString name)
    {
        synchronized (monitor())
        {
            check_orphaned();
            XmlString target = null;
            target = (XmlString)get_store().find_attribute_user(NAME_QNAME);
            if (target == null)
            {
                target = (XmlString)get_store().add_attribute_user(NAME_QNAME);
            }
            target.set(name);
        }
    }
}
