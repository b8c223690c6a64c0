/*
 * Holds one long value, checked against the schema type given at construction. The inherited
 * XmlBeans long holder stores and validates it.
 */
package com.ralnoro.finance.fraud.engine.util.xams.impl;

/**
 * An XML TransactionID.
 *
 * This is an atomic type.
 */
public class TransactionIdImpl extends org.apache.xmlbeans.impl.values.JavaLongHolderEx implements com.ralnoro.finance.fraud.engine.util.xams.TransactionId {
	private static final long serialVersionUID = 1L;

	public TransactionIdImpl(org.apache.xmlbeans.SchemaType sType) {
        // The flag is always false here. Only the protected constructor passes a caller's choice.
        super(sType, false);
    }

    protected TransactionIdImpl(org.apache.xmlbeans.SchemaType sType, boolean b) {
        super(sType, b);
    }
}
