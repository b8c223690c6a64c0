/*
 * Writes an IVRFulfillment as an alert element. It pushes the namespace set of the
 * sendAutoFulfillmentsResponse factory, wraps the object's own content writer in alert start and
 * end tags, and then pops the namespaces again.
 */
package com.ralnoro.finserv.creditfraud.ivr.domain;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;

public class JiBX_sendAutoFulfillmentsResponseIVRFulfillment_access implements IMarshaller
{
    
    //  Standard marshal method.
    
    public final void marshal(Object obj, IMarshallingContext mctx) throws JiBXException {
        
        mctx.pushNamespaces("com.ralnoro.finserv.creditfraud.ivr.oxm.JiBX_sendAutoFulfillmentsResponseFactory");
        IVRFulfillment target = (IVRFulfillment) obj;
        MarshallingContext ictx = (MarshallingContext) mctx;
        // Opens alert in namespace index 3 and declares that namespace with the empty prefix,
        // making it the default namespace. The element has no attributes, so the start tag is
        // closed at once.
        ictx.startTagNamespaces(3, "alert", new int[] { 3 }, new String[] { "" }).closeStartContent();
        IVRFulfillment.JiBX_sendAutoFulfillmentsResponse_marshal_1_0(target, ictx);
        ictx.endTag(3, "alert");
        // Pairs with the push at the start, so enclosing output goes back to its own namespace
        // set.
        mctx.popNamespaces();
    }

    //  Standard isExtension method.
    
    public final boolean isExtension(String mapName) {
        // Returns true only for the IVRFulfillment mapping name. The double negation is the same
        // as a plain equals.
        return !(!mapName.equals("com.ralnoro.finserv.creditfraud.ivr.domain.IVRFulfillment"));
    }
}
