/*
 * Handles rule operations under /businessunits/{businessUnitId}/rules. It bulk-imports rules from
 * an XML body, lists all rules of a business unit, exports the rules in one workflow state as a
 * string, and moves one rule revision to a new state. Each handler resolves the business unit
 * through the base class's authorization lookup before touching rule data, so an unauthorized id
 * fails with 403 first. Service and domain exceptions become a RestException with an HTTP status
 * and an error number counting up from 1 within each method, and null service results are replaced
 * with empty values.
 */
package com.ralnoro.finserv.rest.controller;

import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.rules.CircularDependencyException;
import com.ralnoro.finserv.creditfraud.rules.RuleSyntaxException;
import com.ralnoro.finserv.creditfraud.rules.UnsatisfiedDependencyException;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntryImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;
import com.ralnoro.finserv.creditfraud.rules.domain.WorkflowDetail;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.webapp.util.RuleItemListEntryComparators;
import com.ralnoro.finserv.rest.representations.RepresentationUtil;
import com.ralnoro.finserv.rest.utils.RestUtils;
import com.ralnoro.io.BytesInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = {"/businessunits"})
public class RulesController
  extends RestController
{
  @RequestMapping(value={"/{businessUnitId}/rules"}, method=RequestMethod.POST, produces={"application/json", "application/vnd.sas.collection+json", "application/xml", "application/vnd.sas.collection+xml"})
  public ResponseEntity<ResourceCollection<RuleItemListEntryImpl>> createBulkRules(@RequestBody String xmlBody, @PathVariable String businessUnitId)
    throws RestException
  {
    // getBytes() with no argument encodes with the platform default charset, so the parser sees
    // bytes in that encoding whatever charset the request used.
    InputStream inStream = new BytesInputStream(xmlBody.getBytes());
    Document doc = null;
    
    BusinessUnitItem businessUnitItem = null;
    try
    {
      // Authorization is checked before parsing. With the flag set, a missing unit throws here, so
      // businessUnitItem is non-null once the try completes.
      businessUnitItem = getAuthorizedBusinessUnitItem(businessUnitId, true);
      doc = getRulesService().parseExportedData(inStream);
    }
    catch (AuthorizationException ex1)
    {
      // Error numbers here: 1 for authorization (403), 2 for a ServiceException from parsing (400,
      // treated as bad input), and 3 for I/O (500).
      com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.FORBIDDEN.value(), 1, ex1.getMessage());
      
      throw new RestException(err);
    }
    catch (ServiceException ex2)
    {
      com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.BAD_REQUEST.value(), 2, ex2.getMessage());
      
      throw new RestException(err);
    }
    catch (IOException ex3)
    {
      com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3, ex3.getMessage());
      
      throw new RestException(err);
    }
    finally
    {
      // Closing runs on success and failure alike; a close failure becomes error number 4.
      if (inStream != null) {
        try
        {
          inStream.close();
        }
        catch (IOException e)
        {
          com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 4, e.getMessage());
          
          throw new RestException(err);
        }
      }
    }
    Collection importRules = null;
    try
    {
      // Reaching this point means parsing succeeded, so doc is set. The import is scoped to the
      // authorized unit, and a failure becomes 500 with number 5.
      importRules = getRuleRepositoryService().importRules(doc, businessUnitItem);
    }
    catch (ServiceException e)
    {
      com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 5, e.getMessage());
      
      throw new RestException(err);
    }
    if (importRules == null) {
      importRules = new ArrayList();
    }
    // RepresentationUtil converts the raw collection from the import into list entries before
    // wrapping; an empty import returns an empty collection with status 200.
    List<RuleItemListEntryImpl> entries = RepresentationUtil.valueOf(importRules);
    
    ResourceCollection<RuleItemListEntryImpl> body = new ResourceCollection(entries, 0L, entries.size(), (long) entries.size(), null, null, "rules");
    
    return new ResponseEntity(body, HttpStatus.OK);
  }
  
  @RequestMapping(value={"/{businessUnitId}/rules"}, method=RequestMethod.GET, headers={"Accept=application/json"}, produces={"application/vnd.sas.collection+json", "application/json", "application/vnd.sas.collection+xml", "application/xml"})
  public ResponseEntity<ResourceCollection<RuleItemListEntryImpl>> getRules(@PathVariable String businessUnitId)
    throws RestException
  {
    List<RuleItemListEntryImpl> ret = null;
    // Passed to getItems as false, the same value containsBaseRule uses, so both work from the
    // same item set.
    boolean excludeVariableRules = false;
    try
    {
      BusinessUnitItem businessUnitItem = getAuthorizedBusinessUnitItem(businessUnitId, true);
      
      // Items are gathered across every workflow for the unit's BU id.
      ret = getRuleRepositoryService().getItems(Workflow.getAllWorkflows(), null, businessUnitItem
        .getBuId(), excludeVariableRules, null);
    }
    catch (AuthorizationException e)
    {
      com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.FORBIDDEN.value(), 1, e.getMessage());
      
      throw new RestException(err);
    }
    catch (ServiceException e)
    {
      com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 2, e.getMessage());
      
      throw new RestException(err);
    }
    if (ret == null) {
      ret = new ArrayList(0);
    }
    RuleItemListEntryComparators.VersionComparator versionComparator = new RuleItemListEntryComparators.VersionComparator();
    // Collections.sort orders the list by version in place, so the service's list must be
    // modifiable. The sort is stable, keeping the service's order among equal versions.
    Collections.sort(ret, versionComparator);
    ResourceCollection<RuleItemListEntryImpl> rc = new ResourceCollection(ret, 0L, ret.size(), (long) ret.size(), null, null, "rules");
    
    return new ResponseEntity(rc, HttpStatus.OK);
  }
  
  @RequestMapping(value={"/{businessUnitId}/rules/state/{stateId}"}, method=RequestMethod.GET, headers={"Accept=application/xml"}, produces={"application/json", "application/vnd.sas.collection+json", "application/xml", "application/vnd.sas.collection+xml", "text/plain"})
  public ResponseEntity<String> readBulkRules(@PathVariable String businessUnitId, @PathVariable String stateId)
    throws RestException
  {
    // The state id must parse as an Integer and is then mapped to a Workflow with
    // Workflow.valueOf.
    Integer workflowIdx = RestUtils.getValidatedField("stateId", stateId, Integer.class);
    
    String ruleData = null;
    Workflow workflow = Workflow.valueOf(workflowIdx);
    
    BusinessUnitItem businessUnitItem = null;
    List itemList = null;
    try
    {
      businessUnitItem = getAuthorizedBusinessUnitItem(businessUnitId, true);
      
      // Only items in the one requested workflow are listed. That same list, workflow and BU id
      // are handed to exportRules, which produces the text body.
      itemList = getRuleRepositoryService().getItems(new Workflow[] { workflow }, null, businessUnitItem
        .getBuId(), false, null);
      
      ruleData = getRuleRepositoryService().exportRules(itemList, workflow, businessUnitItem.getBuId());
    }
    catch (AuthorizationException e)
    {
      com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.FORBIDDEN.value(), 1, e.getMessage());
      
      throw new RestException(err);
    }
    catch (UnsatisfiedDependencyException e)
    {
      // Dependency problems found during export get their own numbers, 2 for unsatisfied and 3 for
      // circular, ahead of the general ServiceException at 4.
      com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 2, e.getMessage());
      
      throw new RestException(err);
    }
    catch (CircularDependencyException e)
    {
      com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3, e.getMessage());
      
      throw new RestException(err);
    }
    catch (ServiceException e)
    {
      com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 4, e.getMessage());
      
      throw new RestException(err);
    }
    // When there is no export data, the response is an empty string body with status 200 rather
    // than an error.
    if (ruleData == null) {
      ruleData = "";
    }
    return new ResponseEntity(ruleData, HttpStatus.OK);
  }
  
  @RequestMapping(value={"/{businessUnitId}/rules/{baseRuleId}/revisions/{revisionId}/state"}, method=RequestMethod.PUT, produces={"application/vnd.sas.collection+json", "application/json", "application/vnd.sas.collection+xml", "application/xml"})
  @ResponseBody
  public ResponseEntity<Void> updateRuleState(@RequestBody WorkflowDetail details, @PathVariable String businessUnitId, @PathVariable String baseRuleId, @PathVariable String revisionId, HttpServletRequest request)
    throws RestException
  {
    Short lockVersionParam = null;
    // Both ids are validated as Integers before any lookup; the lock version is known only after
    // the stored rule is read.
    Integer baseRuleIdParam = RestUtils.getValidatedField("baseRuleId", baseRuleId, Integer.class);
    Integer revisionIdParam = RestUtils.getValidatedField("revisionId", revisionId, Integer.class);
    
    RuleItemListEntry repositoryRule = null;
    BusinessUnitItem authorizedBusinessUnitItem = null;
    try
    {
      authorizedBusinessUnitItem = getAuthorizedBusinessUnitItem(businessUnitId, true);
      repositoryRule = getRuleRepositoryService().getRepositoryRule(baseRuleIdParam, revisionIdParam);
      // A revision that exists but whose base rule is not listed for this unit is treated as
      // absent, so a rule from another unit gets the same 400 as a missing one. Example: the unit
      // lists base rules 7 and 12, so a request for 9 finds the revision but is rejected.
      if ((repositoryRule != null) && (!containsBaseRule(authorizedBusinessUnitItem, baseRuleIdParam))) {
        repositoryRule = null;
      }
    }
    catch (AuthorizationException e)
    {
      com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.FORBIDDEN.value(), 1, e.getLocalizedMessage());
      
      throw new RestException(err);
    }
    catch (ServiceException e1)
    {
      com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 2, e1.getLocalizedMessage());
      
      throw new RestException(err);
    }
    if (repositoryRule == null)
    {
      com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.BAD_REQUEST.value(), 3, new ResourceEntry("Rule does not exit").getValue());
      
      throw new RestException(err);
    }
    // The stored lock version is passed on for the optimistic check
    lockVersionParam = repositoryRule.getLockVersion();
    
    // The workflow service takes a map keyed by base rule id; here it holds a single entry built
    // from the request's base rule id and the stored lock version.
    Map<Integer, RuleItemListEntry> inputRules = new HashMap(2);
    RuleItemListEntry entry = new RuleItemListEntryImpl();
    entry.setBaseRuleId(baseRuleIdParam);
    entry.setLockVersion(lockVersionParam);
    
    inputRules.put(entry.getBaseRuleId(), entry);
    try
    {
      // The request's locales are passed along with the new state details and the unit's BU id.
      getRuleWorkflowService().updateStateWithOptimisticCheck(inputRules, details, request.getLocales(), authorizedBusinessUnitItem
        .getBuId());
    }
    catch (RuleSyntaxException e)
    {
      com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.BAD_REQUEST.value(), 4, e.getLocalizedMessage());
      
      throw new RestException(err);
    }
    catch (OptimisticLockException e)
    {
      // An OptimisticLockException becomes 409 Conflict with number 5. A RuleSyntaxException is
      // 400 with number 4, and any other ApplicationException is 500 with number 6.
      com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.CONFLICT.value(), 5, e.getLocalizedMessage());
      
      throw new RestException(err);
    }
    catch (ApplicationException e)
    {
      com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 6, e.getLocalizedMessage());
      
      throw new RestException(err);
    }
    // Success returns 200 with no body.
    return new ResponseEntity(HttpStatus.OK);
  }
  
  // Lists every item of the unit across all workflows and scans for an equal base rule id, so each
  // check costs one full listing. A null list or no match returns false. The comparison uses
  // Integer.equals, so only a base id of equal Integer value matches.
  private boolean containsBaseRule(BusinessUnitItem businessUnitItem, Integer baseRuleId)
    throws ServiceException
  {
    List<RuleItemListEntryImpl> items = getRuleRepositoryService().getItems(Workflow.getAllWorkflows(), null, businessUnitItem
      .getBuId(), false, null);
    if (items != null) {
      for (RuleItemListEntry item : items) {
        if (baseRuleId.equals(item.getBaseRuleId())) {
          return true;
        }
      }
    }
    return false;
  }
}
