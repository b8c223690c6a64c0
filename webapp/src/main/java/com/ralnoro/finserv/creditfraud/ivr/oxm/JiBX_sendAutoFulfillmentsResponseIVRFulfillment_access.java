/*
 * Marshals an IVRFulfillment as an alert element for the sendAutoFulfillmentsResponse binding,
 * whose namespace at index 3 differs from the IVR bindings' one;
 * JiBX_sendAutoFulfillmentsResponse_marshal_1_0 writes the content.
 */
package com.ralnoro.finserv.creditfraud.ivr.oxm;

import com.ralnoro.finserv.creditfraud.ivr.domain.IVRFulfillment;

public class JiBX_sendAutoFulfillmentsResponseIVRFulfillment_access implements org.jibx.runtime.IMarshaller {
    
    public final void marshal(Object obj, org.jibx.runtime.IMarshallingContext mctx)
        throws org.jibx.runtime.JiBXException {
        mctx.pushNamespaces("com.ralnoro.finserv.creditfraud.ivr.oxm.JiBX_sendAutoFulfillmentsResponseFactory");
        IVRFulfillment typedValue = (IVRFulfillment)obj;
        ((org.jibx.runtime.impl.MarshallingContext)mctx).startTagNamespaces(3, "alert", new int[] { 3 }, new String[] { "" }).closeStartContent();
        JiBX_sendAutoFulfillmentsResponseMungeAdapter.JiBX_sendAutoFulfillmentsResponse_marshal_1_0(typedValue, (org.jibx.runtime.impl.MarshallingContext)mctx);
        ((org.jibx.runtime.impl.MarshallingContext)mctx).endTag(3, "alert");
        mctx.popNamespaces();
    }
    
    public final boolean isExtension(String uri) {
        if (!uri.equals("com.ralnoro.finserv.creditfraud.ivr.domain.IVRFulfillment")) {
            return false;
        }
        return true;
    }
}
