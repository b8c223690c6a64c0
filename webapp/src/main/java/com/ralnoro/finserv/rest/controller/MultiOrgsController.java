/*
 * Serves two read-only JSON endpoints under /multiorgs that return multi-organization nodes
 * wrapped in a ResourceCollection. One fetches a hierarchy for a multi-org id in the path, passing
 * the current user's id to the service. The other lists nodes for an optional businessUnit query
 * parameter, or through the service's user filter when that parameter is absent, in hierarchical
 * order either way. Both map AuthorizationException to 403 and ServiceException to 500, each with
 * error code 1. Both turn a null result into an empty list, so the collection is always built from
 * a non-null list.
 */
package com.ralnoro.finserv.rest.controller;

import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService;

import javax.servlet.http.HttpServletRequest;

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
 * Rest controller for MultiOrgs
 * 
 */
@Controller
@RequestMapping(value = "/multiorgs")

public class MultiOrgsController extends RestController  {
	
	/**
	 * Gets a list of Multi Organizations based on a specific Multi Org ID.
	 * 
	 * @param multiOrgId
	 *            The Multi Org ID. If null, an empty collection is returned.
	 * @param req
	 *            The HttpServletRequest.
	 * @return The collection of Multi Organization Nodes.
	 */
	@RequestMapping(value = "/{multiOrgId}", method = RequestMethod.GET, headers = { "Accept=application/json" }, 
			produces = { "application/vnd.sas.collection+json;charset=utf-8",
					"application/json;charset=utf-8" })
	public ResponseEntity<ResourceCollection<MultiOrgNode>> getMultiOrgsById(@PathVariable Integer multiOrgId,
			HttpServletRequest req) throws RestException {

		// Starting at null lets a missing id skip the service call and end as an empty collection.
		List<MultiOrgNode> ret = null;
		try {
			if (multiOrgId != null) {
				// The service gets the caller's user id from the authorization manager along with
				// the requested id.
				long userID = getAuthorizationManager().getUserID();
				ret = getMultiOrgService().getMultiOrgHierarchyById(userID, multiOrgId);
			}
		} catch (AuthorizationException e) {
			// Authorization failures carry the exception's plain message, while service failures
			// below use the localized one.
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.FORBIDDEN.value(),
					1, e.getMessage());
			throw new RestException(err);
		} catch (ServiceException e) {
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(),
            		1, e.getLocalizedMessage());
            throw new RestException(err);			
		}
		// Covers both a null id and a service that returns null, so ret.size() below never runs on
		// null.
		if (ret == null){
			ret = new ArrayList<MultiOrgNode>();
		}
		// Start 0 and a count and total both equal to the list size describe one page that holds
		// every node; no item media type is given here.
		ResourceCollection<MultiOrgNode> rc= new ResourceCollection<MultiOrgNode>(ret, 0, ret.size(), ret.size(), null, null, "multiorgs");       
		return new ResponseEntity<ResourceCollection<MultiOrgNode>>(rc, HttpStatus.OK);    
		
	}

	/**
	 * Gets a list of Multi Organizations.
	 * 
	 * @param businessUnitId
	 *            The Business Unit ID.
	 * @return The collection of Multi Organization Nodes.
	 */
	@RequestMapping(value = "", method = RequestMethod.GET, headers = { "Accept=application/json" }, 
			produces = { "application/vnd.sas.collection+json;charset=utf-8",
					"application/json;charset=utf-8" })
	public ResponseEntity<ResourceCollection<MultiOrgNode>> getMultiOrgDirectory(@RequestParam(value = "businessUnit", required = false) Long businessUnitId)
			throws RestException {
		List<MultiOrgNode> ret = null;
		try {
			// A business unit id switches from the user-filtered listing to a per-unit one, after
			// the unit is resolved through getAuthorizedBusinessUnitItem.
			if (businessUnitId != null) {
				BusinessUnitItem buItem = getAuthorizedBusinessUnitItem(businessUnitId, true);
				ret = getMultiOrgService().getMultiOrgNodeListByBU(buItem, MultiOrgService.MultiOrgOrder.HIERARCHICAL_ORDER);
	        } else {
				ret = getMultiOrgService().getMultiOrgNodeList(MultiOrgService.MultiOrgFilter.USER_FILTER,
						MultiOrgService.MultiOrgOrder.HIERARCHICAL_ORDER);
	        }
		} catch (AuthorizationException e) {
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.FORBIDDEN.value(),
					1, e.getMessage());
			throw new RestException(err);
		} catch (ServiceException e) {
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(),
            		1, e.getLocalizedMessage());
            throw new RestException(err);			
		}
		// Guards against a service returning null, so the empty result becomes a zero-sized
		// collection.
		if (ret == null){
			ret = new ArrayList<MultiOrgNode>();
		}
		// Unlike the by-id endpoint, this collection names an item media type for its nodes.
		ResourceCollection<MultiOrgNode> rc= new ResourceCollection<MultiOrgNode>(ret, 0, ret.size(), ret.size(), null, "application/vnd.sas.finance.transaction.node+json;charset=utf-8", "multiorgs");       
		return new ResponseEntity<ResourceCollection<MultiOrgNode>>(rc, HttpStatus.OK);
	}
}
