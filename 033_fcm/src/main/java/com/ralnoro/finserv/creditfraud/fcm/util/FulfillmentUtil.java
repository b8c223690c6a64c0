package com.ralnoro.finserv.creditfraud.fcm.util;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.common.service.ConfigurationService;
import com.ralnoro.finserv.creditfraud.fcm.domain.Action;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility to toggle fulfillment.
 */
public class FulfillmentUtil {
	private static final Log log = LogFactory.getLog(FulfillmentUtil.class);
	private static final boolean DEBUG = log.isDebugEnabled();
	
	private static final String		FF_ENABLED = "fulfillment.enabled";
	private static final String		FF_ALERT_TYPES = "fulfillment.white.list.alert.types";
	private static final String		FF_MULTI_ORGS = "fulfillment.white.list.multiOrgIds";
	private static WhiteList	_alertTypes = new WhiteList("AlertTypes");
	private static WhiteList	_multiOrgs = new WhiteList("MultiOrgIds");

	// Initialize the white lists from the system properties
	static {
		_alertTypes.setValues(getConfigurationService().getSystemPropertyValue(FF_ALERT_TYPES)); 
		_multiOrgs.setValues(getConfigurationService().getSystemPropertyValue(FF_MULTI_ORGS)); 
	}	
	
	/**
	 * Retrieve the configuration service.
	 * @return
	 */
	private static ConfigurationService getConfigurationService() {
		return (ConfigurationService) AppRegistryFactory.getAppRegistry().getBean("configurationService");
	}

	/**
	 * Function to determine whether an action is automatic, i.e. automatically generates
	 * fulfillment (email/letter/SMS).
	 */
	private static boolean isAutoAction(Action action) {
		String serviceMethod = action.getServiceMethod();
		// Exact, case-sensitive codes. These actions bypass both the enabled flag and the white
		// lists.
		return serviceMethod.equals("EML") || serviceMethod.equals("LTR") || serviceMethod.equals("SMS");
	}

	/**
	 * Determine whether to send fulfillment (email/letter/SMS) for the alert's action.  An action
	 * is sent if its service method is email, letter or SMS; otherwise, only if the following are true:
	 * 
	 * 1.  System-wide "fulfillment.enabled" flag is set to true (the default).
	 * 2.  white list alert types includes the ALL wildcard or has the explicit alert type.
	 * 3.  white list multi-org ids includes the ALL wildcard or has the explicit org node id.
	 * 
	 * @param action The action of the alert.
	 * @return true if the action fulfillment (email/letter/SMS) is to be sent; false, if not.
	 */
	public static boolean isSendFulfillment(Action action) {
		boolean enabled = false;
		if (isAutoAction(action)) {
			enabled = true;
		}
		else {
			// Determine if auto-send actions are enabled
			if (getConfigurationService().getSystemPropertyValueAsBoolean(FF_ENABLED, true)) {
				String alertType = action.getAlertType().toString();
				String orgId = action.getOrgNodeId().toString();
				// Both lists must accept. For example, a listed alert type with an unlisted org
				// node ID gives false.
				enabled = _alertTypes.isValid(alertType) && _multiOrgs.isValid(orgId);
			}
		}
		
		if (DEBUG) {
			log.debug("Sending fulfillment for alert (" + action.getAlertID() + "):  " + enabled);
		}
		
		return enabled;
	}

	/**
	 * Internal class to manage the white list.
	 *
	 */
	private static class WhiteList {
		static final String DLM = ",";
		// Wildcard to accept all values in a category
		static final String ALL = "ALL";
		
		String	_name;
		/**
		 * Empty until loaded, so with no values and no ALL nothing passes.
		 */
		Set<String>	_whiteList = Collections.emptySet();
		boolean	_permitAll = false;

		/**
		 * Constructor
		 */
		public WhiteList(String name) {
			_name = name;
		}
		
		/**
		 * Reset the white list.
		 * @param commaDelimitedValues Comma-separated string of values.
		 */
		public void setValues(String commaDelimitedValues) {
			// split drops trailing empty strings; for example, "ALL," yields the single value
			// "ALL".
			String[] values = commaDelimitedValues.split(DLM);
			loadWhiteList(values);
		}
		
		/**
		 * Load the white list
		 */
		private synchronized void loadWhiteList(String[] values) {
			_whiteList = new HashSet<String>(values.length);
			// Trim each value to convert values, e.g. "1,2, 3,4 ", into exact values
			for (String value : values) {
				if (StringUtils.isNotBlank(value)) {
					value = value.trim();
					if (ALL.equals(value)) {
						// Make sure the ALL wildcard is the only value
						if (values.length == 1) {
							_permitAll = true;
						}
					}
					else {
						_whiteList.add(value);						
					}
				}
			}
			
			if (DEBUG) {
				if (_permitAll) {
					log.debug(_name + " allowing all values");
				}
				else {
					log.debug(_name + " white list values:  " + _whiteList);
				}
			}
		}
		
		/**
		 * Determine whether the value is in the white list.
		 * @param value The value to check.
		 * @return true if the white list contains ALL or the explicit value; false, if not.
		 */
		public boolean isValid(String value) {
			// The match is exact and case-sensitive against the trimmed values.
			return _permitAll || _whiteList.contains(value);
		}
	}
	
	/**
	 * Constructor
	 */
	private FulfillmentUtil() {
		// empty
	}
}
