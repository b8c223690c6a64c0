/*
 * Carries an alert id together with a flag telling whether that alert is available, for JiBX
 * marshalling into the availability response; marshal finds the marshaller by the same class name
 * that JiBX_getName returns.
 */
package com.ralnoro.finserv.creditfraud.ivr.domain;

import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.JiBXException;

public class IVRAlertAvailability implements IMarshallable {
	
	/**
	 * Boxed Long, so the id is null until setId is called, while the flag defaults to false.
	 */
	private Long _id;
	private boolean _available;

	public Long getId() {
		return _id;
	}
	
	public void setId(Long id) {
		_id = id;
	}

	public boolean isAvailable() {
		return _available;
	}
	
	public void setAvailable(boolean available) {
		_available = available;
	}

	//
	// Methods for the generated JiBX marshaller are below
	//
	
	public Long JiBX_access_load__id_1_0() {return _id;}
	public boolean JiBX_access_load__available_1_0() {return _available;}
			
	/**
	 * JiBX bindings for {@link IVRAlertAvailability}.
	 */
	public static final String JiBX_bindingList = "|com.ralnoro.finserv.creditfraud.ivr.oxm.JiBX_getAvailabilityOfAlertsResponseFactory|";


	/* (non-Javadoc)
	 * @see org.jibx.runtime.IMarshallable#marshal(org.jibx.runtime.IMarshallingContext)
	 */
	@Override
	public void marshal(IMarshallingContext ctx) throws JiBXException {
		// Delegates to the marshaller the context holds for this class name.
		ctx.getMarshaller("com.ralnoro.finserv.creditfraud.ivr.domain.IVRAlertAvailability").marshal(this,ctx);
	}

	/* (non-Javadoc)
	 * @see org.jibx.runtime.IMarshallable#JiBX_getName()
	 */
	public String JiBX_getName() {
		return "com.ralnoro.finserv.creditfraud.ivr.domain.IVRAlertAvailability";
	}
}
