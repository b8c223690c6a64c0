/*
 * Writes an IVRAlertAvailability as an alert element under the getAvailabilityOfAlertsResponse
 * namespace table. It delegates the body to JiBX_getAvailabilityOfAlertsResponse_marshal_1_13 on
 * the shared adapter class.
 */
package com.ralnoro.finserv.creditfraud.ivr.oxm;

import com.ralnoro.finserv.creditfraud.ivr.domain.IVRAlertAvailability;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;

public class JiBX_getAvailabilityOfAlertsResponseIVRAlertAvailability_access
    implements IMarshaller
{

    public final void marshal(Object obj, IMarshallingContext ictx)
        throws JiBXException
    {
        // Selecting this factory's table first makes index 3 in the start tag refer to its fourth
        // URI. popNamespaces must follow endTag so the enclosing element's table comes back.
        ictx.pushNamespaces("com.ralnoro.finserv.creditfraud.ivr.oxm.JiBX_getAvailabilityOfAlertsResponseFactory");
        IVRAlertAvailability inv = (IVRAlertAvailability)obj;
        ((MarshallingContext)ictx).startTagNamespaces(3, "alert", new int[] {
            3
        }, new String[] {
            ""
        }).closeStartContent();
        JiBX_sendAutoFulfillmentsResponseMungeAdapter.JiBX_getAvailabilityOfAlertsResponse_marshal_1_13(inv, (MarshallingContext)ictx);
        ((MarshallingContext)ictx).endTag(3, "alert");
        ictx.popNamespaces();
    }

    public final boolean isExtension(String uri)
    {
        // Returns true only for the exact IVRAlertAvailability class name. A null uri throws
        // NullPointerException.
        if(!uri.equals("com.ralnoro.finserv.creditfraud.ivr.domain.IVRAlertAvailability"))
            return false;
        else
            return true;
    }
}
