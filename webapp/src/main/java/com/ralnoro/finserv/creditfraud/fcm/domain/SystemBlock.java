package com.ralnoro.finserv.creditfraud.fcm.domain;

import com.ralnoro.finserv.creditfraud.common.util.DataTypeConverter;

import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;

public class SystemBlock extends Block {
    
    @Override
    public String getType() {
        // "S" is the type code for a system block; a transaction block uses "T".
        return "S";
    }
    
    /**
     * Each element is written only when its value is non-null. If both are null, nothing is
     * emitted between push and pop.
     */
    public static void JiBX_sendAlertToECM_marshal_2_0(final SystemBlock systemBlock, final MarshallingContext ctx)
        throws JiBXException {
        ctx.pushObject( systemBlock );
        MarshallingContext cfactory = ctx;
        if (systemBlock.getCode()!=null)
           cfactory = cfactory.element(3,"systemBlock", systemBlock.getCode());
         
        if (systemBlock.getExpirationDateTime()!=null)
           cfactory.element(3,"systemBlockExpiration", DataTypeConverter.formatTimestamp(systemBlock.getExpirationDateTime()));
       ctx.popObject();
    }

}
