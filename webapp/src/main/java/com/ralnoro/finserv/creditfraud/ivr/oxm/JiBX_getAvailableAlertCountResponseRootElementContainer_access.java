/*
 * Writes a RootElementContainer as the getAvailableAlertCountResponse document element, with its
 * body produced by the adapter method shared with the other response containers.
 */
package com.ralnoro.finserv.creditfraud.ivr.oxm;

import com.ralnoro.finserv.creditfraud.ivr.oxm.util.RootElementContainer;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;

public class JiBX_getAvailableAlertCountResponseRootElementContainer_access
    implements IMarshaller
{

    public final void marshal(Object obj, IMarshallingContext ictx)
        throws JiBXException
    {
        // Pushing this factory's table before the start tag makes index 3 resolve to its fourth
        // URI, declared as the default namespace. The pop after endTag returns the caller's table,
        // so the push and pop must stay paired.
        ictx.pushNamespaces("com.ralnoro.finserv.creditfraud.ivr.oxm.JiBX_getAvailableAlertCountResponseFactory");
        RootElementContainer inv = (RootElementContainer)obj;
        ((MarshallingContext)ictx).startTagNamespaces(3, "getAvailableAlertCountResponse", new int[] {
            3
        }, new String[] {
            ""
        }).closeStartContent();
        JiBX_sendAutoFulfillmentsResponseMungeAdapter.JiBX_sendAutoFulfillmentsResponse_marshal_1_1(inv, (MarshallingContext)ictx);
        ((MarshallingContext)ictx).endTag(3, "getAvailableAlertCountResponse");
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
