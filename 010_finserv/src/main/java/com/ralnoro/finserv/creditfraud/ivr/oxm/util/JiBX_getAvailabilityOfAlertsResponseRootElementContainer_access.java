/*
 * Writes a RootElementContainer as the getAvailabilityOfAlertsResponse root element, inside the
 * namespaces of that response's factory. The start tag declares namespace index 3 on the default
 * prefix. The container's static method fills in the content, and the end tag is written before
 * the namespaces are popped.
 */
package com.ralnoro.finserv.creditfraud.ivr.oxm.util;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;

/**
 * JiBX binding class for providing access to the getAvailabilityOfAlertsResponse 
 * properties and elements hierarchy during marshal operations.
 */
public class JiBX_getAvailabilityOfAlertsResponseRootElementContainer_access implements IMarshaller {

    public JiBX_getAvailabilityOfAlertsResponseRootElementContainer_access() {
    }

    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        ictx.pushNamespaces("com.ralnoro.finserv.creditfraud.ivr.oxm.JiBX_getAvailabilityOfAlertsResponseFactory");
        RootElementContainer child = (RootElementContainer)obj;
        ((MarshallingContext)ictx).startTagNamespaces(3,
                "getAvailabilityOfAlertsResponse", new int[] { 3 },
                new String[] { "" }).closeStartContent();
        RootElementContainer.JiBX_sendAutoFulfillmentsResponse_marshal_1_0(child,
                (MarshallingContext)ictx);
        ((MarshallingContext)ictx).endTag(3, "getAvailabilityOfAlertsResponse");
        // Pairs with the push at the top of the method; if the content call throws, control leaves
        // before this pop.
        ictx.popNamespaces();
    }

    public final boolean isExtension(String s) {
        // Only the exact RootElementContainer class name gives true; any other name, a subclass
        // name included, gives false.
        if (!s.equals("com.ralnoro.finserv.creditfraud.ivr.oxm.util.RootElementContainer"))
            return false;
        else
            return true;
    }
}
