/*
 * Writes a RootElementContainer as the getVersionResponse root element, with the
 * getVersionResponse factory's namespaces pushed while it is written. The start tag declares
 * namespace index 3 on the default prefix. The container's static method writes the body before
 * the end tag.
 */
package com.ralnoro.finserv.creditfraud.ivr.oxm.util;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;

/**
 * JiBX binding class for providing access to the getVersionResponse 
 * properties and elements hierarchy during marshal operations.
 */
public class JiBX_getVersionResponseRootElementContainer_access implements IMarshaller {

    public JiBX_getVersionResponseRootElementContainer_access() {
    }

    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        ictx.pushNamespaces("com.ralnoro.finserv.creditfraud.ivr.oxm.JiBX_getVersionResponseFactory");
        RootElementContainer child = (RootElementContainer)obj;
        ((MarshallingContext)ictx).startTagNamespaces(3, "getVersionResponse",
                new int[] { 3 }, new String[] { "" }).closeStartContent();
        RootElementContainer.JiBX_sendAutoFulfillmentsResponse_marshal_1_0(child,
                (MarshallingContext)ictx);
        ((MarshallingContext)ictx).endTag(3, "getVersionResponse");
        // Pairs with the push at the top of the method; if the content call throws, this pop does
        // not run.
        ictx.popNamespaces();
    }

    public final boolean isExtension(String s) {
        // Gives true only for the exact RootElementContainer class name.
        if (!s.equals("com.ralnoro.finserv.creditfraud.ivr.oxm.util.RootElementContainer"))
            return false;
        else
            return true;
    }
}
