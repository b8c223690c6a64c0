/*
 * Manages the repeated value children of a Values node, all named by VALUE$0. The plain-string
 * methods read and write text through SimpleValue. The x-prefixed methods hand out or copy
 * String255 elements, and both kinds work on the same store positions. Each call takes the
 * monitor() lock and checks that the node is still attached. The two list views wrap the indexed
 * methods, so every list operation goes straight to the store.
 */
package com.ralnoro.finserv.creditfraud.ags.xams.impl;

import com.ralnoro.finserv.creditfraud.ags.xams.String255;
import com.ralnoro.finserv.creditfraud.ags.xams.Values;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SimpleValue;
import org.apache.xmlbeans.impl.values.XmlComplexContentImpl;

public class ValuesImpl extends XmlComplexContentImpl implements Values
{
    
    public ValuesImpl(SchemaType sType)
    {
        super(sType);
    }
    
    private static final QName VALUE$0 = new QName("http://www.ralnoro.com/finserv/creditfraud/ags/xams", "value");
    
    /**
     * Live view of the values as strings; each get reads the element text afresh, and size tracks
     * the current child count.
     */
    public List<String> getValueList()
    {
        synchronized (monitor())
        {
            check_orphaned();
            final class ValueList extends AbstractList<String>
            {
                public String get(int i)
                {
                    return getValueArray(i);
                }
                
                /**
                 * The returned old string is read before the write, so it keeps the previous text.
                 */
                public String set(int i, String o)
                {
                    String old = getValueArray(i);
                    setValueArray(i, o);
                    return old;
                }
                
                /**
                 * AbstractList sends add(o) here with i equal to size(), so appends go through
                 * insertValue at the end.
                 */
                public void add(int i, String o)
                {
                    insertValue(i, o);
                }
                
                public String remove(int i)
                {
                    String old = getValueArray(i);
                    removeValue(i);
                    return old;
                }
                
                public int size()
                {
                    return sizeOfValueArray();
                }
                
            }
            return new ValueList();
        }
    }
    
    public String[] getValueArray()
    {
        synchronized (monitor())
        {
            check_orphaned();
            List targetList = new ArrayList();
            get_store().find_all_element_users(VALUE$0, targetList);
            String[] result = new String[targetList.size()];
            int len = targetList.size();
            // Copies each element's text into a new array, which later edits to the node do not
            // change.
            for (int i = 0; i < len; i++)
                result[i] = ((SimpleValue) targetList.get(i)).getStringValue();
            return result;
        }
    }
    
    public String getValueArray(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue) get_store().find_element_user(VALUE$0, i);
            // No child at i yields null; with two values, getValueArray(2) throws
            // IndexOutOfBoundsException.
            if (target == null)
            {
                throw new IndexOutOfBoundsException();
            }
            return target.getStringValue();
        }
    }
    
    /**
     * Typed live view that returns the stored String255 elements themselves rather than copies of
     * their text.
     */
    public List<String255> xgetValueList()
    {
        synchronized (monitor())
        {
            check_orphaned();
            final class ValueList extends AbstractList<String255>
            {
                public String255 get(int i)
                {
                    return xgetValueArray(i);
                }
                
                /**
                 * old and the element that xsetValueArray overwrites are the same object, so after
                 * the call old shows the new value.
                 */
                public String255 set(int i, String255 o)
                {
                    String255 old = xgetValueArray(i);
                    xsetValueArray(i, o);
                    return old;
                }
                
                /**
                 * Creates an empty element at i and copies o's value into it, instead of inserting
                 * o.
                 */
                public void add(int i, String255 o)
                {
                    insertNewValue(i).set(o);
                }
                
                public String255 remove(int i)
                {
                    String255 old = xgetValueArray(i);
                    removeValue(i);
                    return old;
                }
                
                public int size()
                {
                    return sizeOfValueArray();
                }
                
            }
            return new ValueList();
        }
    }
    
    public String255[] xgetValueArray()
    {
        synchronized (monitor())
        {
            check_orphaned();
            List targetList = new ArrayList();
            get_store().find_all_element_users(VALUE$0, targetList);
            // Sizing the array exactly lets toArray fill it in place; the array holds the stored
            // elements, not copies.
            String255[] result = new String255[targetList.size()];
            targetList.toArray(result);
            return result;
        }
    }
    
    public String255 xgetValueArray(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            String255 target = null;
            target = (String255) get_store().find_element_user(VALUE$0, i);
            if (target == null)
            {
                throw new IndexOutOfBoundsException();
            }
            return target;
        }
    }
    
    public int sizeOfValueArray()
    {
        synchronized (monitor())
        {
            check_orphaned();
            return get_store().count_elements(VALUE$0);
        }
    }
    
    public void setValueArray(String[] valueArray)
    {
        synchronized (monitor())
        {
            check_orphaned();
            // Replaces the sequence: the value children end up matching the array, one per entry
            // in order.
            arraySetterHelper(valueArray, VALUE$0);
        }
    }
    
    public void setValueArray(int i, String value)
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue) get_store().find_element_user(VALUE$0, i);
            if (target == null)
            {
                throw new IndexOutOfBoundsException();
            }
            target.setStringValue(value);
        }
    }
    
    public void xsetValueArray(String255[] valueArray)
    {
        synchronized (monitor())
        {
            check_orphaned();
            arraySetterHelper(valueArray, VALUE$0);
        }
    }
    
    public void xsetValueArray(int i, String255 value)
    {
        synchronized (monitor())
        {
            check_orphaned();
            String255 target = null;
            target = (String255) get_store().find_element_user(VALUE$0, i);
            if (target == null)
            {
                throw new IndexOutOfBoundsException();
            }
            target.set(value);
        }
    }
    
    /**
     * Inserts at i, shifting later values up by one, then writes the text; for example, inserting
     * at 0 into [a, b] gives [new, a, b].
     */
    public void insertValue(int i, String value)
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue) get_store().insert_element_user(VALUE$0, i);
            target.setStringValue(value);
        }
    }
    
    /**
     * Appends after the last value within one locked step.
     */
    public void addValue(String value)
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue) get_store().add_element_user(VALUE$0);
            target.setStringValue(value);
        }
    }
    
    public String255 insertNewValue(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            String255 target = null;
            target = (String255) get_store().insert_element_user(VALUE$0, i);
            return target;
        }
    }
    
    /**
     * Returns the new empty element for the caller to fill.
     */
    public String255 addNewValue()
    {
        synchronized (monitor())
        {
            check_orphaned();
            String255 target = null;
            target = (String255) get_store().add_element_user(VALUE$0);
            return target;
        }
    }
    
    /**
     * Both list views call this, so a removal through either one drops the same stored element.
     */
    public void removeValue(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            get_store().remove_element(VALUE$0, i);
        }
    }
    
}
