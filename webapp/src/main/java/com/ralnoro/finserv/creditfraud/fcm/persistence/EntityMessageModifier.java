/*
 * Prepares entity requests and responses for real-time messaging. Requests are wrapped in an
 * EntityRequestWrapper, and responses get their realTime property set to true. Whether a request
 * is valid depends only on the RealTimeFetchUtil switch, not on the request.
 */
package com.ralnoro.finserv.creditfraud.fcm.persistence;

import com.ralnoro.finserv.creditfraud.common.persistence.DataAccessRuntimeException;
import com.ralnoro.finserv.creditfraud.common.persistence.MessageModifier;
import com.ralnoro.finserv.creditfraud.fcm.util.RealTimeFetchUtil;
import com.ralnoro.finserv.creditfraud.fcm.xml.util.EntityRequestWrapper;

import org.apache.commons.beanutils.BeanUtils;

public class EntityMessageModifier implements MessageModifier {

	public Object modifyRequest(Object request) {
		EntityRequestWrapper wrapper = new EntityRequestWrapper(request);
		return wrapper;
	}

	public Object modifyResponse(Object response) {
		// A null response is passed back as it is, without any property change.
		if (response != null) {
			try {
				BeanUtils.setProperty(response, "realTime", Boolean
						.valueOf(true));
			} catch (Exception ex) {
				throw new DataAccessRuntimeException(
						"Unable to configure entity message response");
			}
		}
		
		return response;
	}

	public boolean isValidRequest(Object request) {
		return RealTimeFetchUtil.isEnabled();
	}
}
