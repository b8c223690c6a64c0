/*
 * Binds an int-valued schema type to the XMLBeans int holder, so the value is handled as a Java
 * int under sType.
 */
package com.ralnoro.finance.fraud.engine.util.xams.impl;

import com.ralnoro.finance.fraud.engine.util.xams.FraudScoreType;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.impl.values.JavaIntHolderEx;

/**
 * An XML fraudScoreType.
 *
 * This is an atomic int-valued type.
 */
public class FraudScoreTypeImpl extends JavaIntHolderEx implements FraudScoreType
{

	private static final long serialVersionUID = 1L;
	
	public FraudScoreTypeImpl(SchemaType sType)
    {
        super(sType, false);
    }
    
    /**
     * Passes the flag through to the superclass; the public constructor always uses false.
     */
    protected FraudScoreTypeImpl(SchemaType sType, boolean b)
    {
        super(sType, b);
    }
}
