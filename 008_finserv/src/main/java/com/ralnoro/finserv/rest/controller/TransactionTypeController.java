/*
 * Serves the list of transaction types as a collection resource. The list comes from the rule
 * repository service inherited from RestController, and a ServiceException becomes a RestException
 * carrying HTTP 500. A null list is replaced by an empty one before wrapping.
 */
package com.ralnoro.finserv.rest.controller;

import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.finserv.common.model.domain.TransactionType;
import com.ralnoro.finserv.common.service.ServiceException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("/transactionTypes")
public class TransactionTypeController extends RestController {

	@RequestMapping(value = { "", "/"}, method = RequestMethod.GET, headers = "Accept=application/json", 
			produces={"application/vnd.sas.collection+json", 
					  "application/json",
					  "application/vnd.sas.collection+xml",
					  "application/xml"
					})
	public ResponseEntity<ResourceCollection<TransactionType>> getTransactionTypes() throws RestException {
		// Starts null so that the check below also covers a service that returns nothing.
		List<TransactionType> ret = null;
		try {
			ret =  this.getRuleRepositoryService().getTransactionTypes();
		} catch (ServiceException e) {
			//wrap in rest_exception
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(),2,e.getMessage());
			throw new RestException(err);
		}
		// A null result is answered as an empty collection with status 200 rather than as an
		// error.
		if (ret == null) {
			ret = new ArrayList<TransactionType>(0);
		}
		// The numeric arguments are 0 followed by the list size twice, e.g. 0, 3, 3 for three
		// types; the two nulls and the name "transactionTypes" are passed as they stand.
		ResourceCollection<TransactionType> rc = new ResourceCollection<>(ret,Long.valueOf(0L),Integer.valueOf(ret.size()),Long.valueOf(ret.size()),null,null,"transactionTypes");
		return new ResponseEntity<ResourceCollection<TransactionType>>(rc, HttpStatus.OK);
	}

}
