/*
 * Serves GET /businessunits, returning as a collection every business unit the authorization
 * manager reports, through the shared base-class lookup. An authorization failure becomes a 403
 * RestException, which the base class's exception handler turns into the error response.
 */
package com.ralnoro.finserv.rest.controller;

import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping(value = {"/businessunits"})
public class BusinessUnitsController
  extends RestController
{
  @RequestMapping(value={"", "/"}, method=RequestMethod.GET, headers={"Accept=application/json"}, produces={"application/vnd.sas.collection+json", "application/json", "application/vnd.sas.collection+xml", "application/xml"})
  public ResponseEntity<ResourceCollection<BusinessUnitItem>> readBusinessUnits(@RequestParam(value="start", defaultValue="0") int start, @RequestParam(value="limit", defaultValue="10") int limit)
    throws RestException
  {
    List<BusinessUnitItem> ret = null;
    try
    {
      ret = super.getAllAuthorizedBusinessUnitItems();
    }
    catch (AuthorizationException e)
    {
      // The 1 identifies this failure point, and the AuthorizationException's message is passed
      // through as the error text.
      com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.FORBIDDEN.value(), 1, e.getMessage());
    
      throw new RestException(err);
    }
    // A null list from the lookup is replaced by an empty one, so the collection below always
    // receives a real list and size.
    if (ret == null) {
      ret = new ArrayList<BusinessUnitItem>();
    }
    // The whole list is wrapped at once; with three units the numeric arguments are 0, 3 and 3L.
    ResourceCollection<BusinessUnitItem> rc = new ResourceCollection<BusinessUnitItem>(ret, 0L, ret.size(), (long) ret.size(), null, null, "businessunits");
    
    return new ResponseEntity<ResourceCollection<BusinessUnitItem>>(rc, HttpStatus.OK);
  }
}
