/*
 * Writes an AlertIssue as an alertIssue element. It switches to the getAlertsResponse factory's
 * namespace table, opens the element, passes the body to a static method on
 * JiBX_sendAutoFulfillmentsResponseMungeAdapter, then closes the element and restores the previous
 * namespaces.
 */
package com.ralnoro.finserv.creditfraud.ivr.oxm;

import com.ralnoro.finserv.creditfraud.ivr.oxm.util.AlertIssue;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;

public class JiBX_getAlertsResponseAlertIssue_access
    implements IMarshaller
{

    public final void marshal(Object obj, IMarshallingContext ictx)
        throws JiBXException
    {
        // This push has to come before the start tag so that namespace index 3 resolves against
        // this factory's URI table. The popNamespaces call after endTag undoes it.
        ictx.pushNamespaces("com.ralnoro.finserv.creditfraud.ivr.oxm.JiBX_getAlertsResponseFactory");
        AlertIssue inv = (AlertIssue)obj;
        ((MarshallingContext)ictx).startTagNamespaces(3, "alertIssue", new int[] {
            3
        }, new String[] {
            ""
        }).closeStartContent();
        JiBX_sendAutoFulfillmentsResponseMungeAdapter.JiBX_getAlertsResponse_marshal_1_12(inv, (MarshallingContext)ictx);
        ((MarshallingContext)ictx).endTag(3, "alertIssue");
        ictx.popNamespaces();
    }

    public final boolean isExtension(String uri)
    {
        // Returns true only for the exact AlertIssue class name. A null uri throws
        // NullPointerException.
        if(!uri.equals("com.ralnoro.finserv.creditfraud.ivr.oxm.util.AlertIssue"))
            return false;
        else
            return true;
    }
}
