/*
 * Writes a RootElementContainer as the updateAlertsResponse root element, with the namespaces of
 * the updateAlertsResponse factory. The body goes through the same marshal_1_1 helper the
 * sendAutoFulfillmentsResponse root uses, so only the tag name and the namespace set differ
 * between the two roots.
 */
package com.ralnoro.finserv.creditfraud.ivr.oxm;

import com.ralnoro.finserv.creditfraud.ivr.oxm.util.RootElementContainer;

public class JiBX_updateAlertsResponseRootElementContainer_access implements org.jibx.runtime.IMarshaller
{
	/**
	* {@inheritDoc}
	*/
	public final void marshal(Object a_object, org.jibx.runtime.IMarshallingContext a_context) throws org.jibx.runtime.JiBXException {
		// Pushing and popping this factory's namespaces around the tag keeps nested marshal calls
		// resolving the same namespace table.
		a_context.pushNamespaces("com.ralnoro.finserv.creditfraud.ivr.oxm.JiBX_updateAlertsResponseFactory");
		RootElementContainer a_bean = (RootElementContainer)a_object;
		((org.jibx.runtime.impl.MarshallingContext)a_context).startTagNamespaces(3, "updateAlertsResponse", new int[]{3}, new String[]{""}).closeStartContent();
		// The helper's sendAutoFulfillments name does not limit it to that response; it only
		// writes the container's children map.
		JiBX_sendAutoFulfillmentsResponseMungeAdapter.JiBX_sendAutoFulfillmentsResponse_marshal_1_1(a_bean, (org.jibx.runtime.impl.MarshallingContext)a_context);
		((org.jibx.runtime.impl.MarshallingContext)a_context).endTag(3, "updateAlertsResponse");
		a_context.popNamespaces();
	}
	/**
	* {@inheritDoc}
	*/
	public final boolean isExtension(String a_sMapping) {
		// An exact, case-sensitive match on the RootElementContainer class name; any other mapping
		// name gives false.
		if(!a_sMapping.equals("com.ralnoro.finserv.creditfraud.ivr.oxm.util.RootElementContainer")) {
			return false;
		}
		return true;
	}
}
