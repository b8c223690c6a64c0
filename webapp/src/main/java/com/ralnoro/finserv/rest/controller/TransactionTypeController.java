/*
 * Serves the list of transaction types for one business unit as a JSON collection, optionally
 * narrowed to stock types. The unit id from the path is first resolved through
 * getAuthorizedBusinessUnitItem, and the rule repository service is queried with that result's
 * getBuId value.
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
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping(value = "/businessunits")
public class TransactionTypeController extends RestController {
	/**
	 * Get Transaction Types
	 * 
	 * @param businessUnitId The business unit id to get Transaction types for
	 * @param type When "stock", only stock transaction types are returned
	 */
	@RequestMapping(value = "/{businessUnitId}/transactiontypes", 
			method = RequestMethod.GET,
			headers = { "Accept=application/json" }, 
			produces={ "application/vnd.sas.collection+json;charset=utf-8",
					"application/json;charset=utf-8"})
	public ResponseEntity<ResourceCollection<TransactionType>> getTransactionTypes(
			@PathVariable String businessUnitId,
			@RequestParam(value = "type", required = false) String type)
			throws RestException {
		List<TransactionType> ret = null;
		try {
			List<TransactionType> transactionTypes = getRuleRepositoryService().getTransactionTypes(getAuthorizedBusinessUnitItem(businessUnitId, true).getBuId());
			// A compareToIgnoreCase result of 0 is a case-insensitive match, so type=STOCK or
			// type=Stock also filters. Any other or missing value returns the unfiltered list.
			if(transactionTypes != null && type != null && type.compareToIgnoreCase("stock") == 0){
				ret = new ArrayList<TransactionType>();
				for (TransactionType t : transactionTypes) {
					if(t.isStock()){
						ret.add(t);
					}
				}
			}else{
				ret = transactionTypes;
			}
		} catch (ServiceException e) {
			// Service failures become a 500 with error code 2 and the service message.
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(),
					2, e.getMessage());
			throw new RestException(err);
		}
		// Reached when the service returned null. An empty list keeps ret.size() below from
		// throwing and yields an empty collection instead of a null body.
		if(ret == null){
	           ret = new ArrayList<TransactionType>(0);
		}
		// The whole list is returned at once: 0 and the list size are passed as the numeric
		// collection arguments, and no paging is applied.
		ResourceCollection<TransactionType> rc = new ResourceCollection<TransactionType>(ret, 0L, ret.size(), (long)ret.size(), null,
				"application/vnd.sas.finance.transaction.type+json;charset=utf-8",
				"transactionTypes");
		return new ResponseEntity<ResourceCollection<TransactionType>>(rc,
				HttpStatus.OK);
	}
}
