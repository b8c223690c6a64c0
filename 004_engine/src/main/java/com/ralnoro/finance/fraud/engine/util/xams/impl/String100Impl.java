package com.ralnoro.finance.fraud.engine.util.xams.impl;

import com.ralnoro.finance.fraud.engine.util.xams.String100;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.impl.values.JavaStringHolderEx;

public class String100Impl extends JavaStringHolderEx implements String100
{
    private static final long serialVersionUID = 1L;
    
    public String100Impl(SchemaType sType)
    {
        // The public constructor always passes false; subclasses choose the flag through the
        // protected one.
        super(sType, false);
    }
    
    protected String100Impl(SchemaType sType, boolean b)
    {
        super(sType, b);
    }
    
}
