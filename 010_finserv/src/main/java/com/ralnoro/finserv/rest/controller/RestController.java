/*
 * Supplies the shared base for the REST controllers. Each instance fetches the rule repository,
 * rules, authorization, multi-org and workflow services from the application registry, exposes
 * them through getters, and wraps the authorization manager's business-unit lookups. Subclass
 * handlers call these helpers and throw RestException on failure. The exception handler here turns
 * each such exception into an error response whose status comes from the Error it carries.
 */
package com.ralnoro.finserv.rest.controller;

import com.ralnoro.commons.rest.spring.ErrorResponseFactory;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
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

public abstract class RestController
{
  private AuthorizationManager authorizationManager;
  private RuleRepositoryService ruleReposService;
  private RulesService rulesService;
  private MultiOrgService multiOrgService;
  private RuleWorkflowService ruleWorkflowService;
  
  /**
   * The lookups run in the constructor, so the registry must already hold beans under these five
   * names when a controller is created; each cast assumes the bean has the matching type.
   */
  protected RestController()
  {
    AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
    
    this.ruleReposService = ((RuleRepositoryService)appRegistry.getBean("ruleRepositoryService"));
    this.rulesService = ((RulesService)AppRegistryFactory.getAppRegistry().getBean("rulesService"));
    this.authorizationManager = ((AuthorizationManager)AppRegistryFactory.getAppRegistry().getBean("authorizationManager"));
    this.multiOrgService = ((MultiOrgService)AppRegistryFactory.getAppRegistry().getBean("multiorgService"));
    this.ruleWorkflowService = ((RuleWorkflowService)AppRegistryFactory.getAppRegistry().getBean("ruleWorkflowService"));
  }
  
  protected RuleRepositoryService getRuleRepositoryService()
  {
    return this.ruleReposService;
  }
  
  private AuthorizationManager getAuthorizationManager()
  {
    return this.authorizationManager;
  }
  
  protected RulesService getRulesService()
  {
    return this.rulesService;
  }
  
  protected MultiOrgService getMultiOrgService()
  {
    return this.multiOrgService;
  }
  
  protected RuleWorkflowService getRuleWorkflowService()
  {
    return this.ruleWorkflowService;
  }
  
  /**
   * The String id is first converted to a Long by RestUtils.getValidatedField and then looked up.
   * A null result means the caller may not use that unit: with the flag set it becomes an
   * AuthorizationException naming the raw id, and otherwise null is returned for the caller to
   * handle.
   */
  protected BusinessUnitItem getAuthorizedBusinessUnitItem(String businessUnitId, boolean throwExceptionIfDNE)
    throws AuthorizationException, RestException
  {
    Long businessUnitIdParam = RestUtils.getValidatedField("businessUnitId", businessUnitId, Long.class);
    BusinessUnitItem businessUnitItem = this.authorizationManager.getBusinessUnitItem(businessUnitIdParam);
    if ((throwExceptionIfDNE) && (businessUnitItem == null)) {
      throw new AuthorizationException(new ResourceEntry("Un-Authroized BusinessUnit with ID: " + businessUnitId));
    }
    return businessUnitItem;
  }
  
  /**
   * Same lookup for an id that is already a Long, so there is no parsing step and no
   * RestException; the id goes straight to the authorization manager.
   */
  protected BusinessUnitItem getAuthorizedBusinessUnitItem(Long businessUnitId, boolean throwExceptionIfDNE)
    throws AuthorizationException
  {
    BusinessUnitItem businessUnitItem = this.authorizationManager.getBusinessUnitItem(businessUnitId);
    if ((throwExceptionIfDNE) && (businessUnitItem == null)) {
      throw new AuthorizationException(new ResourceEntry("Un-Authroized BusinessUnit with ID: " + businessUnitId));
    }
    return businessUnitItem;
  }
  
  protected List<BusinessUnitItem> getAllAuthorizedBusinessUnitItems()
    throws AuthorizationException
  {
    // BusinessUnitsController replaces a null result from here with an empty list.
    return this.authorizationManager.getBusinessUnits();
  }
  
  /**
   * Handles any RestException thrown by the handlers of a subclass controller. The Error becomes
   * the body, ErrorResponseFactory chooses the content type header from the request, and the
   * status is HttpStatus.valueOf the Error's code, so a 403 Error yields a 403 response.
   */
  @ExceptionHandler({RestException.class})
  @ResponseBody
  public ResponseEntity<com.ralnoro.commons.rest.util.Error> handleNotFoundException(RestException e, HttpServletRequest request)
  {
    com.ralnoro.commons.rest.util.Error error = e.getError();
    MultiValueMap<String, String> headers = ErrorResponseFactory.errorContentTypeHeader(request, null);
    
    return new ResponseEntity<com.ralnoro.commons.rest.util.Error>(error, headers, HttpStatus.valueOf(error.getHttpStatusCode()));
  }
}
