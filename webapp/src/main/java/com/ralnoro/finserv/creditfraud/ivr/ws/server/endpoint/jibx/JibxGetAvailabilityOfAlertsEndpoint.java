/*
 * Packages GetAvailabilityOfAlerts results for JiBX marshalling. Single availability records pass
 * through unchanged, and the full list goes under an "alerts" child of a root container. An error
 * message goes under an "errorMessage" child of its own container instead.
 */
package com.ralnoro.finserv.creditfraud.ivr.ws.server.endpoint.jibx;

import com.ralnoro.finserv.creditfraud.ivr.domain.IVRAlertAvailability;
import com.ralnoro.finserv.creditfraud.ivr.oxm.util.RootElementContainer;
import com.ralnoro.finserv.creditfraud.ivr.ws.server.endpoint.BaseGetAvailabilityOfAlertsEndpoint;

import java.util.List;

/**
 * JiBX implementation of the <code>GetAvailabilityOfAlerts</code>
 * method.
 * 
 */
public class JibxGetAvailabilityOfAlertsEndpoint extends BaseGetAvailabilityOfAlertsEndpoint {

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Object packageGetAvailabilityOfAlertsResponse(List<IVRAlertAvailability> alerts) {
		RootElementContainer responseContainer = new RootElementContainer();
		responseContainer.addChild("alerts", alerts);
		return responseContainer;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Object packageAlert(IVRAlertAvailability alert) throws Exception {
		return alert;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Object packageErrorResponse(String errorMsg) throws Exception {
		// A fresh container is built on each call, so success and error responses never share a
		// root element.
		RootElementContainer container = new RootElementContainer();
		container.addChild("errorMessage", errorMsg);		
		return container;
	}
}
