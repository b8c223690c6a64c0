/*
 * Wraps one optional "value" child element that holds text, offered both as a plain String and as
 * the typed String255 object. Each method takes the document's shared monitor and checks that this
 * object is still attached before it uses the store. Reads report a missing child as null. Writes
 * create the child only when none exists, so repeated sets reuse the first one.
 */
package com.ralnoro.finance.fraud.engine.util.xams.impl;

/**
 * An XML Value.
 *
 * This is a complex type.
 */
public class ValueImpl extends org.apache.xmlbeans.impl.values.XmlComplexContentImpl implements com.ralnoro.finance.fraud.engine.util.xams.Value {
	private static final long serialVersionUID = 1L;

	public ValueImpl(org.apache.xmlbeans.SchemaType sType) {
        super(sType);
    }

    /**
     * Qualified name in the schema namespace for the single child that all four accessors share.
     */
    private static final javax.xml.namespace.QName VALUE$0 = new javax.xml.namespace.QName("http://www.ralnoro.com/finance/fraud/engine/util/xams", "value");


    /**
     * Gets the "value" element
     */
    public java.lang.String getValue() {
        synchronized (monitor()) {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = null;
            target = (org.apache.xmlbeans.SimpleValue) get_store().find_element_user(VALUE$0, 0);
            // A missing child gives null instead of an exception.
            if (target == null) {
                return null;
            }
            return target.getStringValue();
        }
    }


    /**
     * Gets (as xml) the "value" element
     */
    public com.ralnoro.finance.fraud.engine.util.xams.String255 xgetValue() {
        synchronized (monitor()) {
            check_orphaned();
            com.ralnoro.finance.fraud.engine.util.xams.String255 target = null;
            // There is no null check, so the result is null when the child is absent.
            target = (com.ralnoro.finance.fraud.engine.util.xams.String255) get_store().find_element_user(VALUE$0, 0);
            return target;
        }
    }


    /**
     * Sets the "value" element
     */
    public void setValue(java.lang.String value) {
        synchronized (monitor()) {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = null;
            target = (org.apache.xmlbeans.SimpleValue) get_store().find_element_user(VALUE$0, 0);
            // The child is created on the first set. Later sets overwrite index 0, so repeated
            // calls never add a second one.
            if (target == null) {
                target = (org.apache.xmlbeans.SimpleValue) get_store().add_element_user(VALUE$0);
            }
            target.setStringValue(value);
        }
    }


    /**
     * Sets (as xml) the "value" element
     */
    public void xsetValue(com.ralnoro.finance.fraud.engine.util.xams.String255 value) {
        synchronized (monitor()) {
            check_orphaned();
            com.ralnoro.finance.fraud.engine.util.xams.String255 target = null;
            target = (com.ralnoro.finance.fraud.engine.util.xams.String255) get_store().find_element_user(VALUE$0, 0);
            if (target == null) {
                target = (com.ralnoro.finance.fraud.engine.util.xams.String255) get_store().add_element_user(VALUE$0);
            }
            // Copies value's content into the child instead of inserting the object itself.
            target.set(value);
        }
    }
}
