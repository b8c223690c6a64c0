package com.ralnoro.finserv.rest.controller;

import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.rules.domain.AlertType;
import com.ralnoro.finserv.rest.utils.support.MappingJacksonValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Contains the REST API to manage 'Alert Types'
 */
@Controller
@RequestMapping(value="/alerttypes")
public class AlertTypeController extends RestController {


    /**
     * Return the 'Alert Types' defined in the fraud environment. 
     * 
     * Returns the list of alert types the caller is authorized for, optionally limited to only those defined for the 
     * specified transaction type.
     * 
     * @param fields
     *            (optional) Used to limit the fields returned for this resource.  
     * 
     * Specify a comma-separated list of property names to be returned.
     * 
     * If <tt>fields</tt> is not specified, the response will include the complete representation of this resource. If
     * <tt>fields</tt> is specified, only the specified fields will be returned.
     * @param transactionAcronym
     *            (optional) Restricts the alert types returned by this API to those defined for the transaction
     *            type with this acronym. Takes precedence over <tt>transactionId</tt>.
     * @param transactionId
     *            (optional) Restricts the alert types returned by this API to those defined for the transaction
     *            type with this identifier.
     *  
     * @return a <tt>ResourceCollection</tt> of 'AlertType' entities.
     * @throws RestException if an error occurs processing the request.
     */
    @RequestMapping(value = "", method = RequestMethod.GET,  headers="Accept=application/json", 
            produces = { "application/vnd.sas.collection+json" + ";" +"charset=utf-8", MediaType.APPLICATION_JSON_VALUE+";"+"charset=utf-8"})
    public ResponseEntity<ResourceCollection<MappingJacksonValue<AlertType>>> getAlertTypes(
            @RequestParam(value = "fields", required = false) String fields,
            @RequestParam(value = "transactionAcronym", required = false) String transactionAcronym,
            @RequestParam(value = "transactionId", required = false) Integer transactionId)
    throws RestException {

        // Parse input arguments
        String[] includeSomeFieldsOnly = StringUtils.commaDelimitedListToStringArray(fields);

        // Process the request and assemble the response
        ResourceCollection<MappingJacksonValue<AlertType>> rc = null;
        // Starts empty so that an empty map from the service still yields an empty collection
        // rather than null.
        List<AlertType> retObjs = new ArrayList<>(0);
        try {
            // Authorized types are fetched first. An AuthorizationException here becomes a 403
            // before any rules lookup runs.
            List<String> authorizedAlertTypes = getAuthorizationManager().getAlertTypes();
            // When both parameters are given, the acronym wins: its resolved id overwrites any
            // transactionId passed in.
            if (transactionAcronym != null) {
                transactionId = getRulesService().getTransactionTypeIdByAcronym(transactionAcronym);
            }

            // transactionId is still null here when neither parameter was supplied, and it is
            // passed on unchanged.
            Map<String, AlertType> alertTypesMap = getRulesService().getAlertTypeInfo(authorizedAlertTypes, transactionId);
            if (!alertTypesMap.isEmpty()) {
                retObjs = new ArrayList<>(alertTypesMap.values());
            }
            List<MappingJacksonValue<AlertType>> ret 
                = MappingJacksonValue.asList(retObjs, getObjectMapper(), includeSomeFieldsOnly);
            // Offset 0, with the list size given both as an int and as a long. Five authorized
            // types, for example, give 5 and 5L.
            rc = new ResourceCollection<>(ret,
                                          0L,
                                          ret.size(),
                                          (long) ret.size(),
                                          null,
                                          "application/vnd.sas.finance.alert.type+json" + ";" +"charset=utf-8",
                                          "alerttypes");
        } catch (AuthorizationException e) {
            // Error code 1 marks authorization failures and code 2 marks service failures.
            Error err = new Error(HttpStatus.FORBIDDEN.value(), 1, e.getMessage());
            throw new RestException(err);
        } catch (ServiceException e) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 2, e.getMessage());
            throw new RestException(err);
        }
        return new ResponseEntity<>(rc, HttpStatus.OK);
     }

}
