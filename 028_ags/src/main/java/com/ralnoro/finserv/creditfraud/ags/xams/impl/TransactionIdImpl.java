/*
 * Holds a TransactionId value as a Java long through JavaLongHolderEx, checked against the given
 * schema type; the public constructor passes false for the holder's flag.
 */
package com.ralnoro.finserv.creditfraud.ags.xams.impl;

import com.ralnoro.finserv.creditfraud.ags.xams.TransactionId;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.impl.values.JavaLongHolderEx;

public class TransactionIdImpl extends JavaLongHolderEx implements TransactionId
{
    
    public TransactionIdImpl(SchemaType sType)
    {
        super(sType, false);
    }
    
    protected TransactionIdImpl(SchemaType sType, boolean b)
    {
        super(sType, b);
    }
    
}
