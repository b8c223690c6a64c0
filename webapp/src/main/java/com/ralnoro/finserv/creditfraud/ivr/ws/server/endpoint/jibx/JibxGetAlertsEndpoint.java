/*
 * Supplies the JiBX-side pieces of the alert lookup. Each found alert is returned as is, and each
 * failed lookup becomes an AlertIssue holding its ID and error text. The collected results are
 * wrapped under a single "alerts" child.
 */
package com.ralnoro.finserv.creditfraud.ivr.ws.server.endpoint.jibx;

import com.ralnoro.finserv.creditfraud.ivr.domain.IVRAlert;
import com.ralnoro.finserv.creditfraud.ivr.oxm.util.AlertIssue;
import com.ralnoro.finserv.creditfraud.ivr.oxm.util.RootElementContainer;
import com.ralnoro.finserv.creditfraud.ivr.ws.server.endpoint.BaseGetAlertsEndpoint;

import java.util.List;

/**
 * JiBX implementation of the <code>GetAlerts</code> method.
 *
 */
public class JibxGetAlertsEndpoint extends BaseGetAlertsEndpoint {

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Object getAlertResult(IVRAlert alert) throws Exception {
		// No wrapper is built; the domain object itself is returned for marshalling.
		return alert;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Object getAlertIssue(Long alertID, String errorString) throws Exception {
		return new AlertIssue(alertID, errorString);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Object retrieveGetAlertsResponse(List alertResults) throws Exception {
		RootElementContainer responseContainer = new RootElementContainer();
		responseContainer.addChild("alerts", alertResults);
		return responseContainer;
	}
}
