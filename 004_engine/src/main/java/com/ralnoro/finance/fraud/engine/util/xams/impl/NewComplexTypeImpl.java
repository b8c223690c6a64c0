package com.ralnoro.finance.fraud.engine.util.xams.impl;

import com.ralnoro.finance.fraud.engine.util.xams.NewComplexType;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.impl.values.XmlComplexContentImpl;

/**
 * Declares no elements or attributes; all behaviour comes from XmlComplexContentImpl.
 */
public class NewComplexTypeImpl extends XmlComplexContentImpl implements NewComplexType
{
    private static final long serialVersionUID = 1L;
    
    public NewComplexTypeImpl(SchemaType sType)
    {
        super(sType);
    }
    
}
