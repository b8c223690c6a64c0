package com.ralnoro.finserv.rest.controller;

import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.rules.domain.AlertType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectWriter;
import org.codehaus.jackson.map.ser.FilterProvider;
import org.codehaus.jackson.map.ser.impl.SimpleBeanPropertyFilter;
import org.codehaus.jackson.map.ser.impl.SimpleFilterProvider;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Controller for alert types APIs.
 * <p>
 * The class level @RequestMapping annotation defines the overall access path.
 */
@Controller
@RequestMapping(value = {"/alerttypes"})
public class AlertTypeController extends RestController {

  /**
   * GET /alerttypes
   * <p>
   * Provides an Alert Types directory.
   * <ul>
   *     <li>fields - Optional comma-delimited list of the attributes to include.</li>
   * </ul>
   * @param fields Optional comma-delimited list of the attributes to include.
   * @return The filtered directory
   * @throws RestException Typically indicates errors for authentication and authorization failures.
   */

  @RequestMapping(value = "", method = RequestMethod.GET,
      headers = {"Accept=application/json"},
      produces = {"application/vnd.sas.collection+json;charset=utf-8", "application/json;charset=utf-8"})

  public ResponseEntity<String> getAlertTypes(@RequestParam(value = "fields", required = false) String fields)
      throws RestException {

    // Stays null when no authorized alert type has info, so the response is then 200 OK with a
    // null body.
    String ret = null;

    try {

      // Get list of authorized alert types.
      List<String> authorizedAlertTypes = this.getAuthorizationManager().getAlertTypes();

      // Get Alert Type info from the rules service.
      Map<String, AlertType> alertTypesMap = this.getRulesService().getAlertTypeInfo(authorizedAlertTypes);

      // The rules service returns a map; convert map to list.
      if (!alertTypesMap.isEmpty()) {

        // Copies the map values into a list. The order follows the map's iteration order.
        List<AlertType> alertTypes = null;
        alertTypes = new ArrayList<AlertType>(alertTypesMap.values());

        // Construct a resource List (start, limit, count)
        ResourceCollection<AlertType> rc = new
            ResourceCollection<AlertType>(alertTypes,
            0L,
            alertTypes.size(),
            (long) alertTypes.size(),
            null,
            "application/vnd.sas.finance.alert.type+json;charset=utf-8",
            "alerttypes");

        // Create objectMapper with filter set to NOT fail when it encounters an unknown Filter.
        ObjectMapper mapper = new ObjectMapper();

        // Filter ids the mapper does not know are ignored, so beans that name a filter are written
        // in full on the unfiltered path.
        mapper.setFilters(new SimpleFilterProvider().setFailOnUnknownId(false));

        // Default for unfiltered
        ObjectWriter writer = null;

        // Create the filter and register with mapper.
        String[] includeSomeFieldsOnly = StringUtils.commaDelimitedListToStringArray(fields);

        // A null or empty fields value gives an empty array, so everything is written. Entries are
        // not trimmed: "name, id" gives "name" and " id".
        if (includeSomeFieldsOnly.length > 0) {
          FilterProvider filterProvider = (new SimpleFilterProvider())
              .addFilter("includeFields",
                  SimpleBeanPropertyFilter.filterOutAllExcept(includeSomeFieldsOnly));

          // This provider replaces the mapper's provider for this writer. Only "includeFields" is
          // known here, and fail-on-unknown is back at its default.
          writer = mapper.writer(filterProvider);
        } else {
          writer = mapper.writer();
        }

        // Create JSON
        ret = writer.writeValueAsString(rc);

      }

    } catch (AuthorizationException e) {
      // Authorization failures map to 403 with code 1. Every other failure below maps to 500 with
      // code 2.
      Error err = new Error(HttpStatus.FORBIDDEN.value(), 1,
          e.getMessage());
      throw new RestException(err);
    } catch (ServiceException e) {
      Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(),
          2, e.getMessage());
      throw new RestException(err);
    } catch (JsonGenerationException e) {
      Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(),
          2, e.getMessage());
      throw new RestException(err);
    } catch (JsonMappingException e) {
      Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(),
          2, e.getMessage());
      throw new RestException(err);
    } catch (IOException e) {
      // The JSON exceptions are IOException subclasses, so their catches must stay above this one.
      Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(),
          2, e.getMessage());
      throw new RestException(err);
    }

    return new ResponseEntity<String>(ret, HttpStatus.OK);
  }
}
