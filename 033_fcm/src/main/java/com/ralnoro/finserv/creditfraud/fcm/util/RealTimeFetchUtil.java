/*
 * Reports whether real-time fetch is enabled, decided once at class load by checking whether the
 * RTDemoSendDest bean is an UnavailableQueue.
 */
package com.ralnoro.finserv.creditfraud.fcm.util;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.common.jms.UnavailableQueue;

import javax.jms.Queue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class to access real-time demo settings.
 */

public class RealTimeFetchUtil {
    
    private static final Log log = LogFactory.getLog(RealTimeFetchUtil.class);
    
    private static final boolean _sendQueueAvailable;
    
    static {
        Queue sendQueue = (Queue)AppRegistryFactory.getAppRegistry().getBean("RTDemoSendDest");
        // Fixed for the life of the class, so replacing the bean later does not change what
        // isEnabled returns.
        _sendQueueAvailable = ((sendQueue instanceof UnavailableQueue)==false);
        if(!_sendQueueAvailable) {
            log.info("Real-time Fetch Send Queue is not available");
        }
    }
    
    public static boolean isEnabled() {
        return _sendQueueAvailable;
    }

    private RealTimeFetchUtil() {
    }
}
