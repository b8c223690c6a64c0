package com.ralnoro.finserv.creditfraud.ivr.ws.server.endpoint;

import com.ralnoro.finserv.creditfraud.ivr.domain.IVRAlertAvailability;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class implementing the functionality for GetAvailabilityOfAlerts.
 * Subclasses only provide the methods that package the results into response
 * objects.
 */
public abstract class BaseGetAvailabilityOfAlertsEndpoint extends BaseIVRMarshallingEndpoint
{
    private static final Log log = LogFactory.getLog(BaseGetAvailabilityOfAlertsEndpoint.class);
    	
	protected abstract Object packageGetAvailabilityOfAlertsResponse(List<IVRAlertAvailability> alerts) 
		throws Exception;
	
	protected abstract Object packageAlert(IVRAlertAvailability alert) throws Exception;
	
	protected abstract Object packageErrorResponse(String message) throws Exception;
		
	protected Object invokeInternal(Object requestObject) throws Exception {
		if ((requestObject instanceof List)) {
			List<Long> requestedAlerts = (List<Long>)requestObject;
			// Holds the packaged availabilities when the returned list has to be reconciled
			List alerts = new ArrayList(requestedAlerts.size());
			// Get the alerts requested
			List<IVRAlertAvailability> returnedAlerts = getIVRService().getAvailabilityOfAlerts(requestedAlerts);
			// Equal sizes are taken as a full match. The service list is then packaged as is, in
			// the service's order and without packageAlert. Only a size mismatch triggers
			// reconciliation.
			if (requestedAlerts.size() == returnedAlerts.size()) {
				return packageGetAvailabilityOfAlertsResponse(returnedAlerts);
			}
			else {
				// Entries built here already pass through packageAlert, unlike the equal-size path
				// above.
				reconcileAlerts(requestedAlerts, alerts, returnedAlerts);
				return packageGetAvailabilityOfAlertsResponse(alerts);
			}
		} else {
			throw new IllegalArgumentException("Request object not recognized");
		}
	}
	
	/**
	 * Fills alerts in place with one packaged entry per requested id, in request order, duplicates
	 * included.
	 */
	private void reconcileAlerts(List<Long> requestedAlerts, List alerts, List<IVRAlertAvailability> returnedAlerts)
		throws Exception 
	{
		// Any requested id without a returned availability is flagged unavailable.
		
		// Put alerts in a map to search for the alert later
		Map<Long, IVRAlertAvailability> availabilities = new HashMap<Long, IVRAlertAvailability>(returnedAlerts.size());
		// A later availability with the same id replaces an earlier one.
		for (IVRAlertAvailability validAlert : returnedAlerts)
		{
			availabilities.put(validAlert.getId(), validAlert);
		}
		
		for (Long alertID: requestedAlerts) {
			IVRAlertAvailability availability = availabilities.get(alertID);
			if (availability != null) {
				alerts.add(packageAlert(availability));
			}
			else {
				IVRAlertAvailability avail = new IVRAlertAvailability();
				avail.setId(alertID);
				avail.setAvailable(false);
				alerts.add(packageAlert(avail));
			}
		}
	}
}
