/*
 * Schedules the auto fulfillment timer when the web application starts and stops it on shutdown.
 * Scheduling happens only if the registry contains the autoFulfillmentTimerManager bean and the
 * scheduleOnStartup property is true, which is the fallback when the property is absent.
 */
package com.ralnoro.finserv.creditfraud.fcm.web;

import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.common.service.ConfigurationService;
import com.ralnoro.finserv.creditfraud.fcm.timer.DelegatingTimerManager;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Initializes the timer used to schedule automatic fulfillment.
 */

public class AutoFulfillmentTimerInitializer implements ServletContextListener {
    
    private static final Log log = LogFactory.getLog(AutoFulfillmentTimerInitializer.class);
    
    /**
     * Set only when scheduling happened, so contextDestroyed stops exactly the manager this
     * listener started.
     */
    private DelegatingTimerManager _autoFulfillmentTimerManager;

    /* (non-Javadoc)
     * @see javax.servlet.ServletContextListener#contextInitialized(javax.servlet.ServletContextEvent)
     */
    public void contextInitialized(ServletContextEvent event) {
        String autoFulfillmentTimerManagerBeanName = "autoFulfillmentTimerManager";
        AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
        // Without this bean nothing is scheduled and the field stays null.
        if (appRegistry.containsBean(autoFulfillmentTimerManagerBeanName)) {
            ConfigurationService configService = (ConfigurationService) appRegistry.getBean("configurationService");
            Boolean scheduleOnStartup = configService.getSystemPropertyValueAsBoolean("autoFulfillment.timer.scheduleOnStartup", true);
            if (scheduleOnStartup) {
                if(log.isDebugEnabled()) {
                    log.debug("Initializing auto fulfillment timer");
                }
                _autoFulfillmentTimerManager = (DelegatingTimerManager)appRegistry.getBean(autoFulfillmentTimerManagerBeanName);
                _autoFulfillmentTimerManager.schedule();
            } else {
                // Skipping scheduling also leaves the field null, so no stop call is made on
                // shutdown.
                log.debug("Auto fulfillment task is not scheduled on startup");
            }
        }
    }

    /* (non-Javadoc)
     * @see javax.servlet.ServletContextListener#contextDestroyed(javax.servlet.ServletContextEvent)
     */
    public void contextDestroyed(ServletContextEvent event) {
        // Covers both cases where nothing was scheduled: the bean was absent or startup scheduling
        // was switched off.
        if (_autoFulfillmentTimerManager != null) {
            _autoFulfillmentTimerManager.stop();
        }
    }
    
    

}
