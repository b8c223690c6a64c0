/*
 * Marshals an IVRAlertAvailability for the availability-of-alerts response. Inside that binding's
 * namespaces it wraps the id and available elements in an alert element declaring namespace index
 * 3, then restores the namespaces. isExtension accepts only the exact IVRAlertAvailability class
 * name.
 */
package com.ralnoro.finserv.creditfraud.ivr.domain;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;

public class JiBX_getAvailabilityOfAlertsResponseIVRAlertAvailability_access implements IMarshaller {

    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        ictx.pushNamespaces("com.ralnoro.finserv.creditfraud.ivr.oxm.JiBX_getAvailabilityOfAlertsResponseFactory");
        IVRAlertAvailability src = (IVRAlertAvailability) obj;
        MarshallingContext ctx = (MarshallingContext) ictx;
        ctx.startTagNamespaces(3,"alert",new int[]{3},new String[]{ "" }).closeStartContent();
        IVRAlertAvailability.JiBX_getAvailabilityOfAlertsResponse_marshal_1_0(src,ctx);
        ctx.endTag(3,"alert");
        ictx.popNamespaces();
    }

    public final boolean isExtension(String type) {
        return type.equals("com.ralnoro.finserv.creditfraud.ivr.domain.IVRAlertAvailability");
    }

}
