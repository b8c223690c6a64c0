package com.ralnoro.finance.fraud.engine.util.xams.impl;

import com.ralnoro.finance.fraud.engine.util.xams.String1;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.impl.values.JavaStringHolderEx;

public class String1Impl extends JavaStringHolderEx implements String1
{
    private static final long serialVersionUID = 1L;
    
    public String1Impl(SchemaType sType)
    {
        // The flag is fixed to false; the protected constructor lets subclasses choose it.
        super(sType, false);
    }
    
    protected String1Impl(SchemaType sType, boolean b)
    {
        super(sType, b);
    }
    
}
