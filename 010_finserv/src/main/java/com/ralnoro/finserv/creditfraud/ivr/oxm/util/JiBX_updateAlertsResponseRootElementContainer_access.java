/*
 * Writes a RootElementContainer as the updateAlertsResponse root element, under the update-alerts
 * binding factory's namespace table. The same static method used for sendAutoFulfillmentsResponse
 * fills the body. The result is that both root elements carry the same content: the container's
 * children map, written by the java.util.Map-0 marshaller.
 */
package com.ralnoro.finserv.creditfraud.ivr.oxm.util;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;

/**
 * Auto-generated marshaller code for binding access to template object.
 */
public class JiBX_updateAlertsResponseRootElementContainer_access implements IMarshaller
{
    /* (non-Javadoc)
     * @see org.jibx.runtime.IMarshaller#marshal(java.lang.Object, org.jibx.runtime.IMarshallingContext)
     */
    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        ictx.pushNamespaces("com.ralnoro.finserv.creditfraud.ivr.oxm.JiBX_updateAlertsResponseFactory");
        RootElementContainer _obj = (RootElementContainer)obj;
        ((MarshallingContext)ictx).startTagNamespaces(3,
            "updateAlertsResponse", new int[] {3}, new String[] {""});
        ((MarshallingContext)ictx).closeStartContent();
        // The body comes only from the children map, so entries must be added with addChild before
        // marshalling.
        RootElementContainer.JiBX_sendAutoFulfillmentsResponse_marshal_1_0(_obj, (MarshallingContext)ictx);
        ((MarshallingContext)ictx).endTag(3, "updateAlertsResponse");
        ictx.popNamespaces();
    }
    
    /* (non-Javadoc)
     * @see org.jibx.runtime.IMarshaller#isExtension(java.lang.String)
     */
    public final boolean isExtension(String uri) {
        // A null uri throws NullPointerException, and any other name returns false.
        if (!uri.equals("com.ralnoro.finserv.creditfraud.ivr.oxm.util.RootElementContainer")) return false;
        return true;
    }
}
