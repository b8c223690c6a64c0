/*
 * Handles an update-alerts request, which must be a list of actions. A null or empty list yields
 * the subclass's error response; otherwise every action goes to the service's updateAlerts in one
 * call. A batch update exception is held instead of thrown. Each action then becomes an
 * UpdateAlertResponse carrying its id, its availability flag and a status derived from that
 * exception.
 */
package com.ralnoro.finserv.creditfraud.ivr.ws.server.endpoint;

import com.ralnoro.finserv.creditfraud.common.util.ListUtil;
import com.ralnoro.finserv.creditfraud.ivr.domain.IVRAction;
import com.ralnoro.finserv.creditfraud.ivr.oxm.util.AlertStatus;
import com.ralnoro.finserv.creditfraud.ivr.oxm.util.UpdateAlertResponse;
import com.ralnoro.finserv.creditfraud.ivr.service.IVRAlertUpdateException;
import com.ralnoro.finserv.creditfraud.ivr.service.IVRAlertsUpdateException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class BaseUpdateAlertsEndpoint extends
		BaseIVRMarshallingEndpoint
{
	private static final Log log = LogFactory.getLog(BaseUpdateAlertsEndpoint.class);
	
	protected abstract Object packageResponses(List responses) throws Exception;
	
	protected abstract Object packageResponsesError(String message) throws Exception;
	
	protected Object invokeInternal(Object requestObject) throws Exception {
		if (!(requestObject instanceof List)) {
			throw new IllegalArgumentException("Request object not recognized");
		}
		List<IVRAction> requestedAlerts = (List<IVRAction>)requestObject;
		
		IVRAlertsUpdateException ivrAlertsUpdateException = null;
		
		// If the requestedAlerts are null or empty, return an error
		if (ListUtil.isEmpty(requestedAlerts)) {
			return packageResponsesError("No update actions passed in.");
		}
		
		else {
			try {
				// Other exception types from the service are not caught and leave invokeInternal.
				getIVRService().updateAlerts(requestedAlerts);
			}
			catch(IVRAlertsUpdateException e) {
				ivrAlertsUpdateException = e;
			}
		}
		return packageResponses(getResponses(requestedAlerts, ivrAlertsUpdateException));
	}
	
	private List<UpdateAlertResponse> getResponses(List<IVRAction> requestedAlerts, IVRAlertsUpdateException e)
	{
		List<UpdateAlertResponse> responses = new ArrayList<UpdateAlertResponse>(requestedAlerts.size());

		for (int x = 0; x < requestedAlerts.size(); x++) {
			IVRAction action = requestedAlerts.get(x);
			UpdateAlertResponse response = new UpdateAlertResponse();
			response.setId(action.getAlertID());
			// Availability is copied from the request action itself, not from any service result,
			// so it is reported even for alerts that failed.
			response.setAvailable(action.isAlertAvailable());
			
			if (e != null) 
			{
				// An entry in the batch exception for this id marks it ERROR with that message.
				// Ids without an entry, such as an unflagged id in a partly failed batch, are
				// SUCCESS.
				IVRAlertUpdateException ivrEx = e.getIVRAlertUpdateException(new Long(action.getAlertID()));
				if (ivrEx != null)
				{					
					response.setAlertStatus(AlertStatus.ERROR);
					response.setErrorDescription(ivrEx.getMessage());
					ivrEx.printStackTrace();
				}
				else {
					response.setAlertStatus(AlertStatus.SUCCESS);					
				}
			}
			else {
				response.setAlertStatus(AlertStatus.SUCCESS);
			}
			responses.add(response);
		}
		return responses;
	}
}
