/*
 * Writes a RootElementContainer as the getNewAlertsResponse root element, and the shared
 * JiBX_sendAutoFulfillmentsResponseMungeAdapter fills in its content between a namespace push and
 * pop.
 */
package com.ralnoro.finserv.creditfraud.ivr.oxm;

import com.ralnoro.finserv.creditfraud.ivr.oxm.util.RootElementContainer;

public class JiBX_getNewAlertsResponseRootElementContainer_access implements org.jibx.runtime.IMarshaller {
    
    public final void marshal(Object obj, org.jibx.runtime.IMarshallingContext mctx)
        throws org.jibx.runtime.JiBXException {
        // Pushing this factory's namespace table first makes index 3 below resolve to its fourth
        // entry, which the start tag declares as the default namespace with the "" prefix; the pop
        // at the end must match this push.
        mctx.pushNamespaces("com.ralnoro.finserv.creditfraud.ivr.oxm.JiBX_getNewAlertsResponseFactory");
        RootElementContainer typedValue = (RootElementContainer)obj;
        ((org.jibx.runtime.impl.MarshallingContext)mctx).startTagNamespaces(3, "getNewAlertsResponse", new int[] { 3 }, new String[] { "" }).closeStartContent();
        JiBX_sendAutoFulfillmentsResponseMungeAdapter.JiBX_sendAutoFulfillmentsResponse_marshal_1_1(typedValue, (org.jibx.runtime.impl.MarshallingContext)mctx);
        ((org.jibx.runtime.impl.MarshallingContext)mctx).endTag(3, "getNewAlertsResponse");
        mctx.popNamespaces();
    }
    
    public final boolean isExtension(String uri) {
        if (!uri.equals("com.ralnoro.finserv.creditfraud.ivr.oxm.util.RootElementContainer")) {
            return false;
        }
        return true;
    }
}
