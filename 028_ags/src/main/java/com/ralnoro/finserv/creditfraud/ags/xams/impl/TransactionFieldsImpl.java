/*
 * Gives read and write access to the repeated field children of a TransactionFields node, keeping
 * no data of its own and working through the XMLBeans store instead. Each accessor takes the
 * shared monitor() lock and checks that the node is still attached. It then asks get_store() for
 * children matching FIELD$0 by position. getFieldList wraps the indexed accessors in a live list,
 * while getFieldArray returns a snapshot copy.
 */
package com.ralnoro.finserv.creditfraud.ags.xams.impl;

import com.ralnoro.finserv.creditfraud.ags.xams.TransactionField;
import com.ralnoro.finserv.creditfraud.ags.xams.TransactionFields;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.impl.values.XmlComplexContentImpl;

public class TransactionFieldsImpl extends XmlComplexContentImpl implements TransactionFields
{
    
    public TransactionFieldsImpl(SchemaType sType)
    {
        super(sType);
    }
    
    /**
     * Qualified name that every accessor filters by, so children with other names are never
     * counted, returned or removed.
     */
    private static final QName FIELD$0 = new QName("http://www.ralnoro.com/finserv/creditfraud/ags/xams", "field");
    
    /**
     * Returns a view, not a copy: each list call goes back to the store, so size and contents
     * follow later inserts and removals made elsewhere.
     */
    public List<TransactionField> getFieldList()
    {
        synchronized (monitor())
        {
            check_orphaned();
            final class FieldList extends AbstractList<TransactionField>
            {
                public TransactionField get(int i)
                {
                    return getFieldArray(i);
                }
                
                /**
                 * The element returned as old is the same stored object that setFieldArray then
                 * overwrites, so afterwards it shows the new content.
                 */
                public TransactionField set(int i, TransactionField o)
                {
                    TransactionField old = getFieldArray(i);
                    setFieldArray(i, o);
                    return old;
                }
                
                /**
                 * AbstractList routes add(o) here with i equal to size(), so appending goes
                 * through insertNewField at the end and copies o into the new element.
                 */
                public void add(int i, TransactionField o)
                {
                    insertNewField(i).set(o);
                }
                
                public TransactionField remove(int i)
                {
                    TransactionField old = getFieldArray(i);
                    removeField(i);
                    return old;
                }
                
                public int size()
                {
                    return sizeOfFieldArray();
                }
                
            }
            return new FieldList();
        }
    }
    
    public TransactionField[] getFieldArray()
    {
        synchronized (monitor())
        {
            check_orphaned();
            List<TransactionField> targetList = new ArrayList<TransactionField>();
            get_store().find_all_element_users(FIELD$0, targetList);
            // Sizing the array to the list lets toArray fill it in place; the result is a snapshot
            // that later edits do not change.
            TransactionField[] result = new TransactionField[targetList.size()];
            targetList.toArray(result);
            return result;
        }
    }
    
    public TransactionField getFieldArray(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            TransactionField target = null;
            target = (TransactionField) get_store().find_element_user(FIELD$0, i);
            // The store returns null for a position past the last field, and that null becomes
            // IndexOutOfBoundsException; with two fields, index 2 throws.
            if (target == null)
            {
                throw new IndexOutOfBoundsException();
            }
            return target;
        }
    }
    
    public int sizeOfFieldArray()
    {
        synchronized (monitor())
        {
            check_orphaned();
            return get_store().count_elements(FIELD$0);
        }
    }
    
    public void setFieldArray(TransactionField[] transactionFieldArray)
    {
        synchronized (monitor())
        {
            check_orphaned();
            // Makes the field children match the array, one element per entry in array order.
            arraySetterHelper(transactionFieldArray, FIELD$0);
        }
    }
    
    public void setFieldArray(int i, TransactionField transactionField)
    {
        synchronized (monitor())
        {
            check_orphaned();
            TransactionField target = null;
            target = (TransactionField) get_store().find_element_user(FIELD$0, i);
            if (target == null)
            {
                throw new IndexOutOfBoundsException();
            }
            // Copies the argument's content into the existing element rather than swapping in a
            // new node, so the stored element keeps its identity.
            target.set(transactionField);
        }
    }
    
    public TransactionField insertNewField(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            TransactionField target = null;
            target = (TransactionField) get_store().insert_element_user(FIELD$0, i);
            return target;
        }
    }
    
    /**
     * Appends an empty field after the last one and returns it for the caller to fill.
     */
    public TransactionField addNewField()
    {
        synchronized (monitor())
        {
            check_orphaned();
            TransactionField target = null;
            target = (TransactionField) get_store().add_element_user(FIELD$0);
            return target;
        }
    }
    
    public void removeField(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            get_store().remove_element(FIELD$0, i);
        }
    }
    
}
