/*
 * Exposes one GET endpoint that returns a single system property, looked up by id through the
 * configuration service. If the service finds no property, the endpoint throws NotFoundException
 * with a message localized to the request. Otherwise it returns the property with HTTP 200.
 */
package com.ralnoro.finserv.rest.controller;

import com.ralnoro.commons.rest.exceptions.http.NotFoundException;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.mapper.validators.ValidatorException;
import com.ralnoro.finserv.creditfraud.webapp.service.SystemProperty;

import io.swagger.annotations.Api;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * this controller contains the system property services.
 */

@Api(description = "REST System Properties Services", produces = "application/json", tags = {"properties"})
@Controller
@RequestMapping(value = "/systemProperties")
public class SystemPropertyController extends RestController {

    // Label text held as a constant; the handler below does not read it.
    protected final static String SYSTEM_PROPERTIES_API = "System Properties API";

    @RequestMapping(value = {"/systemProperty"}, method = RequestMethod.GET, headers = {"Accept=application/json"}, produces = {SFM_COLLECTION_JSON_VALUE, SFM_APPLICATION_JSON_VALUE})
    public ResponseEntity<SystemProperty> getSystemProperty(@RequestParam(value = "systemPropertyId", required = true) String systemPropertyId , HttpServletRequest req)
            throws RestException, ServiceException, ValidatorException {

        // The id is passed on as the raw request string. ServiceException and ValidatorException
        // from this call are not caught here and leave through the method's throws clause.
        SystemProperty systemProperty = getConfigurationService().getSystemProperty(systemPropertyId);

        if (systemProperty == null) {
            // The message key takes no arguments here; only the request's locale selects the text.
            throw new NotFoundException(getResourceBundleUtil().getString(RESOURCE_DOES_NOT_EXIST_TXT,
                    req.getLocale()));
        }

        // Returns the property object itself rather than a ResourceCollection wrapper, even though
        // the collection media type is listed in produces.
        return new ResponseEntity<SystemProperty>(systemProperty, HttpStatus.OK);
    }

}
