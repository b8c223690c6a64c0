/*
 * Writes one AlertIssue as an alertIssue element. It pushes the named factory's namespaces and
 * opens the tag with namespace index 3 declared under the empty prefix. AlertIssue then writes the
 * id and message children, and the tag is closed before the namespaces are popped.
 */
package com.ralnoro.finserv.creditfraud.ivr.oxm.util;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;

public class JiBX_getAlertsResponseAlertIssue_access implements IMarshaller {

	public JiBX_getAlertsResponseAlertIssue_access()
	{
	}

	public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException
	{
		ictx.pushNamespaces("com.ralnoro.finserv.creditfraud.ivr.oxm.JiBX_getAlertsResponseFactory");
		AlertIssue child = (AlertIssue)obj;
		((MarshallingContext)ictx).startTagNamespaces(3, "alertIssue", new int[] {
			3
		}, new String[] {
			""
		}).closeStartContent();
		AlertIssue.JiBX_getAlertsResponse_marshal_1_0(child, (MarshallingContext)ictx);
		((MarshallingContext)ictx).endTag(3, "alertIssue");
		ictx.popNamespaces();
	}

	public final boolean isExtension(String s)
	{
		// Only the exact AlertIssue class name gives true, so a subclass name gives false.
		if(!s.equals("com.ralnoro.finserv.creditfraud.ivr.oxm.util.AlertIssue"))
			return false;
		else
			return true;
	}
}
