/*
 * Writes a RootElementContainer as the getAlertsResponse root element. The getAlertsResponse
 * factory's namespaces are pushed, and the start tag opens with namespace index 3 on the default
 * prefix. The container's static method writes the content, and the tag is closed before the
 * namespaces are popped.
 */
package com.ralnoro.finserv.creditfraud.ivr.oxm.util;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;

/**
 * JiBX binding class for providing access to the getAlertsResponse 
 * properties and elements hierarchy during marshal operations.
 */
public class JiBX_getAlertsResponseRootElementContainer_access implements IMarshaller {

    public JiBX_getAlertsResponseRootElementContainer_access() {
    }

    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        ictx.pushNamespaces("com.ralnoro.finserv.creditfraud.ivr.oxm.JiBX_getAlertsResponseFactory");
        RootElementContainer child = (RootElementContainer)obj;
        ((MarshallingContext)ictx).startTagNamespaces(3, "getAlertsResponse",
                new int[] { 3 }, new String[] { "" }).closeStartContent();
        RootElementContainer.JiBX_sendAutoFulfillmentsResponse_marshal_1_0(child,
                (MarshallingContext)ictx);
        ((MarshallingContext)ictx).endTag(3, "getAlertsResponse");
        // Pairs with the push at the top of the method; an exception from the content call leaves
        // the method before this pop runs.
        ictx.popNamespaces();
    }

    public final boolean isExtension(String s) {
        // Answers true only for the exact RootElementContainer class name.
        if (!s.equals("com.ralnoro.finserv.creditfraud.ivr.oxm.util.RootElementContainer"))
            return false;
        else
            return true;
    }
}
