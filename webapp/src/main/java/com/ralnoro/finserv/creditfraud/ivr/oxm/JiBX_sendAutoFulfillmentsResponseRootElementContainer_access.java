/*
 * Writes a RootElementContainer as the sendAutoFulfillmentsResponse root element. It pushes the
 * namespaces of that response's factory, opens the root tag and passes the container to
 * marshal_1_1 in the munge adapter, which writes the children map. Then it closes the tag and pops
 * the namespaces.
 */
package com.ralnoro.finserv.creditfraud.ivr.oxm;

import com.ralnoro.finserv.creditfraud.ivr.oxm.util.RootElementContainer;

public class JiBX_sendAutoFulfillmentsResponseRootElementContainer_access implements org.jibx.runtime.IMarshaller
{
	/**
	* {@inheritDoc}
	*/
	public final void marshal(Object a_object, org.jibx.runtime.IMarshallingContext a_context) throws org.jibx.runtime.JiBXException {
		a_context.pushNamespaces("com.ralnoro.finserv.creditfraud.ivr.oxm.JiBX_sendAutoFulfillmentsResponseFactory");
		// The cast throws ClassCastException if the object is not a RootElementContainer.
		RootElementContainer a_bean = (RootElementContainer)a_object;
		((org.jibx.runtime.impl.MarshallingContext)a_context).startTagNamespaces(3, "sendAutoFulfillmentsResponse", new int[]{3}, new String[]{""}).closeStartContent();
		// The children map is written by the marshaller registered as "java.util.Map-0", called
		// from marshal_1_1.
		JiBX_sendAutoFulfillmentsResponseMungeAdapter.JiBX_sendAutoFulfillmentsResponse_marshal_1_1(a_bean, (org.jibx.runtime.impl.MarshallingContext)a_context);
		((org.jibx.runtime.impl.MarshallingContext)a_context).endTag(3, "sendAutoFulfillmentsResponse");
		a_context.popNamespaces();
	}
	/**
	* {@inheritDoc}
	*/
	public final boolean isExtension(String a_sMapping) {
		// Only the exact RootElementContainer class name counts as an extension; any other name
		// gives false.
		if(!a_sMapping.equals("com.ralnoro.finserv.creditfraud.ivr.oxm.util.RootElementContainer")) {
			return false;
		}
		return true;
	}
}
