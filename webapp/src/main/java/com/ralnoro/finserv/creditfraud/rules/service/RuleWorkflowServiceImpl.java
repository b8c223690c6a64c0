/*
 * Moves rule items between workflow phases: coding, testing, production, trash and archive. A
 * static table, workflowMap, lists for each destination the sources that may move to it. Most
 * transitions start in updateStateWithOptimisticCheck: it loads the rules, checks their lock
 * versions and builds a request through getChangeRequest. Two phases route to requestApproval when
 * source and destination are the same: testing to testing asks for production, and production to
 * production asks for deletion. Every other pair goes to processRequest, which dispatches by
 * destination to one processTo method. Each processTo method checks its source phase and
 * dependencies through the repository service and checks privileges through the lazily fetched
 * user admin service. It then writes each rule through the DAO, turning NoRecordsUpdatedException
 * into OptimisticLockException, adds notes and collects the rules in the response.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ObjectUtil;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.common.util.ListUtil;
import com.ralnoro.finserv.creditfraud.fcm.domain.Queue;
import com.ralnoro.finserv.creditfraud.fcm.domain.User;
import com.ralnoro.finserv.creditfraud.fcm.service.QueueService;
import com.ralnoro.finserv.creditfraud.fcm.service.UserAdminService;
import com.ralnoro.finserv.creditfraud.mapper.validators.SyntaxValidationError;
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
import com.ralnoro.finserv.creditfraud.rules.domain.RuleVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleVariableImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.SystemNoteCodes;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;
import com.ralnoro.finserv.creditfraud.rules.domain.WorkflowChangeRequest;
import com.ralnoro.finserv.creditfraud.rules.domain.WorkflowChangeResponse;
import com.ralnoro.finserv.creditfraud.rules.domain.WorkflowDetail;
import com.ralnoro.finserv.creditfraud.rules.expression.ExpressionException;
import com.ralnoro.finserv.creditfraud.webapp.domain.IRule;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService;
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** This is an implementation of the Rules Workflow Service API interface. */

public class RuleWorkflowServiceImpl extends RulesBaseServiceImpl
		implements
			RuleWorkflowService
{
	/**
	 * Classpath location of the HTML message template that sendEmail hands to the EmailMessage
	 * bean together with the template model.
	 */
	private static final String HTML_EMAIL_TEMPLATE = "com/ralnoro/finserv/creditfraud/rules/rule-request-approval-htmlEmail-template.vm";

	/**
	 * The repository service.
	 */
	private RuleRepositoryService ruleRepositoryService;

	/**
	 * The note helper.
	 */
	private NoteHelper noteHelper;

	/**
	 * The rules service.
	 */
	private RulesService rulesService;
	
	/**
	 * The lookup list service
	 */
	private LookupListService lookupListService;
	
	/**
	 * The workflow map
	 */
    private static Map<Workflow,Workflow[]> workflowMap = new HashMap<Workflow,Workflow[]>();
    static {
    	// Keys are destinations and each array lists the source phases allowed to move there, as
    	// read by getChangeRequest. Coding accepts every other phase, so a new version can be
    	// started from testing, production, trash or archive.
    	workflowMap.put(Workflow.CODING, new Workflow[]{Workflow.TESTING, Workflow.PRODUCTION, Workflow.TRASH, Workflow.ARCHIVE});
    	// Testing appears as its own source because a testing-to-testing request is how a rule is
    	// put forward for production approval.
    	workflowMap.put(Workflow.TESTING, new Workflow[]{Workflow.CODING, Workflow.TESTING});
    	// Production-to-production is the path that asks for a production rule to be deleted;
    	// testing-to-production is the approval itself. A trashed rule cannot go straight back to
    	// production.
    	workflowMap.put(Workflow.PRODUCTION, new Workflow[]{Workflow.TESTING, Workflow.PRODUCTION});
    	// Only coding and production rules can be trashed. Archive has no key of its own, so
    	// nothing can be moved into archive through a change request; archiveRule sets that phase
    	// directly.
    	workflowMap.put(Workflow.TRASH, new Workflow[]{Workflow.CODING, Workflow.PRODUCTION});    	
    }
	
    /**
     * Logger
     */
    private final Logger log = LogManager.getLogger(getClass().getName());
    
    /**
     * Debug logging status
     */
    private boolean _isDebug = log.isDebugEnabled();

    /**
     * Left null until processToProduction or processToTrash first needs it, then fetched once from
     * the application registry and reused by later calls.
     */
    private UserAdminService _userAdminService;
	
	/**
	 * {@inheritDoc}
	 */
    @Override
    public WorkflowChangeRequest getChangeRequest(Workflow source, Workflow dest, Enumeration<Locale> locales) throws ServiceException {

        // Looks up the sources allowed for dest and checks that source is among them. For example,
        // source PRODUCTION with dest TESTING finds {CODING, TESTING}, so the request is refused.
        // createVersion and updateStateWithOptimisticCheck catch this IllegalArgumentException and
        // rethrow it as their own exception types.
        if(!ObjectUtil.contains(workflowMap.get(dest), source)) 
		{
			// The refusal message is localized with the source and destination phase names as its
			// two arguments.
			throw new IllegalArgumentException(resourceBundleUtil.getString("rules.ruleEstimatesAction.estimateWasDeleted.fmt.txt", new String[]{source.toString(), dest.toString()}, locales));
		}
		
		// The request carries only the two phases; callers must add the rules with addRule or
		// addRules before passing it to processRequest or requestApproval, which cast it back to
		// this implementation.
		return new WorkflowChangeRequestImpl(source, dest);
	}
	
	/**
	 * Adds a rule to the coding phase.  when a rule appears in the testing or production phase
	 * the rule item will be copied to create a new rule. If the rule already appears in the coding phase
	 * an exception is thrown
	 * @param request the change request
	 * @return the change response
     * @throws ServiceException
     * @throws OptimisticLockException
	 */
    private WorkflowChangeResponse processToCoding(WorkflowChangeRequest request, Enumeration<Locale> locales, Long businessUnitId, String noteText)
    throws ServiceException, OptimisticLockException
    {
    	// The response gathers each rule as it ends up, whether moved in place or copied, plus any
    	// pairs of blocking and archived rules.
    	WorkflowChangeResponseImpl resp = new WorkflowChangeResponseImpl(request);
    	// The cast means only requests built by getChangeRequest can be processed here.
    	WorkflowChangeRequestImpl requestImpl = (WorkflowChangeRequestImpl) request;
    	Workflow from = requestImpl.getSource();
    	
    	// A coding rule cannot be sent to coding again, neither as a move nor as a new version.
    	if(from == Workflow.CODING) 
		{
			throw new ServiceException(new ResourceEntry("rules.ruleAction.workflowService.noNewVersionInCodingOrTesting.txt"));
		}

        // make sure no rules left behind depend on the rules being moved
		if(from == Workflow.TESTING) {
			// Runs before any rule is changed, so a dependency failure leaves every rule in the
			// request untouched.
			checkSourceForUnsatisfiedDependencies(requestImpl.getRules(), Workflow.CODING, locales);
		}

		// Set only when a deployed testing rule is switched to execution-disabled; the live rule
		// status is then refreshed once after the loop rather than once per rule.
		boolean refreshEngineState  = false;
		Collection<RuleItemImpl> rules = requestImpl.getRules();
		for(RuleItemImpl rule : rules) {
			// A rule coming from production or trash is always copied into a new coding version. A
			// testing rule is copied only when testing rules are deployable and this one has been
			// deployed; otherwise it is moved back in place.
			boolean createNewVersion = true;
            if(from == Workflow.TESTING) {

                // System property read on every rule; an absent value counts as false, so testing
                // rules are moved back without copying.
                boolean deployTestingRules = _configurationService.getSystemPropertyValueAsBoolean("deploy_testing_rules_ind", Boolean.valueOf(false));
                if(deployTestingRules) {
                    // A null result means no deployment record was found; any non-null count, even
                    // zero, is treated as deployed.
                    Integer nDeployments = _dao.get("hasRuleBeenDeployment", rule.getId(), Integer.class);
                    if(nDeployments == null) {
                        // never deployed
                        createNewVersion = false;
                    } else {
                        // deployed: disable the testing rule and archive it
                        if(!rule.getOperationalState().equals(IRule.OperationalState.EXECUTION_DISABLED.getValue())) {
                            // The state is written through the rules service before archiving, so
                            // the engine no longer runs the deployed testing version.
                            rule.setOperationalState(IRule.OperationalState.EXECUTION_DISABLED.getValue());
                            rulesService.updateOperationalState(rule);
                        	refreshEngineState = true;
                        }
                        
                        // archive the deployed testing version
                        RuleItemImpl archivedRule = archiveRule(rule);
                        // Fills in the queue id from the queue object when it is missing, so that
                        // copyAttributes, which copies only the queue id, gives the new coding
                        // version the same queue.
                        if(rule.getQueueId() == null) {
                        	rule.setQueueId((int)rule.getQueue().getId());
                        }
                        // archiveRule hands back the object it was given, so this pairs the
                        // testing rule with itself, now in archive.
                        resp.addBlockingRule(rule, archivedRule);
                    }
                } else {
                    // testing rule creation not requested
                    createNewVersion = false;
                }
            }

            // if the rule already exists in the coding or testing phase we can't create
			// a new version
			List blockingRules = getBlockingRules(rule, new Workflow[] {Workflow.CODING,Workflow.TESTING});
			// Only the first blocking version found is reported, even if both a coding and a
			// testing version exist.
			RuleItemImpl blockingRule = null;
			if(!blockingRules.isEmpty()) {
				blockingRule = (RuleItemImpl) blockingRules.get(0);
			}

			if(blockingRule != null) {
				// The error names the rule being moved and the localized phase of the version that
				// blocks it.
				String workflowStateRes = getLocalizedState(blockingRule.getWorkflow(), locales);
				throw new ServiceException(new ResourceEntry("rules.ruleAction.workflowService.ruleExists.fmt.txt", new String[] {rule.getName(), workflowStateRes}));
			}

			// A plain move is noted as CODING; a copy switches to NEW_VERSION below.
			int noteCode = SystemNoteCodes.CODING.getCode();
			// Captured before createNewVersion replaces the variable, so the note can name the
			// source version. For example, copying version 3 gives a note saying it was created
			// from version 3, even though the copy gets the next free number.
			int ruleVersion = rule.getVersion();
			Date timestamp  = new Date();
			// In-place move: the same row is switched to coding and its pending-approval flag is
			// cleared.
			if(!createNewVersion) {
				rule.setWorkflow(Workflow.CODING);
				rule.setPendingApproval(Boolean.FALSE);
				rule.setLastUpdateTimestamp(timestamp);
				rule.setLastUpdateUser(getUser());
				try {
					// The DAO reports an unchanged row with NoRecordsUpdatedException, which is
					// rethrown as an OptimisticLockException naming the base id and version.
					_dao.update("updateRuleWorkflow", rule);
				} catch(NoRecordsUpdatedException e) {
					String[] args = new String[] {rule.getBaseRuleId().toString(), Integer.toString(rule.getVersion())};
					throw new OptimisticLockException(new ResourceEntry("rules.OptimisticLockException.ruleAction.fmt.txt", args));
				}
			} else {
				// The loop variable now refers to the new copy, so the note and the response
				// describe the new version; the request's collection still holds the original.
				rule = createNewVersion(rule, businessUnitId);
				noteCode = SystemNoteCodes.NEW_VERSION.getCode();
			}
			  
            if(noteCode != SystemNoteCodes.NO_NOTE.getCode()) {
                // Note text precedence is the user's note, then the caller's noteText, then, for
                // new versions only, a generated created-from-version message. A plain move with
                // neither note gets a null message.
                String noteMessage = null;
                if(requestImpl.getUserNote() != null) {
                	noteMessage = requestImpl.getUserNote();
                } else if(noteText != null) {
                    noteMessage = noteText;
                } else if(noteCode == SystemNoteCodes.NEW_VERSION.getCode()) {
                	noteMessage = resourceBundleUtil.getString("rules.rule.createdFromVersion.fmt.txt", new Object[]{ruleVersion}, locales);
                }
                noteHelper.addNote(rule, timestamp, noteCode, getUser(), noteMessage);
            }
			 
			// For copied rules the response holds the new version, not the source rule.
			resp.addRule(rule);
		}

		if(refreshEngineState) {
			// Refreshes using the request's original rules, whose operational states were just
			// changed, not the new copies.
			rulesService.updateLiveRulesStatus(rules);
		}

		return resp;
    }

    /**
     * Turns a failed promotion ordering into a localized ServiceException. It throws whenever
     * missingPriors or circularPath is non-null, checking missingPriors first; if both are null it
     * returns without throwing.
     */
    private void throwPrintableDependencyError(RuleItem rule, List missingPriors,
    		List circularPath, Workflow workflow, boolean includeRequested, Enumeration<Locale> locales)
    				throws ServiceException
    {
    	StringBuffer ruleList = new StringBuffer();
		String ruleState = rule.getWorkflow().getState();
		String destState = workflow.getState();

		if(ruleState.equals(destState) && destState.equals("Testing")) {
			destState = "Production";
		}

		// Localized names of the rule's current phase and of the destination, used as message
		// arguments.
		String ruleStateRes = getLocalizedState(rule.getWorkflow(), locales);
		String destStateRes = getLocalizedState(workflow, locales);		
		if(missingPriors != null) {
			// Missing priors are base rule ids joined with commas; for example ids 12 and 40 give
			// "12,40".
			for(Iterator it = missingPriors.iterator(); it.hasNext();) {
			    Integer ruleBaseId = (Integer) it.next();
			    if(ruleList.length() > 0) {
                    ruleList.append(",");
			    }
			    ruleList.append(ruleBaseId);
			}
			
			// The production message takes the destination name twice; other destinations use a
			// three-argument message.
			if(workflow == Workflow.PRODUCTION) {
			    throw new ServiceException(new ResourceEntry("rules.ruleAction.workflowService.ruleNotPromoted.1.fmt.txt", new String[] {rule.getBaseRuleId().toString(), destStateRes, ruleList.toString(), destStateRes}));
			} else {
				throw new ServiceException(new ResourceEntry("rules.ruleAction.workflowService.ruleNotPromoted.2.fmt.txt", new String[] {rule.getBaseRuleId().toString(), destStateRes, ruleList.toString()}));
			}
		} else if(circularPath != null) {
			// Each edge of the cycle is described by loading both of its rules from the
			// repository. The first message applies when the failing rule is the dependent side,
			// the second when it is the prior, and the third otherwise. All three get the same
			// arguments and are appended without a separator.
			for(Iterator it = circularPath.iterator(); it.hasNext();) {
				DependencyEdge edge = (DependencyEdge) it.next();
				RuleItem after = getRuleRepositoryService().getRepositoryRule(new Integer(edge.getAfterRuleId()));
				RuleItem prior = getRuleRepositoryService().getRepositoryRule(new Integer(edge.getPriorRuleId()));
				String priorStateRes = getLocalizedState(prior.getWorkflow(), locales);					
				
				if(after.getId().intValue() == rule.getId().intValue()) {
				    ruleList.append(resourceBundleUtil.getString("rules.ruleAction.workflowService.ruleDependency.1.fmt.txt", 
				    				new String[] {rule.getBaseRuleId().toString(), destStateRes, prior.getBaseRuleId().toString(), priorStateRes}, locales));
				} else if(prior.getId().intValue() == rule.getId().intValue()) {
					ruleList.append(resourceBundleUtil.getString("rules.ruleAction.workflowService.ruleDependency.2.fmt.txt", 
									new String[] {rule.getBaseRuleId().toString(), destStateRes, prior.getBaseRuleId().toString(), priorStateRes}, locales));
				} else {
					ruleList.append(resourceBundleUtil.getString("rules.ruleAction.workflowService.ruleDependency.3.fmt.txt", 
									new String[] {rule.getBaseRuleId().toString(), destStateRes, prior.getBaseRuleId().toString(), priorStateRes}, locales));					
				}
			}
			
			// The full cycle text goes last, after the rule id, the destination named twice and
			// the rule's current phase.
			throw new ServiceException(new ResourceEntry("rules.ruleAction.workflowService.ruleNotPromoted.3.fmt.txt", new String[] {rule.getBaseRuleId().toString(), destStateRes, destStateRes, ruleStateRes, ruleList.toString()}));			
		}
    }

    /**
     * Asks the repository whether moving the rules into the target phase would break dependencies
     * on rule attributes. Only MismatchedAttributeDependencyException is translated, into a
     * ServiceException made of a shared header, a space and a detail that depends on the mismatch
     * type.
     */
    private void checkTargetForBadDependencies(Collection rules, Workflow targetWorkflow, Enumeration<Locale> locales)
    throws ServiceException
    {
        try {
            getRuleRepositoryService().testTargetWorkflowForBadDependencies(rules,targetWorkflow);
        } catch(MismatchedAttributeDependencyException mismatchException ) {
   			// The depender relies on the dependee; the header names the depender first, then the
   			// dependee, then the target phase.
   			RuleItem dependeeRule = mismatchException.getDependeeRule();
   			RuleItem dependerRule = mismatchException.getDependerRule();
   			String destStateRes= getLocalizedState(targetWorkflow, locales);
			StringBuffer sb = new StringBuffer();
			sb.append(resourceBundleUtil.getString("rules.ruleAction.workflowService.ruleDependencyCheck.fmt.txt", 
							new String[] {dependerRule.getBaseRuleId().toString(), dependeeRule.getBaseRuleId().toString(), destStateRes }, locales));
			sb.append(" ");
			switch (mismatchException.getType()) {
				// The two rules belong to incompatible multi-org nodes; the detail shows each
				// rule's base id with its node key.
				case MULTI_ORG_TYPE: {
					sb.append(resourceBundleUtil.getString("rules.ruleAction.workflowService.ruleDependencyCheck.incompatibleMultiOrg.fmt.txt", 
									new String[] {dependerRule.getBaseRuleId().toString(), dependerRule.getMultiOrgNode().getKey(), dependeeRule.getBaseRuleId().toString(), dependeeRule.getMultiOrgNode().getKey()}, locales));
						break;
				}
				// The rule types are incompatible; each rule's base id is shown with its localized
				// rule type.
				case RULE_TYPE_ORDER: {
					sb.append(resourceBundleUtil.getString("rules.ruleAction.workflowService.ruleDependencyCheck.incompatibleRuleType.fmt.txt", 
									new String[] {dependeeRule.getBaseRuleId().toString(), dependerRule.getBaseRuleId().toString(), dependeeRule.getBaseRuleId().toString(),
									getLocalizedRuleType(dependeeRule, locales), dependerRule.getBaseRuleId().toString(), getLocalizedRuleType(dependerRule, locales)}, locales));
					break;
				}
				// The execution order types conflict; each rule is shown with its localized order
				// type.
				case RULE_ORDER_TYPE: {
					sb.append(resourceBundleUtil.getString("rules.ruleAction.workflowService.ruleDependencyCheck.incompatibleOrderType.fmt.txt", 
									new String[] {dependeeRule.getBaseRuleId().toString(), dependerRule.getBaseRuleId().toString(), dependeeRule.getBaseRuleId().toString(),
									getLocalizedExecuationOrderType(dependeeRule, locales), dependerRule.getBaseRuleId().toString(), getLocalizedExecuationOrderType(dependerRule, locales)}, locales));
					break;
				}
				// The order priorities conflict; each rule is shown with both its order type and
				// its numeric execution order priority.
				case RULE_ORDER_PRTY: {
					sb.append(resourceBundleUtil.getString("rules.ruleAction.workflowService.ruleDependencyCheck.incompatibleOrderPriority.fmt.txt", 
									new String[] {dependeeRule.getBaseRuleId().toString(), dependerRule.getBaseRuleId().toString(), dependeeRule.getBaseRuleId().toString(), 
									getLocalizedExecuationOrderType(dependeeRule, locales), dependeeRule.getExecutionOrderPriority().toString(), dependerRule.getBaseRuleId().toString(), 
									getLocalizedExecuationOrderType(dependerRule, locales), dependerRule.getExecutionOrderPriority().toString()}, locales));
					break;
				}
				// A component value set differs; the detail shows both rules with their phases,
				// the component type and both value lists.
				case COMPONENTS_TYPE: {
					String dependeeStateRes = getLocalizedState(dependeeRule.getWorkflow(), locales);
					String dependerStateRes = getLocalizedState(dependerRule.getWorkflow(), locales);
					sb.append(resourceBundleUtil.getString("rules.ruleAction.workflowService.ruleDependencyCheck.incompatibleComponent.fmt.txt", 
									new String[] {dependeeRule.getBaseRuleId().toString(), dependeeStateRes, mismatchException.getMismatchedComponentType(),
									mismatchException.getRuleOfInterestComponentValues().toString(), dependerRule.getBaseRuleId().toString(),
									dependerStateRes, mismatchException.getMismatchedComponentType(), mismatchException.getRuleInTargetComponentValues().toString()}, locales));
					break;
				}
				// An unrecognized mismatch type adds no detail, so the message is the header
				// followed by a space.
				default:
					break;
			}
			
			// The text is already localized, so it is passed as a plain message rather than as a
			// resource entry.
			throw new ServiceException(sb.toString());
        }
    }

    /**
     * Asks the repository whether rules left behind in the source phase would lose priors once
     * these rules move to targetWorkflow. Only the first affected rule is reported. If the
     * exception lists no missing priors for it, the exception is swallowed and the move goes
     * ahead.
     */
    private void checkSourceForUnsatisfiedDependencies(Collection rules, Workflow targetWorkflow, Enumeration<Locale> locales)
    throws ServiceException
    {
        try {
            getRuleRepositoryService().testSourceWorkflowForUnsatisfiedDependencies(rules, targetWorkflow);
        } catch(UnsatisfiedDependencyException e) {
            
            // Rules that would be left with missing priors; the first one is used for the message.
            List rulesThatWillBeMissed = e.getRules();            
            // for logging we only display one at a time
            RuleItem rule = (RuleItem) rulesThatWillBeMissed.get(0);

            // The ids of the rules being moved that this rule still needs.
            List dependentRuleIds = e.getMissingPriors(rule);

            StringBuffer ruleList = new StringBuffer();
            if(dependentRuleIds != null && dependentRuleIds.size() > 0) {
                // The ids are turned into rule items so the message can show base id and version.
                Collection items = getRuleRepositoryService().getRuleItems(dependentRuleIds);

                for(Iterator it = items.iterator(); it.hasNext();) {
                    RuleItem ruleItem = (RuleItem) it.next();
                    if(ruleList.length() > 0) {
                            ruleList.append(",");
                    }
                    // Each prior appears as base id, dot, version; for example base 42 version 3
                    // gives "42.3".
                    ruleList.append(ruleItem.getBaseRuleId() + "." + ruleItem.getVersion());
                }
                String targetStateRes = getLocalizedState(targetWorkflow, locales);
                // Arguments are the stranded rule's base id, the localized target phase and the
                // list of priors.
                throw new ServiceException(new ResourceEntry("rules.ruleAction.workflowService.ruleNotMoved.fmt.txt", new String[] {rule.getBaseRuleId().toString(), targetStateRes, ruleList.toString()}));
            }            
        }	
}

	/**
	 * Moves rules to the testing phase, or, for rules already in testing, requests that they
	 * be moved to the production phase.  Such rules will be marked as pending approval
	 * @param request the change request
	 * @return the change response
     * @throws RuleSyntaxException
     * @throws ServiceException
     * @throws OptimisticLockException
	 */
    private WorkflowChangeResponse processToTesting(WorkflowChangeRequest request,
    		Enumeration<Locale> locales, Long businessUnitId)
    throws RuleSyntaxException, ServiceException, OptimisticLockException
    {
    	// The response collects each rule in promotion order, not in request order.
    	WorkflowChangeResponseImpl resp = new WorkflowChangeResponseImpl(request);
    	WorkflowChangeRequestImpl requestImpl = (WorkflowChangeRequestImpl) request;
    	// The source is either coding, for a plain move to testing, or testing, which turns this
    	// into a request for production approval.
    	Workflow from  = requestImpl.getSource();
    	Workflow to  = requestImpl.getDest();

        // only allow movements to the testing state from the coding and special testing state
        if(from != Workflow.CODING && from != Workflow.TESTING) {
            // The refusal names the localized source and destination phases.
            String fromStateRes = getLocalizedState(from, locales);
            String toStateRes = getLocalizedState(to, locales);
            throw new ServiceException(new ResourceEntry("rules.ruleAction.workflowService.illegalStateTransition.fmt.txt", new String[]{fromStateRes, toStateRes}));
        }

        // Only the coding-to-testing move recompiles, and it throws on the first rule with syntax
        // errors. Before ordering, compileRules may also resave rules whose dependency, lookup
        // list, action, variable or exit lists disagree with their text.
        if(Workflow.TESTING == requestImpl.getDest() && Workflow.CODING.equals(requestImpl.getSource())) {
        	compileRules(requestImpl, true);
        }
        
		// make sure we can get an ordering (meaning that we can find
		// the dependencies for all rules to be moved)
		List rules = null;
		try { 
		    // The promotion order is computed against production when asking for approval from
		    // testing, and against testing otherwise. The returned list sets the order in which
		    // rules are written below.
		    rules = ruleRepositoryService.getRulesInPromotionOrder(requestImpl.getRules(), 
				   from == Workflow.TESTING ? Workflow.PRODUCTION : Workflow.TESTING, businessUnitId);
		} catch(CircularDependencyException e) {
			// for logging we only display one at a time
			RuleItem rule = e.getRules().get(0);
		    // Only the first rule of the cycle is reported; throwPrintableDependencyError throws,
		    // so processing stops here.
		    throwPrintableDependencyError(rule, null, e.getCircularDependencies(rule), to, true, locales);
		} catch(UnsatisfiedDependencyException e) {
			RuleItem rule = e.getRules().get(0);
			// Reports the first rule that has unmet priors, listing their base ids.
			throwPrintableDependencyError(rule, e.getMissingPriors(rule), null, to, true, locales);
		}
		
		if (_isDebug) {
		    // Debug-only trace of the computed order.
		    log.info("Rules in promotion order: "+rules);
		}

		// when requesting production from testing, check the rules against production;
		// otherwise check them against the destination
		if(Workflow.TESTING == requestImpl.getDest() && Workflow.TESTING.equals(requestImpl.getSource()))
		{
			// The same-phase case checks against production because the rules are being put
			// forward for production approval.
			checkTargetForBadDependencies(requestImpl.getRules(), Workflow.PRODUCTION, locales);
		} else {
			checkTargetForBadDependencies(requestImpl.getRules(), requestImpl.getDest(), locales);
		}
		
		// One timestamp is shared by every note in this request; each rule's last-update time is
		// taken separately below.
		Date timestamp = new Date();
		// Keeps the last rule's code after the loop and decides whether the approval email is
		// sent. With an empty list it stays 0.
		int noteCode = 0;
		for(Iterator ruleIterator = rules.iterator(); ruleIterator.hasNext();) 
		{
			RuleItemImpl rule = (RuleItemImpl) ruleIterator.next();
			// Reset each iteration so a plain move is noted as TESTING.
			noteCode = SystemNoteCodes.TESTING.getCode();

			if(from == Workflow.TESTING) 
			{
				// A rule already awaiting approval stops the request. Rules earlier in the order
				// have already been written by then.
				if(Boolean.TRUE == rule.getPendingApproval()) 
				{
					throw new ServiceException(new ResourceEntry("rules.ruleAction.workflowService.ruleBeenRequested.toProduction.fmt.txt", new String[]{rule.getName()}));
				}
				
				noteCode = SystemNoteCodes.REQUESTED_PRODUCTION.getCode();
				// Marks the rule as awaiting production review; processToProduction later requires
				// this flag from users without the bypass privilege.
				rule.setPendingApproval(Boolean.TRUE);
			}

			// The phase is set to testing even when the rule is already there, so a production
			// request still bumps the update user and time. processToProduction compares that user
			// against the reviewer.
			rule.setLastUpdateTimestamp(new Date());
			rule.setLastUpdateUser(getUser());
			rule.setWorkflow(Workflow.TESTING);

			try 
			{
				// An update matching no row is reported as an OptimisticLockException naming the
				// base id and version.
				_dao.update("updateRuleWorkflow", rule);
			} catch(NoRecordsUpdatedException e) 
			{
				String[] args = new String[] { rule.getBaseRuleId().toString(), Integer.toString(rule.getVersion()) };
				throw new OptimisticLockException(new ResourceEntry("rules.OptimisticLockException.ruleAction.fmt.txt", args));
			}

			// Dependency and variable associations are always rewritten; lookup list and action
			// associations only when the rule has some.
			_dao.updateMultiple("updateRuleDependencies", rule);
			_dao.updateMultiple("updateRuleUsedVariables", rule);
			_dao.updateMultiple("updateRuleUpdatedVariables", rule);
			if(rule.getUsedLookupLists()!= null && rule.getUsedLookupLists().size()>0) {
				_dao.updateMultiple("updateRuleUsedLookupLists", rule);
			}
			if(rule.getUsedActions() != null && rule.getUsedActions().size() > 0) {
				_dao.updateMultiple("updateRuleUsedActions", rule);
			}

			String expressionJson;
			try
			{
				// Building the expression JSON can fail with ExpressionException, which is wrapped
				// in a ServiceException keeping its localized message.
				expressionJson = rule.getExpressionJson();
			} catch (ExpressionException e)
			{
		       throw new ServiceException(e.getLocalizedMessage(), e);
			}
			
			// A rule with an expression has its guided-rule associations updated; one without has
			// them deleted.
			if (expressionJson!=null)
			{
				_dao.updateAssociations("updateGuidedRule", rule);
			} else
				_dao.deleteMultiple("updateGuidedRule_delete", rule);

		  if(noteCode != SystemNoteCodes.NO_NOTE.getCode()) 
		  {
			  // The note carries only the user's note text; the system code records whether this
			  // was a move or a production request.
			  noteHelper.addNote(rule, timestamp, noteCode, getUser(), requestImpl.getUserNote());
		  }

		  resp.addRule(rule);
        }

        // Sends the review email only for production requests; every rule from testing gets that
        // code, so checking the last one is enough.
        if(noteCode == SystemNoteCodes.REQUESTED_PRODUCTION.getCode()) {
            // An empty or missing recipient list skips the email without error.
            List emailList = requestImpl.getToEmailAddress();
            if(emailList!=null && emailList.size()>0)
            {
            	// generate a simple email, roughly in sync with the HTML email
            	String newline = System.getProperty("line.separator");
            	StringBuffer messageText = new StringBuffer();
                messageText.append(newline);
                messageText.append("The following rules have been requested for promote to production by : ");
            	messageText.append(getUser()).append(newline);

            	Iterator iter = resp.getRules().iterator();
            	while(iter.hasNext()) 
            	{
            		RuleItem rule = (RuleItem)iter.next();
            		messageText.append(rule.getName() + " ID:" + rule.getBaseRuleId() + 
            			" Version: " + rule.getVersion());
			
            	}
            	 messageText.append(newline);
                 messageText.append("Comments:");
                 messageText.append(newline);
                 messageText.append(requestImpl.getUserNote());
                 messageText.append(newline);
            	 // send HTML based email
            	 sendEmail(resp.getRules(), getUser(), requestImpl.getFromEmailAddress(), requestImpl.getToEmailAddress(),"promote to production", 
            			 requestImpl.getUserNote(), requestImpl.getSystemNote());

            }
        }

        // The response lists rules in promotion order.
        return resp;
    }
    
	/**
	 * Try to compile all of the rules
	 */
    private List<String> compileRules(WorkflowChangeRequestImpl requestImpl, boolean throwErrors) throws ServiceException,RuleSyntaxException,OptimisticLockException
    {
    	// Collects a summary line for each rule with errors or corrected lists, followed by its
    	// error messages, and returns them to the caller.
    	List<String> issueMessages = new ArrayList<String>();
    	
    	// The multi-org nodes and recognized lookup lists are fetched once and shared by every
    	// rule's checker.
    	List<MultiOrgNode> multiOrgNodeList = _multiOrgService.getMultiOrgNodeList(MultiOrgService.MultiOrgFilter.WORKING_BU_USER_FILTER);
		List legalLookupListList = lookupListService.getRecognizedLookupListList();
		_authorizationManager.getWorkingBusinessUnitItem();
		
		Iterator it = requestImpl.getRules().iterator();
		while(it.hasNext()) 
		{
			boolean resaveNeeded = false;
			RuleItemImpl rule = (RuleItemImpl)it.next();
			// The checker's formatting flag is on only when the rule_code_80_columns_ind property
			// is exactly "1".
			RuleSyntaxChecker checker = new RuleSyntaxChecker(rule, "1".equals(rulesService.getProperty("rule_code_80_columns_ind")));
			checker.setMultiOrgDictionary(multiOrgNodeList);
			checker.setLegalLookupListList(legalLookupListList);

			// check fills the checker's error count, error messages and derived lists, such as
			// prerequisites, lookup lists, actions, variables and the exit flag, which the steps
			// below compare with the stored rule.
			checker.check();
			if (_isDebug)
				log.info("Promotion syntax-check log:\n"+StringUtils.toString(checker.getLogLines(),"\n")+"\n"+rule);
			
			// The checker is kept on the rule, so later code can read its results.
			Integer errorCount = checker.getErrorCount();
			rule.setChecker(checker);
			// Prefix used for every issue line, for example "Rule 17.2 MyRule: ".
			String ruleLabel = "Rule "+rule.getBaseRuleId()+"."+rule.getVersion()+" "+rule.getName()+": ";
			if (errorCount>0) 
			{
				// respond with a syntax error exception
				String msg = ruleLabel + errorCount + " errors";
				// When throwing, the exception carries all error messages joined by newlines.
				if (throwErrors) {
					RuleSyntaxException rex = new RuleSyntaxException(rule, " ("+msg+")");
					rex.setErrorMessages(StringUtils.join(checker.getErrorMessages(),"\n"));
					throw rex;
				}
				else issueMessages.add(msg);
				// Without throwing, the summary and each error are recorded, and the rule is
				// skipped, so a rule with errors is never resaved.
				issueMessages.addAll(Arrays.asList(checker.getErrorMessages()));
				continue;
			}

			// revise the dependencies list to be consistent with the rule-text
			if(isDifferent("dependencies", rule.getRuleDependenciesAsIds(), checker.getPreRequisiteIds())) {
				issueMessages.add(ruleLabel + "Old vs new dependencies: " +rule.getRuleDependenciesAsIds() + " vs " + checker.getPreRequisiteIds());
				rule.setRuleDependenciesFromIds(checker.getPreRequisiteIds());
				resaveNeeded = true;
			}
			
			// revise the list of used lookupLists to be consistent with the rule-text
			if(isDifferent("lookupLists", rule.getUsedLookupLists(), checker.getLookupListUsed()))
			{
				issueMessages.add(ruleLabel + "Old vs new lookupLists: "+rule.getUsedLookupLists() + " vs " + checker.getLookupListUsed());
				// Lookup lists are replaced with the checker's list whenever the two differ.
				rule.setUsedLookupLists(checker.getLookupListUsed());
				resaveNeeded = true;
			}

			// we have to re-stamp the actions as well, or there might be no FCM_RULE_ACTION entries to the rule ID
			if(isDifferent("usedActions", rule.getUsedActions(), checker.getActionsUsed()))
			{
				issueMessages.add(ruleLabel + "Old vs new Actions"+rule.getUsedActions() + " vs " + checker.getActionsUsed());
				// The checker's actions are copied into a new list of Long before being set.
				rule.setUsedActions(new ArrayList<Long>(checker.getActionsUsed()));
				resaveNeeded = true;
			}
			
			// Vars list changed
			if(isDifferent("usedvars ",checker.getUsedVariableIds(), rule.getUsedVariableIds()) ||
			   isDifferent("changedvars ",checker.getChangedVariableIds(), rule.getUpdatedVariableIds())) 
			{
				issueMessages.add(ruleLabel + "Old vs new variable IDs: "+rule.getUsedVariableIds() + "+" + 
					rule.getUpdatedVariableIds() + " vs " + checker.getUsedVariableIds() + "+" + checker.getChangedVariableIds());
				String usedVariableIds = StringUtils.join(checker.getUsedVariableIds(), " ");
				String changedVariableIds = StringUtils.join(checker.getChangedVariableIds(), " ");
				rule.setUsedAndChangedVariables(usedVariableIds, changedVariableIds);
				resaveNeeded = true;
			}
			// The stored exit-remaining-rules flag is brought in line with what the rule text
			// does.
			if (checker.hasExitRemainingRules()!=rule.getActionExitRules().booleanValue()) 
			{
				// Exit rules flag differs
				issueMessages.add(ruleLabel + "Old vs new ActionExitRules: "+rule.getActionExitRules() + " vs " + checker.hasExitRemainingRules());
				Boolean exitRuleFlag = new Boolean(checker.hasExitRemainingRules());
				rule.setActionExitRules(exitRuleFlag);
 				resaveNeeded = true;
			} 
			
			// At most one save per rule, made only after all the corrections above have been
			// applied.
			if (resaveNeeded) {
				ruleRepositoryService.saveItem(rule);
				issueMessages.add(ruleLabel + "Rule resaved");
			}
		}
		return issueMessages;
    }
    
    /**
     * Defaults to word-wise comparison, which is what every caller in this class uses.
     */
    private boolean isDifferent(String label, Collection oldOne, Collection newOne) {
    	return isDifferent(label, oldOne, newOne, true);
    }
    
    private boolean isDifferent(String label, Collection oldOne, Collection newOne, boolean byWords) {
    	List oldList;
    	List newList;
    	if (byWords) {
    		// Word mode renders each collection as space-separated text, trims it and splits it on
    		// spaces, so elements are compared as strings. For example, [3, 12] and a source whose
    		// text is "12 3" both sort to "12","3" and match.
    		oldList = Arrays.asList(StringUtils.toString(oldOne, " ").trim().split(" "));
    		newList = Arrays.asList(StringUtils.toString(newOne, " ").trim().split(" "));
    	}
    	else {
    		// Raw mode copies the elements as they are; sorting then needs them to be mutually
    		// comparable.
    		oldList=new ArrayList(oldOne);
    		newList=new ArrayList(newOne);
    	}
    	// Both lists are sorted before joining, so only content decides the result, not order.
    	// String sorting is lexicographic, so "12" comes before "3".
    	Collections.sort(newList);
    	Collections.sort(oldList);
    	String newStr = StringUtils.join(newList, "\n");
    	String oldStr = StringUtils.join(oldList, "\n");
    	// Differences are detected on the joined text, not element by element.
    	boolean isDifferent= !newStr.equals(oldStr);
    	if (_isDebug) {
    		log.info(label+" different="+isDifferent+":\n"+newStr+"\nvs\n"+oldStr);
    	}
    	return isDifferent;
    }

    /**
	 * Approve (for production) and processes the workflow change request.  The production rule
     * is archieved if a rule already exists in for the rule's base id.
	 * @param request the change request
	 * @return the change response
     * @throws ServiceException
     * @throws OptimisticLockException
	 */
    private WorkflowChangeResponse processToProduction(WorkflowChangeRequest request, Enumeration<Locale> inputlocales, Long businessUnitId)
    throws ServiceException, OptimisticLockException
    {
    	// The response pairs each approved rule with any production version it archives.
    	WorkflowChangeResponseImpl resp = new WorkflowChangeResponseImpl(request);
    	WorkflowChangeRequestImpl requestImpl = (WorkflowChangeRequestImpl) request;
    	Workflow from = requestImpl.getSource();
    	Workflow to = requestImpl.getDest();
		    	
    	// Approval starts from testing, and a deletion request starts from production; any other
    	// source is refused with the localized phase names.
    	if(from != Workflow.TESTING && from != Workflow.PRODUCTION) 
		{
    		String fromStateRes = getLocalizedState(from, inputlocales);
    		String toStateRes = getLocalizedState(to, inputlocales);
			throw new ServiceException(new ResourceEntry("rules.ruleAction.workflowService.illegalStateTransition.fmt.txt", new String[]{fromStateRes, toStateRes}));
		}
    	
    	// Fetched from the application registry on every call; it is used only for the queue
    	// checks in the first pass.
    	QueueService queueService = (QueueService) AppRegistryFactory.getAppRegistry().getBean("queueService");
    	Collection<String> messageList = new ArrayList<String>();
    	
    	// First pass: privilege and queue checks run for every rule before any rule is written, so
    	// a failure here changes nothing.
    	for(Iterator ruleIterator = requestImpl.getRules().iterator(); ruleIterator.hasNext();) {
    	    
    	    RuleItemImpl rule = (RuleItemImpl) ruleIterator.next();
			// make sure the user has privileges to promote the rule
			
			if(_userAdminService == null) {
				// Fetched once and kept in the field, so later calls and processToTrash reuse it.
				_userAdminService = (UserAdminService) AppRegistryFactory.getAppRegistry().getBean("userAdminService");
			}
			
			// get the list of users with PWA privileges, if the user is in the list, then don't check to see if the user is in
			// the APRULE list.
			List<User> pwaRuleEditors = _userAdminService.getUsersForPrivilege("PWARULE");
			
			// Usernames must match exactly here, while the own-request check below ignores
			// trailing spaces.
			String requestUser = getUser();
			boolean isPwaRuleEditor = false;
			// Holders of PWARULE skip every review check below, including the one that stops users
			// approving their own request.
			for(User user : pwaRuleEditors){
				if (user.getUsername().equals(requestUser)){
					isPwaRuleEditor = true;
					break;
				}
			}
			if (!isPwaRuleEditor) {
				List<User> apRuleEditors = _userAdminService.getUsersForPrivilege("APRULE");
				boolean isApRuleEditor = false;
				for(User user : apRuleEditors){
					if (user.getUsername().equals(requestUser)){
						isApRuleEditor = true;
						break;
					}
				}
				
				// For other users the review rules apply only to approval from testing; a deletion
				// request from production needs no extra privilege at this step.
				if(from != Workflow.PRODUCTION) 
				{

					// Approval requires that the rule was first put forward by processToTesting.
					if(Boolean.FALSE == rule.getPendingApproval()) {
						throw new ServiceException(new ResourceEntry("rules.ruleAction.workflowService.needProductionReview.txt"));
					}		
				
					// in the case of changes from test to production, do not allow
					// the user who submitted the request to review the change
				
					if(StringUtil.equalsIgnoreTrailingSpaces(requestUser, rule.getLastUpdateUser())) {
						// The last update user was set when the rule was put forward, so this
						// blocks the requester from approving it.
						throw new ServiceException(new ResourceEntry("rules.ruleAction.workflowService.cannotReviewOwnRequest.txt"));
					}			
				
					// Without APRULE the user cannot approve, even when the other two checks pass.
					if(!isApRuleEditor) {
						throw new ServiceException(new ResourceEntry("rules.ruleAction.workflowService.cannotPromote.txt"));
					}
				}
			}				
			
			// Rules without a queue id skip the queue checks.
			if(rule.getQueueId() != null ){
	  			// A queue id that no longer resolves to a queue is reported as a rule
	  			// configuration error through RuleSyntaxException.
	  			Queue queue = queueService.getQueue(new Long(rule.getQueueId()));
	  			if(queue == null){
	  				String queueIdStr = (rule.getQueueId() == null) ? "" : String.valueOf(rule.getQueueId());
	  				SyntaxValidationError validationError = new SyntaxValidationError(0, 0, SyntaxValidationError.SyntaxCode.RULECONFIG_INVALID_QUEUE, queueIdStr);
	  				// The message is built from a syntax validation error with row and position 0
	  				// and the queue id as its argument.
	  				messageList.add("line " + validationError.getRow() + ":" + validationError.getPosition() + " " + validationError.getLocalizedMessage());
	  				Integer errorCount = messageList.size();

	  				String ruleLabel = "Rule "+rule.getBaseRuleId()+"."+rule.getVersion()+" "+rule.getName()+": ";
	  				
	  				if (errorCount>0) {
	  					// respond with a syntax error exception
	  					String msg = ruleLabel + errorCount + " errors";
	  					RuleSyntaxException rex = new RuleSyntaxException(rule, " ("+msg+")");
	  					throw rex;
	  				}
	  				continue;
	  			} else if(!queue.isProductionRulesAccepted()){
					String[] params = new String[]{rule.getBaseRuleId().toString(), Integer.toString(rule.getVersion())};
					throw new ServiceException(new ResourceEntry("rules.ruleAction.workflowService.queueNotForPoductionRuleUse.fmt.txt", params));  				
			    }
			}
    	}

		//
    	// make sure we can get an ordering
    	//
		try {
		    // Called here for its exceptions only: it proves that an order exists for production,
		    // and the list it returns is not kept.
		    ruleRepositoryService.getRulesInPromotionOrder(requestImpl.getRules(), Workflow.PRODUCTION, businessUnitId);
		} catch(CircularDependencyException e) {
		    // for logging we only display one at a time
			RuleItem rule = e.getRules().get(0);
			
			// Only the first rule of the cycle is reported, against the request's destination.
			throwPrintableDependencyError(rule, null, e.getCircularDependencies(rule), to, true, inputlocales);
		} catch(UnsatisfiedDependencyException e) {
		    // for logging we only display one at a time
			RuleItem rule = e.getRules().get(0);
			// Reports the first rule with unmet priors; throwPrintableDependencyError always
			// throws in this case.
			throwPrintableDependencyError(rule, e.getMissingPriors(rule), null, to, true, inputlocales);
		}

		//
        // if planning to delete a rule then make sure it's not going to
		// break any other rules 'legitimate' dependencies
		//
		if(Workflow.PRODUCTION == requestImpl.getDest() && Workflow.PRODUCTION.equals(requestImpl.getSource())) {
            // check that the rules won't be missing any downstream ones in
			// the trash state
            checkSourceForUnsatisfiedDependencies(requestImpl.getRules(), Workflow.TRASH, inputlocales);
		} else {        
                // verify ruleCollection against the production rules that
                // currently exist (i.e., with a copy of the ruleCollection
                // substituted in)
                checkTargetForBadDependencies(requestImpl.getRules(), Workflow.PRODUCTION, inputlocales);
		}

		// Holds the last rule's code after the loop; it decides whether the deletion email is
		// sent.
		int noteCode = 0;
		// Second pass: writes each rule in request order now that all checks have passed.
		for(Iterator ruleIterator = requestImpl.getRules().iterator(); ruleIterator.hasNext();) 
		{
		  RuleItemImpl rule = (RuleItemImpl) ruleIterator.next();
		  
          // if the rule already exists in the production phase we can't create
		  // a new version.  We must archive/delete the previous one and move
		  // the node here
		  List blockingRules = getBlockingRules(rule, new Workflow[] { Workflow.PRODUCTION });

          // An existing production version of the same base rule is archived before this one takes
          // its place, and the response records the pair.
          RuleItemImpl blockingRule = null;
          if(blockingRules.size() > 0) {
			  blockingRule = (RuleItemImpl) blockingRules.get(0);
          }
          if(blockingRule != null) { 
              RuleItemImpl archivedRule = archiveRule(blockingRule);
              resp.addBlockingRule(rule, archivedRule);
          }
		  
		  // Approval is the default note; a deletion request overrides it below.
		  noteCode = SystemNoteCodes.APPROVED_PRODUCTION.getCode();

		  if(from == Workflow.PRODUCTION) {

			// A production rule already pending has an open deletion request, so a second request
			// is refused by name.
			if(Boolean.TRUE == rule.getPendingApproval()) 
			{
			  	/* Allow deletion of rules that are production rules
			  	* already.  If the rule is production then the only way for
			  	* it to be in trash is if someone else already requested it!
			  	* It is common practice for a person to delete TEST rules and
			  	* then request production...
			  	*/
				  throw new ServiceException(new ResourceEntry("rules.ruleAction.workflowService.ruleBeenRequested.toDelete.fmt.txt", new String[] {rule.getName()}));
			}

			/* request to delete a rule has to be approved */
			noteCode = SystemNoteCodes.REQUESTED_DEACTIVATED.getCode();
			// The rule stays in production and is flagged; processToTrash later demands this flag
			// from users without DWARULE.
			rule.setPendingApproval(Boolean.TRUE);
		  } else {
			/* reset the flag after approving the rule for production */ 
			  rule.setPendingApproval(Boolean.FALSE);
		  }
		  
		  // Approval or a deletion request also releases any checkout on the rule.
		  Date timestamp = new Date();
		  rule.setCheckoutUser(null);
		  rule.setCheckoutTime(null);
		  rule.setLastUpdateTimestamp(new Date());
		  rule.setLastUpdateUser(getUser());
		  rule.setWorkflow(Workflow.PRODUCTION);

		  try {
			  // An update matching no row is reported as an OptimisticLockException naming the
			  // base id and version.
			  _dao.update("updateRuleWorkflow", rule);
		  } catch(NoRecordsUpdatedException e) {
			  String[] args = new String[] { rule.getBaseRuleId().toString(), Integer.toString(rule.getVersion()) };
			  throw new OptimisticLockException(new ResourceEntry("rules.OptimisticLockException.ruleAction.fmt.txt", args));
		  }
		  
		  if(noteCode != SystemNoteCodes.NO_NOTE.getCode()) {
			  // The note carries the user's note text, with the approval or deletion-request code.
			  noteHelper.addNote(rule, timestamp, noteCode, getUser(), requestImpl.getUserNote());
		  }

		  resp.addRule(rule);
    	}

    	// Only deletion requests trigger the email; approvals send none.
    	if(noteCode == SystemNoteCodes.REQUESTED_DEACTIVATED.getCode()) {
	          // An empty or missing recipient list skips the email without error.
	          List emailList = requestImpl.getToEmailAddress();
	          if(emailList!=null && emailList.size()>0)
	          {
	          	// generate a simple email, roughly in sync with the HTML email
	          	String newline = System.getProperty("line.separator");
	          	StringBuffer messageText = new StringBuffer();
	              messageText.append(newline);
	              messageText.append("The following rules have been requested for delete by : ");
	          	messageText.append(getUser()).append(newline);

	          	Iterator iter = resp.getRules().iterator();
	          	while(iter.hasNext()) 
	          	{
	          		RuleItem rule = (RuleItem)iter.next();
	          		messageText.append(rule.getName() + " ID:" + rule.getBaseRuleId() + 
	          			" Version: " + rule.getVersion());
				
	          	}
	          	 messageText.append(newline);
	               messageText.append("Comments:");
	               messageText.append(newline);
	               messageText.append(requestImpl.getUserNote());
	               messageText.append(newline);
	          	 // send HTML based email
	          	 sendEmail(resp.getRules(), getUser(), requestImpl.getFromEmailAddress(), requestImpl.getToEmailAddress(), "delete", 
	          			 requestImpl.getUserNote(), requestImpl.getSystemNote());

	          }
    	}
    	
    	// The response holds the rules in request order.
    	return resp;    	
    }

	/**
	 * Checks dependency before moving to trash state. and then moves to the trash state.
	 * @param request
	 * @return
	 * @throws ServiceException
     * @throws OptimisticLockException
	 */
    private WorkflowChangeResponse processToTrash(WorkflowChangeRequest request, Enumeration<Locale> locales, Long businessUnitId)
    throws ServiceException, OptimisticLockException
    {
    	// Unlike the production path, privilege checks and writes happen in one loop, so earlier
    	// rules are written before a later rule's check can fail.
    	WorkflowChangeResponseImpl resp = new WorkflowChangeResponseImpl(request);
    	WorkflowChangeRequestImpl requestImpl = (WorkflowChangeRequestImpl) request;
    	Workflow from = requestImpl.getSource();
    	requestImpl.getDest();

    	boolean refreshEngineState  = false;
        // Only rules leaving production are checked for rules that still depend on them; coding
        // rules are trashed without this check.
        if(from == Workflow.PRODUCTION) {
            checkSourceForUnsatisfiedDependencies(requestImpl.getRules(), Workflow.TRASH, locales);
        }
        
        // The same collection is later passed to the live status refresh.
        Collection<RuleItemImpl> rules = requestImpl.getRules();
        for(RuleItemImpl rule : rules) 
        {
		  // make sure the user has admin privs to delete a rule outright

			if(_userAdminService == null) {
				// Fetched once and kept in the field, shared with processToProduction.
				_userAdminService = (UserAdminService) AppRegistryFactory.getAppRegistry().getBean("userAdminService");
			}

			// get the list of users with DWA privileges, if the user is in
			// the list, then don't check to see if the user is in the ADRULE list.
			List<User> dwaRuleEditors = _userAdminService.getUsersForPrivilege("DWARULE");

			// The requester is also stored below as the rule's last update user.
			String requestUser = getUser();
			boolean isDwaRuleEditor = false;
			// Holders of DWARULE skip the review checks, including the one that stops users
			// reviewing their own request.
			for(User user : dwaRuleEditors){
				if (user.getUsername().equals(requestUser)){
					isDwaRuleEditor = true;
					break;
				}
			}
            // For other users the checks apply only to production sources: the rule must have a
            // pending deletion request, the reviewer must not be its requester, and they need
            // ADRULE. Trashing a coding rule needs none of these.
            if (!isDwaRuleEditor) {
			List<User> adRuleEditors = _userAdminService.getUsersForPrivilege("ADRULE");
			boolean isAdRuleEditor = false;
			for(User user : adRuleEditors){
				if (user.getUsername().equals(requestUser)){
					isAdRuleEditor = true;
					break;
				}
			}

			if(from == Workflow.PRODUCTION) {
			  if(Boolean.FALSE == rule.getPendingApproval()) {
				  // A production rule can be trashed only after processToProduction has recorded a
				  // deletion request.
				  throw new ServiceException(new ResourceEntry("rules.ruleAction.workflowService.needDeleteReview.txt"));
			  }

			  // do not allow the user who submitted the delete request
			  // to review it
			  if(StringUtil.equalsIgnoreTrailingSpaces(requestUser, rule.getLastUpdateUser())) {
				  // The last update user is the one who asked for deletion, so this stops them
				  // approving their own request.
				  throw new ServiceException(new ResourceEntry("rules.ruleAction.workflowService.cannotReviewOwnRequest.txt"));
			  }

			  if(!isAdRuleEditor) {
				  // Without ADRULE the user cannot carry out the deletion.
				  throw new ServiceException(new ResourceEntry("rules.ruleAction.workflowService.cannotDelete.txt"));
			  }
            }
			}

          // archive any other version of the rule already in the trash
		  List blockingRules = getBlockingRules(rule, new Workflow[] { Workflow.TRASH });

          // A version of the same base rule already in trash is archived, so the trash holds at
          // most this version from this request; the pair is recorded in the response.
          RuleItemImpl blockingRule = null;
          if(!blockingRules.isEmpty()) {
              blockingRule = (RuleItemImpl) blockingRules.get(0);
          }
          if(blockingRule != null) {
              RuleItemImpl archivedRule = archiveRule(blockingRule);
              resp.addBlockingRule(rule, archivedRule);
          }

		  // Every trashed rule gets the TRASH note code.
		  int noteCode = SystemNoteCodes.TRASH.getCode();
		  Date timestamp = new Date();

		  rule.setCheckoutUser(null);
		  rule.setCheckoutTime(null);
		  rule.setLastUpdateTimestamp(new Date());
		  // The requester, not the session user, is stored as the last update user; in practice
		  // both come from getUser.
		  rule.setLastUpdateUser(requestUser);
		  // Clears any deletion-request flag, since the request has now been carried out.
		  rule.setPendingApproval(Boolean.FALSE);
		  rule.setWorkflow(Workflow.TRASH);

		  // Any rule not already disabled is disabled. The engine is refreshed only when at least
		  // one of them was ACTIVE.
		  if(!rule.getOperationalState().equals(IRule.OperationalState.EXECUTION_DISABLED.getValue())) {
			  if(rule.getOperationalState().equals(IRule.OperationalState.ACTIVE.getValue())) {
				  refreshEngineState = true;
			  }
			  rule.setOperationalState(IRule.OperationalState.EXECUTION_DISABLED.getValue());
			  try {
				  // A failed operational-state write is reported as an optimistic lock conflict
				  // naming the base id and version.
				  rulesService.updateOperationalState(rule);
			  } catch(NoRecordsUpdatedException e) {
				  String[] args = new String[] { rule.getBaseRuleId().toString(), Integer.toString(rule.getVersion()) };
				  throw new OptimisticLockException(new ResourceEntry("rules.OptimisticLockException.ruleAction.fmt.txt", args));
			  }
		  }

		  // The queue-slot statement is keyed only by the rule id.
		  HashMap params = new HashMap();
		  params.put("ruleId", rule.getId());

		  // clear out the queue assignment
		  _dao.updateMultiple("acquireRuleFiredSlot_delete", params);

		  try {
			  // An update matching no row is reported as an OptimisticLockException naming the
			  // base id and version.
			  _dao.update("updateRuleWorkflow", rule);
		  } catch(NoRecordsUpdatedException e) {
			  String[] args = new String[] { rule.getBaseRuleId().toString(), Integer.toString(rule.getVersion()) };
			  throw new OptimisticLockException(new ResourceEntry("rules.OptimisticLockException.ruleAction.fmt.txt", args));
		  }

		  if(noteCode != SystemNoteCodes.NO_NOTE.getCode()) 
		  {
             // The note carries the user's note text from the request.
             noteHelper.addNote(rule, timestamp, noteCode, getUser(), requestImpl.getUserNote());
		  }

		  resp.addRule(rule);
        }

	   if(refreshEngineState) {
	     // One refresh covers all trashed rules, given the request's collection.
	     rulesService.updateLiveRulesStatus(rules);
	   }

    	return resp;    	
    }

	/**
	 * Processes a change request.
	 * 
	 * @param request the workflow change request
	 * @param execute only logged
	 * @param inputlocales the locales to use
	 * @param businessUnitId the business unit id
	 * @param noteText the note to add when no user note is given
	 * @return the change response
     * @throws RuleSyntaxException
     * @throws ServiceException
     * @throws OptimisticLockException
	 */
    @Override
    public WorkflowChangeResponse processRequest(WorkflowChangeRequest request, boolean execute,
    	Enumeration<Locale> inputlocales, Long businessUnitId, String noteText)
    throws RuleSyntaxException, ServiceException, OptimisticLockException
    {
		// The execute flag is only logged; it does not change what the method does.
		if (_isDebug)
			log.info("In processRequest: " + request + " " + execute);
    	
    	// The cast requires a request built by getChangeRequest.
    	WorkflowChangeRequestImpl requestImpl = (WorkflowChangeRequestImpl) request;

    	// Dispatch depends only on the destination; each target method checks the source itself.
    	if(requestImpl.getDest() == Workflow.CODING)
    	{
    		// move to 'coding' phase    		
    		return processToCoding(request, inputlocales, businessUnitId, noteText);
    	}
    	else if(requestImpl.getDest() == Workflow.TESTING)
    	{
    		// move to 'testing' phase
    		return processToTesting(request, inputlocales, businessUnitId);
    	}
    	else if(requestImpl.getDest() == Workflow.PRODUCTION)
    	{
			// move to production 'approved' phase
    		return processToProduction(request, inputlocales, businessUnitId);
    	}
    	else if(requestImpl.getDest() == Workflow.TRASH)
    	{
			// move to trash
    		return processToTrash(request, inputlocales, businessUnitId);
    	}
    	else
    	{
			// Archive, the only destination without a branch, ends up here with its raw state name
			// in the message.
			throw new ServiceException(new ResourceEntry("rules.ruleAction.workflowService.illegalState.fmt.txt", new String[]{requestImpl.getDest().getState()}));
    	}
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public WorkflowChangeResponse requestApproval(WorkflowChangeRequest req,Workflow srcWorkflow, Enumeration<Locale> locales, Long businessUnitId)
    throws ServiceException, OptimisticLockException
	{
	    // Returns null when the source phase is neither testing nor production.
	    WorkflowChangeResponse resp = null;
	    if(srcWorkflow.equals(Workflow.TESTING)) {
	        // The request's own source, not srcWorkflow, decides what processToTesting does; for a
	        // testing-to-testing request this is the path that marks rules as pending production
	        // approval.
	        resp = processToTesting(req, locales, businessUnitId);
	    } else if(srcWorkflow.equals(Workflow.PRODUCTION)) {
	        // A production-to-production request arrives here and becomes a deletion request.
	        resp = processToProduction(req, locales, businessUnitId);
	    }
	    return resp;
	}

	/**
	 * {@inheritDoc}
     */
	@Override
	public WorkflowChangeResponse createVersion(RuleItem rule, Enumeration<Locale> locales, Long businessUnitId, String noteText)
    throws ServiceException, OptimisticLockException
	{		
		// Only production, trash or archive rules can have a new coding version started from them.
		Workflow src = rule.getWorkflow();

		if(src == Workflow.TESTING || src == Workflow.CODING) {
			throw new ServiceException(new ResourceEntry("rules.ruleAction.workflowService.noNewVersionInCodingOrTesting.txt"));
		}
		WorkflowChangeRequest req;
		try
		{
			// The map allows every phase except coding to move to coding, so after the check above
			// this normally succeeds. A refusal would be reported as an OptimisticLockException.
			req = getChangeRequest(rule.getWorkflow(), Workflow.CODING, locales);
		} catch (IllegalArgumentException iae) 
		{
			throw new OptimisticLockException(resourceBundleUtil.getString("rules.ruleAction.workflowService.illegalStateTransition.fmt.txt", new String[] { rule.getBaseRuleId().toString(), Integer.toString(rule.getVersion()) }, locales));
		}
		
		// processToCoding copies a rule whose source is not testing, so this always yields a new
		// version.
		req.addRule(rule);
		return processToCoding(req, locales, businessUnitId, noteText);
	}
	
	/**
	 * Get the next rule version number
	 * @param baseRuleId the base rule id
	 * @return the next rule version
	 */
	private int getNextRuleVersion(Integer baseRuleId)
	{
		// Reads the highest stored version for the base rule; for example a last version of 4
		// gives 5, and no versions at all gives 1.
		Integer version = _dao.get("getLastRuleVersion", baseRuleId, Integer.class);
		return version != null ? version.intValue() + 1 : 1;
	}

	private RuleItemImpl createNewVersion(RuleItemImpl ruleImpl, Long businessUnitId)
	throws ServiceException
	{
	    // The clone receives the copied content, then fresh identity, audit and phase fields
	    // below.
	    RuleItemImpl clone = new RuleItemImpl();
		copyAttributes(ruleImpl, clone);
		// The new version number is computed from storage, so it follows the highest existing
		// version, not the source's version.
		clone.setVersion(getNextRuleVersion(ruleImpl.getBaseRuleId()));
		// A fresh row starts its lock version at zero.
		clone.setLockVersion(new Short(Short.parseShort("0")));
		// Cleared so the clone is inserted as a new row rather than carrying the source rule's id.
		clone.setId(null);
		Date timestamp = new Date();
		clone.setLastUpdateTimestamp(timestamp);
		clone.setLastUpdateUser(getUser());
		clone.setCreateUser(getUser());
		clone.setCreateTimestamp(timestamp);
		// The new coding version starts checked out to the current user.
		clone.setCheckoutTime(timestamp);
		clone.setCheckoutUser(getUser());
		// The copy has never been deployed, whatever the source's history.
		clone.setDateDeployed(null);
		clone.setWorkflow(Workflow.CODING);
		clone.setPendingApproval(Boolean.FALSE);
		// The clone belongs to the caller's business unit, not necessarily to the source's.
		clone.setBusinessUnitId(businessUnitId);
		// The operational time limit is copied here because copyAttributes does not copy it.
		clone.setOperationalTimeLimit(ruleImpl.getOperationalTimeLimit());
		// Insert first; the association writes below all refer to the clone.
		_dao.create("createRule", clone);
		
		// get an available queue
		getRuleRepositoryService().acquireRuleSlots(clone);
		
		// Multi-org associations are always written; the other association lists are written only
		// when non-empty.
		_dao.updateMultiple("updateRuleMultiOrgs", clone);		
		List deps = clone.getRuleDependencyList();
		if(deps != null && deps.size()>0) {
			_dao.updateMultiple("updateRuleDependencies", clone);
		}
		List vars = clone.getUsedVariableList();
		if(vars != null && vars.size() > 0) {
		   _dao.updateMultiple("updateRuleUsedVariables", clone); 
		}		
		List updatedVars = clone.getUpdatedVariableList();
		if(updatedVars != null && updatedVars.size() > 0) {
		   _dao.updateMultiple("updateRuleUpdatedVariables", clone); 
		}		
		
		List<Integer> lookupListUsed = clone.getUsedLookupLists();
		if(lookupListUsed!=null && lookupListUsed.size()>0) {
		   _dao.updateMultiple("updateRuleUsedLookupLists", clone);
		}
		if(clone.getUsedActions() != null && clone.getUsedActions().size() > 0) {
			_dao.updateMultiple("updateRuleUsedActions", clone);
		}	
		
		String expressionJson;
		try
		{
			// Building the expression JSON can fail with ExpressionException, which is wrapped in
			// a ServiceException.
			expressionJson = clone.getExpressionJson();
		} catch (ExpressionException e)
		{
	       throw new ServiceException(e.getLocalizedMessage(), e);
		}
		
		// A clone with an expression has its guided-rule associations written; one without has
		// them deleted.
		if (expressionJson!=null)
		{
			_dao.updateAssociations("updateGuidedRule", clone);
		} else
			_dao.deleteMultiple("updateGuidedRule_delete", clone);
				
		return clone;
	}
	
	/**
	 * Copies rule content, not identity or audit fields. Dependencies and used variables are
	 * rebuilt as new objects that keep only the ids and update flag, stamped with the current
	 * time. Lookup lists and rule expressions are passed straight through, and actions are copied
	 * into a new list.
	 */
	private void copyAttributes(RuleItemImpl src, RuleItemImpl dest)
	throws ServiceException
	{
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

		Date date = new Date();
		// Only each prerequisite's base rule id is kept, so the copy depends on rules by base id.
		Set ruleDependencies = src.getRuleDependencies();
		List destDep = new ArrayList();
		if(ruleDependencies != null) {
			for(Iterator iter = ruleDependencies.iterator(); iter.hasNext();) {
				RuleDependency obj = (RuleDependency) iter.next();
				RuleDependencyImpl dep = new RuleDependencyImpl();
				dep.setBaseRuleId(obj.getBaseRuleId());
				dep.setCreateTimestamp(date);
				destDep.add(dep);			    
			}		    
		}
		dest.setRuleDependencyList(destDep);
		dest.setExecutionOrderType(src.getExecutionOrderType());
		dest.setExecutionOrderPriority(src.getExecutionOrderPriority());

		// Each used variable keeps its id and update indicator and is stamped as created now by
		// the current user.
		Set usedVars = src.getUsedVariables();
		List destVars = new ArrayList();
		if(usedVars != null) {
			for(Iterator iter = usedVars.iterator(); iter.hasNext();) {
				RuleVariable obj = (RuleVariable) iter.next();
				RuleVariableImpl var = new RuleVariableImpl();
				var.setVariableId(obj.getVariableId());
				var.setUpdateInd(obj.getUpdateInd());
				var.setCreateTimestamp(date);
				var.setCreateUser(getUser());
				destVars.add(var);
			}
		}
		
		dest.setUsedVariableList(destVars);
		dest.setUsedLookupLists(src.getUsedLookupLists());
		// Wrapped in a new list; a source with no action list would fail here.
		dest.setUsedActions(new ArrayList<Long>(src.getUsedActions()));
		dest.setGuidedRule(src.isGuidedRule());
		dest.setRuleExpressions(src.getRuleExpressions());
	}

	/**
	 * Gets the existing rules that were the same rule but a different workflow state
	 * than the rule's passed in that are blocking the rule from being passed the supplied
	 * workflow
	 * @param rule the rule
	 * @param blockingWorkflows the potential blocking workflows
     * @return the <code>RuleItem</code> instances that are blocking
     * @throws ServiceException
	 */
	private List<RuleItemImpl> getBlockingRules(RuleItemImpl rule, Workflow[] blockingWorkflows)
    throws ServiceException
	{
		// The query gets the phases to search, the base rule id and the rule's own id; callers
		// look only at the first result.
		Map params = new HashMap();
		params.put("workflows", Arrays.asList(blockingWorkflows));
		params.put("baseRuleId", rule.getBaseRuleId());
		params.put("ruleId", rule.getId());
		List<RuleItemImpl> blockingRules = _dao.getAll("getOtherRuleVersions", params, RuleItemImpl.class);		
		return blockingRules;
	}

	/**
	 * Archives a rule
	 * @param rule the rule
     * @throws ServiceException
	 */
	private RuleItemImpl archiveRule(RuleItemImpl rule)
	throws ServiceException
	{
		// A null rule is returned as null with nothing written.
		if(rule != null) 
		{
			Date timestamp = new Date();			
			// Archiving sets the phase only; the rule's other fields are left as they are.
			rule.setWorkflow(Workflow.ARCHIVE);

			// clear out the queue assignment
			HashMap params = new HashMap();
			params.put("ruleId", rule.getId());
			// The rule's queue slot is released before its phase is written.
			_dao.deleteMultiple("acquireRuleFiredSlot_delete", params);

			// Persists the archive phase on the same row; the caller keeps using this object.
			_dao.update("updateRuleWorkflow", rule);
			// Don't update checkout when archiving
			noteHelper.addNote(rule, timestamp, SystemNoteCodes.ARCHIVED.getCode(), getUser(), null);
		}

		// The same object comes back, now in the archive phase.
		return rule;
	}
    /**
     * Sends an e-mail for promotion and deletion requests.
     * @param rules the rules changed
     * @param user the user making the request
     * @param fromEmailAddress the from e-mail address
     * @param emailList the list of users to receive the e-mail
     * @param action what happened to the rule
     * @param userNotes any user notes left with the request
     * @param systemNotes any system notes
     */
    private void sendEmail(List rules, String user, String fromEmailAddress,
        List emailList, String action, String userNotes, String systemNotes)
    {
        // A blank sender falls back to the configured admin address, which may itself be null.
        if(StringUtil.isEmptyIgnoreSpace(fromEmailAddress)) {
            fromEmailAddress = getDefaultFromEmailAddress();
        }
    	// Sends only when there are rules, recipients and a sender; otherwise it logs at debug
    	// level and returns.
    	if (!ListUtil.isEmpty(rules) && !ListUtil.isEmpty(emailList) && !StringUtil.isEmptyIgnoreSpace(fromEmailAddress))
    	{
    		try
    		{
    			if(_isDebug) {
    				log.debug("Sending email message for review");
    			}
    			
				// A new message bean is taken from the registry for each email.
				EmailMessage emailMessage = (EmailMessage) AppRegistryFactory.getAppRegistry().getBean("emailMessage");
				emailMessage.setFrom(fromEmailAddress);
				emailMessage.setTo(emailList);
				emailMessage.setSubject("Rule Request Review");

				Boolean displayBanner = Boolean.FALSE;
				String bannerBackgroundImage = "common/images/BannerBackground.gif";
				String sasFraudImage = "common/images/sasFraudMgmtForCards.gif";
				
				// in unit test world, sometimes we need to ensure these are dropped
				ClassLoader ctx = Thread.currentThread().getContextClassLoader();
				// Banner images are attached only when both are on the context class loader, and
				// displayBanner tells the template whether to show them.
				if(ctx.getResource(bannerBackgroundImage) != null 
				   && ctx.getResource(sasFraudImage) != null) 
				{
					displayBanner = Boolean.TRUE;
					emailMessage.addResource("bannerBackground", bannerBackgroundImage);
					emailMessage.addResource("sasFraudMgmtForCards", sasFraudImage);
				} 
				
				Map templateModel = new HashMap();
				// The date format comes from the rules service property, and the date is rendered
				// in GMT.
				SimpleDateFormat dateFormatter = new SimpleDateFormat(rulesService.getProperty("webapp_date_time_format"));
				dateFormatter.setTimeZone(DateUtil.GMT_TIMEZONE);
				templateModel.put("date", dateFormatter.format(new Date()));
				templateModel.put("user", user);
				templateModel.put("rules", rules);
				templateModel.put("action", action);
				templateModel.put("userNotes", userNotes);
				templateModel.put("systemNotes", systemNotes);
				templateModel.put("displayBanner", displayBanner);

				emailMessage.setHTML(true);
				emailMessage.setTemplateLocation(HTML_EMAIL_TEMPLATE);
				emailMessage.setTemplateModel(templateModel);
				emailMessage.send();
    		} catch(Exception ex) {
    			if(log.isErrorEnabled()) {
    				log.error(ex.getMessage());
    			}
    		}
    	} else {
    		if(_isDebug) {
    			log.debug("Email is not being sent.  One or more of the required fields is empty:  rules, fromEmailAddress, emailList");
    		}
    	}
    }

    /**
     * Get the default admin email id.
     * @return the default admin email id
     */
    private String getDefaultFromEmailAddress()
    {
        try {
            // A ServiceException from the property lookup yields null, which makes sendEmail skip
            // sending.
            return rulesService.getProperty("default_admin_email_id");
        } catch(ServiceException e) {
            return null;
        }
    }

	/**
     * @return the rule repository service
     */
	public final RuleRepositoryService getRuleRepositoryService() {
		return ruleRepositoryService;
	}

	/**
     * @param rulesService the rules service to set
     */
	public final void setRulesService(RulesService rulesService) {
		this.rulesService = rulesService;
	}

	/**
     * @return the rules service used by this service.
     */
	public final RulesService getRulesService() {
		return rulesService;
	}
	
    /**
     * @param lookupListService the lookup list service to set
     */

	public final void setLookupListService(LookupListService lookupListService) {
		this.lookupListService = lookupListService;
	}

	/**
     * @return the lookup list service used by this service.
     */
	public final LookupListService getLookupListService() {
		return lookupListService;
	}

	/**
     * @param repositoryService the rule repository service to set
     */
	public final void setRuleRepositoryService(RuleRepositoryService repositoryService) {
		this.ruleRepositoryService = repositoryService;
	}

	/**
     * @return the note helper
     */
	public final NoteHelper getNoteHelper() {
		return noteHelper;
	}

	/**
     * @param noteHelper the note helper to set
     */	
	public final void setNoteHelper(NoteHelper noteHelper) {
		this.noteHelper = noteHelper;
	}

	/**
	 * Moves the rules listed by id to the destination in details, after confirming that each
	 * rule's lock version matches the caller's copy.
	 */
	@Override
	public WorkflowChangeResponse updateStateWithOptimisticCheck(Map<Integer, Short> inputRules, WorkflowDetail details,
			Enumeration<Locale> locales, Long businessUnitId, String noteText) throws ApplicationException
	{
		// The map's keys are the rule ids to load; its values are the lock versions the caller
		// last saw.
		List<Integer> ruleIds = new ArrayList<Integer>(inputRules.keySet());
		List<RuleItem> ruleItems = getRuleRepositoryService().getRuleItems(ruleIds);
        // Fails when none of the ids load; a partial load goes ahead with the rules found.
        if (ruleItems.isEmpty())
        {
            throw new ApplicationException(new ResourceEntry("rules.appException.ruleActions.ruleIDMissing.txt"));
        }

        Iterator<RuleItem> iter = ruleItems.iterator();
        while (iter.hasNext())
        {
            RuleItem rule = iter.next();
            // A rule with no lock version in the map is not checked. For example, sent version 3
            // against a stored 4 is refused, naming the rule.
            Short inputRuleLockVersion = inputRules.get(rule.getId());
            if (inputRuleLockVersion != null && inputRuleLockVersion.shortValue() != rule.getLockVersion().shortValue())
            {
                String[] args = new String[] { rule.getBaseRuleId().toString(), Integer.toString(rule.getVersion()) };
                throw new OptimisticLockException(new ResourceEntry("rules.OptimisticLockException.ruleAction.fmt.txt",
                        args));
            }
        }

        Workflow srcWorkflow = details.getSourceWorkflow();
        // Without an explicit source, the first loaded rule's phase is used for all of them.
        srcWorkflow = srcWorkflow == null ? ruleItems.get(0).getWorkflow() : srcWorkflow;
        Workflow destWorkflow = details.getDestinationWorkflow();
        WorkflowChangeResponse response = null;
        WorkflowChangeRequest changeRequest = null;
        try {
                // A transition not allowed by the workflow map becomes an ApplicationException
                // with the two phase names.
                changeRequest = getChangeRequest(srcWorkflow, destWorkflow, locales);
        } catch (IllegalArgumentException iae) {
                throw new ApplicationException(resourceBundleUtil.getString("rules.ruleAction.workflowService.illegalStateTransition.fmt.txt", new String[]{srcWorkflow.toString(), destWorkflow.toString()}, locales));
        }
        // Every loaded rule goes into one request, so each is processed with the same source
        // phase.
        changeRequest.addRules(ruleItems);
        // email addresses and user comments set from the UI
        changeRequest.setFromEmailAddress(details.getFromEmailAddress());
        // Recipients and sender come from the UI; sendEmail skips sending when either is empty.
        changeRequest.setToEmailAddress(details.getToEmailAddress());
        changeRequest.setUserNote(details.getUserNotes());
        // Same-phase testing or production means asking for approval or deletion, which goes
        // through requestApproval with a fixed system note for the email. Every other pair goes
        // through processRequest.
        if( (destWorkflow.equals(Workflow.TESTING) || destWorkflow.equals(Workflow.PRODUCTION)) && srcWorkflow.equals(destWorkflow)){                 
        	changeRequest.setSystemNote("To view the rules visit the SAS Fraud Management application");
            response = requestApproval(changeRequest, srcWorkflow, locales, businessUnitId);
                        
        } else {
	        //move from one workflow to another.
	        response = processRequest(changeRequest, true, locales, businessUnitId, noteText); 
        }
        if(log.isDebugEnabled()){
                log.debug("Response from rule transition request: "+response);
        }
        return response;
	}

	/**
	 * Same query as the private overload but takes the RuleItem interface: other versions of the
	 * base rule in the given phases.
	 */
	@Override
	public List<RuleItemImpl> getBlockingRules(RuleItem rule, Workflow[] blockingWorkflows) throws ServiceException
	{
		Map params = new HashMap();
		params.put("workflows", Arrays.asList(blockingWorkflows));
		params.put("baseRuleId", rule.getBaseRuleId());
		params.put("ruleId", rule.getId());
		List<RuleItemImpl> blockingRules = _dao.getAll("getOtherRuleVersions", params, RuleItemImpl.class);		
		return blockingRules;
	}

	/**
	 * Moves one rule straight to trash. Unlike processToTrash, it runs no privilege or dependency
	 * checks, does not change the operational state and does not archive older trashed versions.
	 */
	@Override
	public RuleItemImpl updateStateToTrash(RuleItemImpl rule, Long businessUnitId) throws ServiceException, OptimisticLockException
	{
		int noteCode = SystemNoteCodes.TRASH.getCode();
		Date timestamp = new Date();

		rule.setCheckoutUser(null);
		rule.setCheckoutTime(null);
		rule.setLastUpdateTimestamp(new Date());
		// The user comes from the authorization manager here rather than from getUser.
		rule.setLastUpdateUser(_authorizationManager.getUsername());
		rule.setPendingApproval(Boolean.FALSE);
		rule.setWorkflow(Workflow.TRASH);

		HashMap params = new HashMap();
		params.put("ruleId", rule.getId());

		// clear out the queue assignment
		_dao.updateMultiple("acquireRuleFiredSlot_delete", params);

		// An update matching no row is reported as an OptimisticLockException naming the base id
		// and version.
		try {
			_dao.update("updateRuleWorkflow", rule);
		} catch(NoRecordsUpdatedException e) {
			String[] args = new String[] { rule.getBaseRuleId().toString(), Integer.toString(rule.getVersion()) };
			throw new OptimisticLockException(new ResourceEntry("rules.OptimisticLockException.ruleAction.fmt.txt", args));
		}

		if(noteCode != SystemNoteCodes.NO_NOTE.getCode())
		{
			// The note text is a fixed localized message rather than a user note.
			noteHelper.addNote(rule, timestamp, noteCode, _authorizationManager.getUsername(), resourceBundleUtil.getString("fcm.models.moveToTrashNote.txt"));
		}

		return rule;
	}
}
