package com.ralnoro.finserv.rest.controller;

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
 * rest controller class to return multiorg hierarchy objects
 */
@Controller
@RequestMapping(value = "/multiorgs")
public class MultiOrgsController extends RestController {
	public MultiOrgsController() {
		super();
	}

	/*
	 * GET REST Operation - Directory A GET operation on the MultiOrgs directory
	 * will return a collection of the Multi-Org nodes that the current logged in
	 * user can see, or those of a specific Business Unit if provided, in
	 * hierarchical order. The result will be returned as JSON:
	 * 
	 * application/vnd.sas.collection+json application/json
	 * 
	 *  query parameters: businessUnit - id for the business Unit from which we need
	 *                   the multiorgs hierarchy. The multiOrgsNode objects visible to
	 *                   the user will be returned if no businessUnit parameter specified.
	 *  
	 *  response status: 200 - OK, 403 - not authorized, 500 - service error.
	 *  
	 * @param businessUnit
	 *            ID of business unit from which you want
	 *            to see the Multi-Org Hierarchies.
	 * 
	 * @return Http Response with the multiorg hierarchies of all orgs in URL
	 *         identified BU
	 * @throws RestException
	 */

	@RequestMapping(value = "", method = RequestMethod.GET, headers = "Accept=application/json", produces = {		
			"application/vnd.sas.collection+json", "application/json" })
	public ResponseEntity<ResourceCollection<MultiOrgNode>> MultiOrgsDirectory(
			@RequestParam(value = "businessUnit", required = false) final Long businessUnit) throws RestException {
		List<MultiOrgNode> ret = null;
		try {
			if (businessUnit != null) {

				BusinessUnitItem buItem;
				buItem = getAuthorizedBusinessUnitItem(businessUnit, true);

				ret = getMultiOrgService().getMultiOrgNodeListByBU(buItem, MultiOrgService.MultiOrgOrder.HIERARCHICAL_ORDER);
			} else {
				ret = getMultiOrgService().getMultiOrgNodeList(MultiOrgService.MultiOrgFilter.USER_FILTER,
						MultiOrgService.MultiOrgOrder.HIERARCHICAL_ORDER);
			}

		} catch (AuthorizationException e) {
			final com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.FORBIDDEN.value(), 1,
					e.getMessage());
			throw new RestException(err);
		} catch (final ServiceException e) {
			final com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 1,
					e.getLocalizedMessage());
			throw new RestException(err);
		}
		if (ret == null) {
			ret = new ArrayList<MultiOrgNode>();
		}
		final ResourceCollection<MultiOrgNode> rc = new ResourceCollection<MultiOrgNode>(ret, (long) 0, ret.size(),
				(long) ret.size(), null, null, "multiorgs"
				);

		return new ResponseEntity<ResourceCollection<MultiOrgNode>>(rc, HttpStatus.OK);
	}

	/*
	 * GET REST Operation - Entry A GET operation on a specific entry in the
	 * MultiOrgs directory will return the JSON representation of the hierarchy
	 * of the requested MultiOrgsNode, as a collection.
	 * 
	 * path variable: multiOrgId -> Indicates the multiOrgId for which hierarchy is
	 * to be returned.
	 * 
	 * response status: 200 - OK, 403 - not authorized, 500 - service error.
	 * 
	 * @param multiOrgId
	 *            ID of multiOrg whose hierarchy is to be
	 *            returned.
	 * 
	 * @return Http Response with the multiorg hierarchy of the requested org
	 * @throws RestException
	 */

	@RequestMapping(value = "/{multiOrgId}", method = RequestMethod.GET, headers = "Accept=application/json", produces = {		
			"application/vnd.sas.collection+json", "application/json" })
	public ResponseEntity<ResourceCollection<MultiOrgNode>> getMultiOrgsById(
			@PathVariable final Integer multiOrgId, final HttpServletRequest req) throws RestException {
		List<MultiOrgNode> ret = null;
		try {

			if (multiOrgId != null) {
				long userID = getAuthorizationManager().getUserID();

				ret = getMultiOrgService().getMultiOrgHierarchyById(userID, multiOrgId);
			} 

		} catch (final AuthorizationException e) {
			final com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.FORBIDDEN.value(), 1,
					e.getMessage());
			throw new RestException(err);
		} catch (final ServiceException e) {
			final com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 1,
					e.getLocalizedMessage());
			throw new RestException(err);
		}
		if (ret == null) {
			ret = new ArrayList<MultiOrgNode>();
		}
		final ResourceCollection<MultiOrgNode> rc = new ResourceCollection<MultiOrgNode>(ret, (long) 0, ret.size(),
				(long) ret.size(), null, null,"multiorgs"
				);

		return new ResponseEntity<ResourceCollection<MultiOrgNode>>(rc, HttpStatus.OK);
	}
}
