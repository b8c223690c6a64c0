/*
 * Returns the queue list under /queues, fetched with the service's business-unit filter. The list
 * is sorted by status and then by name, ignoring case. Each queue is then wrapped in
 * MappingJacksonValue with the field list parsed from the optional fields parameter, and the
 * wrappers are put into one ResourceCollection. Authorization failures map to 403 with code 1, and
 * service failures to 500 with code 2.
 */
package com.ralnoro.finserv.rest.controller;

import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.fcm.domain.Queue;
import com.ralnoro.finserv.creditfraud.fcm.service.QueueService;
import com.ralnoro.finserv.rest.utils.support.MappingJacksonValue;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 *  Rest Queue Controller
 *
 */
@Controller
@RequestMapping(value="/queues")

public class QueueController extends RestController  {
		
	/**
	 * Produces a list of Queues
	 * 
	 * @param fields
	 *            A comma-separated list of fields within the resource to be included or excluded.
	 * @return The list of Queues.
	 */
	@RequestMapping(value="", method=RequestMethod.GET, headers={"Accept=application/json"}, 
			produces={"application/vnd.sas.collection+json;charset=utf-8","application/json;charset=utf-8"})
	public ResponseEntity<ResourceCollection<MappingJacksonValue<Queue>>> getQueues(@RequestParam(value="fields", required=false) String fields) throws RestException {
		// Spring returns an empty array for a null or empty fields parameter, so leaving the
		// parameter out passes an empty field list.
		String[] includeSomeFieldsOnly =  StringUtils.commaDelimitedListToStringArray(fields);		
		ResourceCollection<MappingJacksonValue<Queue>> rc = null;
		try {
			// Collections.sort reorders this list in place, so the service must return a mutable
			// list.
			List<Queue> retObjs = getQueueService().getQueueList(QueueService.QueueFilter.BU_FILTER);
			// Sort by status & name
			Collections.sort(retObjs, new Comparator<Queue>()
					{
			            public int compare(Queue obj0, Queue obj1)
			            {
			            	// The sort key is the status text, a space, then the upper-cased name.
			            	// For example, "ACTIVE ZED" sorts before "CLOSED ALPHA", so status
			            	// decides first. Upper-casing makes "beta" and "Beta" compare equal at
			            	// the name level.
			            	String str0 = obj0.getStatus() + " " + obj0.getName().toUpperCase();
			            	String str1 = obj1.getStatus() + " " + obj1.getName().toUpperCase();
			            	return str0.compareTo(str1);
			            	
			            }
					});
			// The field list is applied to each queue separately, and the wrappers are built after
			// the sort.
			List<MappingJacksonValue<Queue>> ret = MappingJacksonValue.asList(retObjs, getObjectMapper(), includeSomeFieldsOnly);		
			rc= new ResourceCollection<MappingJacksonValue<Queue>>(ret, 0, ret.size(), ret.size(), null, "application/vnd.sas.finance.queue+json;charset=utf-8", "queues");       
		} catch (AuthorizationException e) {
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.FORBIDDEN.value(),
					1, e.getMessage());
			throw new RestException(err);
		} catch (ServiceException e) {
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(),
            		2, e.getMessage());
            throw new RestException(err);			
		}
		// Both catch blocks throw, so any path that reaches this line has already assigned rc.
		return new ResponseEntity<ResourceCollection<MappingJacksonValue<Queue>>>(rc, HttpStatus.OK);    
	}
}
