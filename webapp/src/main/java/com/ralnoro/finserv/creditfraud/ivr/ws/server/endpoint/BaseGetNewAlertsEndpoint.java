/*
 * Fetches new alerts for a NewAlertOptions request in a single service call. The alerts go to the
 * subclass packager, or to its error packager when the service returns nothing.
 */
package com.ralnoro.finserv.creditfraud.ivr.ws.server.endpoint;

import com.ralnoro.finserv.creditfraud.common.util.ListUtil;
import com.ralnoro.finserv.creditfraud.ivr.domain.IVRAlert;
import com.ralnoro.finserv.creditfraud.ivr.service.NewAlertOptions;

import java.util.List;

/**
 * Base class implementing the functionality for GetNewAlerts. Subclasses only
 * provide the methods that package the results into response objects.
 */
public abstract class BaseGetNewAlertsEndpoint extends BaseIVRMarshallingEndpoint
{
	protected abstract Object packageAlerts(List<IVRAlert> alerts) throws Exception;
	
	protected abstract Object packageAlertsError(String message) throws Exception;
		
	protected Object invokeInternal(Object requestObject) throws Exception {
		if (!(requestObject instanceof NewAlertOptions)) {
			throw new IllegalArgumentException("Request object not recognized");
		}
		NewAlertOptions newAlertOptions = (NewAlertOptions)requestObject;
		List<IVRAlert> alerts = getIVRService().getNewAlerts(newAlertOptions);
		Object result = null;
		// A null or empty result is reported as an error response with a fixed message rather than
		// as an empty alert list.
		if (ListUtil.isEmpty(alerts)) {
			result = packageAlertsError("No more alerts available");
		}
		else {
			result = packageAlerts(alerts);
		}
		return result;
	}
}
