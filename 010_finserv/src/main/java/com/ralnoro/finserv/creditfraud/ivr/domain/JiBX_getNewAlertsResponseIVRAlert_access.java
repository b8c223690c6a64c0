/*
 * Marshals an IVRAlert for the new-alerts response. It differs from the alerts-response marshaller
 * only in the binding namespaces it pushes. It reuses IVRAlert's alerts-response content method,
 * so new-alert entries carry the same elements inside their alert element.
 */
package com.ralnoro.finserv.creditfraud.ivr.domain;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;

public class JiBX_getNewAlertsResponseIVRAlert_access implements IMarshaller {

    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        ictx.pushNamespaces("com.ralnoro.finserv.creditfraud.ivr.oxm.JiBX_getNewAlertsResponseFactory");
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
