package com.ralnoro.finance.fraud.engine.util.xams.impl;

import com.ralnoro.finance.fraud.engine.util.xams.String255;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.impl.values.JavaStringHolderEx;

public class String255Impl extends JavaStringHolderEx implements String255
{
    private static final long serialVersionUID = 1L;
    
    public String255Impl(SchemaType sType)
    {
        // Public creation always passes false; subclasses use the protected constructor to choose
        // the flag.
        super(sType, false);
    }
    
    protected String255Impl(SchemaType sType, boolean b)
    {
        super(sType, b);
    }
    
}
