/*
 * Works like the other root-container marshallers, but the element is getVersionResponse and its
 * namespaces come from JiBX_getVersionResponseFactory; the body is written by the same
 * sendAutoFulfillmentsResponse_marshal_1_1 method.
 */
package com.ralnoro.finserv.creditfraud.ivr.oxm;

import com.ralnoro.finserv.creditfraud.ivr.oxm.util.RootElementContainer;

public class JiBX_getVersionResponseRootElementContainer_access implements org.jibx.runtime.IMarshaller {
    
    public final void marshal(Object obj, org.jibx.runtime.IMarshallingContext mctx)
        throws org.jibx.runtime.JiBXException {
        mctx.pushNamespaces("com.ralnoro.finserv.creditfraud.ivr.oxm.JiBX_getVersionResponseFactory");
        RootElementContainer typedValue = (RootElementContainer)obj;
        ((org.jibx.runtime.impl.MarshallingContext)mctx).startTagNamespaces(3, "getVersionResponse", new int[] { 3 }, new String[] { "" }).closeStartContent();
        // closeStartContent has already ended the start tag, so the delegate can only add child
        // content to getVersionResponse, not attributes.
        JiBX_sendAutoFulfillmentsResponseMungeAdapter.JiBX_sendAutoFulfillmentsResponse_marshal_1_1(typedValue, (org.jibx.runtime.impl.MarshallingContext)mctx);
        ((org.jibx.runtime.impl.MarshallingContext)mctx).endTag(3, "getVersionResponse");
        mctx.popNamespaces();
    }
    
    public final boolean isExtension(String uri) {
        // Exact-match test on the RootElementContainer class name.
        if (!uri.equals("com.ralnoro.finserv.creditfraud.ivr.oxm.util.RootElementContainer")) {
            return false;
        }
        return true;
    }
}
