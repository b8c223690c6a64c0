/*
 * Exposes two GET endpoints, search and facets, that turn request parameters into a Queries body
 * and hand it to the TAS client inherited from RestController. Both build the body with
 * Queries.valueOf, call the client, turn client, URL and URI failures into a RestException with
 * HTTP 500, and replace a null result with an empty map. They differ only in the client method
 * called and in the error code: 1 for search, 2 for facets.
 */
package com.ralnoro.finserv.rest.controller;

import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.finserv.common.tas.TASClientException;
import com.ralnoro.finserv.rest.representations.Queries;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**

@formatter:off
Endpoints:  /transactions/search, /transactions/facets
 
Verb:  GET
Params: 
* q       - query string
* fields  - list of comma delimited fields to return
* name    - name passed on to the query (required)
* schema  - filter the query on schema
@formatter:on
*/
 
@Controller
@RequestMapping("/transactions")
public class TransactionsController extends RestController {

	/**
	 * The name parameter is required, so Spring rejects a request without it before this method
	 * runs; q, fields and schema arrive as null when absent.
	 */
	@RequestMapping(value = "/search", method=RequestMethod.GET, produces = {"application/json"
			, "application/vnd.sas.collection+json"
			, "application/xml"
			, "application/vnd.sas.collection+xml"
			
	})
	public ResponseEntity<Map<String,String>> search(HttpServletRequest request
			                                       ,@RequestParam(value="q",required=false) String queryStr
			                                       ,@RequestParam(value="fields",required=false) String fields
			                                       ,@RequestParam(value="name",required=true) String name
			                                       ,@RequestParam(value="schema",required=false) String schema
			                                        ) throws RestException {
			Map<String,String> value;
			try {
				//prepare body used on post
				Queries jsonBody = null;
				// Passing null as the first argument makes valueOf always build a fresh body from
				// the four parameters.
				jsonBody = Queries.valueOf(jsonBody, queryStr, fields, name, schema);
				// The client's result map becomes the response body unchanged.
				value = super.getTASClient().search(jsonBody );
				
			} catch (TASClientException | MalformedURLException | URISyntaxException e) {
				//wrap in rest_exception
				com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(),1,e.getMessage());
				// Error code 1 marks a search failure, and the message of the caught exception is
				// kept.
				throw new RestException(err);
			}
			
			// Keeps the response body non-null when the client returns nothing.
			if (value == null) {
				value = new HashMap<String,String>();	
			}
			
			return new ResponseEntity<Map<String,String>>(value, HttpStatus.OK);
	}

	@RequestMapping(value = "/facets", method=RequestMethod.GET, produces = {"application/json"
			, "application/vnd.sas.collection+json"
			, "application/xml"
			, "application/vnd.sas.collection+xml"
			
	})
	public ResponseEntity<Map<String,String>> facets(HttpServletRequest request
			, HttpServletResponse response
			, @RequestParam(value="q",required=false) String queryStr
			, @RequestParam(value="fields",required=false) String fields
			, @RequestParam(value="name",required=true) String name
			, @RequestParam(value="schema",required=false) String schema
			       ) throws RestException {
		//prepare body used on post

		Queries jsonBody = null;
		// Built outside the try, unlike in search; valueOf declares no checked exceptions, so no
		// catch is needed for it.
		jsonBody = Queries.valueOf(jsonBody, queryStr, fields, name, schema);
		Map<String,String> value;
		try {
			value = super.getTASClient().facets(jsonBody );
		} catch (TASClientException | MalformedURLException | URISyntaxException e) {
			// Error code 2 separates facet failures from search failures, which use 1.
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(),2,e.getMessage());
			throw new RestException(err);
		}

		if (value == null) {					
			value = new HashMap<String,String>();	
		}

		return new ResponseEntity<Map<String,String>>(value, HttpStatus.OK);
	}


}
