/*
 * Marshals an UpdateAlertResponse as an alert element. marshal pushes the updateAlertsResponse
 * factory's namespaces and opens alert with namespace 3 as the default. It then hands the body to
 * JiBX_updateAlertsResponse_marshal_1_18, closes the element and pops the namespaces, so each push
 * is matched by a pop.
 */
package com.ralnoro.finserv.creditfraud.ivr.oxm;

import com.ralnoro.finserv.creditfraud.ivr.oxm.util.UpdateAlertResponse;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;

/**
 * Marshaller extension for type UpdateAlertResponse.
 */
public class JiBX_updateAlertsResponseUpdateAlertResponse_access implements IMarshaller
{

    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        ictx.pushNamespaces("com.ralnoro.finserv.creditfraud.ivr.oxm.JiBX_updateAlertsResponseFactory");
        // The object must be an UpdateAlertResponse, or the cast throws ClassCastException before
        // any output is written.
        UpdateAlertResponse response = (UpdateAlertResponse)obj;
        ((MarshallingContext)ictx).startTagNamespaces(3, "alert", new int[] {3}, new String[] {""}).closeStartContent();
        JiBX_sendAutoFulfillmentsResponseMungeAdapter.JiBX_updateAlertsResponse_marshal_1_18(response, (MarshallingContext)ictx);
        ((MarshallingContext)ictx).endTag(3, "alert");
        ictx.popNamespaces();
    }

    public final boolean isExtension(String mapping) {
        // Claims the mapping only for the exact UpdateAlertResponse class name. A null mapping
        // throws NullPointerException from equals.
        if(!mapping.equals("com.ralnoro.finserv.creditfraud.ivr.oxm.util.UpdateAlertResponse")) return false;
        else return true;
    }

}
