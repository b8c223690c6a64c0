/*
 * Decides from a flag on the request whether a message should be sent, and extracts the message
 * text from it. It works with both Maps and beans. The two property names are set through setters
 * and start as UNDEFINED. Until they are configured, a Map lookup finds nothing and reads as
 * false, while a bean lookup throws and also ends in false. Responses pass through unchanged.
 */
package com.ralnoro.finserv.creditfraud.fcm.persistence;

import com.ralnoro.finserv.creditfraud.common.persistence.MessageModifier;

import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DefaultMessageModifier implements MessageModifier {

	private static final Log log = LogFactory.getLog(DefaultMessageModifier.class);
	/**
	 * Captured once when the class loads, so a later change to the log level has no effect here.
	 */
	private static final boolean DEBUG = log.isDebugEnabled();
	private String _messageEnabledPropertyName = "UNDEFINED";
	private String _messageMessagePropertyName = "UNDEFINED";
	
	public void setMessageEnabledPropertyName(String messageEnabledPropertyName) {
		this._messageEnabledPropertyName = messageEnabledPropertyName;
	}

	public void setMessagePropertyName(String propertyName) {
		_messageMessagePropertyName = propertyName;
	}
	
	public boolean isValidRequest(Object request) {
		if (request == null)
			return false;
		
		try {
			String value = null;
			if (request instanceof Map) {
				value = ObjectUtils.toString(((Map)request).get(this._messageEnabledPropertyName));
			} else {
				value = BeanUtils.getProperty(request, this._messageEnabledPropertyName);
			}
			
			// Only the text true, in any letter case, enables sending. A missing Map entry becomes
			// an empty string and so reads as false.
			return Boolean.parseBoolean(value);
		} catch (Exception ex) {
			if (DEBUG)
				log.debug("Unable to check request", ex);
		}
		
		if (DEBUG)
			log.debug("Not sending fulfillment");
		
		return false;
	}

	/**
	 * A Map value is cast to String. If the bean lookup fails, the original request is returned
	 * unchanged.
	 */
	public Object modifyRequest(Object request) {
		if (request instanceof Map) {
			String message = (String)((Map)request).get(this._messageMessagePropertyName);
			return message;
		} else {
			try {
				return BeanUtils.getProperty(request, this._messageMessagePropertyName);
			} catch (Exception e) {
				if (DEBUG) log.debug("Unable to retrieve XML message string", e);
				return request;
			}
		}
	}

	public Object modifyResponse(Object response) {
		return response;
	}
}
