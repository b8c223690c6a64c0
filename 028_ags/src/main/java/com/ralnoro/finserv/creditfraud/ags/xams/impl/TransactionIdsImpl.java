/*
 * Manages the repeated transactionID children of a TransactionIds node, each holding a long. Two
 * access paths exist. The methods taking or returning long read and write the element text through
 * SimpleValue. The x-prefixed methods return or copy TransactionId objects that keep the schema
 * type. Both paths address the same store positions, so size, insert and remove serve both. Every
 * method takes the monitor() lock and checks that the node is still attached before touching the
 * store.
 */
package com.ralnoro.finserv.creditfraud.ags.xams.impl;

import com.ralnoro.finserv.creditfraud.ags.xams.TransactionId;
import com.ralnoro.finserv.creditfraud.ags.xams.TransactionIds;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SimpleValue;
import org.apache.xmlbeans.impl.values.XmlComplexContentImpl;

public class TransactionIdsImpl extends XmlComplexContentImpl implements TransactionIds
{
    
    public TransactionIdsImpl(SchemaType sType)
    {
        super(sType);
    }
    
    /**
     * Element name that selects the transactionID children among any other children of this node.
     */
    private static final QName TRANSACTIONID$0 =
        new QName("http://www.ralnoro.com/finserv/creditfraud/ags/xams", "transactionID");
    
    /**
     * Live view whose get boxes the stored long into a Long; nothing is cached, so size and
     * contents follow later changes to the store.
     */
    public List<Long> getTransactionIDList()
    {
        synchronized (monitor())
        {
            check_orphaned();
            final class TransactionIDList extends AbstractList<Long>
            {
                public Long get(int i)
                {
                    return getTransactionIDArray(i);
                }
                
                /**
                 * The old value is a copy read before the write; passing a null Long throws
                 * NullPointerException on unboxing, before anything is written.
                 */
                public Long set(int i, Long o)
                {
                    Long old = getTransactionIDArray(i);
                    setTransactionIDArray(i, o);
                    return old;
                }
                
                public void add(int i, Long o)
                {
                    insertTransactionID(i, o);
                }
                
                /**
                 * Reads the value before removing it so it can be returned; each inner call locks
                 * on its own, so the read and the removal are two separate steps.
                 */
                public Long remove(int i)
                {
                    Long old = getTransactionIDArray(i);
                    removeTransactionID(i);
                    return old;
                }
                
                public int size()
                {
                    return sizeOfTransactionIDArray();
                }
                
            }
            return new TransactionIDList();
        }
    }
    
    public long[] getTransactionIDArray()
    {
        synchronized (monitor())
        {
            check_orphaned();
            List targetList = new ArrayList();
            get_store().find_all_element_users(TRANSACTIONID$0, targetList);
            long[] result = new long[targetList.size()];
            int len = targetList.size();
            // Converts each stored element to a primitive long, so children holding 7 and 9 give
            // the array {7, 9}, which later edits leave unchanged.
            for (int i = 0; i < len; i++)
                result[i] = ((SimpleValue) targetList.get(i)).getLongValue();
            return result;
        }
    }
    
    public long getTransactionIDArray(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue) get_store().find_element_user(TRANSACTIONID$0, i);
            // Null from the store means there is no child at that position; with three IDs,
            // indexes 0 to 2 succeed and 3 throws IndexOutOfBoundsException.
            if (target == null)
            {
                throw new IndexOutOfBoundsException();
            }
            return target.getLongValue();
        }
    }
    
    /**
     * Same live view as getTransactionIDList, but over the typed TransactionId elements
     * themselves, so callers get the stored objects rather than copies.
     */
    public List<TransactionId> xgetTransactionIDList()
    {
        synchronized (monitor())
        {
            check_orphaned();
            final class TransactionIDList extends AbstractList<TransactionId>
            {
                public TransactionId get(int i)
                {
                    return xgetTransactionIDArray(i);
                }
                
                /**
                 * old is the very element that xsetTransactionIDArray overwrites in place, so
                 * after the call it carries the new value.
                 */
                public TransactionId set(int i, TransactionId o)
                {
                    TransactionId old = xgetTransactionIDArray(i);
                    xsetTransactionIDArray(i, o);
                    return old;
                }
                
                /**
                 * Creates an empty element at i and copies o's value into it, rather than
                 * inserting o itself.
                 */
                public void add(int i, TransactionId o)
                {
                    insertNewTransactionID(i).set(o);
                }
                
                public TransactionId remove(int i)
                {
                    TransactionId old = xgetTransactionIDArray(i);
                    removeTransactionID(i);
                    return old;
                }
                
                public int size()
                {
                    return sizeOfTransactionIDArray();
                }
                
            }
            return new TransactionIDList();
        }
    }
    
    public TransactionId[] xgetTransactionIDArray()
    {
        synchronized (monitor())
        {
            check_orphaned();
            List targetList = new ArrayList();
            get_store().find_all_element_users(TRANSACTIONID$0, targetList);
            TransactionId[] result = new TransactionId[targetList.size()];
            targetList.toArray(result);
            return result;
        }
    }
    
    public TransactionId xgetTransactionIDArray(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            TransactionId target = null;
            target = (TransactionId) get_store().find_element_user(TRANSACTIONID$0, i);
            if (target == null)
            {
                throw new IndexOutOfBoundsException();
            }
            return target;
        }
    }
    
    public int sizeOfTransactionIDArray()
    {
        synchronized (monitor())
        {
            check_orphaned();
            return get_store().count_elements(TRANSACTIONID$0);
        }
    }
    
    public void setTransactionIDArray(long[] transactionIDArray)
    {
        synchronized (monitor())
        {
            check_orphaned();
            // Replaces the whole sequence: the transactionID children end up matching the array,
            // one per entry in order.
            arraySetterHelper(transactionIDArray, TRANSACTIONID$0);
        }
    }
    
    public void setTransactionIDArray(int i, long transactionID)
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue) get_store().find_element_user(TRANSACTIONID$0, i);
            if (target == null)
            {
                throw new IndexOutOfBoundsException();
            }
            target.setLongValue(transactionID);
        }
    }
    
    public void xsetTransactionIDArray(TransactionId[] transactionIDArray)
    {
        synchronized (monitor())
        {
            check_orphaned();
            // Same replacement as setTransactionIDArray, but it copies typed TransactionId values
            // instead of plain longs.
            arraySetterHelper(transactionIDArray, TRANSACTIONID$0);
        }
    }
    
    public void xsetTransactionIDArray(int i, TransactionId transactionID)
    {
        synchronized (monitor())
        {
            check_orphaned();
            TransactionId target = null;
            target = (TransactionId) get_store().find_element_user(TRANSACTIONID$0, i);
            if (target == null)
            {
                throw new IndexOutOfBoundsException();
            }
            target.set(transactionID);
        }
    }
    
    /**
     * Inserts a new element at position i, shifting later ones up by one, then stores the long as
     * its text.
     */
    public void insertTransactionID(int i, long transactionID)
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue) get_store().insert_element_user(TRANSACTIONID$0, i);
            target.setLongValue(transactionID);
        }
    }
    
    /**
     * Appends after the last transactionID and sets its value within one locked step.
     */
    public void addTransactionID(long transactionID)
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue) get_store().add_element_user(TRANSACTIONID$0);
            target.setLongValue(transactionID);
        }
    }
    
    /**
     * Returns the new empty element, and the caller must set its value.
     */
    public TransactionId insertNewTransactionID(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            TransactionId target = null;
            target = (TransactionId) get_store().insert_element_user(TRANSACTIONID$0, i);
            return target;
        }
    }
    
    public TransactionId addNewTransactionID()
    {
        synchronized (monitor())
        {
            check_orphaned();
            TransactionId target = null;
            target = (TransactionId) get_store().add_element_user(TRANSACTIONID$0);
            return target;
        }
    }
    
    /**
     * Both list views call this, so a removal through either one drops the same stored element.
     */
    public void removeTransactionID(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            get_store().remove_element(TRANSACTIONID$0, i);
        }
    }
    
}
