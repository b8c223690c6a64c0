/*
 * Marshals an IVRAlert for the alerts response. Inside that binding's namespaces it opens an alert
 * element declaring namespace index 3, writes the content through IVRAlert's static method, closes
 * the element and restores the namespaces. isExtension matches only the exact IVRAlert class name.
 */
package com.ralnoro.finserv.creditfraud.ivr.domain;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;

public class JiBX_getAlertsResponseIVRAlert_access implements IMarshaller {

    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        ictx.pushNamespaces("com.ralnoro.finserv.creditfraud.ivr.oxm.JiBX_getAlertsResponseFactory");
        IVRAlert src = (IVRAlert) obj;
        MarshallingContext ctx = (MarshallingContext) ictx;
        ctx.startTagNamespaces(3,"alert",new int[]{3},new String[]{ "" }).closeStartContent();
        IVRAlert.JiBX_getAlertsResponse_marshal_1_0(src,ctx);
        ctx.endTag(3,"alert");
        ictx.popNamespaces();
    }

    public final boolean isExtension(String type) {
        return type.equals("com.ralnoro.finserv.creditfraud.ivr.domain.IVRAlert");
    }

}
