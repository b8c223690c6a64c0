/*
 * Handles an IVR request to save alerts. It checks that the request is a non-empty list of
 * actions, saves them all through the IVR service in one call, and then turns the combined result
 * into one response per action, in request order. Subclasses choose the reply format through the
 * two packaging hooks.
 */
package com.ralnoro.finserv.creditfraud.ivr.ws.server.endpoint;

import com.ralnoro.finserv.creditfraud.common.util.ListUtil;
import com.ralnoro.finserv.creditfraud.ivr.domain.IVRAction;
import com.ralnoro.finserv.creditfraud.ivr.oxm.util.AlertStatus;
import com.ralnoro.finserv.creditfraud.ivr.oxm.util.SaveAlertResponse;
import com.ralnoro.finserv.creditfraud.ivr.service.IVRAlertUpdateException;
import com.ralnoro.finserv.creditfraud.ivr.service.IVRAlertUpdateWarning;
import com.ralnoro.finserv.creditfraud.ivr.service.IVRAlertsUpdateResult;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseSaveAlertsEndpoint extends BaseIVRMarshallingEndpoint {

	protected abstract Object packageResponses(List responses) throws Exception;
	
	protected abstract Object packageResponsesError(String errorMsg) throws Exception;
	
	@Override
	protected Object invokeInternal(Object requestObject) throws Exception {
		
		// A request that is not a List is rejected with IllegalArgumentException before the
		// service is reached.
		if(!(requestObject instanceof List)) {
			throw new IllegalArgumentException("Request object not recognized");
		}
		
		// This cast is unchecked. Elements are only treated as IVRAction when they are iterated,
		// and a wrong element type fails there with ClassCastException.
		List<IVRAction> saveActions = (List)requestObject;

		if(ListUtil.isEmpty(saveActions)) {
			// An empty request gets an error reply, and no save is attempted.
			return packageResponsesError("No save actions passed in");  
		}
        
		// save all actions and get results
		IVRAlertsUpdateResult result = getIVRService().saveAlerts(saveActions);					
		
		// create appropriate response based on update result
		return packageResponses(getResponses(saveActions, result));
	}

	/**
	 * This method processes all IVR Actions and create corresponding responses based on results
	 * 
	 * @param saveActions
	 * @param result
	 * @return
	 */
	private List<SaveAlertResponse> getResponses(List<IVRAction> saveActions, IVRAlertsUpdateResult result) {
		
		List<SaveAlertResponse> responses = new ArrayList<>(saveActions.size());
		
		// create appropriate response based on update result
		for(IVRAction action: saveActions) {
			
			SaveAlertResponse response = new SaveAlertResponse();
			response.setRequestIdentity(action.getRequestIdentity());
			
			// Errors are looked up by request identity, but warnings are looked up by alert ID. An
			// error takes precedence, so any warnings for that alert are not reported.
			IVRAlertUpdateException ivrEx = result.getException(action.getRequestIdentity());
			
			if(ivrEx != null) {
				response.setAlertStatus(AlertStatus.ERROR);
				response.setErrorDescription(ivrEx.getMessage());
			}
			else {
				List<IVRAlertUpdateWarning> warnings = result.getWarnings(action.getAlertID());
				
				// A null or empty warning list counts as full success.
				if(warnings != null && !warnings.isEmpty()) {
					response.setAlertStatus(AlertStatus.PARTIAL_SUCCESS);
					response.setWarnings(warnings);
				}
				else {
					response.setAlertStatus(AlertStatus.SUCCESS);
				}
			}
			
			responses.add(response);
		}
		
		return responses;
	}
}
