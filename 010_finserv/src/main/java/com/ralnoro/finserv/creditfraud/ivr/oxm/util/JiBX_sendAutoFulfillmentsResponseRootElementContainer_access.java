/*
 * Writes a RootElementContainer as the sendAutoFulfillmentsResponse root element, under the
 * namespace table of the matching binding factory. The element body comes from the container's
 * static method, which passes its children map to the marshaller registered as java.util.Map-0.
 * Only that map is written, not the container's alerts list.
 */
package com.ralnoro.finserv.creditfraud.ivr.oxm.util;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;

/**
 * Auto-generated marshaller code for binding access to template object.
 */
public class JiBX_sendAutoFulfillmentsResponseRootElementContainer_access implements IMarshaller
{
    /* (non-Javadoc)
     * @see org.jibx.runtime.IMarshaller#marshal(java.lang.Object, org.jibx.runtime.IMarshallingContext)
     */
    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        ictx.pushNamespaces("com.ralnoro.finserv.creditfraud.ivr.oxm.JiBX_sendAutoFulfillmentsResponseFactory");
        RootElementContainer _obj = (RootElementContainer)obj;
        ((MarshallingContext)ictx).startTagNamespaces(3,
            "sendAutoFulfillmentsResponse", new int[] {3}, new String[] {""});
        ((MarshallingContext)ictx).closeStartContent();
        RootElementContainer.JiBX_sendAutoFulfillmentsResponse_marshal_1_0(_obj, (MarshallingContext)ictx);
        ((MarshallingContext)ictx).endTag(3, "sendAutoFulfillmentsResponse");
        // Restores the namespace table that was active before this call, so the caller's later
        // output is unaffected.
        ictx.popNamespaces();
    }
    
    /* (non-Javadoc)
     * @see org.jibx.runtime.IMarshaller#isExtension(java.lang.String)
     */
    public final boolean isExtension(String uri) {
        // Only the exact RootElementContainer class name counts as an extension.
        if (!uri.equals("com.ralnoro.finserv.creditfraud.ivr.oxm.util.RootElementContainer")) return false;
        return true;
    }
}
