/*
 * String-backed simple value for an "id"; the public constructor passes false as the holder's
 * second flag, and the protected one forwards b unchanged.
 */
package com.ralnoro.finserv.creditfraud.ags.xams.impl;

import com.ralnoro.finserv.creditfraud.ags.xams.Id;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.impl.values.JavaStringHolderEx;

/**
 * String-valued simple type for an "id".
 */
public class IdImpl extends JavaStringHolderEx implements Id
{
    public IdImpl(SchemaType sType)
    {
        super(sType, false);
    }

    protected IdImpl(SchemaType sType, boolean b)
    {
        super(sType, b);
    }
}
