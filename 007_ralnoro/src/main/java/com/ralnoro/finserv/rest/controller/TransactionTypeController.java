/*
 * Returns the transaction types of one business unit under
 * /businessunits/{businessUnitId}/transactiontypes, optionally keeping only stock types. The path
 * id is validated and authorized through the inherited business-unit helper before the rule
 * repository is queried with the resolved unit id. The list is then wrapped in a
 * ResourceCollection tagged with the transaction-type media type.
 */
package com.ralnoro.finserv.rest.controller;

import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.finserv.common.model.domain.TransactionType;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.rules.service.RuleRepositoryService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Transaction types REST API Controller.
 */
@Controller
@RequestMapping("/businessunits")
public class TransactionTypeController extends RestController{
	/**
	 * Returns the transaction types of a business unit, only the stock ones if type is "stock".
	 *@return <code>ResourceCollection</code>
	 * @throws RestException 
	 */
	
	@RequestMapping(value="/{businessUnitId}/transactiontypes", method=RequestMethod.GET, 
            headers="Accept=application/json", 
            produces={"application/vnd.sas.collection+json", "application/json"})
	public ResponseEntity<ResourceCollection<TransactionType>> getTransactionTypes(
			@PathVariable String businessUnitId,@RequestParam(value="type", required=false) String type) 
			throws RestException {

		List<TransactionType> ret = null;
		try {
			RuleRepositoryService repos = getRuleRepositoryService();
			// Because the flag is true, the helper either throws or returns a non-null item, so
			// getBuId is never called on null; a non-numeric id raises RestException before the
			// repository is asked.
			List<TransactionType> transactionTypes = repos.getTransactionTypes(getAuthorizedBusinessUnitItem(businessUnitId, true).getBuId());
			// The match ignores case, so "stock" and "STOCK" both filter; any other value, or
			// none, returns the full list.
			if (type!=null && type.compareToIgnoreCase("stock")==0){
				ret = new ArrayList<TransactionType>();
				for (TransactionType t : transactionTypes){
					if (t.isStock())
						ret.add(t);
				}
			} else {
				ret = transactionTypes;
			}
		} catch (ServiceException e) {
			Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 2, e.getMessage());
			throw new RestException(err);
		}

		// A null list from the repository becomes an empty one so the collection's sizes are
		// computed from zero.
		if (ret == null) { ret = new ArrayList<TransactionType>(0);	}
		ResourceCollection<TransactionType> rc = new ResourceCollection<TransactionType>(ret, 0L, ret.size(), 
				(long)ret.size(), 
				null, // self
				TRANSACTIONTYPE_JSON_VALUE, 
				"transactionTypes");

		return new ResponseEntity<ResourceCollection<TransactionType>>(rc, HttpStatus.OK);
	}

}
