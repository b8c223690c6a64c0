/*
 * At web application start, this schedules the auto-fulfillment timer manager when the registry
 * defines it and a system property allows it, and it stops the manager at shutdown.
 * contextInitialized fetches the bean only when it schedules it, and stores it in a field that
 * contextDestroyed checks, so a timer that was never scheduled is never stopped.
 */
package com.ralnoro.finserv.creditfraud.fcm.web;

import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.fcm.timer.DelegatingTimerManager;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AutoFulfillmentTimerInitializer implements ServletContextListener {
	
	private static final Log log = LogFactory.getLog(AutoFulfillmentTimerInitializer.class);

	private DelegatingTimerManager _autoFulfillmentTimerManager;
	
	@Override
	public void contextInitialized(ServletContextEvent event) {

		String autoFulfillmentTimerManagerBeanName = "autoFulfillmentTimerManager";
		
		AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
		 
		// With no bean of this name, nothing is looked up or scheduled, and both events do
		// nothing.
		if (appRegistry.containsBean(autoFulfillmentTimerManagerBeanName))
		{
			ConfigurationService configService = (ConfigurationService) appRegistry.getBean("configurationService");
			
			// True is passed as the fallback value, so scheduling is the default.
			Boolean scheduleOnStartup = configService.getSystemPropertyValueAsBoolean("autoFulfillment.timer.scheduleOnStartup", Boolean.valueOf(true));
			
			if (scheduleOnStartup) {
				if(log.isDebugEnabled()){
					log.debug("Initializing auto fulfillment timer");
				}
				
				_autoFulfillmentTimerManager = (DelegatingTimerManager) appRegistry.getBean(autoFulfillmentTimerManagerBeanName);
				_autoFulfillmentTimerManager.schedule();
			} else {
				log.debug("Auto fulfillment task is not scheduled on startup");
			}
		}
	}

	@Override
	public void contextDestroyed(ServletContextEvent event) {
		if (_autoFulfillmentTimerManager != null) {
			_autoFulfillmentTimerManager.stop();
		}
	}
}
