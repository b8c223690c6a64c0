/*
 * Manages a repeated sequence of dataItem children and offers indexed, array and List access to
 * them. Every method takes the shared monitor and checks attachment before it touches the store.
 * The List view holds no data of its own: each call forwards to the indexed methods below, so it
 * reflects later changes. getDataItemArray, by contrast, returns a snapshot.
 */
package com.ralnoro.finance.fraud.engine.util.xams.impl;

import com.ralnoro.finance.fraud.engine.util.xams.Data;
import com.ralnoro.finance.fraud.engine.util.xams.DataItem;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.impl.values.XmlComplexContentImpl;

/**
 * A list of "dataItem" elements.
 *
 * This is a complex type.
 */
public class DataImpl extends XmlComplexContentImpl implements Data
{

	private static final long serialVersionUID = 1L;
	
	public DataImpl(SchemaType sType)
    {
        super(sType);
    }
    
    /**
     * All accessors key on this name. Only children with exactly this namespace and local name
     * count as items, and their positions are counted among those children alone.
     */
    private static final QName DATAITEM$0 = 
        new QName("http://www.ralnoro.com/finance/fraud/engine/util/xams", "dataItem");
    
    
    /**
     * Gets a list view of all "dataItem" elements
     */
    public List<DataItem> getDataItemList()
    {
    	
        synchronized (monitor())
        {
            check_orphaned();
            // The local class binds each view to this DataImpl. The monitor is held only while the
            // view is created; each later call locks again inside the method it forwards to.
            final class DataItemList extends AbstractList<DataItem>
            {
            	@Override
                public DataItem get(int i)
                    { return DataImpl.this.getDataItemArray(i); }
            	   
            	@Override
                public DataItem set(int i, DataItem o)
                {
                    // The old item is read before writing. setDataItemArray writes into the
                    // element already at index i rather than replacing it, so no index shifts.
                    DataItem old = DataImpl.this.getDataItemArray(i);
                    DataImpl.this.setDataItemArray(i, o);
                    return old;
                }
            	   
            	@Override
                public void add(int i, DataItem o)
                    { DataImpl.this.insertNewDataItem(i).set(o); }
            	   
            	@Override
                public DataItem remove(int i)
                {
                    // The item must be fetched first, because after removeDataItem the same index
                    // names the following item, or nothing.
                    DataItem old = DataImpl.this.getDataItemArray(i);
                    DataImpl.this.removeDataItem(i);
                    return old;
                }
            	   
            	@Override
                public int size()
                    { return DataImpl.this.sizeOfDataItemArray(); }
                }
            	       
            return new DataItemList();
        }
    }
    
    /**
     * Gets array of all "dataItem" elements
     */
    public DataItem[] getDataItemArray()
    {
    	
        synchronized (monitor())
        {
            check_orphaned();
            List<DataItem> targetList = new ArrayList<DataItem>();
            // Gathers every matching child in document order. A Data with no items gives a
            // zero-length array, not null.
            get_store().find_all_element_users(DATAITEM$0, targetList);
            DataItem[] result = new DataItem[targetList.size()];
            targetList.toArray(result);
            return result;
        }
    }
    
    /**
     * Gets ith "dataItem" element
     */
    public DataItem getDataItemArray(int i)
    {
    	
        synchronized (monitor())
        {
            check_orphaned();
            DataItem target = null;
            target = (DataItem)get_store().find_element_user(DATAITEM$0, i);
            // The store returns null when no item exists at i. That null is turned into
            // IndexOutOfBoundsException, so callers never receive null from this getter.
            if (target == null)
            {
                throw new IndexOutOfBoundsException();
            }
            return target;
        }
    }
    
    /**
     * Returns number of "dataItem" element
     */
    public int sizeOfDataItemArray()
    {
    	
        synchronized (monitor())
        {
            check_orphaned();
            return get_store().count_elements(DATAITEM$0);
        }
    }
    
    /**
     * Sets array of all "dataItem" element
     */
    public void setDataItemArray(DataItem[] dataItemArray)
    {
    	
        synchronized (monitor())
        {
            check_orphaned();
            // Replaces the whole sequence so that afterwards the children match the given array.
            arraySetterHelper(dataItemArray, DATAITEM$0);
        }
    }
    
    /**
     * Sets ith "dataItem" element
     */
    public void setDataItemArray(int i, DataItem dataItem)
    {
    	
        synchronized (monitor())
        {
            check_orphaned();
            DataItem target = null;
            target = (DataItem)get_store().find_element_user(DATAITEM$0, i);
            if (target == null)
            {
                // Like the getter, this never creates a missing item. Only existing positions can
                // be overwritten; new positions come from insertNewDataItem or addNewDataItem.
                throw new IndexOutOfBoundsException();
            }
            target.set(dataItem);
        }
    }
    
    /**
     * Inserts and returns a new empty value (as xml) as the ith "dataItem" element
     */
    public DataItem insertNewDataItem(int i)
    {
    	
        synchronized (monitor())
        {
            check_orphaned();
            DataItem target = null;
            // Returns the new empty element, which the caller must fill itself, as the List view's
            // add does.
            target = (DataItem)get_store().insert_element_user(DATAITEM$0, i);
            return target;
        }
    }
    
    /**
     * Appends and returns a new empty value (as xml) as the last "dataItem" element
     */
    public DataItem addNewDataItem()
    {
    	
        synchronized (monitor())
        {
            check_orphaned();
            DataItem target = null;
            target = (DataItem)get_store().add_element_user(DATAITEM$0);
            return target;
        }
    }
    
    /**
     * Removes the ith "dataItem" element
     */
    public void removeDataItem(int i)
    {
    	
        synchronized (monitor())
        {
            check_orphaned();
            // Removing at i shifts every later item down by one. For example, after removing index
            // 0 from three items, the former index 2 becomes index 1.
            get_store().remove_element(DATAITEM$0, i);
        }
    }
}
