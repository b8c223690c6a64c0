/*
 * Handles a save-alerts request. The request must be a List, an empty one is answered through
 * packageResponsesError, and otherwise all actions are saved in one service call. An
 * IVRAlertsUpdateException from that call is caught and used to mark individual actions as failed.
 * Each action then gets one SaveAlertResponse in request order, which subclasses turn into their
 * reply through packageResponses. Any other exception from the service propagates to the caller.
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

public abstract class BaseSaveAlertsEndpoint extends BaseIVRMarshallingEndpoint 
{
    /**
     * Receives the SaveAlertResponse list built by getResponses, one entry per action in input
     * order.
     */
    @SuppressWarnings("rawtypes")
    protected abstract Object packageResponses(List responses) throws Exception;
    protected abstract Object packageResponsesError(String message) throws Exception;

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    protected Object invokeInternal(Object requestObject) throws Exception 
    {
        // expects a list of IVRAction
        if(! (requestObject instanceof List)) 
        {
            throw new IllegalArgumentException("Request object not recognized");
        }

        // Only the container type was checked, so this cast is unchecked; a non-IVRAction element
        // fails later, when getResponses reads it.
        List<IVRAction> saveActions = (List) requestObject;
        IVRAlertsUpdateException ivrAlertsUpdateException = null;
        if(ListUtil.isEmpty(saveActions)) 
        {
            return packageResponsesError("No save actions passed in");
        }
        else 
        {
            try 
            {
                getIVRService().saveAlerts(saveActions);
            } 
            catch(IVRAlertsUpdateException e) 
            {
                // Caught rather than rethrown, so actions that did save still get SUCCESS
                // responses.
                ivrAlertsUpdateException = e;
            }
        }
        return packageResponses(getResponses(saveActions, ivrAlertsUpdateException));
    }

    private List<SaveAlertResponse> getResponses(List<IVRAction> saveActions, IVRAlertsUpdateException e) 
    {
        // Sized to the number of actions, because exactly one response is added per action.
        List<SaveAlertResponse> responses = new ArrayList<SaveAlertResponse>(saveActions.size());
        for(int x=0; x<saveActions.size(); x++) 
        {
            IVRAction action = saveActions.get(x);
            SaveAlertResponse response = new SaveAlertResponse();
            response.setRequestIdentity(action.getRequestIdentity());
            if(e != null) 
            {
                // Looked up by request identity. An action with no entry in the exception is
                // reported as SUCCESS, even though the batch call threw.
                IVRAlertUpdateException ivrEx = e.getIVRAlertUpdateException(action.getRequestIdentity());
                if(ivrEx != null) 
                {
                    response.setAlertStatus(AlertStatus.ERROR);
                    response.setErrorDescription(ivrEx.getMessage());
                    ivrEx.printStackTrace();
                }
                else 
                {
                    response.setAlertStatus(AlertStatus.SUCCESS);
                }
            }
            else 
            {
                response.setAlertStatus(AlertStatus.SUCCESS);
            }
            responses.add(response);
        }
        return responses;
    }
}
