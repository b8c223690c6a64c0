package com.ralnoro.finserv.creditfraud.ivr.ws.server.endpoint;

import com.ralnoro.finserv.creditfraud.ivr.domain.IVRAlert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class implementing the functionality for GetAlerts. Subclasses only
 * provide the methods that package the results into response objects.
 */
public abstract class BaseGetAlertsEndpoint extends BaseIVRMarshallingEndpoint
{
	protected abstract Object getAlertResult(IVRAlert alert) throws Exception;
	
	protected abstract Object getAlertIssue(Long alertID, String message) throws Exception;
	
	protected abstract Object retrieveGetAlertsResponse(List alerts) throws Exception;
	
	/**
	 * The request must be a List of alert ids. A null request fails the instanceof check and is
	 * rejected before the service is called.
	 */
	protected Object invokeInternal(Object requestObject) throws Exception {
		if (!(requestObject instanceof List)) {
			throw new IllegalArgumentException("Request object not recognized");
		}

		List<Long> expectedAlerts = (List<Long>)requestObject;
		// Holds the returned alerts plus an issue entry for each alert that was not returned
		List alerts = new ArrayList(expectedAlerts.size());
		// Get the alerts requested
		List<IVRAlert> returnedAlerts = getIVRService().getAlerts(expectedAlerts);
		// Put alerts in a map to search for the alert later
		Map<Long, IVRAlert> map = new HashMap<Long, IVRAlert>();
		// If the service returns two alerts with the same id, the later one replaces the earlier
		// in the map.
		for (IVRAlert alert: returnedAlerts) {
			map.put(alert.getId(), alert);
		}
		// Looping over the requested ids keeps the request order and gives one entry per requested
		// id, duplicates included.
		for (Long alertID: expectedAlerts) {
			IVRAlert alert = map.get(alertID);
			if (alert != null) {
				alerts.add(alert);
			}
			else {
				alerts.add(getAlertIssue(alertID, "Most likely the alert could not be " +
						"returned because the alert id is invalid or the alert is no longer " +
						"available."));
			}
		}
		return retrieveGetAlertsResponse(alerts);
	}
}
