package com.ralnoro.finserv.rest.controller;

import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.creditfraud.fcm.domain.BusinessUnit;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Manage Business Units.
 * 
 * 
 */
@Controller
@RequestMapping("/businessunits")
public class BusinessUnitsController extends RestController {



	/**
	 * Get business units
	 * 
	 * @param start
	 *            omit the first n records
	 * @param limit
	 *            return a maximum of n records
	 * @return The search results
	 * @throws com.ralnoro.commons.rest.util.RestException
	 *           if there is a problem with the request
	 */
	@RequestMapping(value = { "", "/" }, method = RequestMethod.GET, headers = "Accept=application/json", produces = {
			"application/vnd.sas.collection+json",
			"application/json" })
	public ResponseEntity<ResourceCollection<BusinessUnit>> businessUnits(
			@RequestParam(value = "start", defaultValue = "0") int start,
			@RequestParam(value = "limit", defaultValue = "10") int limit)
			throws RestException
	{
	List<BusinessUnit> ret = null;
		

		
		try 
		 {
     		// The start and limit parameters are not passed on, so the full set of business units
     		// is returned whatever values they hold.
     		ret  = this.getGroupService().getBusinessUnits();
		} catch (ServiceException e1) {
			Error err = new Error(
					HttpStatus.INTERNAL_SERVER_ERROR.value(), 3,
					e1.getLocalizedMessage());
			throw new RestException(err);
		}
		
		// A null result from the service is turned into an empty collection, so size() below is
		// always safe.
		if (ret == null) {
			ret = new ArrayList<BusinessUnit>();
		}
		
		// The count and total are both the size of the full result, with 0 as the start.
		ResourceCollection<BusinessUnit> rc = new ResourceCollection<BusinessUnit>(
				ret, 0l, ret.size(), (long) ret.size(), null,
				"application/vnd.sas.finance.tenant.business.unit+json",
				"businessunits");
		return new ResponseEntity<ResourceCollection<BusinessUnit>>(rc,
				HttpStatus.OK);
	}
	
	
	/**
	 * get BusinessUnit details
	 * 
	 * @param businessUnitId
	 *            Get info on the designated business unit.
	 * @param req
	 *            Http Servlet request. This is needed to properly localize the
	 *            message.
	 * @return The business unit.
	 * @throws com.ralnoro.commons.rest.util.RestException
	 *           if there is a problem with the request
	 */
	@RequestMapping(value = { "/{businessUnitId}" }, method = RequestMethod.GET, headers = "Accept=application/json", produces = {
			"application/vnd.sas.finance.tenant.business.unit+json",
			"application/json" })
	public ResponseEntity<BusinessUnit> BusinessUnitDetail(@PathVariable Long businessUnitId, HttpServletRequest req)
			throws RestException {
		BusinessUnit ret = null;
		
		try 
		 {
			ret = this.getGroupService().getBusinessUnit(businessUnitId,
					false);
		} catch (AuthorizationException e) {
			// An authorization failure maps to 403 with code 1. Any other service failure maps to
			// 500 with code 3.
			Error err = new Error(
					HttpStatus.FORBIDDEN.value(), 1, e.getMessage());
			throw new RestException(err);
		} catch (ServiceException e1) {
			Error err = new Error(
					HttpStatus.INTERNAL_SERVER_ERROR.value(), 3,
					e1.getLocalizedMessage());
			throw new RestException(err);
		}
		
		// An id that finds no unit gives 404 with code 16, using the same bundle key that the
		// analyst list controller uses.
		if (ret == null) {
			Error err = new Error(
					HttpStatus.NOT_FOUND.value(), 16,
					ResourceBundleUtil.getString(
							"fcm.resource.does.not.exist.txt", req.getLocale()));
			throw new RestException(err);
		}
		return new ResponseEntity<BusinessUnit>(ret, HttpStatus.OK);
		
		
	}


}
