/*
 * Abstract base for REST controllers in this module. Its constructor fetches six service beans by
 * name from the application registry, and subclasses reach most of them through protected getters.
 * It also offers business-unit lookups that can turn a missing or unauthorized unit into an
 * AuthorizationException. Its exception handler turns any RestException thrown by a subclass
 * handler into an HTTP response that uses the error's own status code.
 */
package com.ralnoro.finserv.rest.controller;

import com.ralnoro.commons.rest.spring.ErrorResponseFactory;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.tas.TASClient;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.rules.service.RuleRepositoryService;
import com.ralnoro.finserv.creditfraud.rules.service.RuleWorkflowService;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;
import com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManager;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService;
import com.ralnoro.finserv.rest.utils.RestUtils;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;

public abstract class RestController {
    private RuleRepositoryService ruleReposService;
    private AuthorizationManager authorizationManager;
    private RulesService rulesService;
    private MultiOrgService multiOrgService;
    private RuleWorkflowService ruleWorkflowService;
    private TASClient client;

    /**
     * Each bean is looked up by its string name and cast. A bean registered under one of these
     * names with a different type fails with ClassCastException when any subclass instance is
     * built.
     */
    protected RestController() {
        AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
        ruleReposService = (RuleRepositoryService) appRegistry.getBean("ruleRepositoryService");
        rulesService = (RulesService) AppRegistryFactory.getAppRegistry().getBean("rulesService");
        authorizationManager = (AuthorizationManager) AppRegistryFactory.getAppRegistry().getBean("authorizationManager");
        multiOrgService = (MultiOrgService)AppRegistryFactory.getAppRegistry().getBean("multiorgService");
        ruleWorkflowService = (RuleWorkflowService) AppRegistryFactory.getAppRegistry().getBean("ruleWorkflowService");
        client = (TASClient) AppRegistryFactory.getAppRegistry().getBean("tasClient");
    }

    protected TASClient getTASClient(){
        return client;
    }
    protected RuleRepositoryService getRuleRepositoryService(){
        return ruleReposService;
    }

    private AuthorizationManager getAuthorizationManager(){
        return authorizationManager;
    }

    protected RulesService getRulesService(){
        return rulesService;
    }

    protected MultiOrgService getMultiOrgService(){
        return multiOrgService;
    }

    protected RuleWorkflowService getRuleWorkflowService(){
        return ruleWorkflowService;
    }

    /**
     * String overload for raw request input: the id is first validated and converted to a Long
     * through RestUtils, so a malformed value is reported there before any authorization lookup
     * happens.
     */
    protected BusinessUnitItem getAuthorizedBusinessUnitItem(String businessUnitId,boolean throwExceptionIfDNE)
            throws AuthorizationException, RestException {
      Long businessUnitIdParam = RestUtils.getValidatedField("businessUnitId",businessUnitId, Long.class);
      BusinessUnitItem businessUnitItem = authorizationManager.getBusinessUnitItem(businessUnitIdParam);
      // A null item means the current caller cannot see that unit. With the flag false the null
      // goes back to the caller. With it true, for example with id "42", an AuthorizationException
      // is thrown whose message includes the original "42" text.
      if(throwExceptionIfDNE && businessUnitItem==null){
          throw new AuthorizationException(new ResourceEntry("Un-Authroized BusinessUnit with ID: "+businessUnitId));
      }
      return businessUnitItem;
    }

    /**
     * Same check as the String overload, but for an id that is already numeric, so no validation
     * step takes place.
     */
    protected BusinessUnitItem getAuthorizedBusinessUnitItem(Long businessUnitId,boolean throwExceptionIfDNE)
            throws AuthorizationException{
        BusinessUnitItem businessUnitItem = authorizationManager.getBusinessUnitItem(businessUnitId);
        if(throwExceptionIfDNE && businessUnitItem==null){
            throw new AuthorizationException(new ResourceEntry("Un-Authroized BusinessUnit with ID: "+businessUnitId));
        }
        return businessUnitItem;
    }

    /**
     * Delegates directly to the authorization manager, so the result holds only the units that it
     * reports for the current caller.
     */
    protected List<BusinessUnitItem> getAllAuthorizedBusinessUnitItems()
            throws AuthorizationException {
        return authorizationManager.getBusinessUnits();
    }

    /**
     * Applies to RestException from any handler in a subclass. The status comes from the error's
     * numeric code, so 404 gives 404 Not Found. HttpStatus.valueOf throws IllegalArgumentException
     * for a code that Spring does not define.
     */
    @ExceptionHandler(RestException.class)
    @ResponseBody
    public ResponseEntity<com.ralnoro.commons.rest.util.Error> handleNotFoundException(
            RestException e, HttpServletRequest request) {
        com.ralnoro.commons.rest.util.Error error = e.getError();
        // The content-type header is derived from the incoming request, so the error body matches
        // the format the client negotiated.
        MultiValueMap<String, String> headers = ErrorResponseFactory
                .errorContentTypeHeader(request, null);
        return new ResponseEntity<com.ralnoro.commons.rest.util.Error>(error,
                headers, HttpStatus.valueOf(error.getHttpStatusCode()));
    }
}
