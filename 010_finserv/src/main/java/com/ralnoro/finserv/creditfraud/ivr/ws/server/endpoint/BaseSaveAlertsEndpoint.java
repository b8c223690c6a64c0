/*
 * Handles a save-alerts request, which must be a list of actions. A null or empty list yields the
 * subclass's error response; otherwise the whole list goes to the service's saveAlerts in one
 * call. A batch update exception from that call is kept rather than thrown. Each action then
 * becomes a SaveAlertResponse whose status comes from that exception, and the subclass packages
 * the resulting list.
 */
package com.ralnoro.finserv.creditfraud.ivr.ws.server.endpoint;

import com.ralnoro.finserv.creditfraud.common.util.ListUtil;
import com.ralnoro.finserv.creditfraud.ivr.domain.IVRAction;
import com.ralnoro.finserv.creditfraud.ivr.oxm.util.AlertStatus;
import com.ralnoro.finserv.creditfraud.ivr.oxm.util.SaveAlertResponse;
import com.ralnoro.finserv.creditfraud.ivr.service.IVRAlertUpdateException;
import com.ralnoro.finserv.creditfraud.ivr.service.IVRAlertsUpdateException;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class implementing the functionality for SaveAlerts. Subclasses only
 * provide the methods that package the results into response objects.
 */
public abstract class BaseSaveAlertsEndpoint extends BaseIVRMarshallingEndpoint
{
	protected abstract Object packageResponses(List responses) throws Exception;
	protected abstract Object packageResponsesError(String message)	throws Exception;
			
	protected Object invokeInternal(Object requestObject) throws Exception {
		if (!(requestObject instanceof List)) {
			throw new IllegalArgumentException("Request object not recognized");
		}
		List<IVRAction> saveActions = (List<IVRAction>)requestObject;
		
		IVRAlertsUpdateException ivrAlertsUpdateException = null;
		
		// If the saveActions are null or empty, return an error
		if (ListUtil.isEmpty(saveActions)) {
			return packageResponsesError("No save actions passed in");
		}
		
		else {
			try {
				// Only IVRAlertsUpdateException is caught; any other exception from the service
				// propagates out of invokeInternal.
				getIVRService().saveAlerts(saveActions);
			}
			catch(IVRAlertsUpdateException e) {
				ivrAlertsUpdateException = (IVRAlertsUpdateException)e;
			}
		}
		return packageResponses(getResponses(saveActions, ivrAlertsUpdateException));
	}
	
	/**
	 * Builds one response per action, in request order and keyed by alert id. For ids 5 and 7,
	 * with an exception holding an entry only for 7, the result is 5 SUCCESS then 7 ERROR carrying
	 * that entry's message. A null exception marks every action SUCCESS.
	 */
	private List<SaveAlertResponse> getResponses(List<IVRAction> saveActions, IVRAlertsUpdateException e)
	{
		List<SaveAlertResponse> responses = new ArrayList<SaveAlertResponse>(saveActions.size());
		
		for (int x = 0; x < saveActions.size(); x++) {
			IVRAction action = saveActions.get(x);
			SaveAlertResponse response = new SaveAlertResponse();
			response.setId(action.getAlertID());
			
			if (e != null) 
			{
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
