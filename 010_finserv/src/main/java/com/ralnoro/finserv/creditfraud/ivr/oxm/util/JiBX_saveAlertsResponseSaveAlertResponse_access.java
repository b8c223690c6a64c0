/*
 * Writes a SaveAlertResponse as an alert element. The alert tag is opened under the namespace
 * table of the save-alerts binding factory, and the child elements come from SaveAlertResponse's
 * static marshal method. The tag is then closed and the earlier namespaces are restored.
 */
package com.ralnoro.finserv.creditfraud.ivr.oxm.util;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;

/**
 * Auto-generated marshaller code for binding access to template object.
 */
public class JiBX_saveAlertsResponseSaveAlertResponse_access implements IMarshaller
{
    /* (non-Javadoc)
     * @see org.jibx.runtime.IMarshaller#marshal(java.lang.Object, org.jibx.runtime.IMarshallingContext)
     */
    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        // This push must come before the start tag, and its pop must follow the end tag, so that
        // the indexes used in between resolve against this factory's table.
        ictx.pushNamespaces("com.ralnoro.finserv.creditfraud.ivr.oxm.JiBX_saveAlertsResponseFactory");
        SaveAlertResponse _obj = (SaveAlertResponse)obj;
        ((MarshallingContext)ictx).startTagNamespaces(3, "alert", new int[] {3}, new String[] {""});
        ((MarshallingContext)ictx).closeStartContent();
        SaveAlertResponse.JiBX_saveAlertsResponse_marshal_1_0(_obj, (MarshallingContext)ictx);
        ((MarshallingContext)ictx).endTag(3, "alert");
        ictx.popNamespaces();
    }
    
    /* (non-Javadoc)
     * @see org.jibx.runtime.IMarshaller#isExtension(java.lang.String)
     */
    public final boolean isExtension(String uri) {
        // Only this exact class name is accepted. A null uri throws NullPointerException.
        if (!uri.equals("com.ralnoro.finserv.creditfraud.ivr.oxm.util.SaveAlertResponse")) return false;
        return true;
    }
}
