/*
 * Shared base for the IVR web service endpoints, giving each subclass access to the IVR service
 * looked up by name in the application registry.
 */
package com.ralnoro.finserv.creditfraud.ivr.ws.server.endpoint;

import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.ivr.service.IVRService;

import org.springframework.ws.server.endpoint.AbstractMarshallingPayloadEndpoint;

public abstract class BaseIVRMarshallingEndpoint extends AbstractMarshallingPayloadEndpoint
{
	private IVRService _ivrService;
	private AppRegistry _appRegistry = AppRegistryFactory.getAppRegistry();
	
	protected IVRService getIVRService()
	{
		// Looked up on first use and cached in the field afterwards.
		if (_ivrService == null)
		{
			_ivrService = (IVRService)_appRegistry.getBean("ivrService");
		}
		return _ivrService;
	}
}
