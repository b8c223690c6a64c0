/*
 * Decides once, when the class loads, whether real-time fetch is available, and exposes that flag
 * through a static getter. It is enabled only when the registry's send-queue bean is not an
 * UnavailableQueue and the system property analyst_disable_real_time_fetch is not true.
 */
package com.ralnoro.finserv.creditfraud.fcm.util;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.common.jms.UnavailableQueue;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;

import jakarta.jms.Queue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RealTimeFetchUtil {
    private static final Logger log = LogManager.getLogger(RealTimeFetchUtil.class);

    /**
     * Written only by the static initializer below, so its value is fixed for the life of the
     * loaded class.
     */
    private static boolean _realTimeFetchEnabled = false;
    
    static {
        Queue sendQueue = (Queue) AppRegistryFactory.getAppRegistry().getBean("RTDemoSendDest");
        // Real time fetch is only possible when the send queue is available.
        if (!(sendQueue instanceof UnavailableQueue)) {
            final ConfigurationService config = (ConfigurationService) AppRegistryFactory.getAppRegistry().getBean("configurationService");
            // The flag is the negation of the property, and false is passed as the fallback, so if
            // the fallback is returned, fetch is enabled.
            _realTimeFetchEnabled = !config.getSystemPropertyValueAsBoolean("analyst_disable_real_time_fetch", Boolean.valueOf(false));
            log.info(_realTimeFetchEnabled ? "Real Time Fetch is enabled."
                    : "Real Time Fetch is disabled (analyst.disableRealTimeFetch=true).");
        } else {
            _realTimeFetchEnabled = false;
            log.info("***** Real Time Fetch Send Queue is not available. *****");
        }
    }
    
    public static boolean isEnabled() {
        // Reads a value computed at class load, so later property changes are not seen here.
        return _realTimeFetchEnabled;
    }
    
    /**
     * Private Constructor.
     */
    private RealTimeFetchUtil()
    {        
    }

}
