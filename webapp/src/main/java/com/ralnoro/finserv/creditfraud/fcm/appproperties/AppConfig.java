/*
 * Wraps a Properties object and reads values by name as String, Integer, Double or Boolean,
 * returning null when the properties are missing, the name is empty, the value is empty or it does
 * not parse.
 */
package com.ralnoro.finserv.creditfraud.fcm.appproperties;

import com.ralnoro.finserv.common.util.StringUtil;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AppConfig {
	public static final String BEAN_NAME = "configProperties";

	private Properties _props;

	protected static final Log log = LogFactory.getLog(AppConfig.class);

	public AppConfig() {
		this(null);
	}

	public AppConfig(Properties props) {
		_props = props;
	}

	public String getString(String propName) {
		// A config built with the no-argument constructor has null properties, so every getter
		// returns null.
		if ((_props == null) || StringUtil.isEmpty(propName)) {
			log.debug("Unable to get property:" + propName);
			return null;
		}

		return _props.getProperty(propName);
	}

	public Integer getInteger(String propName) {
		String strVal = this.getString(propName);
		if (!StringUtil.isEmpty(strVal)) {
			try {
				// Example: "12" gives 12, while "12.5" throws and yields null.
				return new Integer(strVal);
			} catch (NumberFormatException e) {
				log.debug("Unable to get property:" + propName
						+ " as integer.");
				return null;
			}
		}

		return null;
	}

	public Double getDouble(String propName) {
		String strVal = this.getString(propName);
		if (!StringUtil.isEmpty(strVal)) {
			try {
				return new Double(strVal);
			} catch (NumberFormatException e) {
				log.debug("Unable to get property:" + propName
						+ " as double.");
				return null;
			}
		}

		return null;
	}

	public Boolean getBoolean(String propName) {
		String strVal = this.getString(propName);
		if (!StringUtil.isEmpty(strVal)) {
			// Any non-empty value other than "true", ignoring case, gives false rather than null.
			return Boolean.valueOf(strVal);
		}

		return null;
	}
}
