package com.ralnoro.finserv.creditfraud.fcm.util;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.common.jms.UnavailableQueue;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;

import javax.jms.Queue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Title: RealTimeFetchUtil</p>
 * <p>Description: Checks that the Real-Time Fetch send queue is available and that the
 * system properties do not disable Real-Time Fetch processing.
 * Other classes call this utility to determine whether Real-Time Fetch processing is performed.</p>
 */
public class RealTimeFetchUtil {
	private static final Log log = LogFactory.getLog(RealTimeFetchUtil.class);
	
	/**
	 * Computed once, when the class loads. Later changes to the property or the queue are not seen
	 * until the class is loaded again.
	 */
	private static boolean _realTimeFetchEnabled;
	
	static {
		//if the real-time fetch send queue is not available then disable the functionality
		Queue sendQueue = (Queue) AppRegistryFactory.getAppRegistry().getBean("RTDemoSendDest");
		// An UnavailableQueue bean marks a missing send queue. In that case the system property is
		// never read.
		if(!(sendQueue instanceof UnavailableQueue)) {
			//if the queue is available then check the system properties
			ConfigurationService config = (ConfigurationService) AppRegistryFactory.getAppRegistry().getBean("configurationService");
			// The property defaults to false, so fetch stays enabled unless it is set to true.
			_realTimeFetchEnabled = !config.getSystemPropertyValueAsBoolean("analyst.disableRealTimeFetch", Boolean.FALSE);
			log.info((_realTimeFetchEnabled) ? "Real Time Fetch is enabled." : "Real Time Fetch is disabled (analyst.disableRealTimeFetch=true).");
		} else {
			_realTimeFetchEnabled = false;
			log.info("***** Real Time Fetch Send Queue is not available. *****");
		}

	}
	
	public static boolean isEnabled() { return _realTimeFetchEnabled; }
	
	private RealTimeFetchUtil() {}
}
