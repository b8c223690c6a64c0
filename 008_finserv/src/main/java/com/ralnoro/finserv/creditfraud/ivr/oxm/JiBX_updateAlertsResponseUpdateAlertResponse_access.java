/*
 * Writes an UpdateAlertResponse as one alert element for the updateAlertsResponse binding. It
 * pushes that factory's namespaces, opens the tag, lets marshal_1_15 in the munge adapter write
 * the children, closes the tag and pops the namespaces. isExtension returns true only for the
 * UpdateAlertResponse mapping name.
 */
package com.ralnoro.finserv.creditfraud.ivr.oxm;

import com.ralnoro.finserv.creditfraud.ivr.oxm.util.UpdateAlertResponse;

public class JiBX_updateAlertsResponseUpdateAlertResponse_access implements org.jibx.runtime.IMarshaller
{
	/**
	* {@inheritDoc}
	*/
	public final void marshal(Object a_object, org.jibx.runtime.IMarshallingContext a_context) throws org.jibx.runtime.JiBXException {
		// The pushNamespaces here and the popNamespaces at the end keep the context's namespace
		// stack balanced; the string must be the factory's class name.
		a_context.pushNamespaces("com.ralnoro.finserv.creditfraud.ivr.oxm.JiBX_updateAlertsResponseFactory");
		UpdateAlertResponse a_bean = (UpdateAlertResponse)a_object;
		((org.jibx.runtime.impl.MarshallingContext)a_context).startTagNamespaces(3, "alert", new int[]{3}, new String[]{""}).closeStartContent();
		JiBX_sendAutoFulfillmentsResponseMungeAdapter.JiBX_updateAlertsResponse_marshal_1_15(a_bean, (org.jibx.runtime.impl.MarshallingContext)a_context);
		((org.jibx.runtime.impl.MarshallingContext)a_context).endTag(3, "alert");
		a_context.popNamespaces();
	}
	/**
	* {@inheritDoc}
	*/
	public final boolean isExtension(String a_sMapping) {
		// The mapping name must match exactly, with case counted; any other name gives false.
		if(!a_sMapping.equals("com.ralnoro.finserv.creditfraud.ivr.oxm.util.UpdateAlertResponse")) {
			return false;
		}
		return true;
	}
}
