package com.ralnoro.finserv.creditfraud.ivr.ws.server.endpoint.jibx;

import com.ralnoro.finserv.creditfraud.ivr.oxm.util.RootElementContainer;
import com.ralnoro.finserv.creditfraud.ivr.ws.server.endpoint.BaseUpdateAlertsEndpoint;

import java.util.List;

/**
 * JiBX implementation of UpdateAlerts soap service
 */
public class JibxUpdateAlertsEndpoint extends BaseUpdateAlertsEndpoint {
	
	/**
	 * Wraps responses
	 * 
	 * @return response container (JiBX serializable object)
	 */
	@Override
	protected Object packageResponses(List processedAlerts) throws Exception {
		RootElementContainer container = new RootElementContainer();
		container.addChild("alerts", processedAlerts);
		return container;
	}
	
	/**
	 * Handles case of some unspecified error (generic error)
	 * 
	 * @param errorMsg
	 * @return response container (JiBX serializable object)
	 * @throws Exception
	 */
	@Override
	protected Object packageResponsesError(String errorMsg) throws Exception {
		RootElementContainer container = new RootElementContainer();
		container.addChild("errorMessage", errorMsg);		
		return container;
	}
}
