/*
 * Exposes user details over REST: a single user by id or the logged-in user, and the active users
 * of a business unit. Both handlers map domain User objects to UserDTO through the data mapper and
 * wrap results in MappingJacksonValue with the optional comma-separated fields list.
 * Authorization, service and validation failures become RestException with 403, 500 and 400
 * respectively.
 */
package com.ralnoro.finserv.rest.controller;

import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.fcm.domain.User;
import com.ralnoro.finserv.creditfraud.mapper.dto.UserDTO;
import com.ralnoro.finserv.creditfraud.mapper.validators.ValidatorException;
import com.ralnoro.finserv.rest.utils.RestUtils;
import com.ralnoro.finserv.rest.utils.support.MappingJacksonValue;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class UsersController extends RestController {
	/**
	 * Get user details; "@currentUser" selects the logged-in user
	 * 
	 */
	@RequestMapping(value = "/users/{userId}", method = RequestMethod.GET, headers = {
			"Accept=application/json" }, produces = {
					"application/vnd.sas.finance.user+json;charset=utf-8",
					"application/json;charset=utf-8" })
	public ResponseEntity<MappingJacksonValue<UserDTO>> getCurrentUser(@PathVariable String userId, @RequestParam(value = "fields", required = false) String fields, HttpServletRequest req, HttpServletResponse resp)
			throws RestException {
		UserDTO ret = null;
		try {
			Long uid = null;
			boolean authorizedForPrivilege = false;
			// A null id or "@currentUser" in any case means the callers are asking about
			// themselves, which needs no privilege. Any other id must validate as a Long and
			// requires VIEWUSER.
			if (userId == null || userId.equalsIgnoreCase("@currentUser")) {
				uid = getAuthorizationManager().getUserID();
				authorizedForPrivilege = true;
			} else {
				// Example: /users/42 reads user 42, but only if the caller holds VIEWUSER.
				uid = RestUtils.getValidatedField("userId", userId, Long.class);
				authorizedForPrivilege = getAuthorizationManager().isAuthorizedForPrivilege("VIEWUSER");
			}
			// Only the explicit-id path can arrive here with false, since the self path sets it to
			// true. The exception is turned into a 403 below.
			if (!authorizedForPrivilege) {
				throw new AuthorizationException();
			}

			// Only the self lookup gets this header, and only after the privilege check. It
			// carries the session's CSRF_TOKEN attribute, and String.valueOf turns a missing
			// attribute into the text null.
			if (userId == null || userId.equalsIgnoreCase("@currentUser")) {
				resp.addHeader("__sfmrt", String.valueOf(req.getSession().getAttribute("CSRF_TOKEN")));
			}
			User user = getUserAdminService().getUser(uid.longValue());
			// An unknown user leaves ret null, and the response is still a 200 wrapping a null
			// value.
			if (user != null) {
				ret = getDataMapper().map(user, UserDTO.class);
			}
		} catch (AuthorizationException e) {
			// All three catch blocks localize the message to the request locale. The codes are 1
			// for 403 and 500, and 3 for 400.
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.FORBIDDEN.value(), 1, e.getLocalizedMessage(req.getLocale()));
			throw new RestException(err);
		} catch (ServiceException e) {
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 1, e.getLocalizedMessage(req.getLocale()));
			throw new RestException(err);
		} catch (ValidatorException e) {
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.BAD_REQUEST.value(), 3, e.getLocalizedMessage(req.getLocale()));
			throw new RestException(err);
		}
		return new ResponseEntity<MappingJacksonValue<UserDTO>>(
				new MappingJacksonValue<UserDTO>(ret, getObjectMapper(), StringUtils.commaDelimitedListToStringArray(fields)), HttpStatus.OK);
	}

	/**
	 * Retrieve list of active Users for a Business Unit
	 * 
	 * @param businessUnitId
	 *            Unique Id of the business unit.
	 * 
	 */
	@RequestMapping(value = "/businessunits/{businessUnitId}/users", method = RequestMethod.GET, headers = {
			"Accept=application/json" }, produces = {
					"application/vnd.sas.collection+json;charset=utf-8",
					"application/vnd.sas.finance.user+json;charset=utf-8",
					"application/json;charset=utf-8" })
	public ResponseEntity<ResourceCollection<MappingJacksonValue<UserDTO>>> getUsers(@PathVariable Long businessUnitId, @RequestParam(value = "fields", required = false) String fields, HttpServletRequest req) throws RestException {


		String[] includeSomeFieldsOnly = StringUtils.commaDelimitedListToStringArray(fields);
		ResourceCollection<MappingJacksonValue<UserDTO>> rc = null;
		try {
			// Spring binds businessUnitId as a Long before this runs. The service returns the
			// unit's active users, and the mapper converts them in one call.
			List<User> userList = getUserAdminService().getActiveUsers(businessUnitId);
			Collection<UserDTO> retObjs = getDataMapper().mapAll(userList, UserDTO.class);
			
			// A null mapping result becomes an empty list, so the response is an empty collection
			// rather than a null body.
			if (retObjs == null) {
                retObjs = new ArrayList<UserDTO>(0);
            }

			List<MappingJacksonValue<UserDTO>> ret = MappingJacksonValue
					.asList(retObjs, getObjectMapper(), includeSomeFieldsOnly);
			// The full list is returned at once, with 0 and its size as the numeric arguments.
			rc = new ResourceCollection<MappingJacksonValue<UserDTO>>(ret,
					0L, ret.size(), (long) ret.size(), null,
					"application/vnd.sas.finance.user+json;charset=utf-8",
					"users");
			
		} catch (AuthorizationException e) {
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.FORBIDDEN.value(),
					1,
					e.getLocalizedMessage(req.getLocale()));
			throw new RestException(err);
		} catch (ServiceException e) {
			// Service errors use code 2 here, unlike the code 1 that getCurrentUser uses for a
			// 500.
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(),
					2,
					e.getLocalizedMessage(req.getLocale()));
			throw new RestException(err);
		} catch (ValidatorException e) {
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.BAD_REQUEST.value(),
					3,
					e.getLocalizedMessage(req.getLocale()));
			throw new RestException(err);
		}
		return new ResponseEntity<ResourceCollection<MappingJacksonValue<UserDTO>>>(
				rc, HttpStatus.OK);
	}
	
}
