/*
 * Serves the multi-organization nodes under /multiorgs as JSON collections: either the hierarchy
 * for one node id, or a directory list that can be narrowed to one business unit. Both handlers
 * get MultiOrgService through the lookup helpers inherited from RestController, ask it for a list,
 * and wrap that list in a ResourceCollection returned with status 200. Authorization failures
 * become a RestException carrying 403, and service failures one carrying 500. The inherited
 * exception handler turns either into the error response.
 */
package com.ralnoro.finserv.rest.controller;

import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService;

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
 * MultiOrgs REST API Controller.
 */
@Controller
@RequestMapping("/multiorgs")
public class MultiOrgsController extends RestController {
	/**
	 * REST API that returns multiorg hierarchy for a particular multiOrgId.
	 * 
	 * @param multiOrgId the multiorg id
	 * @param req the HttpServletRequest
	 * @return a <code>ResourceCollection</code> of <code>MultiOrgNode</code> 
	 * @throws RestException a REST exception
	 */
	@RequestMapping(value="/{multiOrgId}", method=RequestMethod.GET, 
			        headers="Accept=application/json",
			        produces={"application/vnd.sas.collection+json", "application/json"})
	public ResponseEntity<ResourceCollection<MultiOrgNode>> getMultiOrgsById(@PathVariable Integer multiOrgId, HttpServletRequest req)
			throws RestException {
		// Stays null when no id is given, which the null check below turns into an empty
		// collection rather than an error.
		List<MultiOrgNode> ret = null;
		try {
			if (multiOrgId != null) {
				// The hierarchy is resolved for the calling user, so the service gets the user id
				// from the authorization manager alongside the requested node id.
				long userID = getAuthorizationManager().getUserID();
				MultiOrgService service = getMultiOrgService();
				ret = service.getMultiOrgHierarchyById(userID, multiOrgId);
			}
		} catch (AuthorizationException e) {
			// Both error branches use error code 1; only the HTTP status differs, 403 here and 500
			// for service failures.
			Error err = new Error(HttpStatus.FORBIDDEN.value(), 1, e.getMessage());
			throw new RestException(err);
		} catch (ServiceException e) {
			Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 1, e.getLocalizedMessage());
			throw new RestException(err);			
		}
		// A null result from the service, or a skipped lookup, is replaced by an empty list so the
		// collection and its sizes are built from zero rather than from null.
		if (ret == null) { ret = new ArrayList<MultiOrgNode>(); }
		// The argument position that the queue and transaction-type controllers fill with their
		// +json media type constant is null here.
		ResourceCollection<MultiOrgNode> rc = new ResourceCollection<MultiOrgNode>(ret, 0L, ret.size(), (long)ret.size(), null, null,
				"multiorgs");
		
		return new ResponseEntity<ResourceCollection<MultiOrgNode>>(rc, HttpStatus.OK);
	}

	/**
	 * REST API to return the multiorgs list.
	 * 
	 * @param businessUnitId an optional business unit id to restrict the list to
	 * @return multiorg list.
	 * @throws RestException a REST exception
	 */
	@RequestMapping(value="", method=RequestMethod.GET, headers="Accept=application/json",
			         produces={"application/vnd.sas.collection+json", "application/json"})
	public ResponseEntity<ResourceCollection<MultiOrgNode>> getMultiOrgDirectory(@RequestParam(value="businessUnit", required=false) Long businessUnitId)
			throws RestException {
		List<MultiOrgNode> ret = null;
		try {
			if (businessUnitId != null) { // multi-orgs by bu
				// Passing true makes an unknown or unloadable business unit throw
				// AuthorizationException, so a bad businessUnit parameter is answered with 403
				// rather than an empty list.
				BusinessUnitItem buItem = getAuthorizedBusinessUnitItem(businessUnitId, true);
				MultiOrgService service = getMultiOrgService();
				ret = service.getMultiOrgNodeListByBU(buItem, MultiOrgService.MultiOrgOrder.HIERARCHICAL_ORDER);
			} else { 
				MultiOrgService service = getMultiOrgService();
				// Without a business unit the list is filtered by USER_FILTER; both branches ask
				// for hierarchical order.
				ret = service.getMultiOrgNodeList(MultiOrgService.MultiOrgFilter.USER_FILTER, 
						                          MultiOrgService.MultiOrgOrder.HIERARCHICAL_ORDER);
			}
		} catch (AuthorizationException e) {
			Error err = new Error(HttpStatus.FORBIDDEN.value(), 1, e.getMessage());
			throw new RestException(err);
		} catch (ServiceException e) {
			Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 1, e.getLocalizedMessage());
			throw new RestException(err);			
		}
		
		if (ret == null) { ret = new ArrayList<MultiOrgNode>(); }
		ResourceCollection<MultiOrgNode> rc = new ResourceCollection<MultiOrgNode>(ret, 0L, ret.size(), (long)ret.size(), null, null,
				"multiorgs");
		
		return new ResponseEntity<ResourceCollection<MultiOrgNode>>(rc, HttpStatus.OK);
	}

}
