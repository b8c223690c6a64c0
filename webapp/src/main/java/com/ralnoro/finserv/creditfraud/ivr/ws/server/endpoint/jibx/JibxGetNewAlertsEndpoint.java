/*
 * Wraps GetNewAlerts output for JiBX marshalling. A list of alerts is placed under an "alerts"
 * child, and an error text goes under an "errorMessage" child, each in a new root container built
 * per call.
 */
package com.ralnoro.finserv.creditfraud.ivr.ws.server.endpoint.jibx;

import com.ralnoro.finserv.creditfraud.ivr.domain.IVRAlert;
import com.ralnoro.finserv.creditfraud.ivr.oxm.util.RootElementContainer;
import com.ralnoro.finserv.creditfraud.ivr.ws.server.endpoint.BaseGetNewAlertsEndpoint;

import java.util.List;

/**
 * JiBX implementation of the <code>GetNewAlerts</code> method.
 * 
 */
public class JibxGetNewAlertsEndpoint extends BaseGetNewAlertsEndpoint {

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Object packageAlerts(List<IVRAlert> alerts) throws Exception {
		RootElementContainer container = new RootElementContainer();
		// The list is passed on whole; no per-alert packaging happens here.
		container.addChild("alerts", alerts);
		return container;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Object packageAlertsError(String errorMsg) throws Exception {
		RootElementContainer container = new RootElementContainer();
		container.addChild("errorMessage", errorMsg);		
		return container;
	}
}
