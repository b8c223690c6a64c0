/*
 * Serves REST endpoints under /businessunits for managing fraud rules: saving one rule from a JSON
 * map, importing rules from an XML export, listing rules across all workflows, exporting the rules
 * of one workflow state as text, and moving a rule revision to another workflow state. Each
 * handler first resolves the caller's business unit with getAuthorizedBusinessUnitItem, then hands
 * the work to rule services reached through inherited getters. Checked service exceptions are
 * turned into RestException carrying an HTTP status and a small per-method numeric code. Two
 * private helpers build ordered candidate entries from related rules and read a boolean property.
 */
package com.ralnoro.finserv.rest.controller;

import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.rules.CircularDependencyException;
import com.ralnoro.finserv.creditfraud.rules.RuleSyntaxException;
import com.ralnoro.finserv.creditfraud.rules.UnsatisfiedDependencyException;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntryImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemSelection;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;
import com.ralnoro.finserv.creditfraud.rules.domain.WorkflowDetail;
import com.ralnoro.finserv.creditfraud.rules.web.action.ExecutionEntryBean;
import com.ralnoro.finserv.creditfraud.rules.web.action.RulesAction;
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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * RulesController provides endpoints for rule item management operations.<br>
 * 
 */

@Controller
@RequestMapping(value = "/businessunits")
public class RulesController extends RestController {

    /**
     * Rule type id that saveRule passes for every rule it saves; the request body cannot choose
     * another type.
     */
    public static final String      RULE_TYPE_AUTH_ID     = "202";

    /**
     * Default execution order type that saveRule passes for every saved rule.
     */
    public static final String      EXEC_ORDER_TYPE     = "0";

    /**
     * Default execution priority that saveRule passes for every saved rule.
     */
    public static final String      EXEC_ORDER_PRIORITY = "0";

    /**
     * Keyed by the runtime class name, so a subclass logs under its own name.
     */
    protected final Log    log                 = LogFactory.getLog(getClass().getName());
    
    /**
     * Create endpoint: delegates to saveRule with an empty rule id, which is what makes saveRule
     * skip the base-rule lookup and save a new rule.
     */
    @RequestMapping(value = "/{businessUnitId}/rules/rule", method = RequestMethod.POST, headers="Accept=application/json", produces = { "application/vnd.sas.collection+json", "application/json", "application/vnd.sas.collection+xml", "application/xml" })
    @ResponseBody
    public ResponseEntity<ResourceCollection<RuleItem>> createRule(@RequestBody Object baseRuleJsonObject,
            @PathVariable String businessUnitId,
            HttpServletRequest req) throws RestException,
            OptimisticLockException, AuthorizationException {

        // The body must deserialize to a JSON object; any other JSON shape makes this cast throw
        // ClassCastException.
        LinkedHashMap ruleJsonMap = (LinkedHashMap) baseRuleJsonObject;
        return saveRule(ruleJsonMap, "", businessUnitId );
    }
    
    /**
     * Modify endpoint: same body as createRule, but the path rule id makes saveRule look up the
     * stored rule's base id first.
     */
    @RequestMapping(value = "/{businessUnitId}/rules/rule/{ruleId}", method = RequestMethod.PUT, headers="Accept=application/json", produces = { "application/vnd.sas.collection+json", "application/json", "application/vnd.sas.collection+xml", "application/xml" })
    @ResponseBody
    public ResponseEntity<ResourceCollection<RuleItem>> modifyRule(@RequestBody Object baseRuleJsonObject,
            @PathVariable String ruleId,
            @PathVariable String businessUnitId, 
            HttpServletRequest req) throws RestException,
            OptimisticLockException, AuthorizationException {

        LinkedHashMap ruleJsonMap = (LinkedHashMap) baseRuleJsonObject;
        return saveRule(ruleJsonMap, ruleId, businessUnitId);
    }
    
    /**
     * Reads the rule fields from the map, fills the rest with defaults, checks business unit
     * access, resolves the base rule id when editing, and saves through RulesAction.
     * AuthorizationException and OptimisticLockException are not caught here and reach the caller
     * as declared.
     */
    private ResponseEntity<ResourceCollection<RuleItem>> saveRule(LinkedHashMap ruleJsonMap, String ruleId, String businessUnitId) throws RestException, OptimisticLockException, AuthorizationException {
        ResourceCollection rc = null;
        String uri = null;

        String ruleIdStr = ruleId; // empty when creating a new rule
        // ruleName, multiOrgNodeId, transactionId, transactionSample and userName are required: a
        // missing key makes toString throw NullPointerException.
        String ruleName = ruleJsonMap.get("ruleName").toString();
        String multiOrgIdStr = ruleJsonMap.get("multiOrgNodeId").toString();
        String transactionIdStr = ruleJsonMap.get("transactionId").toString();
        String transactionSample = ruleJsonMap.get("transactionSample").toString();
        String userName = ruleJsonMap.get("userName").toString();

        // String.valueOf turns a missing key into the text "null" instead of failing, unlike the
        // required fields above.
        String guidedRule = String.valueOf(ruleJsonMap.get("guidedRule"));
        
        // Description, code, alert, component and queue values are always empty, and type and
        // execution order come from the constants, so the body cannot set them.
        String ruleTypeIdStr = RULE_TYPE_AUTH_ID;
        String baseRuleIdStr = null;
        String ruleDesc = "";
        String ruleCode = "";
        String alertType = "";
        String compIds = "";
        String queueIdStr = "";
        String execOrderTypeStr = EXEC_ORDER_TYPE;
        String execOrderPrtyStr = EXEC_ORDER_PRIORITY;
        String alertReason = "";

        // A missing lockVersion or version key becomes the text "null", which is passed on to the
        // save unchanged.
        String lockVerStr = String.valueOf(ruleJsonMap.get("lockVersion"));
        String ruleVersionStr = String.valueOf(ruleJsonMap.get("version"));

        BusinessUnitItem ruleBusinessUnitItem = null;

        try {
            // Business unit access is checked before any rule is looked up or saved, so a refused
            // caller changes nothing.
            ruleBusinessUnitItem = getAuthorizedBusinessUnitItem(businessUnitId, true);

            // Only the modify path has a rule id; an id made only of spaces also counts as empty
            // and is saved as a new rule.
            if (!StringUtil.isEmptyIgnoreSpace(ruleIdStr)) {
                // find accurate base rule Id from id
                RuleItem src = getRuleRepositoryService().getRepositoryRule(Integer.valueOf(ruleIdStr));  
                // The base rule id comes from the stored revision rather than the request, so the
                // save is tied to the rule's actual lineage.
                baseRuleIdStr = src.getBaseRuleId().toString();
            }

            // save rule
            RulesAction.saveRuleFromValues(multiOrgIdStr, ruleTypeIdStr, ruleVersionStr, baseRuleIdStr, ruleIdStr, 
                    lockVerStr, ruleName, ruleDesc, ruleCode, queueIdStr, alertType, execOrderTypeStr, execOrderPrtyStr, 
                    alertReason, userName, getRulesService(), getRuleRepositoryService(), getMultiOrgService(), ruleBusinessUnitItem, transactionIdStr, guidedRule); 
        } catch (ServiceException e) {
            // Service failures from the lookup or the save become status 500 with code 2.
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 2, e.getLocalizedMessage());
            throw new RestException(err);
        } 

        // The body is an empty collection named "rules"; the saved rule is not returned.
        rc = new ResourceCollection(null, null, null, null, null, "rules");
        
        HttpHeaders headers = new HttpHeaders();
        headers.add("Location", uri);
        // Status 201 Created is returned for both create and modify.
        return new ResponseEntity<ResourceCollection<RuleItem>>(rc, headers, HttpStatus.CREATED);
    }
    
    /**
     * Creates new rules with the XML rules export data provided<BR>
     * 
     * @param xmlBody rules XML exported data.
     * @param businessUnitId business unit id.
     * @return ResponseEntity containing rules inserted.
     * @throws RestException if authorization, parsing or import fails.
     */
    @RequestMapping(value = "/{businessUnitId}/rules", 
            method = RequestMethod.POST,
            produces = { 
                    "application/json",
                    "application/vnd.sas.collection+json",
                    "application/xml",
                    "application/vnd.sas.collection+xml" }
    )
    public ResponseEntity<ResourceCollection<RuleItemListEntryImpl>> createBulkRules(@RequestBody String xmlBody,
            @PathVariable String businessUnitId) throws RestException {
        
        // getBytes uses the platform default charset, so non-ASCII XML depends on the server's
        // encoding settings.
        InputStream inStream = new BytesInputStream(xmlBody.getBytes());
        
        Document doc  = null;
        BusinessUnitItem businessUnitItem = null;
        try {
            // Access is checked before parsing, so a refused caller gets 403 with code 1 and no
            // parsing is done.
            businessUnitItem = getAuthorizedBusinessUnitItem(businessUnitId, true);
            
            doc = getRulesService().parseExportedData(inStream);
        } catch (AuthorizationException ex) {
            Error err = new Error(HttpStatus.FORBIDDEN.value(), 1, ex.getMessage());
            throw new RestException(err);
        } catch (ServiceException ex) {
            // A parse failure reported by the service is treated as a bad request: 400 with code
            // 2.
            Error err = new Error(HttpStatus.BAD_REQUEST.value(), 2, ex.getMessage());
            throw new RestException(err);
        } catch (IOException ex) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3, ex.getMessage());
            throw new RestException(err);
        } finally {
            // The stream is closed whether or not parsing succeeded; a close failure raises 500
            // with code 4, which replaces any exception already leaving the try block.
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException ioe) {
                    Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 4, ioe.getMessage());
                    throw new RestException(err);
                }
            }
        }
        
        Collection importRules = null;
        try {
            // Import runs only after authorization and parsing have both succeeded.
            importRules = getRuleRepositoryService().importRules(doc, businessUnitItem);
        } catch (ServiceException e) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 5, e.getMessage());
            throw new RestException(err);
        } catch (OptimisticLockException e) {
            // A concurrent change detected during import is reported as 409 Conflict with code 6.
            Error err = new Error(HttpStatus.CONFLICT.value(), 6, e.getMessage());
            throw new RestException(err);
        }
        // A null result is treated as "nothing imported" so the response is still an empty
        // collection.
        if(importRules == null) {
        	importRules = new ArrayList<RuleItemListEntryImpl>();
        }
        List<RuleItemListEntryImpl> entries = RepresentationUtil.valueOf(importRules);
        ResourceCollection<RuleItemListEntryImpl> body =
                new ResourceCollection<RuleItemListEntryImpl>(entries, Long.valueOf(0), entries.size(), Long.valueOf(entries.size()), null, null, "rules");
        // Bulk import answers 200 OK, not 201 as the single-rule save does.
        return new ResponseEntity<ResourceCollection<RuleItemListEntryImpl>>(body, HttpStatus.OK);
    }
    
    /**
     * Lists every rule of the business unit across all workflows, sorted by version.
     */
    @RequestMapping(value = "/{businessUnitId}/rules", 
            method = RequestMethod.GET,
            headers={"Accept=application/json"},
            produces = { "application/vnd.sas.collection+json", "application/json", "application/vnd.sas.collection+xml", "application/xml" }
    )
    public ResponseEntity<ResourceCollection<RuleItemListEntryImpl>> getRules( @PathVariable String businessUnitId) throws RestException {
       
        List<RuleItemListEntryImpl> ret = null;
        // Rules of the variable kind are included in the listing.
        boolean excludeVariableRules = false;
        try {
            BusinessUnitItem businessUnitItem = getAuthorizedBusinessUnitItem(businessUnitId, true);
            // Passes every workflow and null for both optional filters, so only the business unit
            // id narrows the result.
            ret = getRuleRepositoryService().getItems(Workflow.getAllWorkflows(), null , businessUnitItem.getBuId(), excludeVariableRules, null);        
        } catch ( AuthorizationException e ) {
            Error err = new Error(HttpStatus.FORBIDDEN.value(), 1, e.getMessage());
            throw new RestException(err);
        } catch (ServiceException e) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 2, e.getMessage());
            throw new RestException(err);
        }
        // Null is replaced with an empty list before sorting, so the sort and the counts never see
        // null.
        if(ret == null) {
            ret = new ArrayList<RuleItemListEntryImpl>(0);
        }
        // Sorting uses the shared version comparator so the order matches other rule listings.
        RuleItemListEntryComparators.VersionComparator versionComparator = new RuleItemListEntryComparators.VersionComparator();
        Collections.sort(ret, versionComparator);
       
        ResourceCollection<RuleItemListEntryImpl> rc =
                new ResourceCollection<RuleItemListEntryImpl>(ret, Long.valueOf(0), ret.size(), Long.valueOf(ret.size()), null, null, "rules");
        return new ResponseEntity<ResourceCollection<RuleItemListEntryImpl>>(rc, HttpStatus.OK);
    }

    /**
     * Exports the rules of one workflow state as a text document, for example the XML that
     * createBulkRules accepts back.
     */
    @RequestMapping(value = "/{businessUnitId}/rules/state/{stateId}", 
                    method = RequestMethod.GET,
                    headers="Accept=application/xml",
                    produces = { 
                            "application/json",
                            "application/vnd.sas.collection+json", 
                            "application/xml",
                            "application/vnd.sas.collection+xml",
                            "text/plain" }
                    )
    public ResponseEntity<String> readBulkRules(@PathVariable String businessUnitId, @PathVariable String stateId) throws RestException {
        
        // stateId is validated as an Integer before any authorization check or lookup is made.
        Integer workflowIdx = RestUtils.getValidatedField("stateId", stateId, Integer.class);
        
        String ruleData = null;

        // The validated number is mapped to a Workflow constant; only rules in that one state are
        // exported.
        Workflow workflow = Workflow.valueOf(workflowIdx);
        
        BusinessUnitItem businessUnitItem = null;
        List itemList = null;
        try {
            businessUnitItem = getAuthorizedBusinessUnitItem(businessUnitId, true);
            boolean excludeVariableRules = false;
            // Same query as getRules but limited to the single workflow.
            itemList = getRuleRepositoryService().getItems(new Workflow[] { workflow }, null, businessUnitItem.getBuId(), excludeVariableRules, null);
            
            // Export receives the listed items together with the workflow and business unit id.
            ruleData = getRuleRepositoryService().exportRules(itemList, workflow, businessUnitItem.getBuId());
            
        } catch (AuthorizationException e) {
            Error err = new Error(HttpStatus.FORBIDDEN.value(), 1, e.getMessage());
            throw new RestException(err);
        } catch (UnsatisfiedDependencyException e) {
            // Dependency problems found during export (unsatisfied or circular) map to 500 with
            // codes 2 and 3, other service errors to code 4.
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 2, e.getMessage());
            throw new RestException(err);
        } catch (CircularDependencyException e) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3, e.getMessage());
            throw new RestException(err);
        } catch (ServiceException e) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 4, e.getMessage());
            throw new RestException(err);
        }
        // A null export becomes an empty body, still with status 200.
        if (ruleData == null) {
            ruleData = "";
        }
        return new ResponseEntity<String>(ruleData, HttpStatus.OK);
    }
    
    /**
     * Update workflow state of a rule.<BR>
     * 
     * Optimistic locking control supported.<BR>
     * 
     * @param details the wf details of target state.
     * @param businessUnitId required business unit id.
     * @param baseRuleId the required rule base id.
     * @param revisionId the required rule revision id.
     * @param request the servlet request object. This is an implicit parameter.
     * @throws RestException if parameters are invalid, the rule does not exist or the update fails.
     */
    @RequestMapping(value="/{businessUnitId}/rules/{baseRuleId}/revisions/{revisionId}/state",
            method=RequestMethod.PUT,
            produces = { "application/vnd.sas.collection+json", "application/json", "application/vnd.sas.collection+xml", "application/xml" }
        )
    @ResponseBody
    public ResponseEntity<Void> updateRuleState(@RequestBody WorkflowDetail details,
            @PathVariable String businessUnitId,
            @PathVariable String baseRuleId,
            @PathVariable String revisionId,
            HttpServletRequest request) throws RestException {
        
        Short lockVersionParam = null;
        // Both path ids must be valid Integers; they are checked before authorization and before
        // the rule is read.
        Integer baseRuleIdParam = RestUtils.getValidatedField("baseRuleId", baseRuleId, Integer.class);
        Integer revisionIdParam = RestUtils.getValidatedField("revisionId", revisionId, Integer.class);
        
        RuleItemListEntry repositoryRule = null;
        BusinessUnitItem authorizedBusinessUnitItem = null;
        
        try {
            authorizedBusinessUnitItem = getAuthorizedBusinessUnitItem(businessUnitId, true);
            // Reads the exact revision named by the base id and revision id pair.
            repositoryRule = getRuleRepositoryService().getRepositoryRule(baseRuleIdParam, revisionIdParam);
        } catch (AuthorizationException ex1) {
            Error err = new Error(HttpStatus.FORBIDDEN.value(), 1, ex1.getLocalizedMessage());
            throw new RestException(err);
        } catch (ServiceException ex2) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 2, ex2.getLocalizedMessage());
            throw new RestException(err);
        }
        
        // A missing revision is reported as 400 with code 3, not as 404.
        if (repositoryRule == null) {
            Error err = new Error(HttpStatus.BAD_REQUEST.value(), 3, new ResourceEntry("Rule does not exit").getValue());
            throw new RestException(err);
        }
        
        // The lock version is the one just read from the repository, not one sent by the client,
        // so the optimistic check only detects changes made between this read and the update.
        lockVersionParam = repositoryRule.getLockVersion();
        // The workflow service takes a map keyed by base rule id; here it always holds exactly one
        // entry.
        Map<Integer, RuleItemListEntry> inputRules = new HashMap<Integer, RuleItemListEntry>(2);
        // The entry carries only the base rule id and lock version, which is all the optimistic
        // check is given.
        RuleItemListEntry entry = new RuleItemListEntryImpl(); 
        entry.setBaseRuleId(baseRuleIdParam);
        entry.setLockVersion(lockVersionParam);
        inputRules.put(entry.getBaseRuleId(), entry);
        
        try {
            // The request locales are passed through, for example to localize messages produced
            // during the state change.
            getRuleWorkflowService().updateStateWithOptimisticCheck(inputRules, details, request.getLocales(), authorizedBusinessUnitItem.getBuId());
        } catch (RuleSyntaxException e) {
            // Syntax errors in the rule block the state change and map to 400 with code 4; a lock
            // conflict maps to 409 with code 5, and other application errors to 500 with code 6.
            Error err = new Error(HttpStatus.BAD_REQUEST.value(), 4, e.getLocalizedMessage());
            throw new RestException(err);
        }catch (OptimisticLockException oe) {
            Error err = new Error(HttpStatus.CONFLICT.value(), 5, oe.getLocalizedMessage());
            throw new RestException(err);
        } catch (ApplicationException e) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 6, e.getLocalizedMessage());
            throw new RestException(err);
        }
        
        return new ResponseEntity<Void>(HttpStatus.OK);
    }
    
    /**
     * Asks the repository to sort candidate prior rules into four lists, converts every entry to
     * an ExecutionEntryBean in the order unrelated, directly related, closely related, unresolved,
     * and then adds a zero-padded base id used for ordering.
     */
    private List getPossibles(RuleItem rule ) throws ServiceException{

        List closelyRelated = new ArrayList();
        List directlyRelated = new ArrayList();
        List unRelated = new ArrayList();
        List unResolved = new ArrayList();
        List possibles = new ArrayList();

        // The four empty lists are output parameters filled by the repository; the order in which
        // they are passed fixes which category each one receives.
        getRuleRepositoryService().getPossibleRulePriors( rule, directlyRelated, closelyRelated, unRelated, unResolved );

        Iterator possibleIter = unRelated.iterator();
        while ( possibleIter.hasNext() ) {
            RuleItemSelection ruleItemSelection = (RuleItemSelection) possibleIter.next();
            ExecutionEntryBean one = new ExecutionEntryBean();
            one.setId(ruleItemSelection.getId().toString());
            one.setBaseRuleId(ruleItemSelection.getBaseRuleId().toString());
            one.setName(ruleItemSelection.getName());
            one.setRuleTypeName(ruleItemSelection.getRuleTypeName());
            one.setRuleTypeExecutionOrder(ruleItemSelection.getRuleTypeExecutionOrder());
            one.setWorkFlowState(ruleItemSelection.getWorkflowState());
            one.setRuleWorkflowOrder(ruleItemSelection.getRuleWorkflowOrder());
            // Unrelated and closely related entries get priority 0; directly related and
            // unresolved entries get priority 1.
            one.setPriority(0);
            // The log message is built only when debug logging is enabled, although it is written
            // at info level.
            if(log.isDebugEnabled()){
                log.info("Unrelated: " + one.getBaseRuleId() + " " + ruleItemSelection.getId().toString());
            }
            possibles.add(one);
        }

        Iterator relatedIter = directlyRelated.iterator();
        while ( relatedIter.hasNext() ) {
            RuleItemSelection ruleItemSelection = (RuleItemSelection) relatedIter.next();
            ExecutionEntryBean one = new ExecutionEntryBean();
            one.setId(ruleItemSelection.getId().toString());
            one.setBaseRuleId(ruleItemSelection.getBaseRuleId().toString());
            one.setName(ruleItemSelection.getName());
            one.setRuleTypeName(ruleItemSelection.getRuleTypeName());
            one.setRuleTypeExecutionOrder(ruleItemSelection.getRuleTypeExecutionOrder());
            one.setWorkFlowState(ruleItemSelection.getWorkflowState());
            one.setRuleWorkflowOrder(ruleItemSelection.getRuleWorkflowOrder());
            one.setPriority(1);
            if(log.isDebugEnabled()){
                log.info("DirectlyRelated: " + one.getBaseRuleId() + " " + ruleItemSelection.getId().toString());
            }
            possibles.add(one);
        }

        relatedIter = closelyRelated.iterator();
        while ( relatedIter.hasNext() ) {
            RuleItemSelection ruleItemSelection = (RuleItemSelection) relatedIter.next();
            ExecutionEntryBean one = new ExecutionEntryBean();
            one.setId(ruleItemSelection.getId().toString());
            one.setBaseRuleId(ruleItemSelection.getBaseRuleId().toString());
            one.setName(ruleItemSelection.getName());
            one.setRuleTypeName(ruleItemSelection.getRuleTypeName());
            one.setRuleTypeExecutionOrder(ruleItemSelection.getRuleTypeExecutionOrder());
            one.setWorkFlowState(ruleItemSelection.getWorkflowState());
            one.setRuleWorkflowOrder(ruleItemSelection.getRuleWorkflowOrder());
            one.setPriority(0);
            if(log.isDebugEnabled()){
                log.info("CloselyRelated: " + one.getBaseRuleId() + " " + ruleItemSelection.getId().toString());
            }
            possibles.add(one);
        }

        Iterator it = unResolved.iterator();
        while ( it.hasNext() ) {
            RuleItemSelection ruleItemSelection = (RuleItemSelection) it.next();
            ExecutionEntryBean one = new ExecutionEntryBean();
            one.setId(ruleItemSelection.getId().toString());
            one.setBaseRuleId(ruleItemSelection.getBaseRuleId().toString());
            one.setName(ruleItemSelection.getName());
            one.setRuleTypeName(ruleItemSelection.getRuleTypeName());
            one.setRuleTypeExecutionOrder(ruleItemSelection.getRuleTypeExecutionOrder());
            one.setWorkFlowState(ruleItemSelection.getWorkflowState());
            one.setRuleWorkflowOrder(ruleItemSelection.getRuleWorkflowOrder());
            // Only entries from the unresolved list are marked as not resolved; the other three
            // categories keep the bean's default.
            one.setResolved(false);
            one.setPriority(1);
            if(log.isDebugEnabled()){
                log.info("UnResolved: " + one.getBaseRuleId() + " " + ruleItemSelection.getId().toString());
            }
            possibles.add(one);
        }

        // Starts at -1 so the first id always sets the maximum; with no candidates it stays -1 and
        // the padding loop never runs.
        int maxLength = -1;
        Iterator it1 = possibles.iterator();
        while (it1.hasNext()) {
            ExecutionEntryBean one = (ExecutionEntryBean)  it1.next();
            int len = one.getBaseRuleId().length();
            if (maxLength < len)
                maxLength = len;
        }
        Iterator it2 = possibles.iterator();
        while (it2.hasNext()) {
            ExecutionEntryBean one = (ExecutionEntryBean)  it2.next();
            String baseRuleId = one.getBaseRuleId();
            // Left-pads each id with zeros up to the longest id's length, taken from a five-zero
            // string; for example, with maxLength 4, id "17" becomes "0017" and "1234" stays
            // unchanged.
            one.setBaseRuleIdZeroPad("00000".substring(0, maxLength - baseRuleId.length()) + baseRuleId);
        }

        return possibles;
    }

    /**
     * Returns "1" when the webapp.enableXAMS property is true, otherwise an empty string.
     */
    private String getXAMSEnabledFlag() throws ServiceException{
        String ret = "";
        if(getRulesService().getBooleanProperty("webapp.enableXAMS")){
            ret = "1";
        }

        return ret;
    }
}
