package com.ralnoro.finserv.creditfraud.ivr.ws.server.endpoint.jibx;

import com.ralnoro.finserv.creditfraud.ivr.oxm.util.RootElementContainer;
import com.ralnoro.finserv.creditfraud.ivr.ws.server.endpoint.BaseSaveAlertsEndpoint;

import java.util.List;

/**
 * JiBX implementation of SaveAlerts soap service
 */
public class JibxSaveAlertsEndpoint extends BaseSaveAlertsEndpoint {
	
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
