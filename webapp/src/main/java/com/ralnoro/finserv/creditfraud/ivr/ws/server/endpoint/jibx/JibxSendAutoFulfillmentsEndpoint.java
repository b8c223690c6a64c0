/*
 * Packages SendAutoFulfillmentOfAlerts results for JiBX. Each fulfillment result passes through
 * unchanged, and the result list is wrapped under an "alerts" child. An error text goes under
 * "errorMessage" in its own root container.
 */
package com.ralnoro.finserv.creditfraud.ivr.ws.server.endpoint.jibx;

import com.ralnoro.finserv.creditfraud.ivr.domain.IVRFulfillment;
import com.ralnoro.finserv.creditfraud.ivr.oxm.util.RootElementContainer;
import com.ralnoro.finserv.creditfraud.ivr.ws.server.endpoint.BaseSendAutoFulfillmentsEndpoint;

import java.util.List;

/**
 * The JiBX implementation of the <code>SendAutoFulfillmentOfAlerts</code> method.
 * 
 */
public class JibxSendAutoFulfillmentsEndpoint extends BaseSendAutoFulfillmentsEndpoint {

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Object packageSendAutoFulfillmentsResponse(List fulfillmentResults) {
		RootElementContainer responseContainer = new RootElementContainer();
		// The child is named "alerts" even though the list holds fulfillment results, the same
		// element name the other alert responses here use.
		responseContainer.addChild("alerts", fulfillmentResults);
		return responseContainer;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Object packageFulfillment(IVRFulfillment fulfillmentResult) throws Exception {
		return fulfillmentResult;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Object packageErrorResponse(String errorMsg) throws Exception {
		RootElementContainer container = new RootElementContainer();
		container.addChild("errorMessage", errorMsg);		
		return container;
	}
}
