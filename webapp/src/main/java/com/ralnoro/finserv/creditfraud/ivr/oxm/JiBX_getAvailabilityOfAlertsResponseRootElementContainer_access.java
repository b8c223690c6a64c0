/*
 * Writes a RootElementContainer as the getAvailabilityOfAlertsResponse document element. It pushes
 * the namespace table of JiBX_getAvailabilityOfAlertsResponseFactory, opens the element in the
 * default namespace, writes the container's content, then closes the element and pops the table.
 */
package com.ralnoro.finserv.creditfraud.ivr.oxm;

import com.ralnoro.finserv.creditfraud.ivr.oxm.util.RootElementContainer;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;

public class JiBX_getAvailabilityOfAlertsResponseRootElementContainer_access
    implements IMarshaller
{

    public final void marshal(Object obj, IMarshallingContext ictx)
        throws JiBXException
    {
        ictx.pushNamespaces("com.ralnoro.finserv.creditfraud.ivr.oxm.JiBX_getAvailabilityOfAlertsResponseFactory");
        RootElementContainer inv = (RootElementContainer)obj;
        ((MarshallingContext)ictx).startTagNamespaces(3, "getAvailabilityOfAlertsResponse", new int[] {
            3
        }, new String[] {
            ""
        }).closeStartContent();
        // This is the same body method the getAlertsResponse and getAvailableAlertCountResponse
        // containers call. Changing it alters all three responses, not just this one.
        JiBX_sendAutoFulfillmentsResponseMungeAdapter.JiBX_sendAutoFulfillmentsResponse_marshal_1_1(inv, (MarshallingContext)ictx);
        ((MarshallingContext)ictx).endTag(3, "getAvailabilityOfAlertsResponse");
        ictx.popNamespaces();
    }

    public final boolean isExtension(String uri)
    {
        if(!uri.equals("com.ralnoro.finserv.creditfraud.ivr.oxm.util.RootElementContainer"))
            return false;
        else
            return true;
    }
}
