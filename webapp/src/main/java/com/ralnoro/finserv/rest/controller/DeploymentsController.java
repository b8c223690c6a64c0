/*
 * Deploys and looks up rule builds over REST. createDeployment resolves the tenant's multi-org
 * node, asks the rules service to deploy under that node's key, and tells OseAdmin to reload the
 * resulting build. It then returns the build serialized to a string with status 201.
 * getDeploymentDetails loads one build by id and returns it, or returns a 404 with a localized
 * message when none exists. Service and validation failures become RestException errors with HTTP
 * 500.
 */
package com.ralnoro.finserv.rest.controller;

import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.creditfraud.mapper.DataMapper;
import com.ralnoro.finserv.creditfraud.mapper.validators.ValidatorException;
import com.ralnoro.finserv.creditfraud.rules.domain.Build;
import com.ralnoro.finserv.creditfraud.rules.domain.BuildImpl;
import com.ralnoro.finserv.creditfraud.rules.service.OseAdmin;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/deployments")
public class DeploymentsController extends RestController {
	/**
	 * This is resolved from the application registry when the controller instance is created. It
	 * is used only for the localized not-found text.
	 */
	private ResourceBundleUtil resourceBundleUtil = AppRegistryFactory.getAppRegistry().getResourceBundleUtil();
	private static final String TENANT_ID  = "tenantId";
	/**
	 * This evaluates to "/{tenantId}", which binds the tenantId path variable in the mapping
	 * below.
	 */
	private static final String TENANT_URI_ID = "/{" + TENANT_ID + "}";
	private static final String RESOURCE_DOES_NOT_EXIST_TXT = "fcm.resource.does.not.exist.txt";

	@RequestMapping(value = TENANT_URI_ID, method = RequestMethod.POST, headers = { "Accept=application/json" },
					produces = { "application/vnd.sas.collection+json;charset=utf-8",
								 "application/json;charset=utf-8" } )
	@ResponseBody
	public ResponseEntity<String> createDeployment(@PathVariable(TENANT_ID) Integer tenantId, HttpServletRequest request) throws RestException {
		String ret = null;
		try {
			// The rules service deploys against the node's key, not against the numeric tenant id.
			MultiOrgNode mon = getMultiOrgService().getMultiOrgNode(tenantId);
			Build buildPackage = null;
			buildPackage = getRulesService().deploy(mon.getKey());
			// When deploy returns null, no reload is sent and the body stays null, but the
			// response is still 201.
			if (buildPackage != null){
				// The reload notice is sent before mapping, so a mapping failure after this point
				// still leaves the build announced to OseAdmin.
				OseAdmin.notifyOseReload(OseAdmin.ReloadType.BUILD, buildPackage.getId().intValue());
				DataMapper mapper = getDataMapper();
				// The build is serialized to a String with a filter built from only the id field
				// name.
				ret = mapper.map(buildPackage, String.class, null, getFilter(new String[]{"id"}));
			}
		} catch (ServiceException e) {
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 2, e.getLocalizedMessage());
			throw new RestException(err);
		} catch (ValidatorException e) {
			// In this controller a validation failure is a 500 with code 2, the same as a service
			// failure.
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 2, e.getLocalizedMessage());
			throw new RestException(err);
		}

		// The response carries a Location header with a null value.
		HttpHeaders headers = new HttpHeaders();
		headers.add(HttpHeaders.LOCATION, null);
		return new ResponseEntity<String>(ret, headers, HttpStatus.CREATED);
	}

	@RequestMapping(value = "/{deploymentId}", method = RequestMethod.GET, headers = {"Accept=application/json"},
					produces = { "application/vnd.sas.collection+json;charset=utf-8",
								 "application/json;charset=utf-8" } )
	public ResponseEntity<BuildImpl> getDeploymentDetails(@PathVariable(value = "deploymentId") Integer deploymentId, HttpServletRequest req) throws RestException {
		BuildImpl ret = null;

		try {
			// The build is cast to BuildImpl so that the concrete build object becomes the
			// response body.
			ret = (BuildImpl) getRulesService().getBuild(deploymentId);
		} catch (ServiceException e) {
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 1, e.getLocalizedMessage());
			throw new RestException(err);
		}
		// When no build exists for the id, the response is a 404 with code 16 and text in the
		// request's locale.
		if(ret == null){
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), 16, resourceBundleUtil.getString(RESOURCE_DOES_NOT_EXIST_TXT, req.getLocale()));
			throw new RestException(err);
		} else {
			return new ResponseEntity<BuildImpl>(ret, HttpStatus.OK);
		}
	}

}
