/*
 * Writes a SaveAlertResponse as an alert element under the saveAlertsResponse binding, and
 * JiBX_saveAlertsResponse_marshal_1_17 on the MungeAdapter writes the element body. In the
 * factory's tables this marshaller sits at index 5, paired with the alert element name and the
 * SaveAlertResponse class.
 */
package com.ralnoro.finserv.creditfraud.ivr.oxm;

import com.ralnoro.finserv.creditfraud.ivr.oxm.util.SaveAlertResponse;

public class JiBX_saveAlertsResponseSaveAlertResponse_access implements org.jibx.runtime.IMarshaller {
    
    public final void marshal(Object obj, org.jibx.runtime.IMarshallingContext mctx)
        throws org.jibx.runtime.JiBXException {
        mctx.pushNamespaces("com.ralnoro.finserv.creditfraud.ivr.oxm.JiBX_saveAlertsResponseFactory");
        SaveAlertResponse typedValue = (SaveAlertResponse)obj;
        ((org.jibx.runtime.impl.MarshallingContext)mctx).startTagNamespaces(3, "alert", new int[] { 3 }, new String[] { "" }).closeStartContent();
        JiBX_sendAutoFulfillmentsResponseMungeAdapter.JiBX_saveAlertsResponse_marshal_1_17(typedValue, (org.jibx.runtime.impl.MarshallingContext)mctx);
        ((org.jibx.runtime.impl.MarshallingContext)mctx).endTag(3, "alert");
        mctx.popNamespaces();
    }
    
    public final boolean isExtension(String uri) {
        // Returns true only for the SaveAlertResponse class name.
        if (!uri.equals("com.ralnoro.finserv.creditfraud.ivr.oxm.util.SaveAlertResponse")) {
            return false;
        }
        return true;
    }
}
