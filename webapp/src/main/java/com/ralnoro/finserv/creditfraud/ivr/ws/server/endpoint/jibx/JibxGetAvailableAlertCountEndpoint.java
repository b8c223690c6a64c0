/*
 * Answers GetAvailableAlertCount by asking the IVR service for its alert count and returning it as
 * the "alertCount" child of a root container; the request object is never read.
 */
package com.ralnoro.finserv.creditfraud.ivr.ws.server.endpoint.jibx;

import com.ralnoro.finserv.creditfraud.ivr.oxm.util.RootElementContainer;
import com.ralnoro.finserv.creditfraud.ivr.ws.server.endpoint.BaseIVRMarshallingEndpoint;

/**
 * JiBX implementation of the <code>GetAvailableAlertCount</code> method.
 *  
 */
public class JibxGetAvailableAlertCountEndpoint extends BaseIVRMarshallingEndpoint {

	/**
	 * {@inheritDoc}
	 */
	protected Object invokeInternal(Object requestObject) throws Exception {
		Long alertCount = getIVRService().getAlertCount();
		
		RootElementContainer responseContainer = new RootElementContainer();
		responseContainer.addChild("alertCount", alertCount);
		return responseContainer;
	}
}
