/*
 * A servlet context listener that, at startup, schedules the autoFulfillmentTimerManager bean when
 * the registry contains it and the auto_fulfillment_timer_schedule_on_startup property allows it.
 * At shutdown it stops that manager. The field is set only on the scheduling path, so
 * contextDestroyed stops only a manager this listener started.
 */
package com.ralnoro.finserv.creditfraud.fcm.web;

import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.fcm.timer.DelegatingTimerManager;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;

import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AutoFulfillmentTimerInitializer implements ServletContextListener {
	private static final Logger log = LogManager.getLogger(AutoFulfillmentTimerInitializer.class);
	private DelegatingTimerManager _autoFulfillmentTimerManager;

    @Override
    public void contextInitialized(ServletContextEvent event) {
        final String autoFulfillmentTimerManagerBeanName = "autoFulfillmentTimerManager";
        final AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
        
        // Without the bean, neither configuration nor the timer is touched and the field stays
        // null.
        if(appRegistry.containsBean(autoFulfillmentTimerManagerBeanName)){
        	
            final ConfigurationService configService = (ConfigurationService) appRegistry.getBean("configurationService");
            
            //Check property 'auto_fulfillment_timer_schedule_on_startup' to see if we should schedule on startup
        	Boolean scheduleOnStartup= configService.getSystemPropertyValueAsBoolean(
        			"auto_fulfillment_timer_schedule_on_startup", Boolean.valueOf(true));
        	// The fallback passed in is true, so scheduling happens unless the property turns it
        	// off.
        	if(scheduleOnStartup){
                if (log.isDebugEnabled()) {
      			    log.debug("Initializing auto fulfillment timer");
                }
                // This is the only assignment, which ties shutdown to a successful startup
                // scheduling.
                _autoFulfillmentTimerManager = 
                                     (DelegatingTimerManager)appRegistry.getBean(autoFulfillmentTimerManagerBeanName);
                _autoFulfillmentTimerManager.schedule();
        	}
        	else{
        		log.debug("Auto fulfillment task is not scheduled on startup");
        	}
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        // The field is null when the bean was absent or the property was false, and then there is
        // nothing to stop.
        if (_autoFulfillmentTimerManager != null) {
            _autoFulfillmentTimerManager.stop();
        }
    }

}
