/*
 * Writes an UpdateAlertResponse as an alert element, using the update-alerts binding factory's
 * namespace table. The object's own static marshal method supplies id, available, status and the
 * optional error text between the start and end tags. The pushed namespaces are popped afterwards.
 */
package com.ralnoro.finserv.creditfraud.ivr.oxm.util;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;

/**
 * Auto-generated marshaller code for binding access to template object.
 */
public class JiBX_updateAlertsResponseUpdateAlertResponse_access implements IMarshaller
{
    /* (non-Javadoc)
     * @see org.jibx.runtime.IMarshaller#marshal(java.lang.Object, org.jibx.runtime.IMarshallingContext)
     */
    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        ictx.pushNamespaces("com.ralnoro.finserv.creditfraud.ivr.oxm.JiBX_updateAlertsResponseFactory");
        UpdateAlertResponse _obj = (UpdateAlertResponse)obj;
        ((MarshallingContext)ictx).startTagNamespaces(3, "alert", new int[] {3}, new String[] {""});
        ((MarshallingContext)ictx).closeStartContent();
        // Writes the children only after closeStartContent has finished the start tag.
        UpdateAlertResponse.JiBX_updateAlertsResponse_marshal_1_0(_obj, (MarshallingContext)ictx);
        ((MarshallingContext)ictx).endTag(3, "alert");
        ictx.popNamespaces();
    }
    
    /* (non-Javadoc)
     * @see org.jibx.runtime.IMarshaller#isExtension(java.lang.String)
     */
    public final boolean isExtension(String uri) {
        // Returns true only for the exact UpdateAlertResponse class name.
        if (!uri.equals("com.ralnoro.finserv.creditfraud.ivr.oxm.util.UpdateAlertResponse")) return false;
        return true;
    }
}
