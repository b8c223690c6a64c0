/*
 * Writes an UpdateAlertResponse as an alert element through JiBX. marshal opens the binding
 * factory's namespace set, writes the start tag, and lets the adapter's static method write the
 * element's content. It then closes the tag and restores the earlier namespaces.
 */
package com.ralnoro.finserv.creditfraud.ivr.oxm;

import com.ralnoro.finserv.creditfraud.ivr.oxm.util.UpdateAlertResponse;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;

/**
 * JiBX marshaller class.
 */
public class JiBX_updateAlertsResponseUpdateAlertResponse_access implements
		IMarshaller
{
	public final void marshal(Object obj, IMarshallingContext ictx)
			throws JiBXException
	{ // begin marshal
		ictx.pushNamespaces(
				"com.ralnoro.finserv.creditfraud.ivr.oxm.JiBX_updateAlertsResponseFactory");
		UpdateAlertResponse tObj = (UpdateAlertResponse) obj;
		MarshallingContext ctx = (MarshallingContext) ictx;
		// Index 3 names the element's namespace and is declared here with an empty prefix, so it
		// becomes the default namespace for the content.
		ctx.startTagNamespaces(3, "alert", new int[] { 3 }, new String[] { "" })
				.closeStartContent();
		JiBX_sendAutoFulfillmentsResponseMungeAdapter
				.JiBX_updateAlertsResponse_marshal_1_16(tObj, ctx);
		ctx.endTag(3, "alert");
		// Pairs with the push above; without it, later marshalling would still see this binding's
		// namespaces.
		ictx.popNamespaces();
	} // end marshal

	public final boolean isExtension(String uri)
	{
		// Only the exact class name of UpdateAlertResponse counts as an extension; any other name
		// returns false.
		if (!uri.equals(
				"com.ralnoro.finserv.creditfraud.ivr.oxm.util.UpdateAlertResponse"))
			return false;
		return true;
	}
}
