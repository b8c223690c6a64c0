package com.ralnoro.finance.fraud.engine.util.xams.impl;

import com.ralnoro.finance.fraud.engine.util.xams.String16;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.impl.values.JavaStringHolderEx;

public class String16Impl extends JavaStringHolderEx implements String16
{
    private static final long serialVersionUID = 1L;
    
    public String16Impl(SchemaType sType)
    {
        // Always passes false here; subclasses can pass their own flag through the protected
        // constructor.
        super(sType, false);
    }
    
    protected String16Impl(SchemaType sType, boolean b)
    {
        super(sType, b);
    }
    
}
