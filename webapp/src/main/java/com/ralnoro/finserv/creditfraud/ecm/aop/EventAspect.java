/*
 * Lets event aspects fetch the ECM config service from the application registry by bean name on
 * each call.
 */
package com.ralnoro.finserv.creditfraud.ecm.aop;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.ecm.service.ECMConfigService;

public abstract class EventAspect {
	
	protected ECMConfigService getECMConfigService() {
		return (ECMConfigService) AppRegistryFactory.getAppRegistry().getBean(
            "ecmConfigService");
	}

}
