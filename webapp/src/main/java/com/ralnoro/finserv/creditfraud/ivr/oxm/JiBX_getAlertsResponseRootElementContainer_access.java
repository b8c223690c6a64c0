/*
 * Writes a RootElementContainer as the getAlertsResponse document element. It pushes the namespace
 * table of JiBX_getAlertsResponseFactory, opens the element in the default namespace, writes its
 * body, then closes the tag and pops the table.
 */
package com.ralnoro.finserv.creditfraud.ivr.oxm;

import com.ralnoro.finserv.creditfraud.ivr.oxm.util.RootElementContainer;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;

public class JiBX_getAlertsResponseRootElementContainer_access
    implements IMarshaller
{

    public final void marshal(Object obj, IMarshallingContext ictx)
        throws JiBXException
    {
        ictx.pushNamespaces("com.ralnoro.finserv.creditfraud.ivr.oxm.JiBX_getAlertsResponseFactory");
        RootElementContainer inv = (RootElementContainer)obj;
        ((MarshallingContext)ictx).startTagNamespaces(3, "getAlertsResponse", new int[] {
            3
        }, new String[] {
            ""
        }).closeStartContent();
        // The other RootElementContainer marshallers call this same body method, so the only
        // differences between those responses are the wrapper element name and the namespace
        // table.
        JiBX_sendAutoFulfillmentsResponseMungeAdapter.JiBX_sendAutoFulfillmentsResponse_marshal_1_1(inv, (MarshallingContext)ictx);
        ((MarshallingContext)ictx).endTag(3, "getAlertsResponse");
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
