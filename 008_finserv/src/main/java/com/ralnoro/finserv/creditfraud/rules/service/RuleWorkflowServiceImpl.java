package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ObjectUtil;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.ResourceFactory;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.common.util.ListUtil;
import com.ralnoro.finserv.creditfraud.fcm.domain.Queue;
import com.ralnoro.finserv.creditfraud.fcm.domain.User;
import com.ralnoro.finserv.creditfraud.fcm.service.QueueService;
import com.ralnoro.finserv.creditfraud.fcm.service.UserAdminService;
import com.ralnoro.finserv.creditfraud.rules.CircularDependencyException;
import com.ralnoro.finserv.creditfraud.rules.MismatchedAttributeDependencyException;
import com.ralnoro.finserv.creditfraud.rules.RuleSyntaxException;
import com.ralnoro.finserv.creditfraud.rules.UnsatisfiedDependencyException;
import com.ralnoro.finserv.creditfraud.rules.domain.DependencyEdge;
import com.ralnoro.finserv.creditfraud.rules.domain.NoteHelper;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleDependency;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleDependencyImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleVariableImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.SystemNoteCodes;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;
import com.ralnoro.finserv.creditfraud.rules.domain.WorkflowChangeRequest;
import com.ralnoro.finserv.creditfraud.rules.domain.WorkflowChangeResponse;
import com.ralnoro.finserv.creditfraud.rules.domain.WorkflowDetail;
import com.ralnoro.finserv.creditfraud.rules.util.RuleResourceUtil;
import com.ralnoro.finserv.creditfraud.webapp.util.EmailMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A <code>{@link RuleWorkflowService}</code> implementation.
 * 
 */
public class RuleWorkflowServiceImpl extends RulesBaseServiceImpl implements RuleWorkflowService, SystemNoteCodes {
    
    /**
     * Classpath location of the Velocity template that sendEmail hands to EmailMessage for the
     * HTML body of approval-request mails.
     */
    private static final String HTML_EMAIL_TEMPLATE = "com/ralnoro/finserv/creditfraud/rules/rule-request-approval-htmlEmail-template.vm";

    /**
     * Injected repository service; supplies the dependency checks, the promotion ordering, rule
     * loading, saved template texts and re-saving of recompiled rules.
     */
    private RuleRepositoryService ruleRepositoryService;
    
    /**
     * Injected helper that appends a transition note to each rule moved; most callers keep the
     * rule object it returns.
     */
    private NoteHelper noteHelper;
    
    /**
     * Injected source of configuration properties: the 80-column flag for the syntax checker, the
     * email date format and the default sender address.
     */
    private RulesService rulesService;
    
    /**
     * Transition table keyed by destination state; each value is the array of source states
     * allowed to move there. It is static and shared by all instances, filled once in the static
     * block and only read afterwards.
     */
    private static Map workflowMap = new HashMap();
    /**
     * Looked up from the application registry on the first production or deactivation request and
     * then cached on this instance.
     */
    private UserAdminService _userAdminService;

    /**
     * <code>{@link Log}</code> instance for logging messages.
     */
    private final Log log = LogFactory.getLog( getClass().getName() );
    /**
     * Read once when the instance is built, so later changes to the log level do not affect it; it
     * guards the info-level diagnostic logging below.
     */
    private boolean _isDebug = log.isDebugEnabled();
    
    static {
        // A new coding version can be made from every other state, including archive.
        workflowMap.put(Workflow.CODING, new Workflow[] {Workflow.TESTING, Workflow.PRODUCTION, Workflow.DEACTIVATED, Workflow.TRASH, Workflow.ARCHIVE});
        // Testing to testing is the request for production approval; coding to testing is a normal
        // promotion.
        workflowMap.put(Workflow.TESTING, new Workflow[] {Workflow.CODING, Workflow.TESTING});
        // Production to production is the request for deactivation approval.
        workflowMap.put(Workflow.PRODUCTION, new Workflow[] {Workflow.TESTING, Workflow.PRODUCTION});
        // Deactivated is reached only from production.
        workflowMap.put(Workflow.DEACTIVATED, new Workflow[] {Workflow.PRODUCTION});
        // Archive has no entry, so no request can name it as destination; rules reach archive only
        // through archiveRule.
        workflowMap.put(Workflow.TRASH, new Workflow[] {Workflow.CODING, Workflow.DEACTIVATED});
    }
    
    /**
     * Default constructor.
     */
    public RuleWorkflowServiceImpl() {}
    
    /**
     * Validates only the pair of states, using the table keyed by destination. Example: source
     * PRODUCTION, destination TESTING looks up {CODING, TESTING}; PRODUCTION is not in it, so the
     * call fails. Rules are added to the returned request later by the caller.
     */
    @Override
    public WorkflowChangeRequest getChangeRequest(Workflow source, Workflow dest, Enumeration<Locale> locales) throws ServiceException {
        
        // ensure that the transition is OK
        if (!ObjectUtil.contains((Object[]) workflowMap.get(dest), source)) {
             // Rejection is an unchecked IllegalArgumentException, not a ServiceException, with a
             // message localized for the caller's locales.
             throw new IllegalArgumentException(ResourceBundleUtil.getString("rules.ruleEstimatesAction.estimateWasDeleted.fmt.txt", new String[] {source.toString(), dest.toString()}, locales));
        }
        
        // The concrete request type created here is what every processTo method casts the request
        // back to.
        return new WorkflowChangeRequestImpl(source, dest);
    }

    /**
     * Process the transition request.
     * 
     * @param request <code>WorkflowChangeRequest</code>
     * 
     * @return <code>WorkflowChangeResponse</code>
     * 
     * @throws ServiceException 
     */
    private WorkflowChangeResponse processToCoding(WorkflowChangeRequest request, Enumeration<Locale> locales, Long businessUnitId) throws ServiceException, OptimisticLockException {
        // Reached when the destination is coding. Either demotes a testing rule in place or, from
        // any later state, inserts a new coding version copied from the given rule. Every rule is
        // checked for a coding or testing version that would conflict.
        WorkflowChangeResponseImpl resp = new WorkflowChangeResponseImpl(request);
        
        WorkflowChangeRequestImpl requestImpl = (WorkflowChangeRequestImpl) request;
        
        Workflow from = requestImpl.getSource();

        // A coding rule cannot be moved to coding again; createVersion rejects the same case
        // before it gets here.
        if (from == Workflow.CODING) {
            throw new ServiceException(new ResourceEntry("rules.ruleAction.workflowService.noNewVersionInCodingOrTesting.txt"));
        }
        
        // Demotion may break rules that rely on these rules staying in testing; the check throws a
        // ServiceException naming the first affected rule and its missing priors.
        if (from == Workflow.TESTING) {
            // Demoting from testing to coding must not leave unsatisfied dependencies behind.
            checkSourceForUnsatisfiedDependencies(requestImpl.getRules(), Workflow.CODING, locales);
        }
        
        // fill out the response object's rules with its new values
        Iterator ruleIterator = requestImpl.getRules().iterator();
        while (ruleIterator.hasNext()) {
            RuleItemImpl rule = (RuleItemImpl) ruleIterator.next();
            
            // only one rule with the same base ID can exist in either
            // coding or testing status
            List blockingRules = getBlockingRules(rule, new Workflow[] {Workflow.CODING, Workflow.TESTING});
            RuleItemImpl blockingRule = null;
            // Only the first blocking version is reported, with its state localized in the error
            // text.
            if (blockingRules.size() > 0) {
                blockingRule = (RuleItemImpl) blockingRules.get(0);
            }
            if (blockingRule != null) {
                String workflowStateRes = RuleResourceUtil.getLocalizedState(blockingRule.getWorkflow(), locales);
                throw new ServiceException(new ResourceEntry("rules.ruleAction.workflowService.ruleExists.fmt.txt", new String[] {rule.getName(), workflowStateRes}));
            }
            
            // 10 marks an in-place demotion; the new-version branch below replaces it with 7.
            int noteCode = 10;
            
            // Captured before createNewVersion replaces the rule variable, so the default note
            // names the version copied from. Example: producing version 4 from production version
            // 3 writes a note formatted with 3.
            int ruleVersion = rule.getVersion();
            Date timestamp = new Date();
            
            // Demotion keeps the same row: it clears the pending-approval flag, stamps the user
            // and time, then persists the workflow change.
            if (from == Workflow.TESTING) {

                rule.setWorkflow(Workflow.CODING);
                rule.setPendingApproval(Boolean.FALSE);
                rule.setLastUpdateTimestamp(timestamp);
                rule.setLastUpdateUser(getUser());

                _dao.update("updateRuleWorkflow", rule);

            } else {
                // Production, deactivated, trash and archive sources leave the given rule
                // untouched and work on a freshly inserted clone from here on.
                rule = createNewVersion(rule, businessUnitId);
                noteCode = 7;
            }
            
            // add a note describing the transition
            if (noteCode != 0) {
                
                String noteMessage = null;
                
                // A user-supplied note wins; otherwise the text comes from the createVersionNote
                // resource formatted with the old version number.
                if (requestImpl.getUserNote() != null) {
                    noteMessage = requestImpl.getUserNote();
                } else {
                    noteMessage = ResourceFactory.getFormattedString(getClass(), "createVersionNote", new Integer(ruleVersion));
                }
                
                // The rule returned by addNote is the one placed in the response.
                rule = (RuleItemImpl) noteHelper.addNote(rule, timestamp, noteCode, getUser(), noteMessage);
            }
            
            // add the rule to the response
            resp.addRule(rule);
       }
        
       // One response entry per request rule, in request order.
       return resp;
    }

    /**
     * Builds a localized explanation from either a missing-priors list or a circular path and
     * throws it as a ServiceException. If both lists are null the method returns normally without
     * throwing.
     */
    private void throwPrintableDependencyError(RuleItem rule, List missingPriors, List circularPath, Workflow workflow, boolean includeRequested, Enumeration<Locale> locales)
        throws ServiceException {
        
        StringBuffer ruleList = new StringBuffer();
        String ruleState = rule.getWorkflow().getState();
        String destState = workflow.getState();
        if (ruleState.equals(destState) && destState.equals("Testing")) {
            // a "Testing to Testing" request for approval means the requesting user wants to go to production
            // for error messages, we'll change that to produciton, so it makes more sense to the viewer
            destState = "Production";
        }
        // Both state names are localized for the caller; only the destination name appears in the
        // missing-priors messages.
        String ruleStateRes = RuleResourceUtil.getLocalizedState(rule.getWorkflow(), locales);
        String destStateRes = RuleResourceUtil.getLocalizedState(workflow, locales);

        // Missing priors are base rule IDs joined by commas, for example [12, 15] becomes "12,15".
        if (missingPriors != null) {
            // Missing prior rules for a dependent rule to be promoted.
            for (Iterator it = missingPriors.iterator(); it.hasNext();) {
                Integer ruleBaseId = (Integer) it.next();
                if (ruleList.length() > 0) {
                    ruleList.append(",");
                }
                ruleList.append(ruleBaseId);
            }
            
            // The production message repeats the destination state as its fourth argument; every
            // other destination uses the three-argument testing message.
            if (workflow == Workflow.PRODUCTION) {
                throw new ServiceException(new ResourceEntry("rules.ruleAction.workflowService.ruleNotPromoted.1.fmt.txt", new String[] {rule.getBaseRuleId().toString(), destStateRes, ruleList.toString(), destStateRes}));                
            } else {
                // for TESTING workflow
                throw new ServiceException(new ResourceEntry("rules.ruleAction.workflowService.ruleNotPromoted.2.fmt.txt", new String[] {rule.getBaseRuleId().toString(), destStateRes, ruleList.toString()}));                
            }
        }
        
        // Each edge of the cycle adds one sentence, chosen by whether the reported rule is the
        // after side, the prior side or neither side of that edge.
        if (circularPath != null) {
            
            // Circular dependency check fails.
            for (Iterator it = circularPath.iterator(); it.hasNext();) {
                
                DependencyEdge edge = (DependencyEdge) it.next();
                
                // Edge IDs are plain ints, boxed to Integer for the repository lookup of both
                // ends.
                RuleItem after = getRuleRepositoryService().getRepositoryRule(new Integer(edge.getAfterRuleId()));
                RuleItem prior = getRuleRepositoryService().getRepositoryRule(new Integer(edge.getPriorRuleId()));
                String priorStateRes = RuleResourceUtil.getLocalizedState(prior.getWorkflow(), locales);
                
                // IDs are compared by int value, so two distinct Integer objects with the same
                // value still match.
                if (after.getId().intValue() == rule.getId().intValue()) {

                    ruleList.append(ResourceBundleUtil.getString("rules.ruleAction.workflowService.ruleDependency.1.fmt.txt", new String[] {rule.getBaseRuleId().toString(), destStateRes, prior.getBaseRuleId().toString(), priorStateRes}, locales));

                } else if (prior.getId().intValue() == rule.getId().intValue()) {

                    ruleList.append(ResourceBundleUtil.getString("rules.ruleAction.workflowService.ruleDependency.2.fmt.txt", new String[] {rule.getBaseRuleId().toString(), destStateRes, prior.getBaseRuleId().toString(), priorStateRes}, locales));

                } else {

                    ruleList.append(ResourceBundleUtil.getString("rules.ruleAction.workflowService.ruleDependency.3.fmt.txt", new String[] {rule.getBaseRuleId().toString(), destStateRes, prior.getBaseRuleId().toString(), priorStateRes}, locales));
                }
            }
            // The per-edge sentences are appended with no separator and passed as the last
            // argument of the final message.
            throw new ServiceException(new ResourceEntry("rules.ruleAction.workflowService.ruleNotPromoted.3.fmt.txt", new String[] {rule.getBaseRuleId().toString(), destStateRes, destStateRes, ruleStateRes, ruleList.toString()}));
        }
    }
    
    /*
     * This function will test the rules that are about to be promoted to the target workflow, if
     * the rules are going to be promoted to Production, the function will also test the rules that
     * have production versions.
     * If there're any 'illegal' dependencies, a ServiceException will be thrown back.
     * 
     * The 'illegal' dependencies include:
     * 
     * 1. If a to-be-promoted rule depends on another 'mismatched' rule that's in the target workflow or production environment (if promoting to Production)
     * 
     *    - the dependee rule's execution order type and priority does not match depender rule's order type and priority
     *    - or the dependee rule's type is incompatible with the depender rule's type
     * 
     * 2. If a to-be-promoted rule that's being depended by another rule that's in the target workflow or might go to 
     *    production envrionment (if promoting to Production), then the priorRule's execution order type and priority
     *    must match the dependent rule's order type and priority.
     * 
     * 3. If a to-be-promoted rule has multi-org descendants that does not match the base rule in target workflow (i.e. (major)organization == (major)organization)
     * 
     * 4. If a to-be-promoted rule's component value does not match the component value of its corresponding base rule version in the target workflow.
     * 
     * @param rules
     * @throws ServiceException
     */
    private void checkTargetForBadDependencies(Collection rules, Workflow targetWorkflow, Enumeration<Locale> locales) throws ServiceException {
        
        // Delegates the whole check to the repository. Only MismatchedAttributeDependencyException
        // is turned into a readable message; if nothing is thrown the method returns silently.
        try {
            getRuleRepositoryService().testTargetWorkflowForBadDependencies(rules, targetWorkflow);
        }
        catch (MismatchedAttributeDependencyException mismatchException) {
            // Dependee is the rule relied upon and depender the rule that relies on it; the
            // message arguments below swap their order from case to case.
            RuleItem dependeeRule = mismatchException.getDependeeRule();
            RuleItem dependerRule = mismatchException.getDependerRule();
            String destStateRes = RuleResourceUtil.getLocalizedState(targetWorkflow, locales);
            StringBuffer sb = new StringBuffer();
            // A common lead sentence naming both rules and the target state comes first, then a
            // space, then the reason for that mismatch type.
            sb.append(ResourceBundleUtil.getString("rules.ruleAction.workflowService.ruleDependencyCheck.fmt.txt", new String[] {dependerRule.getBaseRuleId().toString(), dependeeRule.getBaseRuleId().toString(), destStateRes}, locales));
            
            sb.append(" ");
            
            // A mismatch type with no case here leaves only the lead sentence in the message.
            switch (mismatchException.getType()) {
            
                // Multi-org mismatch prints the key of each rule's organization node beside its
                // base ID.
                case MULTI_ORG_TYPE:
                    sb.append(ResourceBundleUtil.getString("rules.ruleAction.workflowService.ruleDependencyCheck.incompatibleMultiOrg.fmt.txt", new String[] {dependerRule.getBaseRuleId().toString(), dependerRule.getMultiOrgNode().getKey(), dependeeRule.getBaseRuleId().toString(), dependeeRule.getMultiOrgNode().getKey()}, locales));                    
                    break;
                    
                // Rule-type mismatch prints each rule's localized rule type.
                case RULE_TYPE_ORDER:
                    sb.append(ResourceBundleUtil.getString("rules.ruleAction.workflowService.ruleDependencyCheck.incompatibleRuleType.fmt.txt", new String[] {dependeeRule.getBaseRuleId().toString(), dependerRule.getBaseRuleId().toString(), dependeeRule.getBaseRuleId().toString(), RuleResourceUtil.getLocalizedRuleType(dependeeRule, locales), dependerRule.getBaseRuleId().toString(), RuleResourceUtil.getLocalizedRuleType(dependerRule, locales)}, locales));
                    break;
                    
                // Order-type mismatch prints each rule's localized execution order type.
                case RULE_ORDER_TYPE:
                    sb.append(ResourceBundleUtil.getString("rules.ruleAction.workflowService.ruleDependencyCheck.incompatibleOrderType.fmt.txt", new String[] {dependeeRule.getBaseRuleId().toString(), dependerRule.getBaseRuleId().toString(), dependeeRule.getBaseRuleId().toString(), RuleResourceUtil.getLocalizedExecuationOrderType(dependeeRule, locales), dependerRule.getBaseRuleId().toString(), RuleResourceUtil.getLocalizedExecuationOrderType(dependerRule, locales)}, locales));
                    break;
                    
                // Priority mismatch prints both the order type and the execution order priority
                // for each rule.
                case RULE_ORDER_PRTY:
                    sb.append(ResourceBundleUtil.getString("rules.ruleAction.workflowService.ruleDependencyCheck.incompatibleOrderPriority.fmt.txt", new String[] {dependeeRule.getBaseRuleId().toString(), dependerRule.getBaseRuleId().toString(), dependeeRule.getBaseRuleId().toString(), RuleResourceUtil.getLocalizedExecuationOrderType(dependeeRule, locales), dependeeRule.getExecutionOrderPriority().toString(), dependerRule.getBaseRuleId().toString(), RuleResourceUtil.getLocalizedExecuationOrderType(dependerRule, locales), dependerRule.getExecutionOrderPriority().toString()}, locales));
                    break;

                // Component mismatch also names each rule's own workflow state and the two
                // component value lists carried by the exception.
                case COMPONENTS_TYPE:
                    String dependeeStateRes = RuleResourceUtil.getLocalizedState(dependeeRule.getWorkflow(), locales);
                    String dependerStateRes = RuleResourceUtil.getLocalizedState(dependerRule.getWorkflow(), locales);
                    sb.append(ResourceBundleUtil.getString("rules.ruleAction.workflowService.ruleDependencyCheck.incompatibleComponent.fmt.txt", new String[] {dependeeRule.getBaseRuleId().toString(), dependeeStateRes, mismatchException.getMismatchedComponentType(), mismatchException.getRuleOfInterestComponentValues().toString(), dependerRule.getBaseRuleId().toString(), dependerStateRes, mismatchException.getMismatchedComponentType(), mismatchException.getRuleInTargetComponentValues().toString()}, locales));
                    break;

            } // switch

            // Thrown with the already localized text as a plain string, unlike the ResourceEntry
            // messages elsewhere.
            throw new ServiceException(sb.toString());

        } // try
    }

    
    /**
     * Asks the repository whether moving these rules into targetWorkflow leaves any rule without
     * its priors. Only the first rule reported is explained; if it has no missing priors the
     * exception is swallowed and the method returns normally.
     */
    private void checkSourceForUnsatisfiedDependencies(Collection rules, Workflow targetWorkflow, Enumeration<Locale> locales) throws ServiceException {
        
        try {
            getRuleRepositoryService().testSourceWorkflowForUnsatisfiedDependencies(rules, targetWorkflow);

        } catch (UnsatisfiedDependencyException e) {
            
            // The exception lists the affected rules in promotion-list order, so index 0 is the
            // earliest one.
            List rulesThatWillBeMissed = e.getRules(); // order is by sequence in the promotion list
            RuleItem rule = (RuleItem) rulesThatWillBeMissed.get(0); // get the first one and its sequence
            List dependentRuleIds = e.getMissingPriors(rule);

            StringBuffer ruleList = new StringBuffer();
            
            if (dependentRuleIds != null && dependentRuleIds.size() > 0) {

                // Missing priors are loaded so they can be printed as base ID and version, for
                // example "12.3,15.1".
                Collection items = getRuleRepositoryService().getRuleItems(dependentRuleIds);
                
                Iterator it = items.iterator();

                while (it.hasNext()) {
                    RuleItem ruleItem = (RuleItem) it.next();
                    if (ruleList.length() > 0) {
                        ruleList.append(",");
                    }
                    ruleList.append(ruleItem.getBaseRuleId() + "." + ruleItem.getVersion());
                }

                String targetStateRes = RuleResourceUtil.getLocalizedState(targetWorkflow, locales);
                // The message names the first affected rule, the localized target state and the
                // prior list.
                throw new ServiceException(new ResourceEntry("rules.ruleAction.workflowService.ruleNotMoved.fmt.txt", new String[] {rule.getBaseRuleId().toString(), targetStateRes, ruleList.toString()}));
            }
        }
    }
    
    /**
     * Process the transition request.
     * 
     * @param request <code>WorkflowChangeRequest</code>
     * 
     * @return <code>WorkflowChangeResponse</code>
     * 
     * @throws ServiceException 
     */
    private WorkflowChangeResponse processToTesting(WorkflowChangeRequest request, Enumeration<Locale> locales, Long businessUnitId) throws RuleSyntaxException, ServiceException, OptimisticLockException {
        
        // Reached for coding to testing promotion and for testing to testing approval requests. It
        // recompiles coding rules and orders the rules by dependency. It checks the target for
        // mismatches, then persists each rule, notes it and may email approvers.
        WorkflowChangeResponseImpl resp = new WorkflowChangeResponseImpl(request);
        
        WorkflowChangeRequestImpl requestImpl = (WorkflowChangeRequestImpl) request;
        
        Workflow from = requestImpl.getSource();
        Workflow to = requestImpl.getDest();
        
        // Production, deactivated, trash and archive rules cannot enter testing through this path.
        if (from != Workflow.CODING && from != Workflow.TESTING) {
            String fromStateRes = RuleResourceUtil.getLocalizedState(from, locales);
            String toStateRes = RuleResourceUtil.getLocalizedState(to, locales);
            throw new ServiceException(new ResourceEntry("rules.ruleAction.workflowService.illegalStateTransition.fmt.txt", new String[] {fromStateRes, toStateRes}));
        }
        
        // Re-check the rules on promotion from coding, retrying up to three times
        if (Workflow.TESTING == requestImpl.getDest() && Workflow.CODING.equals(requestImpl.getSource())) {
            // Each compile pass may re-save rules whose stored attributes differ from what the
            // checker derives, so a later pass sees the refreshed data. The loop stops at the
            // first pass with no issues. Example: pass 0 re-saves dependencies and returns two
            // messages, pass 1 finds nothing, so the loop ends with i equal to 1.
            List<String> issues = new ArrayList<String>();
            int i;
            for (i = 0; i < 3 && (issues = compileRules(requestImpl, false)).size() != 0; i++) {
                if (_isDebug) {
                    log.info("Issues compiling rules for iteration " + i + ":\n" + StringUtils.join(issues, "\n"));
                }
            }
            // After three passes that still report issues, one more pass runs with throwErrors
            // true; it throws only on syntax errors, while attribute differences are re-saved
            // again.
            if (issues.size() > 0) {
                if (_isDebug) {
                    log.info("Issues compiling rules for iteration " + i + ":\n" + StringUtils.join(issues, "\n"));
                }
                // Try again, and throw exception if it fails
                compileRules(requestImpl, true);
            }
        }
        
        // Make sure the rules are in the correct submit order.
        List rules = null;
        try {
            // Approval requests from testing are ordered against production; promotions from
            // coding are ordered against testing. Circular or unsatisfied dependencies surface as
            // the two exceptions below.
            rules = ruleRepositoryService.getRulesInPromotionOrder(requestImpl.getRules(), from==Workflow.TESTING ? Workflow.PRODUCTION : Workflow.TESTING, businessUnitId);
        } catch (CircularDependencyException e) { 
            // Only the first rule in the exception is explained.
            RuleItem rule = (RuleItem) e.getRules().get(0);
            throwPrintableDependencyError(rule, null, e.getCircularDependencies(rule), to, true, locales);
        } catch (UnsatisfiedDependencyException e) {
            RuleItem rule = (RuleItem) e.getRules().get(0);
            throwPrintableDependencyError(rule, e.getMissingPriors(rule), null, to, true, locales);
        }

        if (_isDebug) {
            log.info("Rules in promotion order: " + rules);
        }

        if (Workflow.TESTING == requestImpl.getDest() && Workflow.TESTING.equals(requestImpl.getSource())) {
            // If the transition is (Testing->Testing), then we only want to check the rules in the promotion list
            // against production rules, because the rules in the list are all from testing version.
            checkTargetForBadDependencies(requestImpl.getRules(), Workflow.PRODUCTION, locales);
        } else {
            // Coding to testing checks the request rules against what is already in testing.
            checkTargetForBadDependencies(requestImpl.getRules(), requestImpl.getDest(), locales);
        }
        
        // One note timestamp is shared by the whole batch, while each rule's last-update time
        // below gets its own new Date.
        Date timestamp = new Date();
        // Declared outside the loop, so after the loop it holds the last rule's code, which
        // decides whether the approval email is sent.
        int noteCode = 0;
        
        // fill out the response object's rules with its new values
        Iterator ruleIterator = rules.iterator();
        while (ruleIterator.hasNext()) {
            RuleItemImpl rule = (RuleItemImpl) ruleIterator.next();
            
            // 11 marks a coding to testing promotion; the testing branch changes it to 2.
            noteCode = 11;
            
            if (from == Workflow.TESTING) {
                if (Boolean.TRUE == rule.isPendingApproval()) {
                    // A rule already waiting for production approval cannot be requested again.
                    throw new ServiceException(new ResourceEntry("rules.ruleAction.workflowService.ruleBeenRequested.toProduction.fmt.txt", new String[] {rule.getName()}));
                }

                noteCode = 2;
                // The pending flag is what processToProduction later requires from users without
                // the production privilege.
                rule.setPendingApproval(Boolean.TRUE);
            }

            rule.setLastUpdateTimestamp(new Date());
            rule.setLastUpdateUser(getUser());
            // Both cases end in testing; an approval request leaves the rule in testing but marked
            // pending.
            rule.setWorkflow(Workflow.TESTING);
            
            // Persists the workflow row, then rewrites the dependency and variable rows, which
            // compileRules may have changed on this rule.
            _dao.update("updateRuleWorkflow", rule);
            _dao.updateMultiple("updateRuleDependencies", rule);
            
            _dao.updateMultiple("updateRuleUsedVariables", rule);
            _dao.updateMultiple("updateRuleUpdatedVariables", rule);
            
            // Lookup-list rows are written only when the rule uses at least one list.
            if (rule.getUsedLookupLists() != null && rule.getUsedLookupLists().size() > 0) {
                _dao.updateMultiple("updateRuleUsedLookupLists", rule);
            }
            
            // Guided-rule expression rows are written when expression bytes exist and deleted
            // otherwise, so a rule without an expression keeps no old rows.
            byte[] expressionBytes = rule.getExpressionBytes();
            if (expressionBytes != null) {
                _dao.updateMultiple("updateGuidedRule", rule);
            } else {
                _dao.deleteMultiple("updateGuidedRule_delete", rule);
            }
            
            // add a note describing the transition
            if (noteCode != 0) {
                noteHelper.addNote(rule, timestamp, noteCode, getUser(), requestImpl.getUserNote());
            }
            
            // add the rule to the response
            resp.addRule(rule);
        }
        
        // The approval email goes out only for testing to testing requests, and only when
        // recipients were given.
        if (noteCode == 2) {
            
            // Send out email for the approval
            
            List emailList = requestImpl.getToEmailAddress();
            if (emailList != null && emailList.size() > 0){
                
                String newline = System.getProperty("line.separator");
                StringBuffer messageText = new StringBuffer();
                messageText.append(newline);
                messageText.append("The following rules have been requested for approval by : ");
                messageText.append(getUser()).append(newline);
        
                // add all the rules that are req'd for approval
                Iterator iter = resp.getRules().iterator();
                while(iter.hasNext()){
                    RuleItem rule  = (RuleItem)iter.next();
                    messageText.append(rule.getName()+ " ID:"+rule.getBaseRuleId() + " Version: "+ rule.getVersion());
                }
                messageText.append(newline);
                messageText.append("Comments: ");
                messageText.append(requestImpl.getUserNote());
                messageText.append(newline);

                // The template receives the moved rules, the requesting user and both notes;
                // sendEmail may still skip sending if the sender address cannot be resolved.
                sendEmail(resp.getRules(), getUser(), requestImpl.getFromEmailAddress(), requestImpl.getToEmailAddress(), requestImpl.getUserNote(), requestImpl.getSystemNote());
            }
        }
        
        return resp;
    }


    /*
     * This code is heavily dependent on RuleSyntaxChecker, where many compile-time checks along with other features are
     * provided. Attributes that are concerned by the actual runtime engines include:
     * 1. Compile-time in-memory objects: preRequisiteIds, lookupListUsed, usedVariableIds, changedVariableIds, actionExitRules
     * 2. Saved templates. 
     * Note: 'templates' will invoke saving rule, check status, and thus is ran in the last.
     */
    private List<String> compileRules(WorkflowChangeRequestImpl requestImpl, boolean throwErrors) throws ServiceException, RuleSyntaxException, OptimisticLockException {
        // Runs RuleSyntaxChecker on each rule in the request. A rule with syntax errors either
        // aborts the call or is recorded and skipped. Otherwise the attributes the checker derives
        // are compared with those stored on the rule and re-saved if any differ. An empty returned
        // list means every rule compiled and matched its stored data.
        List<String> issueMessages = new ArrayList();
        for (Iterator it = requestImpl.getRules().iterator(); it.hasNext();) {
            boolean resaveNeeded = false;
            RuleItemImpl rule = (RuleItemImpl) it.next();
            // The final flag is true only when the rule_code_80_columns_ind property is exactly
            // "1".
            RuleSyntaxChecker checker = new RuleSyntaxChecker(rule.getId(), rule.getBaseRuleId(), rule.getVersion(), rule.getRuleType().getId(),
                    rule.getTransactionType(), rule.getCode(), rule.getQueueId(), rule.getAlertTypeCode(), rule.getMultiOrgNode(), 
                    rule.getExecutionOrderType(), rule.getExecutionOrderPriority(), "1".equals(rulesService.getProperty("rule_code_80_columns_ind")));
            checker.check();
            if (_isDebug) {
                log.info("Promotion syntax-check log:\n" + StringUtils.toString(checker.getLogLines(), "\n") + "\n" + rule);
            }
            Integer errorCount = checker.getErrorCount();
            // The checker is kept on the rule so later steps can read what it derived.
            rule.setChecker(checker);
            // Label used in every message for this rule, for example "Rule 42.3 Velocity check: ".
            String ruleLabel = "Rule " + rule.getBaseRuleId() + "." + rule.getVersion() + " " + rule.getName() + ": "; 
            
            if (errorCount.intValue() > 0) {
                String msg = ruleLabel + errorCount + " errors";
                if (throwErrors) {
                    // The message carries the count in brackets, for example " (Rule 42.3 Velocity
                    // check: 2 errors)", and the full error list is attached separately.
                    RuleSyntaxException rex = new RuleSyntaxException(rule, " ("+msg+")");
                    // Send all of the err messages along w the exception.
                    rex.setErrorMessages(StringUtils.join(checker.getErrorMessages(), "\n"));
                    throw rex;
                } else {
                    // Just show the message
                    issueMessages.add(msg);
                    // Without throwing, the count line and every checker error are recorded, and
                    // continue skips the comparison and save for this rule.
                    issueMessages.addAll(Arrays.asList(checker.getErrorMessages()));
                    continue;
                }
            }
            
            // Dependencies are compared as sorted word lists, so order and spacing do not count; a
            // difference replaces them with the checker's prerequisite IDs.
            if (isDifferent("dependencies", rule.getRuleDependenciesAsIds(), checker.getPreRequisiteIds())) {
                issueMessages.add(ruleLabel + "Old vs new dependencies: " + rule.getRuleDependenciesAsIds() + " vs " + checker.getPreRequisiteIds());
                rule.setRuleDependenciesFromIds(checker.getPreRequisiteIds());
                resaveNeeded = true;
            }
            
            if (isDifferent("lookupLists", rule.getUsedLookupLists(), checker.getLookupListUsed())) {
                issueMessages.add(ruleLabel + "Old vs new lookupLists: " + rule.getUsedLookupLists() + " vs " + checker.getLookupListUsed());
                rule.setUsedLookupLists(checker.getLookupListUsed());
                resaveNeeded = true;
            }
            
            // A difference in either the used or the changed variables rewrites both sets; the old
            // and new arguments are swapped here, which isDifferent does not care about.
            if (isDifferent("usedvars ", checker.getUsedVariableIds(), rule.getUsedVariableIds()) ||
                isDifferent("changedvars ", checker.getChangedVariableIds(), rule.getUpdatedVariableIds())) {
                issueMessages.add(ruleLabel + "Old vs new variable IDs: " + rule.getUsedVariableIds() + "+" + rule.getUpdatedVariableIds() +
                        " vs " + checker.getUsedVariableIds() + "+" + checker.getChangedVariableIds());
                // The checker's variable IDs are stored as space-separated strings.
                String usedVariableIds = StringUtils.join(checker.getUsedVariableIds()," ");
                String changedVariableIds = StringUtils.join(checker.getChangedVariableIds(), " ");
                rule.setUsedAndChangedVariables(usedVariableIds, changedVariableIds);
                resaveNeeded = true;
            }
            
            // Compares the checker's exit-remaining-rules result with the stored flag, which is
            // unboxed and so must be non-null.
            if (checker.hasExitRemainingRules() != rule.getActionExitRules().booleanValue()) {
                issueMessages.add(ruleLabel + "Old vs new ActionExitRules: " + rule.getActionExitRules() + " vs " + checker.hasExitRemainingRules());
                Boolean exitRuleFlag = new Boolean(checker.hasExitRemainingRules());
                rule.setActionExitRules(exitRuleFlag);
                resaveNeeded = true;
            }
            
            // Saved templates are compared as whole strings rather than words, and still without
            // regard to order.
            List<String> templates = ruleRepositoryService.getSavedTemplateTextsForRule(rule);
            if (isDifferent("templates ", templates, checker.getTemplateTexts(), false)) {
                issueMessages.add(ruleLabel + "Old vs new templates: " + StringUtils.toString(templates) + " vs " + StringUtils.toString(checker.getTemplateTexts()));
                rule.setTemplateTexts(checker.getTemplateTexts());
                resaveNeeded = true;
            }
            
            // A rule is saved at most once per pass, however many attributes changed.
            if (resaveNeeded) {
                ruleRepositoryService.saveItem(rule);
                issueMessages.add(ruleLabel + "Rule resaved");
            }
        }
        return issueMessages;
    }
    /**
     * Default comparison splits both collections into words.
     */
    private boolean isDifferent(String label, Collection oldOne, Collection newOne) {
        return isDifferent(label, oldOne, newOne, true);
    }
    /**
     * Returns true when the two collections hold different sorted contents. By words, each
     * collection is joined with spaces and split again. Example: old [3, 1] gives ["1","3"] after
     * sorting and new [1, 3] gives the same, so they are not different. Duplicates still count.
     */
    private boolean isDifferent(String label, Collection oldOne, Collection newOne, boolean byWords) {
        List oldList, newList;
        if (byWords) {
            oldList = Arrays.asList(StringUtils.toString(oldOne, " ").trim().split(" "));
            newList = Arrays.asList(StringUtils.toString(newOne, " ").trim().split(" "));
        } else {
            oldList = new ArrayList(oldOne);
            newList = new ArrayList(newOne);
        }
        
        // Sorting is on the string forms, so "10" sorts before "2", the same way on both sides.
        Collections.sort(newList);
        Collections.sort(oldList);
        String newStr = StringUtils.join(newList, "\n");
        String oldStr = StringUtils.join(oldList, "\n");
        boolean isDifferent = ! newStr.equals(oldStr);
        if (_isDebug) {
            log.info(label + " different=" + isDifferent + ":\n" + newStr + "\nvs\n" + oldStr);
        }
        return isDifferent;
    }

    /**
     * Process the transition request.
     * 
     * @param request <code>WorkflowChangeRequest</code>
     * 
     * @return <code>WorkflowChangeResponse</code>
     * 
     * @throws ServiceException 
     */
    private WorkflowChangeResponse processToProduction(WorkflowChangeRequest request, Enumeration<Locale> locales, Long businessUnitId) throws ServiceException, OptimisticLockException {
        
        // Reached for testing to production promotion and for production to production requests to
        // deactivate. Privilege and approval rules are checked per rule before any rule is
        // changed. Then come the dependency checks and the loop that persists each rule.
        WorkflowChangeResponseImpl resp = new WorkflowChangeResponseImpl(request);
        
        WorkflowChangeRequestImpl requestImpl = (WorkflowChangeRequestImpl) request;
        
        Workflow from = requestImpl.getSource();
        Workflow to = requestImpl.getDest();

        // only allow promotions if current workflow is Testing or Production
        if (from != Workflow.TESTING && from != Workflow.PRODUCTION) {
            String fromStateRes = RuleResourceUtil.getLocalizedState(from, locales);
            String toStateRes = RuleResourceUtil.getLocalizedState(to, locales);
            throw new ServiceException(new ResourceEntry("rules.ruleAction.workflowService.illegalStateTransition.fmt.txt", new String[] {fromStateRes, toStateRes}));
        }

        // The queue service is fetched from the application registry on every call rather than
        // injected.
        QueueService queueService = (QueueService)AppRegistryFactory.getAppRegistry().getBean("queueService");
        
        Iterator ruleIterator = requestImpl.getRules().iterator();
        while (ruleIterator.hasNext()) {
            RuleItemImpl rule = (RuleItemImpl) ruleIterator.next();

            // Lazy lookup, shared with processToDeactivated through the same field.
            if (_userAdminService == null) {
                _userAdminService = (UserAdminService) AppRegistryFactory.getAppRegistry().getBean("userAdminService");
            }

            // Holders of the PWARULE privilege are read again for every rule in the request.
            List<User> pwaRuleEditors = _userAdminService.getUsersForPrivilege("PWARULE");
            String requestUser = getUser();
            boolean isPwaRuleEditor = false;

            // Usernames must match exactly, including case.
            for (User user : pwaRuleEditors) {
                if (user.getUsername().equals(requestUser)) {
                    isPwaRuleEditor = true;
                    break;
                }
            }

            // Users without the privilege who promote from testing need an earlier approval
            // request made by someone else; production to production requests skip this check.
            if (!isPwaRuleEditor && from != Workflow.PRODUCTION) {
                // Rejects a rule whose pending flag is the Boolean.FALSE constant, meaning no
                // approval request was made.
                if (Boolean.FALSE == rule.isPendingApproval()) {
                    throw new ServiceException(new ResourceEntry("rules.ruleAction.workflowService.needProductionApproval.txt"));
                }
                
                // Four-eyes check: the user who made the request, stored as last-update user,
                // cannot approve it; trailing spaces are ignored.
                if (StringUtil.equalsIgnoreTrailingSpaces(requestUser, rule.getLastUpdateUser())) {
                    throw new ServiceException(new ResourceEntry("rules.ruleAction.workflowService.cannotApproveOwnRequest.txt"));
                }
            }
            
            // Only rules tied to a queue are checked, and the queue must accept production rules.
            if (rule.getQueueId() != null) {
                
                // Validate the rule's queue 
                Queue queue = queueService.getQueue(new Long(rule.getQueueId().intValue()));
                if (!queue.isProductionRulesAccepted()) {
                    throw new ServiceException(new ResourceEntry("rules.ruleAction.workflowService.queueNotForPoductionRuleUse.fmt.txt", new String[] {rule.getBaseRuleId().toString(), Integer.toString(rule.getVersion())}));
                }
            }
        }
        
        // Make sure the rules are in the correct submit order.
        try {
            // ServiceException could be thrown here.
            ruleRepositoryService.getRulesInPromotionOrder(requestImpl.getRules(), Workflow.PRODUCTION, businessUnitId);
            
        } catch (CircularDependencyException e) { 
            // The ordering is not kept here; the call is made for the circular or unsatisfied
            // dependency exceptions it may raise.
            RuleItem rule = (RuleItem) e.getRules().get(0);
            throwPrintableDependencyError(rule, null, e.getCircularDependencies(rule), to, true, locales);
            
        } catch (UnsatisfiedDependencyException e) {
            RuleItem rule = (RuleItem) e.getRules().get(0);
            throwPrintableDependencyError(rule, e.getMissingPriors(rule), null, to, true, locales);
        }

        // Make sure none of the rules in the future promotion list are having 'mismatched' dependencies.
        if (Workflow.PRODUCTION == requestImpl.getDest() && Workflow.PRODUCTION.equals(requestImpl.getSource())) {
            // If the transition is (Production->Production), then we only want to check the rules in the promotion list
            // against deactivated rules, because all the rules in the list are production rules.
            checkSourceForUnsatisfiedDependencies(requestImpl.getRules(), Workflow.DEACTIVATED, locales);
        } else {
            // Testing to production checks the request rules against production for mismatched
            // dependencies.
            checkTargetForBadDependencies(requestImpl.getRules(), Workflow.PRODUCTION, locales);
        }

        // Holds the last rule's code after the loop; 13 triggers the deactivation approval email.
        int noteCode = 0;
        
        // fill out the response object's rules with its new values
        ruleIterator = requestImpl.getRules().iterator();
        while (ruleIterator.hasNext()) {
            RuleItemImpl rule = (RuleItemImpl) ruleIterator.next();

            // A production version of the same base rule is not an error: it is archived and
            // paired with the incoming rule in the response.
            List blockingRules = getBlockingRules(rule, new Workflow[] {Workflow.PRODUCTION});
            RuleItemImpl blockingRule = null;
            if (blockingRules.size() > 0) {
                blockingRule = (RuleItemImpl) blockingRules.get(0);
            }
            
            if (blockingRule != null) {
                RuleItemImpl archivedRule = archiveRule(blockingRule);
                resp.addBlockingRule(rule, archivedRule);
            }
            
            // 3 marks a promotion to production; the production branch changes it to 13.
            noteCode = 3;
            
            if (from == Workflow.PRODUCTION){
                if (Boolean.TRUE == rule.isPendingApproval()) {
                    // A rule already waiting for deactivation approval cannot be requested again.
                    throw new ServiceException(new ResourceEntry("rules.ruleAction.workflowService.ruleBeenRequested.toDeactivated.fmt.txt", new String[] {rule.getName()}));
                }

                noteCode = 13;
                // Marks the production rule as pending, which processToDeactivated requires from
                // users without the DWARULE privilege.
                rule.setPendingApproval(Boolean.TRUE);
            }else{
                // A promoted rule leaves any earlier approval request behind.
                rule.setPendingApproval(Boolean.FALSE);
            }
            
            Date timestamp = new Date();
            
            // rule transitions should release rule locks
            rule.setCheckoutUser(null);
            // Clearing both checkout user and time releases the edit lock on the rule.
            rule.setCheckoutTime(null);

            rule.setLastUpdateTimestamp(new Date());
            rule.setLastUpdateUser(getUser());
            rule.setWorkflow(Workflow.PRODUCTION);
            
            // Workflow, flags, stamps and lock fields are persisted together by the one update
            // statement.
            _dao.update("updateRuleWorkflow", rule);
            
            // add a note describing the transition
            if (noteCode != 0) {
                // The rule returned by addNote is the one placed in the response.
                rule = (RuleItemImpl) noteHelper.addNote(rule, timestamp, noteCode, getUser(), requestImpl.getUserNote());
            }
            
            // add the rule to the response
            resp.addRule(rule);
        }
        
        if (noteCode == 13) {
            
            // Send out email for the approval
            
            List emailList = requestImpl.getToEmailAddress();
            if (emailList != null && emailList.size() > 0) {
                
                String newline = System.getProperty("line.separator");
                StringBuffer messageText = new StringBuffer();

                messageText.append(newline);
                messageText.append("The following rules have been requested for approval by : ");
                messageText.append(getUser()).append(newline);
        
                // add all the rules that are req'd for approval
                Iterator iter = resp.getRules().iterator();

                while (iter.hasNext()) {
                    RuleItem rule  = (RuleItem) iter.next();
                    messageText.append(rule.getName()+ " ID:"+rule.getBaseRuleId() + " Version: "+ rule.getVersion());
                }
                messageText.append(newline);
                messageText.append("Comments: ");
                messageText.append(requestImpl.getUserNote());
                messageText.append(newline);

                // Same email path as the testing approval, with the production rules in the
                // response.
                sendEmail(resp.getRules(), getUser(), requestImpl.getFromEmailAddress(), requestImpl.getToEmailAddress(), requestImpl.getUserNote(), requestImpl.getSystemNote());
            }
        }
        
        return resp;
    }
    
    /**
     * Process the transition request.
     * 
     * @param request <code>WorkflowChangeRequest</code>
     * 
     * @return <code>WorkflowChangeResponse</code>
     * 
     * @throws ServiceException 
     */
    private WorkflowChangeResponse processToDeactivated(WorkflowChangeRequest request, Enumeration<Locale> locales, Long businessUnitId) throws ServiceException, OptimisticLockException {
        // Moves production rules to deactivated. Privilege and approval checks run for every rule
        // before anything changes. A deactivated version of the same base rule is archived, and
        // fired-slot rows are removed.
        WorkflowChangeResponseImpl resp = new WorkflowChangeResponseImpl(request);
        
        WorkflowChangeRequestImpl requestImpl = (WorkflowChangeRequestImpl) request;
        
        Workflow from = requestImpl.getSource();
        Workflow to = requestImpl.getDest();

        // Only production rules can be deactivated.
        if (from != Workflow.PRODUCTION) {
            String fromStateRes = RuleResourceUtil.getLocalizedState(from, locales);
            String toStateRes = RuleResourceUtil.getLocalizedState(to, locales);
            throw new ServiceException(new ResourceEntry("rules.ruleAction.workflowService.illegalStateTransition.fmt.txt", new String[] {fromStateRes, toStateRes}));
        }
        
        Iterator ruleIterator = requestImpl.getRules().iterator();
        while (ruleIterator.hasNext()) {
            RuleItemImpl rule = (RuleItemImpl) ruleIterator.next();
            
            if (_userAdminService == null) {
                _userAdminService = (UserAdminService)AppRegistryFactory.getAppRegistry().getBean("userAdminService");
            }
            
            // Holders of the DWARULE privilege skip the approval checks; the list is read again
            // for every rule.
            List<User> dwaRuleEditors = _userAdminService.getUsersForPrivilege("DWARULE");
            String requestUser = getUser();
            boolean isDwaRuleEditor = false;
            
            for (User user : dwaRuleEditors) {
                if (user.getUsername().equals(requestUser)) {
                    isDwaRuleEditor = true;
                    break;
                }
            }
            
            // Unlike production there is no source-state exemption. Example: user A requests
            // deactivation, so the rule is pending with A as last-update user; user B may then
            // deactivate it, while A gets cannotApproveOwnRequest.
            if (!isDwaRuleEditor) {
                if (Boolean.FALSE == rule.isPendingApproval()) {
                    throw new ServiceException(new ResourceEntry("rules.ruleAction.workflowService.needDeactivatedApproval.txt"));
                }
                
                if (StringUtil.equalsIgnoreTrailingSpaces(requestUser, rule.getLastUpdateUser())) {
                    throw new ServiceException(new ResourceEntry("rules.ruleAction.workflowService.cannotApproveOwnRequest.txt"));
                }
            }
        }
        
        Collection rules = requestImpl.getRules();
        // Throws if removing these rules from production leaves a rule without its priors; only
        // the first reported rule is explained.
        checkSourceForUnsatisfiedDependencies(rules, Workflow.DEACTIVATED, locales);
        
        // fill out the response object's rules with its new values
        ruleIterator = requestImpl.getRules().iterator();
        while (ruleIterator.hasNext()) {
            RuleItemImpl rule = (RuleItemImpl) ruleIterator.next();
            
            String requestUser = getUser();
            
            // A deactivated version of the same base rule is archived rather than blocking the
            // move.
            List blockingRules = getBlockingRules(rule, new Workflow[] {Workflow.DEACTIVATED});
            RuleItemImpl blockingRule = null;
            if (blockingRules.size() > 0) {
                blockingRule = (RuleItemImpl) blockingRules.get(0);
            }
            
            if (blockingRule != null) {
                RuleItemImpl archivedRule = archiveRule(blockingRule);
                resp.addBlockingRule(rule, archivedRule);
            }
            
            // 4 is the note code written for deactivation.
            int noteCode = 4;
            Date timestamp = new Date();
            
            // rule transitions should release rule locks
            rule.setCheckoutUser(null);
            rule.setCheckoutTime(null);

            rule.setLastUpdateTimestamp(new Date());
            rule.setLastUpdateUser(requestUser);
            // Deactivation ends any pending request on the rule.
            rule.setPendingApproval(Boolean.FALSE);
            rule.setWorkflow(Workflow.DEACTIVATED);
            
            // remove audit rows for this rule
            HashMap params = new HashMap();
            params.put("ruleId", rule.getId());
            // Deletes the rule's fired-slot rows by rule ID before the workflow update.
            _dao.updateMultiple("acquireRuleFiredSlot_delete", params); // going from production to deactivated
            
            // Persists the deactivated state together with the cleared lock and pending flag.
            _dao.update("updateRuleWorkflow", rule);
            
            // add a note describing the transition
            if (noteCode != 0) {
                rule = (RuleItemImpl) noteHelper.addNote(rule, timestamp, noteCode, getUser(), requestImpl.getUserNote());
            }
            
            // add the rule to the response
            resp.addRule(rule);
       }
        
       return resp;
    }

    /**
     * Process the transition request.
     * 
     * @param request <code>WorkflowChangeRequest</code>
     * 
     * @return <code>WorkflowChangeResponse</code>
     * 
     * @throws ServiceException 
     */
    private WorkflowChangeResponse processToTrash(WorkflowChangeRequest request, Enumeration<Locale> locales, Long businessUnitId) throws ServiceException, OptimisticLockException {
        // Moves deactivated or coding rules to trash, archiving any trash version of the same base
        // rule that is already there. There are no privilege or dependency checks on this path.
        WorkflowChangeResponseImpl resp = new WorkflowChangeResponseImpl(request);
        
        WorkflowChangeRequestImpl requestImpl = (WorkflowChangeRequestImpl) request;
        
        Workflow from = requestImpl.getSource();
        Workflow to = requestImpl.getDest();
        
        // Only deactivated and coding rules can be trashed.
        if (from != Workflow.DEACTIVATED && from != Workflow.CODING) {
            String fromStateRes = RuleResourceUtil.getLocalizedState(from, locales);
            String toStateRes = RuleResourceUtil.getLocalizedState(to, locales);
            throw new ServiceException(new ResourceEntry("rules.ruleAction.workflowService.illegalStateTransition.fmt.txt", new String[] {fromStateRes, toStateRes}));
        }
        
        // fill out the response object's rules with its new values
        Iterator ruleIterator = requestImpl.getRules().iterator();
        while (ruleIterator.hasNext()) {
            RuleItemImpl rule = (RuleItemImpl) ruleIterator.next();
            
            String requestUser = getUser();
            
            // currently only one trash copy exists for a base rule ID
            List blockingRules = getBlockingRules(rule, new Workflow[] {Workflow.TRASH});
            RuleItemImpl blockingRule = null;
            if (blockingRules.size() > 0) {
                blockingRule = (RuleItemImpl) blockingRules.get(0);
            }
            
            if (blockingRule != null) {
                // since the intended outcome is the same, no error occurs
                RuleItemImpl archivedRule = archiveRule(blockingRule);
                resp.addBlockingRule(rule, archivedRule);
            }
            
            // 5 is the note code written for trashing.
            int noteCode = 5;
            Date timestamp = new Date();
            
            // rule transitions should release rule locks
            rule.setCheckoutUser(null);
            rule.setCheckoutTime(null);

            rule.setLastUpdateTimestamp(new Date());
            rule.setLastUpdateUser(requestUser);
            rule.setPendingApproval(Boolean.FALSE);
            rule.setWorkflow(Workflow.TRASH);
            
            // remove audit rows for this rule
            HashMap params = new HashMap();
            params.put("ruleId", rule.getId());
            // Fired-slot rows for the rule are removed, as in deactivation.
            _dao.updateMultiple("acquireRuleFiredSlot_delete", params);
            
            // Persists the trash state together with the cleared lock and pending flag.
            _dao.update("updateRuleWorkflow", rule);
            
            // add a note describing the transition
            if (noteCode != 0) {
                rule = (RuleItemImpl) noteHelper.addNote(rule, timestamp, noteCode, getUser(), 
                        requestImpl.getUserNote());
            }
            
            // add the rule to the response
            resp.addRule(rule);
       }
        
       return resp;
    }

    @Override
    public WorkflowChangeResponse processRequest(WorkflowChangeRequest request, boolean execute, Enumeration<Locale> locales, Long businessUnitId) throws RuleSyntaxException, ServiceException, OptimisticLockException {
        if (_isDebug) {
            // The execute flag is only logged here.
            log.info("In processRequest: " + request + " " + execute);
        }

        // Requests must be built by getChangeRequest; any other WorkflowChangeRequest type fails
        // this cast.
        WorkflowChangeRequestImpl requestImpl = (WorkflowChangeRequestImpl) request;
        
        if (requestImpl.getDest() == Workflow.CODING) {
            // Each destination has one handler; same-state testing or production requests also
            // reach their handler through this dispatch.
            return processToCoding(request, locales, businessUnitId);
        } else if (requestImpl.getDest() == Workflow.TESTING) {
            return processToTesting(request, locales, businessUnitId);
            
        } else if (requestImpl.getDest() == Workflow.PRODUCTION) {
            return processToProduction(request, locales, businessUnitId);
            
        } else if (requestImpl.getDest() == Workflow.DEACTIVATED) {
            return processToDeactivated(request, locales, businessUnitId);
            
        } else if (requestImpl.getDest() == Workflow.TRASH) {
            return processToTrash(request, locales, businessUnitId);
        }
        
        // Any other destination, such as archive, is rejected with its state name.
        throw new ServiceException(new ResourceEntry("rules.ruleAction.workflowService.illegalState.fmt.txt", new String[] {requestImpl.getDest().getState()}));
    }
    
    @Override
    public WorkflowChangeResponse requestApproval(WorkflowChangeRequest req, Workflow srcWorkflow, Enumeration<Locale> locales, Long businessUnitId) throws ServiceException, OptimisticLockException {

        // Approval requests are routed by source: testing goes to processToTesting (production
        // approval), production to processToProduction (deactivation approval). Any other source
        // returns null.
        WorkflowChangeResponse resp = null;
        if (srcWorkflow.equals(Workflow.TESTING)) {
           resp = processToTesting(req, locales, businessUnitId);
        } else if (srcWorkflow.equals(Workflow.PRODUCTION)) {
            resp = processToProduction(req, locales, businessUnitId);
        }
        return resp;
    }

    @Override
    public WorkflowChangeResponse createVersion(RuleItem rule, Enumeration<Locale> locales, Long businessUnitId) throws ServiceException, OptimisticLockException {
        // Coding and testing rules already have an editable version, so a new one is refused.
        Workflow src = rule.getWorkflow();
        if (src == Workflow.TESTING || src == Workflow.CODING) {
            throw new ServiceException(new ResourceEntry("rules.ruleAction.workflowService.noNewVersionInCodingOrTesting.txt"));
        }
        // The transition table allows production, deactivated, trash and archive to move to
        // coding, so this check passes for every source left.
        WorkflowChangeRequest req = getChangeRequest(rule.getWorkflow(), Workflow.CODING, locales);
        req.addRule(rule);

        // From these sources processToCoding inserts a new version instead of moving the given
        // rule.
        return processToCoding(req, locales, businessUnitId);
    }

    private int getNextRuleVersion(Integer baseRuleId) {
        // Reads the highest stored version for the base rule; for example, a last version of 4
        // gives 5, and no stored version gives 1.
        Integer version = (Integer) _dao.retrieve("getLastRuleVersion", baseRuleId);
        return version != null ? version.intValue() + 1 : 1;
    }

    private RuleItemImpl createNewVersion(RuleItemImpl ruleImpl, Long businessUnitId) throws ServiceException {
        // Builds and inserts a new coding version of the given rule, then writes its slot,
        // multi-org, dependency, variable, lookup-list and guided-rule rows. The given rule object
        // is not changed.
        RuleItemImpl clone = new RuleItemImpl();
        copyAttributes(ruleImpl, clone);
        
        clone.setVersion(getNextRuleVersion(ruleImpl.getBaseRuleId()));
        // The new row starts its optimistic lock counter at 0.
        clone.setLockVersion(new Short(Short.parseShort("0")));
        // The ID is cleared because createRule inserts a new row.
        clone.setId(null);
        
        Date timestamp = new Date();
        clone.setLastUpdateTimestamp(timestamp);
        clone.setLastUpdateUser(getUser());
        clone.setCreateUser(getUser());
        clone.setCreateTimestamp(timestamp);
        // The new version is checked out to the user who created it.
        clone.setCheckoutTime(timestamp); // Checkout automatically
        clone.setCheckoutUser(getUser());
        // Deployment date and note links are reset so the copy does not inherit the source
        // version's history.
        clone.setDateDeployed(null);
        clone.setLastNote(null);
        clone.setNextToLastNote(null);
        clone.setWorkflow(Workflow.CODING);
        clone.setPendingApproval(Boolean.FALSE);

        // The copy belongs to the caller's business unit, not necessarily that of the source rule.
        clone.setBusinessUnitId( businessUnitId );
        
        // The row is inserted before the repository service allocates the rule counter slots and
        // the follow-up statements write rows for the clone.
        _dao.create("createRule", clone);

        // allocate space for a rule counter
        getRuleRepositoryService().acquireRuleSlots(clone);
        
        // Multi-org rows are always written; the rows after this only when their list is
        // non-empty.
        _dao.updateMultiple("updateRuleMultiOrgs", clone);

        List deps = clone.getRuleDependencyList();
        if (deps != null && deps.size()> 0) {
            _dao.updateMultiple("updateRuleDependencies", clone);
        }
        
        List vars = clone.getUsedVariableList();
        if (vars != null && vars.size()> 0) {
            _dao.updateMultiple("updateRuleUsedVariables", clone);
        }
        
        List updatedVars = clone.getUpdatedVariableList();
        if (updatedVars != null && updatedVars.size()> 0) {
            _dao.updateMultiple("updateRuleUpdatedVariables", clone);
        }
        
        // associate the lookup lists that this rule uses with the rule
        List<Integer> lookupListUsed = clone.getUsedLookupLists();
        if (lookupListUsed != null && lookupListUsed.size() > 0) {
            _dao.updateMultiple("updateRuleUsedLookupLists", clone);
        }

        // Expression rows are written when expression bytes exist and deleted otherwise.
        byte[] expressionBytes = clone.getExpressionBytes();
        if (expressionBytes != null) {
            _dao.updateMultiple("updateGuidedRule", clone);
        } else {
            _dao.deleteMultiple("updateGuidedRule_delete", clone);
        }
        
        return clone;
    }
        
    private void copyAttributes(RuleItemImpl src, RuleItemImpl dest) throws ServiceException {
        
        // Copies the descriptive and classification fields from src to dest. Dependencies and used
        // variables are rebuilt as new objects stamped with the current user and time. Lookup
        // lists, guided flag and expressions are passed straight from the source getters.
        dest.setName(src.getName());
        dest.setAlertReason(src.getAlertReason());
        dest.setAlertTypeCode(src.getAlertTypeCode());
        dest.setCode(src.getCode());
        dest.setBaseRuleId(src.getBaseRuleId());
        dest.setDescription(src.getDescription());
        dest.setKeywords(src.getKeywords());
        dest.setMultiOrgNodeId(src.getMultiOrgNodeId());
        dest.setQueueId(src.getQueueId());
        dest.setRuleType(src.getRuleType());
        dest.setActionExitRules(src.getActionExitRules());
        dest.setTransactionType(src.getTransactionType());
        
        // One timestamp for every dependency and variable row built below.
        Date date = new Date();
        
        Set ruleDependencies = src.getRuleDependencies();
        List destDep = new ArrayList();
        if (ruleDependencies != null) {
            Iterator iter = ruleDependencies.iterator();
            while (iter.hasNext()) {
                // Only the prior's base rule ID is carried over, not a specific version.
                RuleDependency obj = (RuleDependency) iter.next();
                RuleDependencyImpl dep = new RuleDependencyImpl();
                dep.setBaseRuleId(obj.getBaseRuleId());
                dep.setCreateUser(getUser());
                dep.setCreateTimestamp(date);
                destDep.add(dep);
            }
        }
        // An empty list is set even when the source has no dependencies.
        dest.setRuleDependencyList(destDep);
        
        dest.setExecutionOrderType(src.getExecutionOrderType());
        dest.setExecutionOrderPriority(src.getExecutionOrderPriority());
        
        Set usedVars = src.getUsedVariables();
        List destVars = new ArrayList();
        if (usedVars != null) {
            Iterator iter = usedVars.iterator();
            while (iter.hasNext()) {
                RuleVariable obj = (RuleVariable) iter.next();
                RuleVariableImpl var = new RuleVariableImpl();
                // Only the variable ID is carried over, with fresh create stamps.
                var.setVariableId(obj.getVariableId());
                var.setCreateTimestamp(date);
                var.setCreateUser(getUser());
                destVars.add(var);
            }
        }
        dest.setUsedVariableList(destVars);
        
        dest.setUsedLookupLists(src.getUsedLookupLists());
        dest.setGuidedRule(src.isGuidedRule());
        dest.setRuleExpressions(src.getRuleExpressions());
    }

    private List<RuleItemImpl> getBlockingRules(RuleItemImpl rule, Workflow[] blockingWorkflows) throws ServiceException {
        // Query parameters for getOtherRuleVersions: the list of workflow states, the base rule ID
        // and this rule's own ID.
        Map params = new HashMap();
        params.put("workflows", Arrays.asList(blockingWorkflows));
        params.put("baseRuleId", rule.getBaseRuleId());
        params.put("ruleId", rule.getId());
        // The caller treats a non-empty result as a conflict and uses only its first element.
        List blockingRules = (List) _dao.retrieveList("getOtherRuleVersions", params);
        return blockingRules;
    }

    private RuleItemImpl archiveRule(RuleItemImpl rule) throws ServiceException {
        // A null rule is returned as null without touching the database.
        if (rule != null) {
            Date timestamp = new Date();

            // set workflow, keep all other attributes
            rule.setWorkflow(Workflow.ARCHIVE);
            
            // remove audit rows for this rule
            HashMap params = new HashMap();
            params.put("ruleId", rule.getId());
            // Fired-slot rows are removed here with deleteMultiple, where deactivation and trash
            // use updateMultiple with the same statement name.
            _dao.deleteMultiple("acquireRuleFiredSlot_delete", params);

            _dao.update("updateRuleWorkflow", rule);
            // 9 is the note code for archiving, written with no note text.
            rule = (RuleItemImpl) noteHelper.addNote(rule, timestamp, 
                    9, getUser(), null);
        }
        return rule;
    }

    private void sendEmail(List rules, String user, String fromEmailAddress, List emailList, String userNotes, String systemNotes) {
               
        // A blank sender falls back to the default_admin_email_id property.
        if (StringUtil.isEmptyIgnoreSpace(fromEmailAddress)){
            fromEmailAddress = getDefaultFromEmailAddress();
        }
                
        // If rules, recipients or sender are still missing, the method returns quietly with only a
        // debug log.
        if (ListUtil.isEmpty(rules) || ListUtil.isEmpty(emailList) || StringUtil.isEmptyIgnoreSpace(fromEmailAddress)){
            if (_isDebug) {
                log.debug("Email is not being sent.  One or more of the required fields is empty:  rules, fromEmailAddress, emailList");
            }
            
            return;
        }

        // Every exception while building or sending is caught and logged, so an email failure
        // never undoes the transition already persisted.
        try {
            if (_isDebug) {
                log.debug("Sending email message for approval");
            }
            
            // A new EmailMessage bean is obtained from the application registry for each send.
            EmailMessage emailMessage = (EmailMessage)AppRegistryFactory.getAppRegistry().getBean("emailMessage");
            emailMessage.setFrom(fromEmailAddress);
            emailMessage.setTo(emailList);
            emailMessage.setSubject("Rule Request Approval");
            
            //Check if the images are available.</br>
            //If the images are not available, the email service will fail if the images are added to the email message.</br>
            //The displayBanner property is added to the template model to avoid displaying broken images in the email.
            Boolean displayBanner = Boolean.FALSE;
            String bannerBackgroundImage = "common/images/BannerBackground.gif";
            String sasFraudImage = "common/images/sasFraudMgmtForCards.gif";
            // The banner images are looked up on the thread's context class loader.
            ClassLoader ctx = Thread.currentThread().getContextClassLoader();
            
            if (ctx.getResource(bannerBackgroundImage) != null && ctx.getResource(sasFraudImage) != null) {
                displayBanner = Boolean.TRUE;
                // add the images that will be referenced in the body of the HTML
                emailMessage.addResource("bannerBackground", bannerBackgroundImage);
                emailMessage.addResource("sasFraudMgmtForCards", sasFraudImage);
            }
            
            //initialize the email body
            Map templateModel = new HashMap();
            // The date pattern comes from the webapp.date.time.format property, and GMT is used so
            // the printed time does not depend on the server's time zone.
            SimpleDateFormat dateFormatter = new SimpleDateFormat(rulesService.getProperty("webapp.date.time.format"));
            dateFormatter.setTimeZone(DateUtil.GMT_TIMEZONE);
            templateModel.put("date", dateFormatter.format(new Date()));
            templateModel.put("user", user);
            templateModel.put("rules", rules);
            templateModel.put("userNotes", userNotes);
            templateModel.put("systemNotes", systemNotes);
            // The template uses displayBanner to decide whether to reference the two image
            // resources added above.
            templateModel.put("displayBanner", displayBanner);
            
            // The message is sent as HTML rendered from the template and model.
            emailMessage.setHTML(true);
            emailMessage.setTemplateLocation(HTML_EMAIL_TEMPLATE);
            emailMessage.setTemplateModel(templateModel);
            
            //send the email
            emailMessage.send();
        } catch (Exception ex) {
            if (log.isErrorEnabled()) {
                log.error(ex.getMessage());
            }
        }
    }

    private String getDefaultFromEmailAddress(){
        String fromAddress = null;
        try{
            //get the default fromAddress from the properties
            fromAddress = rulesService.getProperty("default_admin_email_id");
        }catch(ServiceException se){
            // A failed property read yields null, which then reaches the emptiness check in
            // sendEmail.
            fromAddress = null;
        }
        
        return fromAddress;
    }
    
    /**
     * Convenience method for obtaining a <code>{@link RuleRepositoryService}</code> instance that is used to
     * access various <code>{@link Rule}</code> services.
     * 
     * @return <code>RuleRepositoryService</code>
     */
    public final RuleRepositoryService getRuleRepositoryService() {
        // Returns the injected repository service.
        return ruleRepositoryService;
    }

    /**
     * Sets the <code>RulesService</code>
     */
    public final void setRulesService(RulesService rulesService) {
        this.rulesService = rulesService;
    }
    
    /**
     * Gets the <code>RulesService</code>
     */
    public final RulesService getRulesService() {
        return rulesService;
    }
    
    /**
     * Sets the <code>{@link RuleRepositoryService}</code> instance that is used by this <code>{@link Service}</code>
     * instance to access various <code>{@link Rule}</code> services.
     * 
     * @param repositoryService <code>{@link RuleRepositoryService}</code>
     */
    public final void setRuleRepositoryService(RuleRepositoryService repositoryService) {
        this.ruleRepositoryService = repositoryService;
    }

    public final NoteHelper getNoteHelper() {
        return noteHelper;
    }

    public final void setNoteHelper(NoteHelper noteHelper) {
        this.noteHelper = noteHelper;
    }

    /**
     * @see  RuleWorkflowService#updateStateWithOptimisticCheck(Map, WorkflowDetail, Enumeration, Long)
     */
    @Override
    public WorkflowChangeResponse updateStateWithOptimisticCheck(
            Map<Integer, RuleItemListEntry> inputRules,
            WorkflowDetail details, Enumeration<Locale> locales, Long businessUnitId)
            throws ServiceException, OptimisticLockException, RuleSyntaxException, ApplicationException {

        // Rule IDs come from the map keys, so each rule appears once.
        List<Integer> ruleIds = new ArrayList<Integer>(inputRules.keySet());
        List<RuleItem> ruleItems =  ruleRepositoryService.getRuleItems(ruleIds);
        // If none of the IDs resolve to stored rules, an ApplicationException is raised.
        if (ruleItems.isEmpty()) {
            throw new ApplicationException(new ResourceEntry("rules.appException.ruleActions.ruleIDMissing.txt"));
        }

        //copy lock from the user updated rules and check for the optimistic lock
        Iterator<RuleItem> iter = ruleItems.iterator();
        while (iter.hasNext()) {
            RuleItem rule = iter.next();
            RuleItemListEntry inputRule = inputRules.get(rule.getId());
            // Compares the lock version the user saw with the stored one. Example: input 3 against
            // stored 4 means another change happened since the list was loaded, so an
            // OptimisticLockException names the base ID and version.
            if (inputRule != null && inputRule.getLockVersion().shortValue() != rule.getLockVersion().shortValue()) {
                String[] args = {rule.getBaseRuleId().toString(), Integer.toString(rule.getVersion())};
                throw new OptimisticLockException(
                        new ResourceEntry("rules.OptimisticLockException.ruleAction.fmt.txt", args));
            }
            // The user's lock version is copied onto the loaded rule so later DAO updates carry
            // the version the user saw.
            rule.setLockVersion(inputRule.getLockVersion());
        }
        Workflow srcWorkflow = details.getSourceWorkflow();
        Workflow destWorkflow = details.getDestinationWorkflow();
        WorkflowChangeResponse response = null;
        // A disallowed source/destination pair throws IllegalArgumentException here, before any
        // rule is changed.
        WorkflowChangeRequest changeRequest = getChangeRequest(srcWorkflow, destWorkflow, locales);
        changeRequest.addRules(ruleItems);
        changeRequest.setFromEmailAddress(details.getFromEmailAddress());
        changeRequest.setToEmailAddress(details.getToEmailAddress());
        changeRequest.setUserNote(details.getUserNotes());

        // Same-state testing or production means an approval request; every other pair is an
        // actual transition.
        if ((destWorkflow.equals(Workflow.TESTING) || destWorkflow.equals(Workflow.PRODUCTION))
                && srcWorkflow.equals(destWorkflow)) {
            // This fixed system note is passed to the email template as systemNotes.
            changeRequest.setSystemNote("To view the rules visit the SAS Fraud Management application");
            response = requestApproval(changeRequest, srcWorkflow, locales, businessUnitId);
        } else {
            // The execute flag passed here is only logged by processRequest.
            response = processRequest(changeRequest, true, locales, businessUnitId);
        }

        if (log.isDebugEnabled()) {
            log.debug("Response from rule transition request: "+response); 
        }
        return response;
    }

}
