/*
 * Marshals a RootElementContainer as the saveAlertsResponse element in the
 * JiBX_saveAlertsResponseFactory namespaces, and the shared MungeAdapter method writes the element
 * content.
 */
package com.ralnoro.finserv.creditfraud.ivr.oxm;

import com.ralnoro.finserv.creditfraud.ivr.oxm.util.RootElementContainer;

public class JiBX_saveAlertsResponseRootElementContainer_access implements org.jibx.runtime.IMarshaller {
    
    public final void marshal(Object obj, org.jibx.runtime.IMarshallingContext mctx)
        throws org.jibx.runtime.JiBXException {
        mctx.pushNamespaces("com.ralnoro.finserv.creditfraud.ivr.oxm.JiBX_saveAlertsResponseFactory");
        // An argument of any other type throws ClassCastException here, after the push above and
        // before any tag is written, so the pop below is skipped.
        RootElementContainer typedValue = (RootElementContainer)obj;
        ((org.jibx.runtime.impl.MarshallingContext)mctx).startTagNamespaces(3, "saveAlertsResponse", new int[] { 3 }, new String[] { "" }).closeStartContent();
        JiBX_sendAutoFulfillmentsResponseMungeAdapter.JiBX_sendAutoFulfillmentsResponse_marshal_1_1(typedValue, (org.jibx.runtime.impl.MarshallingContext)mctx);
        ((org.jibx.runtime.impl.MarshallingContext)mctx).endTag(3, "saveAlertsResponse");
        // popNamespaces restores the namespace set that was in effect before this call.
        mctx.popNamespaces();
    }
    
    public final boolean isExtension(String uri) {
        if (!uri.equals("com.ralnoro.finserv.creditfraud.ivr.oxm.util.RootElementContainer")) {
            return false;
        }
        return true;
    }
}
