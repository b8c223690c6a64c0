/*
 * Represents one name/value pair stored as two child string elements. The plain getters and
 * setters convert through SimpleValue string access, while the x-prefixed variants read or write
 * the typed XmlString element itself. Every accessor holds the shared monitor and checks that the
 * object is still attached. Setters create their child on first use, and only index 0 of each
 * child is ever read or written.
 */
package com.ralnoro.finance.fraud.engine.util.xams.impl;

import com.ralnoro.finance.fraud.engine.util.xams.DataItem;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SimpleValue;
import org.apache.xmlbeans.XmlString;
import org.apache.xmlbeans.impl.values.XmlComplexContentImpl;

/**
 * A named string data value.
 *
 * This is a complex type.
 */
public class DataItemImpl extends XmlComplexContentImpl implements DataItem
{

	private static final long serialVersionUID = 1L;
	
	public DataItemImpl(SchemaType sType)
    {
        super(sType);
    }
    
    /**
     * The two child element names. Both sit in the same namespace as the other types in this
     * package.
     */
    private static final QName NAME$0 = 
        new QName("http://www.ralnoro.com/finance/fraud/engine/util/xams", "name");
    private static final QName VALUE$2 = 
        new QName("http://www.ralnoro.com/finance/fraud/engine/util/xams", "value");
    
    
    /**
     * Gets the "name" element
     */
    public String getName()
    {
        
    	synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue)get_store().find_element_user(NAME$0, 0);
            if (target == null)
            {
                // A missing element yields null, so null from getName means absent rather than
                // empty text.
                return null;
            }
            return target.getStringValue();
        }
    }
    
    /**
     * Gets (as xml) the "name" element
     */
    public XmlString xgetName()
    {
    	
        synchronized (monitor())
        {
            check_orphaned();
            XmlString target = null;
            target = (XmlString)get_store().find_element_user(NAME$0, 0);
            // Returns the element object itself, or null when it is absent. Unlike setName, this
            // getter never creates the element.
            return target;
        }
    }
    
    /**
     * Sets the "name" element
     */
    public void setName(String name)
    {
    	
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue)get_store().find_element_user(NAME$0, 0);
            if (target == null)
            {
                // The first write adds the element; later writes reuse the first one found, so
                // this path never adds a second name child.
                target = (SimpleValue)get_store().add_element_user(NAME$0);
            }
            target.setStringValue(name);
        }
    }
    
    /**
     * Sets (as xml) the "name" element
     */
    public void xsetName(XmlString name)
    {
    	
        synchronized (monitor())
        {
            check_orphaned();
            XmlString target = null;
            target = (XmlString)get_store().find_element_user(NAME$0, 0);
            if (target == null)
            {
                target = (XmlString)get_store().add_element_user(NAME$0);
            }
            // set fills the existing or newly added child from the given XmlString rather than
            // attaching that object as the child.
            target.set(name);
        }
    }
    
    /**
     * Gets the "value" element
     */
    public String getValue()
    {
    	
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue)get_store().find_element_user(VALUE$2, 0);
            if (target == null)
            {
                // Follows the same absent-means-null rule as getName, applied to the value child.
                return null;
            }
            return target.getStringValue();
        }
    }
    
    /**
     * Gets (as xml) the "value" element
     */
    public XmlString xgetValue()
    {
    	
        synchronized (monitor())
        {
            check_orphaned();
            XmlString target = null;
            target = (XmlString)get_store().find_element_user(VALUE$2, 0);
            return target;
        }
    }
    
    /**
     * Sets the "value" element
     */
    public void setValue(String value)
    {
    	
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue)get_store().find_element_user(VALUE$2, 0);
            if (target == null)
            {
                // Uses the same create-if-missing step as setName, but keyed on VALUE$2, so name
                // and value are independent of each other.
                target = (SimpleValue)get_store().add_element_user(VALUE$2);
            }
            target.setStringValue(value);
        }
    }
    
    /**
     * Sets (as xml) the "value" element
     */
    public void xsetValue(XmlString value)
    {
    	
        synchronized (monitor())
        {
            check_orphaned();
            XmlString target = null;
            target = (XmlString)get_store().find_element_user(VALUE$2, 0);
            if (target == null)
            {
                target = (XmlString)get_store().add_element_user(VALUE$2);
            }
            // Fills the value child from the given XmlString, mirroring xsetName.
            target.set(value);
        }
    }
}
