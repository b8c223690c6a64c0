package com.ralnoro.finserv.creditfraud.fcm.domain;

import com.ralnoro.finserv.creditfraud.common.util.DataTypeConverter;

import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;

public class TransactionBlock extends Block {

    @Override
    public String getType() {
        // "T" is the type code for a transaction block; a system block uses "S".
        return "T";
    }

    /**
     * The code and expiration elements are written only when non-null. The expiration is formatted
     * by DataTypeConverter.formatTimestamp.
     */
    public static void JiBX_sendAlertToECM_marshal_2_0(final TransactionBlock transactionBlock, final MarshallingContext ctx)
        throws JiBXException{
        ctx.pushObject( transactionBlock );
        MarshallingContext cfactory = ctx;
        if (transactionBlock.getCode()!=null)
           cfactory = cfactory.element(3,"transactionBlock", transactionBlock.getCode());
         
        if (transactionBlock.getExpirationDateTime()!=null)
           cfactory.element(3,"transactionBlockExpiration", DataTypeConverter.formatTimestamp(transactionBlock.getExpirationDateTime()));
       ctx.popObject();
    }
    
    
}
