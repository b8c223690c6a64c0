/*
 * Holds one string value whose allowed content is set by the schema type given at construction.
 * All value handling comes from the inherited XmlBeans string holder.
 */
package com.ralnoro.finance.fraud.engine.util.xams.impl;

/**
 * An XML String2.
 *
 * This is an atomic type.
 */
public class String2Impl extends org.apache.xmlbeans.impl.values.JavaStringHolderEx implements com.ralnoro.finance.fraud.engine.util.xams.String2 {
	private static final long serialVersionUID = 1L;

	public String2Impl(org.apache.xmlbeans.SchemaType sType) {
        // The public constructor always passes false for the inherited flag. The protected one
        // lets a subclass choose it.
        super(sType, false);
    }

    protected String2Impl(org.apache.xmlbeans.SchemaType sType, boolean b) {
        super(sType, b);
    }
}
