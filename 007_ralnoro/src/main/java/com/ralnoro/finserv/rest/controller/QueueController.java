/*
 * Lists the current business unit's queues under /queues, sorted by status and then by name, and
 * returns them as a JSON string it serializes itself. It loads the queues through the inherited
 * QueueService lookup, wraps them in a ResourceCollection tagged with the queue media type, and
 * writes that collection with the shared Jackson ObjectMapper. When a comma-separated fields
 * parameter is given, serialization goes through a property filter that keeps only those fields on
 * types using the includeFields filter id. Authorization failures map to 403, and service or JSON
 * failures to 500, each thrown as RestException.
 */
package com.ralnoro.finserv.rest.controller;

import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.fcm.domain.Queue;
import com.ralnoro.finserv.creditfraud.fcm.service.QueueService;
import com.ralnoro.finserv.creditfraud.mapper.FieldFilter;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectWriter;
import org.codehaus.jackson.map.ser.FilterProvider;
import org.codehaus.jackson.map.ser.impl.SimpleBeanPropertyFilter;
import org.codehaus.jackson.map.ser.impl.SimpleFilterProvider;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Queues REST API Controller.
 */
@Controller
@RequestMapping("/queues")
public class QueueController extends RestController {

	/**
	 * Get the queues of the business unit, sorted by status and name.
	 * @param fields An optional list of fields to include in the object
	 * @return A JSON string representing a collection of queues.
	 * @throws RestException 
	 */
	@RequestMapping(value="", method = RequestMethod.GET, headers="Accept=application/json",
			produces={"application/vnd.sas.collection+json", "application/json", 
			           "application/json;charset=UTF-8"})
	public ResponseEntity<String> getQueues(
			@RequestParam(value="fields", required=false) String fields) 
			throws RestException {
		
		String ret = null;
		
		try {
			final QueueService queueService = getQueueService();
			List<Queue> queues = queueService.getQueueList(QueueService.QueueFilter.BU_FILTER);
			// Sorts the list returned by the service in place.
			Collections.sort(queues, new Comparator<Queue>() {
				@Override
				public int compare(Queue first, Queue second) {
					// The key is the status's string form, a space, then the upper-cased name, so
					// status OPEN with name "fraud" gives "OPEN FRAUD"; names therefore compare
					// without regard to case within each status.
					String firstKey = first.getStatus() + " " + first.getName().toUpperCase();
					String secondKey = second.getStatus() + " " + second.getName().toUpperCase();
					return firstKey.compareTo(secondKey);
				}});
			ResourceCollection<Queue> rc = new ResourceCollection<Queue>(queues, 0L, queues.size(), (long)queues.size(), 
					null, QUEUE_JSON_VALUE, "queues");			
			ObjectMapper mapper = getObjectMapper();
			// Installs on the shared mapper a filter provider that does not fail on unknown filter
			// ids, so the unfiltered writer below serializes types carrying a filter id with all
			// their properties instead of failing.
			mapper.setFilters(new SimpleFilterProvider().setFailOnUnknownId(false));	
			ObjectWriter writer = null;
			// Spring returns an empty array for a null string, so a missing fields parameter takes
			// the unfiltered branch; "id,name" gives two entries.
			String[] includeSomeFieldsOnly = StringUtils.commaDelimitedListToStringArray(fields);
			if (includeSomeFieldsOnly.length > 0) {
				// filterOutAllExcept keeps only the listed property names on types bound to the
				// includeFields filter id.
				FilterProvider filterProvider = new SimpleFilterProvider().addFilter("includeFields", SimpleBeanPropertyFilter.filterOutAllExcept(includeSomeFieldsOnly));
				writer = mapper.writer(filterProvider);
			} else  {
			    writer = mapper.writer();	
			}
			ret = writer.writeValueAsString(rc);
		} catch (AuthorizationException e) {	
			Error err = new Error(HttpStatus.FORBIDDEN.value(), 1, e.getMessage());
            throw new RestException(err);
		} catch (ServiceException e) {
			Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 2, e.getMessage());
			throw new RestException(err);
		} catch (JsonGenerationException e) {
			Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 2, e.getMessage());
			throw new RestException(err);
		} catch (JsonMappingException e) {
			Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 2, e.getMessage());
			throw new RestException(err);
		} catch (IOException e) {
			Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 2, e.getMessage());
			throw new RestException(err);
		}

		return new ResponseEntity<String>(ret, HttpStatus.OK);		
	}

	/**
	 * Fixes the type parameter of the inherited filter factory to Queue and otherwise delegates
	 * unchanged.
	 */
	@Override
	protected FieldFilter.JacksonFilter<Queue> getFilter(String[] includeFields) {
		return super.getFilter(includeFields);
	}
}
