/*
 * Writes an ECMAlert as an "ecmi" root element, opening and closing the root tag around ECMAlert's
 * own static marshal method, which writes the body.
 */
package com.ralnoro.finserv.creditfraud.ecm.domain;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;

/**
 * JiBX-specific implementation class for marshalling instances of
 * the class com.ralnoro.finserv.creditfraud.ecm.domain.ECMAlert.
 */
public class JiBX_sendAlertToECMECMAlert_access implements IMarshaller
{
    public final void marshal(Object object, IMarshallingContext context) throws JiBXException
    {
        ECMAlert ecmAlert = (ECMAlert) object;
        
        // This namespace push must come before the first tag and be matched by the pop below, or
        // the context's namespace stack is left unbalanced.
        context.pushNamespaces("com.ralnoro.finserv.creditfraud.fcm.domain.JiBX_sendAlertToECMFactory");
        ((MarshallingContext)context).startTagNamespaces(3,"ecmi",
                                                         new int[]{3},
                                                         new String[]{""}).closeStartContent();

        // Transactions not already set are loaded here, so a service failure surfaces as
        // IllegalStateException.
        ECMAlert.JiBX_sendAlertToECM_marshal_1_0(ecmAlert, (MarshallingContext)context);
        ((MarshallingContext)context).endTag(3,"ecmi");
        context.popNamespaces();
    }

    public final boolean isExtension(String mapping)
    {
        // Only the exact ECMAlert mapping name matches.
        return mapping.equals("com.ralnoro.finserv.creditfraud.ecm.domain.ECMAlert");
    }
}
