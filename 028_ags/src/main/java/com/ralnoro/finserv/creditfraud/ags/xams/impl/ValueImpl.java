/*
 * Reads and writes the single optional value child of a Value node, either as a plain string or as
 * a String255 object. Both getters return null when the child is absent. Both setters look the
 * child up first and create it only when it is missing, so repeated sets overwrite one element
 * instead of adding more.
 */
package com.ralnoro.finserv.creditfraud.ags.xams.impl;

import com.ralnoro.finserv.creditfraud.ags.xams.String255;
import com.ralnoro.finserv.creditfraud.ags.xams.Value;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SimpleValue;
import org.apache.xmlbeans.impl.values.XmlComplexContentImpl;

public class ValueImpl extends XmlComplexContentImpl implements Value
{
    
    public ValueImpl(SchemaType sType)
    {
        super(sType);
    }
    
    private static final QName VALUE$0 = new QName("http://www.ralnoro.com/finserv/creditfraud/ags/xams", "value");
    
    public String getValue()
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            // Only position 0 is read, so the node is treated as having at most one value child.
            target = (SimpleValue) get_store().find_element_user(VALUE$0, 0);
            if (target == null)
                return null;
            return target.getStringValue();
        }
    }
    
    public String255 xgetValue()
    {
        synchronized (monitor())
        {
            check_orphaned();
            String255 target = null;
            target = (String255) get_store().find_element_user(VALUE$0, 0);
            return target;
        }
    }
    
    public void setValue(String value)
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue) get_store().find_element_user(VALUE$0, 0);
            // For example, on an empty node setValue("a") adds the child, and a later
            // setValue("b") finds it at 0 and overwrites it.
            if (target == null)
            {
                target = (SimpleValue) get_store().add_element_user(VALUE$0);
            }
            target.setStringValue(value);
        }
    }
    
    public void xsetValue(String255 value)
    {
        synchronized (monitor())
        {
            check_orphaned();
            String255 target = null;
            target = (String255) get_store().find_element_user(VALUE$0, 0);
            if (target == null)
            {
                target = (String255) get_store().add_element_user(VALUE$0);
            }
            target.set(value);
        }
    }
    
}
