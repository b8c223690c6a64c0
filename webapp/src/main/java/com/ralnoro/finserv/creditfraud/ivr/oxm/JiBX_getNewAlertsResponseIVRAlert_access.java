/*
 * Writes one IVRAlert as an alert element: marshal opens the tag in namespace index 3 of the
 * getNewAlertsResponse factory, hands the element body to a static method on
 * JiBX_sendAutoFulfillmentsResponseMungeAdapter, then closes the tag.
 */
package com.ralnoro.finserv.creditfraud.ivr.oxm;

import com.ralnoro.finserv.creditfraud.ivr.domain.IVRAlert;

public class JiBX_getNewAlertsResponseIVRAlert_access implements org.jibx.runtime.IMarshaller {
    
    public final void marshal(Object obj, org.jibx.runtime.IMarshallingContext mctx)
        throws org.jibx.runtime.JiBXException {
        mctx.pushNamespaces("com.ralnoro.finserv.creditfraud.ivr.oxm.JiBX_getNewAlertsResponseFactory");
        IVRAlert typedValue = (IVRAlert)obj;
        ((org.jibx.runtime.impl.MarshallingContext)mctx).startTagNamespaces(3, "alert", new int[] { 3 }, new String[] { "" }).closeStartContent();
        JiBX_sendAutoFulfillmentsResponseMungeAdapter.JiBX_getAlertsResponse_marshal_1_11(typedValue, (org.jibx.runtime.impl.MarshallingContext)mctx);
        ((org.jibx.runtime.impl.MarshallingContext)mctx).endTag(3, "alert");
        mctx.popNamespaces();
    }
    
    public final boolean isExtension(String uri) {
        // True only for the exact IVRAlert class name string; any other string, including a
        // subclass name, gives false.
        if (!uri.equals("com.ralnoro.finserv.creditfraud.ivr.domain.IVRAlert")) {
            return false;
        }
        return true;
    }
}
