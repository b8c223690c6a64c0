/*
 * Holds a String8 value as a Java string through JavaStringHolderEx, checked against the given
 * schema type; the public constructor passes false for the holder's flag.
 */
package com.ralnoro.finserv.creditfraud.ags.xams.impl;

import com.ralnoro.finserv.creditfraud.ags.xams.String8;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.impl.values.JavaStringHolderEx;

public class String8Impl extends JavaStringHolderEx implements String8
{
    
    public String8Impl(SchemaType sType)
    {
        super(sType, false);
    }
    
    protected String8Impl(SchemaType sType, boolean b)
    {
        super(sType, b);
    }
    
}
