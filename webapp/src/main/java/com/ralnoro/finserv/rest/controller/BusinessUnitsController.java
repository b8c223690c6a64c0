/*
 * Serves business units over REST as JSON. The list endpoint fetches business units from the group
 * service, maps each one to a BusinessUnitItem through the data mapper and wraps them in a
 * ResourceCollection. The detail endpoint fetches and maps one unit by id. Authorization, service
 * and validation failures are each turned into a RestException that carries an HTTP status and a
 * numeric error code. A detail lookup that maps to null becomes a 404 with a localized message.
 */
package com.ralnoro.finserv.rest.controller;

import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.fcm.domain.BusinessUnit;
import com.ralnoro.finserv.creditfraud.mapper.validators.ValidatorException;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;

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
 * Controller to expose Business Unit information
 */
@Controller
@RequestMapping(value = "/businessunits")
public class BusinessUnitsController extends RestController {

   @RequestMapping(value = { "", "/" }, method = RequestMethod.GET, headers = {"Accept=application/json"},
                   produces = { "application/vnd.sas.collection+json;charset=utf-8",
                                "application/json;charset=utf-8" } )
   public ResponseEntity<ResourceCollection<BusinessUnitItem>> businessUnits(@RequestParam(value="start", defaultValue="0") int start,
                                                                             @RequestParam(value="limit", defaultValue="10") int limit) throws RestException {
      List<BusinessUnitItem> items;
	  List<BusinessUnit> ret = null;
	  try {
		ret = getGroupService().getBusinessUnits();
		// The mapped items are copied into a new ArrayList, and the sizes passed to the collection
		// below are taken from this list.
		items = new ArrayList<BusinessUnitItem>(getDataMapper().mapAll(ret, BusinessUnitItem.class));
	  } catch (ServiceException e) {
		  // A ServiceException becomes a 500 error with code 3, carrying the exception's localized
		  // message.
		  com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3, e.getLocalizedMessage());
		  throw new RestException(err);
	  } catch (ValidatorException e) {
		  // A ValidatorException becomes a 400 error with code 2, so validation failures are
		  // reported as a bad request rather than a server error.
		  com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.BAD_REQUEST.value(), 2, e.getMessage());
		  throw new RestException(err);
	  }

      // The collection is built with start 0 and the item count passed twice, once as an int and
      // once as a long. For example, 4 units give start 0 and a count of 4 in both places. The
      // media type and the name label the elements.
      ResourceCollection<BusinessUnitItem> rc =
         new ResourceCollection<BusinessUnitItem>(items, 0L, items.size(),
                                                  (long)items.size(), null,
                                                  "application/vnd.sas.finance.tenant.business.unit+json;charset=utf-8",
                                                  "businessunits");
      return new ResponseEntity<>(rc, HttpStatus.OK);
   }

   @RequestMapping(value = "/{businessUnitId}", method = RequestMethod.GET, headers = {"Accept=application/json"},
                   produces = { "application/vnd.sas.finance.tenant.business.unit+json;charset=utf-8",
                                "application/json;charset=utf-8" } )
   public ResponseEntity<BusinessUnitItem> businessUnitDetail(@PathVariable Long businessUnitId, HttpServletRequest req) throws RestException {
	   BusinessUnit bu = null;
	   BusinessUnitItem item = null;
	   try {
		// The unit is fetched and then mapped inside one try, so a failure in either step goes to
		// the catches below.
		bu = getGroupService().getBusinessUnit(businessUnitId, false);
		item = getDataMapper().map(bu, BusinessUnitItem.class);
	   } catch (AuthorizationException e) {
		   // A denied lookup becomes a 403 with code 1 and the exception's message.
		   com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.FORBIDDEN.value(), 1, e.getMessage());
		   throw new RestException(err);
	   } catch (ServiceException e) {
		   com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3, e.getLocalizedMessage());
		   throw new RestException(err);
	   } catch (ValidatorException e) {
		   com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.BAD_REQUEST.value(), 2, e.getMessage());
		   throw new RestException(err);
	   }
	   // A null mapping result becomes a 404 with code 16. Its text is looked up for the request's
	   // locale.
	   if(item == null) {
		   com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), 16,  getResourceBundleUtil().getString("fcm.resource.does.not.exist.txt", req.getLocale()));
		   throw new RestException(err);
	   }
	   
	  return new ResponseEntity<>(item, HttpStatus.OK);
   }
}
