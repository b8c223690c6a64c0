/*
 * Binds the string-valued "id" type and keeps its text in the string holder superclass; the public
 * constructor passes false for the superclass flag, while the protected one passes the caller's
 * flag.
 */
package com.ralnoro.finance.fraud.engine.util.xams.impl;

import com.ralnoro.finance.fraud.engine.util.xams.Id;

import org.apache.xmlbeans.SchemaType;

/**
 * An XML id.
 */
public class IdImpl extends org.apache.xmlbeans.impl.values.JavaStringHolderEx implements Id
{
    private static final long serialVersionUID = 1L;
    
    public IdImpl(SchemaType sType)
    {
        super(sType, false);
    }
    
    protected IdImpl(SchemaType sType, boolean b)
    {
        super(sType, b);
    }
}
