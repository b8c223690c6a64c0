/*
 * Runs the service's automatic fulfillment send for a map-shaped request and returns the resulting
 * fulfillments. Their three-letter type codes are turned back into long names before the subclass
 * packages them. The strategy, queue and type read from the request appear in the debug log, while
 * the service call itself takes no arguments.
 */
package com.ralnoro.finserv.creditfraud.ivr.ws.server.endpoint;

import com.ralnoro.finserv.creditfraud.ivr.domain.IVRFulfillment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class implementing the functionality for SendAutoFulfillments.
 * Subclasses only provide the methods that package the results into response
 * objects.
 */
public abstract class BaseSendAutoFulfillmentsEndpoint extends BaseIVRMarshallingEndpoint
{
    private static final Log log = LogFactory.getLog(BaseSendAutoFulfillmentsEndpoint.class);


	protected abstract Object packageSendAutoFulfillmentsResponse(List<IVRFulfillment> fulfillments) 
		throws Exception;
	
	protected abstract Object packageFulfillment(IVRFulfillment alert) throws Exception;
	
	protected abstract Object packageErrorResponse(String message) throws Exception;
		
	protected Object invokeInternal(Object requestObject) throws Exception {
	    log.debug("RequestObject: " + requestObject);
	    // Casts without a type check, so a request that is not a Map fails with
	    // ClassCastException.
	    Map request = (Map)requestObject;
	    
		// Currently unsupported
	    Long strategyID = (Long)request.get("strategyID");
	    Long queueID = (Long)request.get("queueID");
		
	    String fulfillmentType = (String)request.get("fulfillmentType");
	    
	    // EMAIL becomes EML and LETTER becomes LTR; any other value, including null, is left as
	    // given.
	    if ("EMAIL".equals(fulfillmentType)) {
	        fulfillmentType = "EML";
	    }
	    else if ("LETTER".equals(fulfillmentType)) {
	        fulfillmentType = "LTR";
	    }
	    
	    log.debug("Strategy: " + strategyID + ", Queue: " + queueID + ", FulfillmentType: " + fulfillmentType);
			 
		List<IVRFulfillment> alerts = new ArrayList();
		
		try {
		    alerts = getIVRService().sendAutoFulfillments();
		}
		catch (Exception e) {
		    log.error("Error processing auto fulfillments", e);
		    return packageErrorResponse("Error processing auto fulfillments");
		}

		for (IVRFulfillment alert : alerts) {
		    String type = alert.getFulfillmentType();
		    // Reverse of the request mapping: EML becomes EMAIL and LTR becomes LETTER, and other
		    // codes pass through unchanged.
		    if ("EML".equals(type)) {
		        alert.setFulfillmentType("EMAIL");
		    } else if ("LTR".equals(type)) {
		        alert.setFulfillmentType("LETTER");
		    }
		}
		return packageSendAutoFulfillmentsResponse(alerts);
	}
}
