/*
 * Serves GET /users/{userId}. The literal "@currentUser", matched in any case, resolves to the
 * caller's own id with no privilege check. Any other id must parse as a Long, and the caller must
 * hold the VIEWUSER privilege. The user is then loaded through the admin service and mapped to a
 * UserDTO. Authorization, service and validation failures map to 403, 500 and 400 respectively.
 */
package com.ralnoro.finserv.rest.controller;

import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.fcm.domain.User;
import com.ralnoro.finserv.creditfraud.mapper.builder.ValidatorException;
import com.ralnoro.finserv.creditfraud.mapper.dto.UserDTO;
import com.ralnoro.finserv.rest.utils.RestUtils;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("/users")
public class UsersController extends RestController {

    @RequestMapping(value="/{userId}", method=RequestMethod.GET,
            headers = {"Accept=application/json"},
            produces={"application/vnd.sas.finance.decision.rule+json;charset=utf-8",
            "application/json;charset=utf-8" })
    public ResponseEntity<UserDTO> getCurrentUser(@PathVariable String userId,
            HttpServletRequest req) throws RestException {
        UserDTO ret = null;
        try {
            Long uid = null;
            boolean authorizedForPrivilege = false;

            // '@currentUser' resolves to the logged-in user; other ids require the VIEWUSER privilege
            if (userId != null && !userId.equalsIgnoreCase("@currentUser")) {
                // A ValidatorException raised while converting the id, for example for "abc", is
                // answered below with 400 code 3.
                uid = RestUtils.getValidatedField("userId", userId, Long.class);
                authorizedForPrivilege = this.getAuthorizationManager().isAuthorizedForPrivilege("VIEWUSER");
            } else {
                uid = this.getAuthorizationManager().getUserID();
                authorizedForPrivilege = true;
            }

            // The AuthorizationException is raised inside the try block, so it goes through the
            // same catch as other authorization failures and becomes 403 code 1.
            if (!authorizedForPrivilege) {
                throw new AuthorizationException();
            }

            User user = this.getUserAdminService().getUser(uid.longValue());
            // An unknown id leaves ret null, so the response is 200 with an empty body rather than
            // 404.
            if (user != null) {
                ret = this.getDataMapper().map(user, UserDTO.class);
            }
        } catch (AuthorizationException e) {
            Error err = new Error(HttpStatus.FORBIDDEN.value(), 1,
                    e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } catch (ServiceException e) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 1,
                    e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } catch (ValidatorException e) {
            Error err = new Error(HttpStatus.BAD_REQUEST.value(), 3,
                    e.getLocalizedMessage());
            throw new RestException(err);
        }

        return new ResponseEntity<UserDTO>(ret, HttpStatus.OK);
    }
}
