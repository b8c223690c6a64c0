/*
 * Writes an IVRAlert as an alert element under the getAlertsResponse namespace table. The element
 * body comes from
 * JiBX_sendAutoFulfillmentsResponseMungeAdapter.JiBX_getAlertsResponse_marshal_1_11.
 */
package com.ralnoro.finserv.creditfraud.ivr.oxm;

import com.ralnoro.finserv.creditfraud.ivr.domain.IVRAlert;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;

public class JiBX_getAlertsResponseIVRAlert_access
    implements IMarshaller
{

    public final void marshal(Object obj, IMarshallingContext ictx)
        throws JiBXException
    {
        // The push comes before the tag is opened so that index 3 in startTagNamespaces names this
        // factory's fourth URI, declared as the default namespace by the empty prefix. The pop
        // after endTag restores the caller's table.
        ictx.pushNamespaces("com.ralnoro.finserv.creditfraud.ivr.oxm.JiBX_getAlertsResponseFactory");
        IVRAlert inv = (IVRAlert)obj;
        ((MarshallingContext)ictx).startTagNamespaces(3, "alert", new int[] {
            3
        }, new String[] {
            ""
        }).closeStartContent();
        JiBX_sendAutoFulfillmentsResponseMungeAdapter.JiBX_getAlertsResponse_marshal_1_11(inv, (MarshallingContext)ictx);
        ((MarshallingContext)ictx).endTag(3, "alert");
        ictx.popNamespaces();
    }

    public final boolean isExtension(String uri)
    {
        // Returns true only for the exact IVRAlert class name.
        if(!uri.equals("com.ralnoro.finserv.creditfraud.ivr.domain.IVRAlert"))
            return false;
        else
            return true;
    }
}
