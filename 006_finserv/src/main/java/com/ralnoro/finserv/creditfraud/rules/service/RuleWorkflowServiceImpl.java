package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ObjectUtil;
import com.ralnoro.finserv.common.util.ResourceEntry;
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
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RuleWorkflowServiceImpl extends RulesBaseServiceImpl implements RuleWorkflowService {

	/**
	 * HTML e-mail template
	 */
	final private static String HTML_EMAIL_TEMPLATE = "com/ralnoro/finserv/creditfraud/rules/rule-request-approval-htmlEmail-template.vm";

	/**
	 * The rule repository service.
	 */
	private RuleRepositoryService ruleRepositoryService;
	private NoteHelper noteHelper;
	private RulesService rulesService;
	private LookupListService lookupListService;
	
	/**
	 * Keyed by destination; each array lists the source states allowed to move into it. The
	 * same-state entries for TESTING and PRODUCTION admit the approval and removal requests.
	 * ARCHIVE has no entry of its own and appears only as a legal source for CODING.
	 */
	private static Map<Workflow,Workflow[]> workflowMap = new HashMap<Workflow,Workflow[]>();
	private UserAdminService _userAdminService;
	
	private final Log log = LogFactory.getLog(this.getClass().getName());
	/**
	 * Read once at construction, so later changes to the log level are not seen. While it is set,
	 * debug detail is written at info level.
	 */
	private boolean _isDebug = log.isDebugEnabled();
	
	static {
		workflowMap.put(Workflow.CODING, new Workflow[] {Workflow.TESTING,Workflow.PRODUCTION,Workflow.TRASH,Workflow.ARCHIVE}); 
		workflowMap.put(Workflow.TESTING, new Workflow[] {Workflow.CODING,Workflow.TESTING});
		workflowMap.put(Workflow.PRODUCTION, new Workflow[] {Workflow.TESTING,Workflow.PRODUCTION});
		workflowMap.put(Workflow.TRASH, new Workflow[] {Workflow.CODING,Workflow.PRODUCTION});
	}
	
	public WorkflowChangeRequest getChangeRequest(Workflow source, Workflow dest, Enumeration<Locale> locales) throws ServiceException {
		if (!ObjectUtil.contains(workflowMap.get(dest), source)) {
			throw  new IllegalArgumentException(resourceBundleUtil.getString("rules.ruleEstimatesAction.estimateWasDeleted.fmt.txt",
					new String[] { source.toString(), dest.toString()}, locales));
		}
		return new WorkflowChangeRequestImpl(source,dest);
  }

	/**
	 * Handle the request to push to coding.
	 */
	private WorkflowChangeResponse processToCoding(WorkflowChangeRequest request, Enumeration<Locale> locales,Long businessUnitId, String noteText) throws ServiceException,OptimisticLockException {
    
		WorkflowChangeResponseImpl resp = new WorkflowChangeResponseImpl(request);
		WorkflowChangeRequestImpl requestImpl = (WorkflowChangeRequestImpl)request;
		Workflow from = requestImpl.getSource();
		if (from == Workflow.CODING) {
			throw new ServiceException(new ResourceEntry("rules.ruleAction.workflowService.noNewVersionInCodingOrTesting.txt"));
		}
		if (from == Workflow.TESTING) {
			checkSourceForUnsatisfiedDependencies(requestImpl.getRules(),Workflow.CODING,locales);
		}
		
		boolean refreshEngineState = false;
		Collection<RuleItemImpl> rules = requestImpl.getRules();
		for (RuleItemImpl rule : rules) {
			// always create a new version, unless this is the testing-reject case
			// AND testing rules are not supposed to be deployed
			boolean createNewVersion = true;
			// From TESTING the rule normally goes back to CODING in place. Only when testing rules
			// are deployed and this rule has been deployed is the testing copy disabled and
			// archived, with a fresh CODING version created from it.
			if (from == Workflow.TESTING) {
			  boolean deployTestingRules = _configurationService.getSystemPropertyValueAsBoolean("deploy_testing_rules_ind", Boolean.valueOf(false));
			  if (deployTestingRules) {
					// go archive the rule in testing, unless it has never been deployed
					Integer nDeployments = (Integer)_dao.get("hasRuleBeenDeployment", rule.getId(), Integer.class);
					if (nDeployments != null) {
					  // if it was active, make it disabled to prevent its execution
					  if (!rule.getOperationalState().equals(IRule.OperationalState.EXECUTION_DISABLED.getValue()) ) {
					    rule.setOperationalState(IRule.OperationalState.EXECUTION_DISABLED.getValue());
					    rulesService.updateOperationalState(rule);
					    refreshEngineState = true;
					  }
					  RuleItemImpl archivedRule = archiveRule(rule);
					  resp.addBlockingRule(rule,archivedRule);
					}
					else {
						// rule was only in coding before, so update it in place
						createNewVersion = false;
					}
			  }
			  else {
			    // testing rules are not going to be deployed anyway, so just update it in place
			    createNewVersion = false;
			  }
			}
			// Another version of the same base rule already in CODING or TESTING blocks the move,
			// and the request fails on the first one found.
			List blockingRules = getBlockingRules(rule,new Workflow[] {Workflow.CODING,Workflow.TESTING});
			
			RuleItemImpl blockingRule = null;
			// Should be only one
			if (!blockingRules.isEmpty()) {
				blockingRule = (RuleItemImpl)blockingRules.get(0);
			}
			
				if (blockingRule != null) {
					String workflowStateRes = getLocalizedState(blockingRule.getWorkflow(),locales);
					throw new ServiceException(new ResourceEntry("rules.ruleAction.workflowService.ruleExists.fmt.txt",
							new String[] {rule.getName(),workflowStateRes}));
				}
				else {
					// Create a new version or update the old one
					int noteCode = SystemNoteCodes.CODING.getCode();
					// Captured before createNewVersion replaces rule with the clone. The generated
					// note therefore refers to the source version, e.g. 3, not the clone's new
					// number.
					int ruleVersion = rule.getVersion();
					Date timestamp = new Date();
					// In-place update: the rule keeps its id and version, and only its workflow,
					// pending flag and update stamp change.
					if (!createNewVersion) {
						// record that this rule has been pulled back to coding from testing
		        rule.setWorkflow(Workflow.CODING);
		        rule.setPendingApproval(Boolean.FALSE);
				    rule.setLastUpdateTimestamp(timestamp);
				    rule.setLastUpdateUser(this.getUser());
				    // go update the rule
			      _dao.update("updateRuleWorkflow",rule);
					}
					else {
						// Create new version copies itself into coding
						rule = createNewVersion(rule,businessUnitId);
						noteCode = SystemNoteCodes.NEW_VERSION.getCode();
					}
						
					// Add system note
					if (noteCode != SystemNoteCodes.NO_NOTE.getCode().intValue() ) {
						String noteMessage = null;
						// contributed note supplied by user? save it
						if (requestImpl.getUserNote() != null) {
							noteMessage = requestImpl.getUserNote();	
						}
						// supplied by the guided editor? save it
						else if (noteText != null) {
							noteMessage = noteText;
						}
						// or if we created a new version, let say so
						// if we just revised in place, and had no comment, make no new note
						else if (noteCode == SystemNoteCodes.NEW_VERSION.getCode()) {
							noteMessage = resourceBundleUtil.getString("rules.rule.createdFromVersion.fmt.txt",new Object[]{ruleVersion},locales);
						}
						noteHelper.addNote(rule,timestamp,noteCode,this.getUser(), noteMessage);
					}
					resp.addRule(rule);
				}
		}
    // Passes every requested rule, not only the ones disabled above.
    if (refreshEngineState) {
    	rulesService.updateLiveRulesStatus(rules);
    }
		return resp;
	}
	
	/**
	 * Throw exception bundles describing the cause of promotion failures.
	 * 
	 * @param rule
	 * @param missingPriors
	 * @param circularPath
	 * @param workflow
	 * @param includeRequested
	 * @param locales
	 * @throws ServiceException
	 */
	private void throwPrintableDependencyError(RuleItem rule, List missingPriors, List circularPath, Workflow workflow, boolean includeRequested, Enumeration<Locale> locales) throws ServiceException {
			StringBuffer ruleList  = new  StringBuffer();
			String ruleState = rule.getWorkflow().getState();
			String destState = workflow.getState();
			if (ruleState.equals(destState) && destState.equals("Testing")) {
				destState = "Production";
			}
			String ruleStateRes = getLocalizedState(rule.getWorkflow(),locales);
	    String destStateRes = getLocalizedState(workflow, locales);
	    
			// Unsatisfied dependency
			if (missingPriors != null) {
				Iterator it = missingPriors.iterator();
				while (it.hasNext()) {
					Integer ruleBaseId = (Integer) it.next();
					// Comma-separated base rule ids, e.g. "17,23".
					if (ruleList.length()>0) ruleList.append(",");
					ruleList.append(ruleBaseId);
				}
				// The production variant of the message takes the destination state twice.
				if (workflow == Workflow.PRODUCTION) {
					throw new ServiceException(new ResourceEntry("rules.ruleAction.workflowService.ruleNotPromoted.1.fmt.txt",
							new String[] {rule.getBaseRuleId().toString(),destStateRes,ruleList.toString(),destStateRes}));
				}
				else {
					throw new ServiceException(new ResourceEntry("rules.ruleAction.workflowService.ruleNotPromoted.2.fmt.txt",
							new String[] { rule.getBaseRuleId().toString(),destStateRes,ruleList.toString()}));
				}
			}
			else if (circularPath != null) {
				Iterator it = circularPath.iterator();
				while (it.hasNext()) {
					DependencyEdge edge = (DependencyEdge) it.next();
					RuleItem after = getRuleRepositoryService().getRepositoryRule(new Integer(edge.getAfterRuleId()));
					RuleItem prior = getRuleRepositoryService().getRepositoryRule(new Integer(edge.getPriorRuleId()));
					String priorStateRes = getLocalizedState(prior.getWorkflow(), locales);
					// Each edge is worded by where this rule sits on it: as the later rule, as the
					// prior rule, or neither. The texts are appended with no separator.
					if (after.getId().intValue() == rule.getId().intValue()) {
						ruleList.append(resourceBundleUtil.getString("rules.ruleAction.workflowService.ruleDependency.1.fmt.txt", 
								new String[] { rule.getBaseRuleId().toString(),destStateRes,prior.getBaseRuleId().toString(),priorStateRes}, locales));
					}
					else if (prior.getId().intValue() == rule.getId().intValue()){
					  ruleList.append(resourceBundleUtil.getString("rules.ruleAction.workflowService.ruleDependency.2.fmt.txt", 
								new String[] { rule.getBaseRuleId().toString(),destStateRes,prior.getBaseRuleId().toString(),priorStateRes}, locales));
					}
					else {
					  ruleList.append(resourceBundleUtil.getString("rules.ruleAction.workflowService.ruleDependency.3.fmt.txt", 
								new String[] { rule.getBaseRuleId().toString(),destStateRes,prior.getBaseRuleId().toString(),priorStateRes}, locales));
					}
				} 
			  throw new ServiceException(new ResourceEntry("rules.ruleAction.workflowService.ruleNotPromoted.3.fmt.txt", 
		    		new String[] { rule.getBaseRuleId().toString(), destStateRes, destStateRes, ruleStateRes, ruleList.toString()}));
		}
	}
	
	/**
	 * Check dependencies among the rules being promoted to a given target state.
	 * Update or create exception messages in the service exception to report.
   * @param rules
   * @param targetWorkflow
	 * @throws ServiceException
   */
  private void checkTargetForBadDependencies(Collection rules, Workflow targetWorkflow,Enumeration<Locale> locales) throws ServiceException
  {
  	// Check that target workflow will have proper orderings of components
  	try {
  		// Only a mismatched-attribute failure is translated here; other exceptions from the check
  		// propagate unchanged.
  		getRuleRepositoryService().testTargetWorkflowForBadDependencies(rules,targetWorkflow);
  	}
  	catch (MismatchedAttributeDependencyException mismatchException) {
  		RuleItem dependeeRule = mismatchException.getDependeeRule();
  		RuleItem dependerRule = mismatchException.getDependerRule();
  		String destStateRes = getLocalizedState(targetWorkflow, locales);
  		StringBuffer sb = new StringBuffer();
  		sb.append(resourceBundleUtil.getString("rules.ruleAction.workflowService.ruleDependencyCheck.fmt.txt", 
  				new String[] { dependerRule.getBaseRuleId().toString(), dependeeRule.getBaseRuleId().toString(), destStateRes }, locales));
  	  sb.append(" ");
  		// The final message is the generic dependency text, a space, then the detail for the
  		// mismatch type. An unknown type leaves only the generic text.
  		switch (mismatchException.getType()) {
  		case RULE_TYPE_ORDER:
  			sb.append(resourceBundleUtil.getString("rules.ruleAction.workflowService.ruleDependencyCheck.incompatibleRuleType.fmt.txt", 
  					new String[] { dependeeRule.getBaseRuleId().toString(), dependerRule.getBaseRuleId().toString(), 
  					dependeeRule.getBaseRuleId().toString(), getLocalizedRuleType(dependeeRule, locales), dependerRule.getBaseRuleId().toString(), getLocalizedRuleType(dependerRule,locales) }, locales));
  			break;
  		case RULE_ORDER_TYPE:
  			sb.append(resourceBundleUtil.getString("rules.ruleAction.workflowService.ruleDependencyCheck.incompatibleOrderType.fmt.txt", 
  					new String[] { dependeeRule.getBaseRuleId().toString(), dependerRule.getBaseRuleId().toString(),
  					dependeeRule.getBaseRuleId().toString(), getLocalizedExecuationOrderType(dependeeRule, locales), dependerRule.getBaseRuleId().toString(), getLocalizedExecuationOrderType(dependerRule,locales) }, locales));
  			break;
  		case RULE_ORDER_PRTY:
  			sb.append(resourceBundleUtil.getString("rules.ruleAction.workflowService.ruleDependencyCheck.incompatibleOrderPriority.fmt.txt", 
  					new String[] {dependeeRule.getBaseRuleId().toString(), dependerRule.getBaseRuleId().toString(), 
  					dependeeRule.getBaseRuleId().toString(), getLocalizedExecuationOrderType(dependeeRule,locales), dependeeRule.getExecutionOrderPriority().toString(), 
  					dependerRule.getBaseRuleId().toString(), getLocalizedExecuationOrderType(dependerRule,locales), dependerRule.getExecutionOrderPriority().toString()},
  					locales));
  			break;
  		case MULTI_ORG_TYPE:
  			sb.append(resourceBundleUtil.getString("rules.ruleAction.workflowService.ruleDependencyCheck.incompatibleMultiOrg.fmt.txt",
  					new String[] {dependerRule.getBaseRuleId().toString(), dependerRule.getMultiOrgNode().getKey(), dependeeRule.getBaseRuleId().toString(), dependeeRule.getMultiOrgNode().getKey() }, locales));
  			break;
  		case COMPONENTS_TYPE:
  	    String dependeeStateRes = getLocalizedState(dependeeRule.getWorkflow(),locales);
  	    String dependerStateRes = getLocalizedState(dependerRule.getWorkflow(),locales);
  			sb.append(resourceBundleUtil.getString("rules.ruleAction.workflowService.ruleDependencyCheck.incompatibleComponent.fmt.txt", 
  					new String[] { dependeeRule.getBaseRuleId().toString(), dependeeStateRes, mismatchException.getMismatchedComponentType(), mismatchException.getRuleOfInterestComponentValues().toString(),
  					dependerRule.getBaseRuleId().toString(), dependerStateRes, 
  					mismatchException.getMismatchedComponentType(), mismatchException.getRuleInTargetComponentValues().toString() }, locales));
  			break;
  		default:
  			break;
  		}
  		throw new ServiceException(sb.toString());
  	}
	}

  /**
   * Verify that moving a ruleset from a given source to a destination will not omit any of its required components.
   */
  private void checkSourceForUnsatisfiedDependencies(Collection rules, Workflow targetWorkflow,Enumeration<Locale> locales) throws ServiceException	 
  {
  	// assume only one rule here
  	try {
  		getRuleRepositoryService().testSourceWorkflowForUnsatisfiedDependencies(rules,targetWorkflow);
  	}
  	catch (UnsatisfiedDependencyException e) {
  		// Only the first rule carried by the exception is reported.
  		List rulesThatWillBeMissed = e.getRules();
  		RuleItem rule = (RuleItem)rulesThatWillBeMissed.get(0);
  		List dependentRuleIds = e.getMissingPriors(rule);
    	// Only one rule will be returned in the collection
			StringBuffer ruleList = new StringBuffer();
			// If that rule has no missing priors listed, the exception is absorbed and the move
			// continues. Otherwise each missing rule is listed as base id and version, e.g.
			// "1042.3,1050.1".
			if (dependentRuleIds != null && dependentRuleIds.size() > 0) {
				Collection items = getRuleRepositoryService().getRuleItems(dependentRuleIds);
				Iterator it = items.iterator();
				while (it.hasNext()) {
					RuleItem ruleItem = (RuleItem)it.next();
					if (ruleList.length()>0) ruleList.append(",");
					ruleList.append(ruleItem.getBaseRuleId() + "." + ruleItem.getVersion());
				}
				String targetStateRes = getLocalizedState(targetWorkflow,locales);
				throw new ServiceException(new ResourceEntry("rules.ruleAction.workflowService.ruleNotMoved.fmt.txt",
						new String[]{rule.getBaseRuleId().toString(),targetStateRes,ruleList.toString()}));
			}
  	}
  }

	/**
	 * Handle the request to push to testing
	 */
	private WorkflowChangeResponse processToTesting(WorkflowChangeRequest request, Enumeration<Locale> locales,Long businessUnitId )
			throws RuleSyntaxException, ServiceException,OptimisticLockException {    
		WorkflowChangeResponseImpl resp = new WorkflowChangeResponseImpl(request);
		WorkflowChangeRequestImpl requestImpl = (WorkflowChangeRequestImpl)request;
		Workflow from = requestImpl.getSource();
		Workflow to = requestImpl.getDest();
    // allowed source states for to-testing moves
		if (from != Workflow.CODING && from != Workflow.TESTING) {
			String fromStateRes = getLocalizedState(from,locales);
			String toStateRes = getLocalizedState(to,locales);
			throw new ServiceException(new ResourceEntry("rules.ruleAction.workflowService.illegalStateTransition.fmt.txt",
					new String[] {fromStateRes,toStateRes}));
		}
		// The rule should be syntax and semantics checked prior to moving it to the next Workflow
		if (Workflow.TESTING ==  requestImpl.getDest() && Workflow.CODING.equals(requestImpl.getSource())) {
			compileRules(requestImpl,true);
		}
		List rules = null;
    try {
    	// we want the rules in the proper promote order, and consistency
    	rules = ruleRepositoryService.getRulesInPromotionOrder(requestImpl.getRules(),
    			(from==Workflow.TESTING ? Workflow.PRODUCTION : Workflow.TESTING ),businessUnitId);
    }
    catch (CircularDependencyException e) {
  		RuleItem rule = (RuleItem)e.getRules().get(0);
  		throwPrintableDependencyError(rule, null, e.getCircularDependencies(rule), to, true, locales);
  	}
    catch (UnsatisfiedDependencyException e) {
    	// unpack the missing priors of the unsatisfied rule and print them nicely
    	RuleItem rule = (RuleItem)e.getRules().get(0);
  		throwPrintableDependencyError(rule, e.getMissingPriors(rule), null, to, true, locales);
  	}
  	if (_isDebug) log.info("Rules in promotion order: " + rules);
  	// all the rules supposedly promote ok, but does the from ruleset have bad stuff internally
		if (Workflow.TESTING ==  requestImpl.getDest() && Workflow.TESTING.equals(requestImpl.getSource())) {
			checkTargetForBadDependencies(requestImpl.getRules(), Workflow.PRODUCTION,locales);
		} 
		else {
			checkTargetForBadDependencies(requestImpl.getRules(), requestImpl.getDest(),locales);
		}
		// Add system note
		Date timestamp = new Date();
		// holds the note code of the last processed rule
		int noteCode = 0;
		
		Iterator ruleIterator = rules.iterator();
		while (ruleIterator.hasNext()) {
			RuleItemImpl rule = (RuleItemImpl)ruleIterator.next();
			// Add a note the pending-approval state of this rule changes.
			// and test for the case where a request fails on account of already being requested
			// Otherwise will always reset the state to this note code.
			noteCode = SystemNoteCodes.TESTING.getCode();		
			// A rule already pending is refused so a second request cannot be stacked on it.
			// Setting the flag is what lets a reviewer act on the request later, and
			// processToProduction requires it for ordinary users.
			if (from == Workflow.TESTING) {
				if (Boolean.TRUE == rule.getPendingApproval()) {
					throw new ServiceException(new ResourceEntry("rules.ruleAction.workflowService.ruleBeenRequested.toProduction.fmt.txt",
							new String[] { rule.getName() }));
				}
				// add system note "was requested for move from testing to production"
				noteCode  = SystemNoteCodes.REQUESTED_PRODUCTION.getCode();
				// Setting this flag allows this rule to be approve or rejected within the 
				// View/Edit detail page.
				rule.setPendingApproval(Boolean.TRUE);
			}
			rule.setLastUpdateTimestamp(new Date());
			rule.setLastUpdateUser(this.getUser());
			rule.setWorkflow(Workflow.TESTING);				
			// go update the rule
			_dao.update("updateRuleWorkflow",rule);
			// The reference lists are rewritten because compileRules may have replaced them on the
			// rule object. Lookup lists and actions are written only when non-empty.
			_dao.updateMultiple("updateRuleDependencies", rule);
			_dao.updateMultiple("updateRuleUsedVariables", rule);
			_dao.updateMultiple("updateRuleUpdatedVariables", rule);
			if (rule.getUsedLookupLists()!=null && rule.getUsedLookupLists().size() > 0) {
				_dao.updateMultiple("updateRuleUsedLookupLists", rule);
			}
			if (rule.getUsedActions()!=null && rule.getUsedActions().size() > 0) {
				_dao.updateMultiple("updateRuleUsedActions", rule);
			}
			String expressionJson;
			try {
				expressionJson = rule.getExpressionJson();
			} catch (ExpressionException e) {
				throw new ServiceException(e.getLocalizedMessage(),e);
			}
			// A rule with expression JSON keeps its guided association; a rule without it has any
			// such association deleted.
			if (expressionJson!=null) {
				_dao.updateAssociations("updateGuidedRule", rule);
			} else {
				_dao.deleteMultiple("updateGuidedRule_delete", rule);
			}

			if (noteCode != SystemNoteCodes.NO_NOTE.getCode().intValue()) {
				noteHelper.addNote(rule,timestamp,noteCode,this.getUser(),requestImpl.getUserNote());
			}
			resp.addRule(rule);
		}
		// Mail goes out only for production requests. All rules share the source, so the last code
		// stands for the whole batch.
		if (noteCode == SystemNoteCodes.REQUESTED_PRODUCTION.getCode().intValue()) {
			List emailList = requestImpl.getToEmailAddress();
			if ( emailList != null && emailList.size() > 0 ){
				String newline = System.getProperty("line.separator");
				StringBuffer messageText = new StringBuffer();
				messageText.append(newline);
				messageText.append("The following rules have been requested for promote to production by : ");
				messageText.append(this.getUser()).append(newline);
				Iterator iter = resp.getRules().iterator();
				while (iter.hasNext()){
					RuleItem rule = (RuleItem) iter.next();
					messageText.append(rule.getName() + " ID:" + rule.getBaseRuleId()
										+ " Version: " + rule.getVersion());
				}
				messageText.append(newline);
				messageText.append("Comments:");
				messageText.append(newline);
				messageText.append(requestImpl.getUserNote());
				messageText.append(newline);
				
	      //notify a user(s) of the pending approval
				sendEmail(resp.getRules(), this.getUser(), requestImpl.getFromEmailAddress(),
                        requestImpl.getToEmailAddress(), "promote to production", 
					    requestImpl.getUserNote(), requestImpl.getSystemNote());
			}
		}
		return resp;
	}
	
	/**
	 * Syntax-check the rules, regenerating their reference lists. If the saved rule differs
	 * from the checked one, then save it to the database immediately.
	 * 
	 * @param requestImpl
	 * @param throwErrors If true, then give up compiling after first error
	 * @return Any string messages generated by the syntax compile process
	 * @throws ServiceException
	 */
	private List<String> compileRules(WorkflowChangeRequestImpl requestImpl, boolean throwErrors) throws ServiceException, RuleSyntaxException, OptimisticLockException {
	  // Collect reports about diffs here
		List<String> issueMessages = new ArrayList<String>();
		List<MultiOrgNode> multiOrgNodeList = _multiOrgService.getMultiOrgNodeList(MultiOrgService.MultiOrgFilter.WORKING_BU_USER_FILTER);
		List legalLookupListList = lookupListService.getRecognizedLookupListList();
		BusinessUnitItem businessUnit = _authorizationManager.getWorkingBusinessUnitItem();
		
		SasEditorServiceImpl.getStaticSelectorMaps(businessUnit.getBuId(),null);
		
    Iterator it = requestImpl.getRules().iterator();
		
		while (it.hasNext()) {
			// compile each rule with the rule syntax checker
			boolean resaveNeeded = false;
    	RuleItemImpl rule = (RuleItemImpl)it.next();
      // The 80-column check applies only when the property is exactly "1".
      RuleSyntaxChecker checker = new RuleSyntaxChecker(rule, "1".equals(rulesService.getProperty("rule_code_80_columns_ind")));
			
			// Need to pass this in to ensure the lookuplists are valid
			checker.setMultiOrgDictionary(multiOrgNodeList);
			checker.setLegalLookupListList(legalLookupListList);
			
      checker.check();
      if (_isDebug) log.info("Promotion syntax-check log:\n" + StringUtils.toString(checker.getLogLines(),"\n") + "\n" + rule);
      Integer errorCount = checker.getErrorCount();
      
			rule.setChecker(checker);
			
			// syntax issue should be standardized as much as rule name
			String ruleLabel = "Rule " + rule.getBaseRuleId() + "." + rule.getVersion() + " " + rule.getName() + ": ";
			
			// In collect mode a rule with errors gets its count and messages added, then skips the
			// resave checks below.
			if (errorCount.intValue() > 0) {
				String msg = ruleLabel + errorCount + " errors";
				if (throwErrors) {
					RuleSyntaxException rex = new RuleSyntaxException(rule," (" +msg + ")");
					rex.setErrorMessages(StringUtils.join(checker.getErrorMessages(),"\n"));
					throw(rex);
				}
				else {
					issueMessages.add(msg);
					issueMessages.addAll(Arrays.asList(checker.getErrorMessages()));
					continue;
				}
			}
			
			// resave if anything is out of place
			if (this.isDifferent("dependencies",rule.getRuleDependenciesAsIds(), checker.getPreRequisiteIds())) {
				issueMessages.add(ruleLabel + "Old vs new dependencies: " + rule.getRuleDependenciesAsIds() + " vs " + checker.getPreRequisiteIds());
				rule.setRuleDependenciesFromIds(checker.getPreRequisiteIds());
				resaveNeeded = true;
			}
			if (this.isDifferent("lookupLists",rule.getUsedLookupLists(), checker.getLookupListUsed())) {
				issueMessages.add(ruleLabel + "Old vs new lookupLists: " + rule.getUsedLookupLists() + " vs " + checker.getLookupListUsed());
				rule.setUsedLookupLists(checker.getLookupListUsed());
				resaveNeeded = true;
			}
			if (this.isDifferent("usedActions",rule.getUsedActions(), checker.getActionsUsed())) {
				issueMessages.add(ruleLabel + "Old vs new Actions" + rule.getUsedActions() + " vs " + checker.getActionsUsed());
				rule.setUsedActions(new ArrayList<>(checker.getActionsUsed()));
				resaveNeeded = true;
			}
			// Used and changed variable ids are stored together, so a difference in either
			// rewrites both as space-separated strings.
			if (this.isDifferent("usedvars ", checker.getUsedVariableIds(), rule.getUsedVariableIds())
					|| this.isDifferent("changedvars ", checker.getChangedVariableIds(), rule.getUpdatedVariableIds())) {
				issueMessages.add(ruleLabel + "Old vs new variable IDs: " + rule.getUsedVariableIds() + "+" + rule.getUpdatedVariableIds() + 
						" vs " + checker.getUsedVariableIds() + "+" + checker.getChangedVariableIds());
				String usedVariableIds = StringUtils.join(checker.getUsedVariableIds(), " ");
				String changedVariableIds = StringUtils.join(checker.getChangedVariableIds(), " ");
				rule.setUsedAndChangedVariables(usedVariableIds,changedVariableIds);
				resaveNeeded = true;
			}
			// primitive boolean
			if (checker.hasExitRemainingRules() != rule.getActionExitRules().booleanValue()) {
				issueMessages.add(ruleLabel + "Old vs new ActionExitRules: " + rule.getActionExitRules() + " vs " + checker.hasExitRemainingRules());
				Boolean exitRuleFlag = new Boolean(checker.hasExitRemainingRules());
			  rule.setActionExitRules(exitRuleFlag);
			  resaveNeeded = true;
			}
			// The corrected references are saved through the repository before the promotion steps
			// write the rule again.
			if (resaveNeeded) {
				ruleRepositoryService.saveItem(rule);
				issueMessages.add(ruleLabel + "Rule resaved");
			}
		}
    return issueMessages;
	}
	
	/**
	 * The default comparison is word by word.
	 */
	private boolean isDifferent(String label, Collection oldOne, Collection newOne) {
		return isDifferent(label,oldOne,newOne,true);
	}
	/**
	 * Check if two collections have the same set of a words
	 * @param label
	 * @param oldOne 
	 * @param newOne
	 * @param byWords If true, treat elements as lists of words. If false, treat elements as atomic
	 */
	private boolean isDifferent(String label, Collection oldOne, Collection newOne, boolean byWords) {
	  List oldList; 
	  List newList;
	  // separate the words ourselves
	  if (byWords) {
	  // In word mode the elements are joined with spaces and split again, so element boundaries
	  // and order do not matter: ["a b","c"] equals ["c","b","a"]. Duplicates still count:
	  // ["1","1"] differs from ["1"].
	  oldList = Arrays.asList(StringUtils.toString(oldOne," ").trim().split(" "));
	  newList = Arrays.asList(StringUtils.toString(newOne," ").trim().split(" "));
	  }
	  else {
		  // Atomic mode sorts the elements themselves, so they must be mutually comparable.
		  oldList = new ArrayList(oldOne);
		  newList = new ArrayList(newOne);
	  }
 	  Collections.sort(newList);
 	  Collections.sort(oldList);
	  String newStr = StringUtils.join(newList, "\n" );
	  String oldStr = StringUtils.join(oldList, "\n");
	  boolean isDifferent = ! newStr.equals( oldStr ); 
	  if (_isDebug) log.info(label + " different=" + isDifferent + ":\n" + newStr + "\nvs\n" + oldStr);
	  return isDifferent;
		}
	/**
	 * Handle the request to push to production
	 */
	private WorkflowChangeResponse processToProduction(WorkflowChangeRequest request, Enumeration<Locale> locales,Long businessUnitId) throws ServiceException,OptimisticLockException {
		WorkflowChangeResponseImpl resp = new WorkflowChangeResponseImpl(request);
		WorkflowChangeRequestImpl requestImpl = (WorkflowChangeRequestImpl)request;
		Workflow from = requestImpl.getSource();
		Workflow to = requestImpl.getDest();		

		if (from != Workflow.TESTING && from != Workflow.PRODUCTION) {
			String fromStateRes = getLocalizedState(from,locales);
			String toStateRes = getLocalizedState(to, locales);
			throw new ServiceException(new ResourceEntry("rules.ruleAction.workflowService.illegalStateTransition.fmt.txt",
					new String[] { fromStateRes, toStateRes} )); 
		}
		
		// disallow this rule in Production if its queue doesn't accept production rules
		QueueService queueService = (QueueService)AppRegistryFactory.getAppRegistry().getBean("queueService");
		Iterator ruleIterator = requestImpl.getRules().iterator();
		// This first pass only validates. Nothing is written until every rule has passed the
		// reviewer and queue checks.
		while (ruleIterator.hasNext()) {
			RuleItemImpl rule = (RuleItemImpl)ruleIterator.next();
			// Check the separation of duties - user that pushes the rules to production != submitter
			// Unless the user is a super-user/Promoter then we don't need to check.
			if ( _userAdminService ==null ) {
				_userAdminService = (UserAdminService) AppRegistryFactory.getAppRegistry().getBean("userAdminService");
			}
			List<User> pwaRuleEditors = _userAdminService.getUsersForPrivilege("PWARULE");
			
			String requestUser = this.getUser();
			boolean isPwaRuleEditor = false;
			for (User user : pwaRuleEditors) {
				if (user.getUsername().equals(requestUser)) {
					isPwaRuleEditor = true;
					break;
				}
			}
			
			// Separation-of-duty checks apply only to approvals coming from TESTING. Holders of
			// the PWARULE privilege skip them, and so do removal requests from PRODUCTION.
			if (!isPwaRuleEditor && from != Workflow.PRODUCTION) {
				// if (pendingApproval == false)
				if ( Boolean.FALSE == rule.getPendingApproval() ) {
					throw new ServiceException(new ResourceEntry("rules.ruleAction.workflowService.needProductionReview.txt")); 
				}
				// processToTesting set lastUpdateUser to the requester when it marked the rule
				// pending, so this keeps a reviewer from approving their own request. Trailing
				// spaces are ignored in the comparison.
				if (StringUtil.equalsIgnoreTrailingSpaces(requestUser,rule.getLastUpdateUser())) {
					throw new ServiceException(new ResourceEntry("rules.ruleAction.workflowService.cannotReviewOwnRequest.txt"));
				}
			}
			
			// Check if this rule is on a queue that is not OK for Production
			if ( rule.getQueueId()!=null ) {
				// A rule tied to a queue that does not accept production rules is refused, for
				// approvals and removal requests alike.
				Queue queue = queueService.getQueue(new Long(rule.getQueueId().intValue()));
		  	if ( !queue.isProductionRulesAccepted() ) {
		  		throw new ServiceException(new ResourceEntry("rules.ruleAction.workflowService.queueNotForPoductionRuleUse.fmt.txt",
		  				new String[] { rule.getBaseRuleId().toString(), Integer.toString( rule.getVersion().intValue() ) }));
		  	}
			}
		}

		// The ordered list is discarded; the call runs only to raise circular or unsatisfied
		// dependency errors before anything is written.
		try {
    	// we want the rules in the proper promote order, and consistency
    	ruleRepositoryService.getRulesInPromotionOrder(requestImpl.getRules(),Workflow.PRODUCTION,businessUnitId);
    }
    catch (CircularDependencyException e) {
    	// unpack the arguments of anyone involved in a circular dependency and print them nicely
  		RuleItem rule = (RuleItem)e.getRules().get(0);
  		throwPrintableDependencyError(rule, null, e.getCircularDependencies(rule), to, true,locales);
  	}
    catch (UnsatisfiedDependencyException e) {
    	// unpack the missing priors of the unsatisfied rule and print them nicely
    	RuleItem rule = (RuleItem)e.getRules().get(0);
  		throwPrintableDependencyError(rule, e.getMissingPriors(rule), null, to,true,locales);
  	}
    
		// delete request from production
	  if (Workflow.PRODUCTION ==  requestImpl.getDest() && Workflow.PRODUCTION.equals(requestImpl.getSource())) {
			checkSourceForUnsatisfiedDependencies(requestImpl.getRules(),Workflow.TRASH,locales);
		} 
		else { // coming from testing to production
			checkTargetForBadDependencies(requestImpl.getRules(),Workflow.PRODUCTION,locales);
		}
		
		// Add system note
		int noteCode = 0;
		
		// Iterate over rules again
		ruleIterator = requestImpl.getRules().iterator();
		while (ruleIterator.hasNext()) {
			RuleItemImpl rule = (RuleItemImpl)ruleIterator.next();
		
			// other versions of the rule already in PRODUCTION
			List blockingRules = getBlockingRules(rule, new Workflow[] {Workflow.PRODUCTION});
			
			RuleItemImpl blockingRule = null;
			// Should be only one
			if ( blockingRules.size() > 0 ) blockingRule = (RuleItemImpl)blockingRules.get(0);
			
			// Only the first other production version is archived, so that after this move the
			// base rule has a single version in PRODUCTION.
			if ( blockingRule != null ) {
				// Store off the archived rule to be shown in the response.
				RuleItemImpl archiveRule = archiveRule(blockingRule);
				resp.addBlockingRule(rule,archiveRule);
			}
			
			noteCode = SystemNoteCodes.APPROVED_PRODUCTION.getCode();
			
			// A removal request only flags the rule pending and keeps it in PRODUCTION. A second
			// request for a rule that is already pending is refused.
			if ( from == Workflow.PRODUCTION ) {
				//if TRUE (pending) then throw an exception and make no changes.
				if ( Boolean.TRUE == rule.getPendingApproval() ) {
					throw new ServiceException(new ResourceEntry("rules.ruleAction.workflowService.ruleBeenRequested.toDelete.fmt.txt",
								new String[] { rule.getName() }));
				} else { // set to TRUE (pending)
					//Add a note the pending-approval state of this rule changes.
					// and test for the case where a request fails on account of already being requested
					// Otherwise will always reset the state to this note code.
					noteCode  = SystemNoteCodes.REQUESTED_DEACTIVATED.getCode();
					// Setting this flag allows this rule to be approve or rejected within the 
					// View/Edit detail page.
					rule.setPendingApproval(Boolean.TRUE);
				}
			} else {
				// coming from testing, the request is approved
				rule.setPendingApproval(Boolean.FALSE);
			}

			Date timestamp = new Date();
			// Clearing the checkout leaves the production rule free for others.
			rule.setCheckoutUser(null);
			rule.setCheckoutTime(null);
			rule.setLastUpdateTimestamp(new Date());
			rule.setLastUpdateUser(this.getUser());
			rule.setWorkflow(Workflow.PRODUCTION);
			_dao.update("updateRuleWorkflow",rule);
			
			if ( noteCode != SystemNoteCodes.NO_NOTE.getCode().intValue() ) {
				noteHelper.addNote(rule,timestamp,noteCode,this.getUser(),requestImpl.getUserNote());
			}
			
			resp.addRule(rule);
		}
		
		//Only set when delete request is done.
		if (noteCode == SystemNoteCodes.REQUESTED_DEACTIVATED.getCode().intValue() ) {
			List emailList = requestImpl.getToEmailAddress();
			if ( emailList != null && emailList.size() > 0 ){
				String newline = System.getProperty("line.separator");
				StringBuffer messageText = new StringBuffer();
				messageText.append(newline);
				messageText.append("The following rules have been requested for delete by : ");
				messageText.append(this.getUser()).append(newline);
				Iterator iter = resp.getRules().iterator();
				while (iter.hasNext()){
					RuleItem rule = (RuleItem) iter.next();
					messageText.append(rule.getName() + " ID:" + rule.getBaseRuleId()
										+ " Version: " + rule.getVersion());
				}
				messageText.append(newline);
				messageText.append("Comments:");
				messageText.append(newline);
				messageText.append(requestImpl.getUserNote());
				messageText.append(newline);
				
	      //notify a user(s) of the pending approval
				sendEmail(resp.getRules(), this.getUser(), requestImpl.getFromEmailAddress(),
                 			requestImpl.getToEmailAddress(), "delete", requestImpl.getUserNote(), requestImpl.getSystemNote());
			}
		}
		return resp;
	}
	
	/**
	 * Move the given rules to the Trash.
	 * 
	 * @param request
	 * @param locales
	 * @param businessUnitId
	 * @return
	 * @throws ServiceException
	 * @throws OptimisticLockException
	 */
	private WorkflowChangeResponse processToTrash(WorkflowChangeRequest request, Enumeration<Locale> locales,Long businessUnitId) throws ServiceException,OptimisticLockException {
		WorkflowChangeResponseImpl resp = new WorkflowChangeResponseImpl(request);
		WorkflowChangeRequestImpl requestImpl = (WorkflowChangeRequestImpl)request;
		Workflow from = requestImpl.getSource();
		requestImpl.getDest();
		
		//Only check the rules being promoted, enough to disallow
		if ( from == Workflow.PRODUCTION ) {
			checkSourceForUnsatisfiedDependencies(requestImpl.getRules(),Workflow.TRASH,locales);
		}
		
		// keep track of needs to update rule states, and update the engine at end of method
		boolean refreshEngineState = false;
		// Iterate over all the rules to push
		Collection<RuleItemImpl> rules = requestImpl.getRules();
		for (RuleItemImpl rule : rules) {
					
			String requestUser = this.getUser();
			//List of rules to prevent the same rules from having multiple versions in the same workflow.
			List blockingRules = getBlockingRules(rule,new Workflow[] {Workflow.TRASH});
			
			RuleItemImpl blockingRule = null;
			// for rules moving to trash, there never should be more than one
			if ( !blockingRules.isEmpty() ) blockingRule = (RuleItemImpl)blockingRules.get(0);
			
			//If there is a rule that blocks this rule then move it to archive.
			if ( blockingRule != null ) {
				// putting everything from Trash to Archive
				// If there is a blocking rule then Archive the rule in Trash.
				RuleItemImpl archivedRule = archiveRule(blockingRule);
				resp.addBlockingRule(rule, archivedRule);
			}			
			
			int noteCode= SystemNoteCodes.TRASH.getCode();
					
			Date timestamp = new Date();
			rule.setCheckoutUser(null);
			rule.setCheckoutTime(null);
			rule.setLastUpdateTimestamp(new Date());
			rule.setLastUpdateUser(requestUser);
			rule.setPendingApproval(Boolean.FALSE);
			rule.setWorkflow(Workflow.TRASH);
			// Any rule not already disabled is disabled. The engine status is refreshed afterwards
			// only if some rule was ACTIVE.
			if (!rule.getOperationalState().equals(IRule.OperationalState.EXECUTION_DISABLED.getValue()) ) {
        if (rule.getOperationalState().equals(IRule.OperationalState.ACTIVE.getValue()) ) {
        	refreshEngineState = true;
        }
        rule.setOperationalState(IRule.OperationalState.EXECUTION_DISABLED.getValue());
        rulesService.updateOperationalState(rule);
      }
			HashMap params = new HashMap();
	    params.put("ruleId", rule.getId());
			// Fired-slot rows are removed before the workflow update, as in archiveRule.
			_dao.updateMultiple("acquireRuleFiredSlot_delete",params);
			_dao.update("updateRuleWorkflow",rule);
			
			if (noteCode != SystemNoteCodes.NO_NOTE.getCode().intValue()) {
				noteHelper.addNote(rule,timestamp,noteCode, this.getUser(), requestImpl.getUserNote());
			}
			
			resp.addRule(rule);
		}
    if (refreshEngineState) {
    	rulesService.updateLiveRulesStatus(rules);
    }
		return resp;
	}

	
	public WorkflowChangeResponse processRequest(WorkflowChangeRequest request, boolean execute, Enumeration<Locale> locales,Long businessUnitId, String noteText) throws RuleSyntaxException, ServiceException,OptimisticLockException
  {
		if (_isDebug) log.info("In processRequest: " + request + " " + execute);
		// and now for the main switch statement
		WorkflowChangeRequestImpl requestImpl = (WorkflowChangeRequestImpl)request;
    // Dispatch is on the destination only. ARCHIVE and any other state are rejected here; rules
    // reach ARCHIVE through archiveRule.
    if (requestImpl.getDest() == Workflow.CODING) {
    	return processToCoding(request, locales, businessUnitId,noteText);
    }
    else if (requestImpl.getDest() == Workflow.TESTING){
   		return processToTesting(request, locales, businessUnitId);
    }
    else if (requestImpl.getDest() == Workflow.PRODUCTION){
     	return processToProduction(request, locales, businessUnitId);
    }
    else if (requestImpl.getDest() == Workflow.TRASH) {
    	return processToTrash(request, locales, businessUnitId);
    }
    else {
      throw new ServiceException(new ResourceEntry("rules.ruleAction.workflowService.illegalState.fmt.txt",
      		new String[] {requestImpl.getDest().getState() }));
    }
  }

	/**
	 * Entry point that handles requesting promotion to prod
	 * Request is to promote a ruleset to prod, and this has to check that the ruleset will make it
	 */
  public WorkflowChangeResponse requestApproval(WorkflowChangeRequest req, Workflow srcWorkflow, Enumeration<Locale> locales, Long businessUnitId) throws ServiceException, OptimisticLockException {
  	WorkflowChangeResponse resp = null;
  	// A TESTING source becomes a production request and a PRODUCTION source a removal request. Any
  	// other source returns null without doing anything.
  	if ( srcWorkflow.equals(Workflow.TESTING) ) {
  		//request made to move a rule from testing to production
  		resp = processToTesting(req,locales,businessUnitId);
  	}
  	else if ( srcWorkflow.equals(Workflow.PRODUCTION) ) {
  		//request made to Delete a rule from the production database
    	resp = processToProduction(req,locales,businessUnitId);
  	}
  	return resp;
  }

	/**
	 * Clones the supplied rule and creates a new version in coding.
	 */
	public WorkflowChangeResponse createVersion(RuleItem rule, Enumeration<Locale> locales, Long businessUnitId,String noteText) throws ServiceException,OptimisticLockException { 
		Workflow src = rule.getWorkflow();
		// Only rules in PRODUCTION, TRASH or ARCHIVE can be copied back to CODING;
		// getChangeRequest then confirms the transition.
		if (src == Workflow.TESTING || src == Workflow.CODING) {
			throw new ServiceException(new ResourceEntry("rules.ruleAction.workflowService.noNewVersionInCodingOrTesting.txt"));
		}
		
		WorkflowChangeRequest req = getChangeRequest(rule.getWorkflow(),Workflow.CODING,locales);
		req.addRule(rule);
		return processToCoding(req,locales, businessUnitId,noteText);
	}
	
	/**
	 * Given a base rule id, computes the next available rule version.
	 *
	 * @param baseRuleId
	 * @return
	 */
	private int getNextRuleVersion(Integer baseRuleId){
		Integer version =(Integer)_dao.get("getLastRuleVersion", baseRuleId, Integer.class);
		// One past the highest existing version, or 1 for a base rule with none; versions 1 to 3
		// give 4.
		return version!=null ? version.intValue()+1 : 1;
	}

	/**
	 * Creates a new version of the given rule
	 */
	private RuleItemImpl createNewVersion(RuleItemImpl ruleImpl, Long businessUnitId) throws ServiceException {

		// The clone is a new row in CODING, checked out to the current user. createRule runs
		// before the slot and association writes so the clone has an id for them.
		RuleItemImpl clone = new RuleItemImpl();
			

		// copy over attributes from base rule
		copyAttributes(ruleImpl,clone);

		// Get next version
		clone.setVersion(getNextRuleVersion(ruleImpl.getBaseRuleId()));
		// A fresh row starts at lock version 0 and with no id, so createRule assigns one.
		clone.setLockVersion(new Short(Short.parseShort("0")));
		clone.setId(null);
		
		// override values
		Date timestamp = new Date();
		clone.setLastUpdateTimestamp(timestamp);				
		clone.setLastUpdateUser(this.getUser());
		clone.setCreateUser(this.getUser());
		clone.setCreateTimestamp(timestamp);
		clone.setCheckoutTime(timestamp);
		clone.setCheckoutUser(this.getUser());
		// The clone has never been deployed.
		clone.setDateDeployed(null);
		clone.setWorkflow(Workflow.CODING);
		clone.setPendingApproval(Boolean.FALSE);
		clone.setBusinessUnitId(businessUnitId);
		// override from base rule
		clone.setOperationalTimeLimit(ruleImpl.getOperationalTimeLimit());
				
		_dao.create("createRule", clone);
		
		// Acquire firing slots for rule
    getRuleRepositoryService().acquireRuleSlots(clone);
    
    // Persist the multiorg categories of the new rule
		_dao.updateMultiple("updateRuleMultiOrgs", clone);
		
		// persist rule dependency components
		List deps = clone.getRuleDependencyList();
		// The association lists built by copyAttributes are written only when non-empty.
		if (deps != null && deps.size() > 0) {
			_dao.updateMultiple("updateRuleDependencies", clone);
		}        
		// and now rule variables
		List vars = clone.getUsedVariableList();
		if (vars != null && vars.size() > 0) {
			_dao.updateMultiple("updateRuleUsedVariables", clone);
		}	              
		List updatedVars = clone.getUpdatedVariableList();
		if (updatedVars !=null && updatedVars.size() > 0 ) {
			_dao.updateMultiple("updateRuleUpdatedVariables", clone);
		}
		
    // Store off the LookupLists used
    List<Integer> lookupListUsed = clone.getUsedLookupLists(); 
		if (lookupListUsed!=null && lookupListUsed.size() > 0 ) {
	    _dao.updateMultiple("updateRuleUsedLookupLists", clone);        
		}

		if (clone.getUsedActions()!=null && clone.getUsedActions().size() > 0 ) {
			_dao.updateMultiple("updateRuleUsedActions", clone);        
			}
			
		String expressionJson;
		try {
			expressionJson = clone.getExpressionJson();
		} catch (ExpressionException e) {
			throw new ServiceException(e.getLocalizedMessage(),e);
		}
		if (expressionJson!=null) {
			_dao.updateAssociations("updateGuidedRule", clone);
		} else {
			_dao.deleteMultiple("updateGuidedRule_delete", clone);
		}
		
		return clone;
	}
	
	/**
	 * Copy core shallow-cloneable attributes from one rule to another.
	 * 
	 * @param src
	 * @param dest
	 * @throws ServiceException
	 */
	private void copyAttributes(RuleItemImpl src, RuleItemImpl dest)  throws ServiceException {
		  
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
		
		// Add rule dependency IDs
		
		Date date = new Date();

		// Dependencies are rebuilt as new objects carrying only the prior's base rule id and a new
		// timestamp.
		Set ruleDependencies = src.getRuleDependencies();
		List destDep = new ArrayList();
		if (ruleDependencies!= null) {			
			Iterator iter = ruleDependencies.iterator();
			while (iter.hasNext()) {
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
		
		// get used variables
		Set usedVars = src.getUsedVariables();
		// Variables are rebuilt the same way and stamped with the current user.
		List destVars = new ArrayList();
		if (usedVars != null ) {
			Iterator iter = usedVars.iterator();
			while (iter.hasNext()) {
				RuleVariable obj = (RuleVariable) iter.next();
				RuleVariableImpl var = new RuleVariableImpl();
				var.setVariableId(obj.getVariableId());
				var.setUpdateInd(obj.getUpdateInd());
				var.setCreateTimestamp(date);
				var.setCreateUser(this.getUser());
				destVars.add(var);
			}
		}
		dest.setUsedVariableList(destVars);
				
		// get used lookuplists
		dest.setUsedLookupLists(src.getUsedLookupLists());
		// Actions are copied into a new list, so the source's actions collection must not be null.
		dest.setUsedActions(new ArrayList<>(src.getUsedActions()));
		dest.setGuidedRule(src.isGuidedRule());
		dest.setRuleExpressions(src.getRuleExpressions());
	}

	/**
	 * Return set of rules that may "block" this rule from being pushed to the
	 * next Workflow level. For example, if the user is pushing a TESTING rule to
	 * production, then a PRODUCTION rule with the same base rule id would block
	 * this move as two copies of the rule are not allowed in the same Workflow level.
	 * 
	 * @param rule the rule to check
	 * @param blockingWorkflows the workflows to look in
	 * @return the rules that block this one.
	 */
	private List<RuleItemImpl> getBlockingRules(RuleItemImpl rule , Workflow[] blockingWorkflows) throws ServiceException {
		
		// Calls with a RuleItemImpl bind to this overload; the public one below runs the same
		// query for any RuleItem.
		Map params = new HashMap();
		params.put("workflows",Arrays.asList(blockingWorkflows));
		params.put("baseRuleId",rule.getBaseRuleId());
		params.put("ruleId", rule.getId());

		List<RuleItemImpl> blockingRules = _dao.getAll("getOtherRuleVersions",params,RuleItemImpl.class);
		
		return blockingRules;
	}

	/**
	 * Move the given rule to archive.
	 * @param rule
	 * @return
	 */
	 private RuleItemImpl archiveRule(RuleItemImpl rule) throws ServiceException {
	  // A null rule is returned unchanged and nothing is written.
	  if (rule!=null) {
		   Date timestamp = new Date();
		   // Only the workflow changes here; operational state is left as it is.
		   rule.setWorkflow(Workflow.ARCHIVE);
		   // put in archive
		   HashMap params = new HashMap();
		   params.put("ruleId", rule.getId());
		   // Fired-slot rows for the rule are removed together with the move, as processToTrash
		   // also does.
		   _dao.deleteMultiple("acquireRuleFiredSlot_delete",params);
		   _dao.update("updateRuleWorkflow",rule);
			
		   noteHelper.addNote(rule,timestamp,SystemNoteCodes.ARCHIVED.getCode(), this.getUser(), null);
	   }
	   return rule;
	 }
	
	/**
	 * sendEmail
	 *
	 * @param rules
	 * @param user
	 */
	private void sendEmail(List rules, String user, String fromEmailAddress, List emailList, String action, String userNotes, String systemNotes){
		// A blank sender falls back to the configured default address. If that is missing too, the
		// mail is skipped.
		if (StringUtil.isEmptyIgnoreSpace(fromEmailAddress)) {
			fromEmailAddress = getDefaultFromEmailAddress();
		}
		if(ListUtil.isEmpty(rules) || 
		   ListUtil.isEmpty(emailList) || 
		   StringUtil.isEmptyIgnoreSpace(fromEmailAddress)){
			if (_isDebug) log.debug("Email is not being sent.  One or more of the required fields is empty:  rules, fromEmailAddress, emailList");
		} else {
			// Any failure is only logged, so a workflow change already written stands even when
			// the mail cannot be sent.
			try {
				if (_isDebug) log.debug("Sending email message for review");
                
				EmailMessage emailMessage = (EmailMessage) AppRegistryFactory.getAppRegistry().getBean("emailMessage");
                
				emailMessage.setFrom(fromEmailAddress);
				emailMessage.setTo(emailList);
				emailMessage.setSubject("Rule Request Review");

				
				Boolean displayBanner = Boolean.FALSE;
				String bannerBackgroundImage = "common/images/BannerBackground.gif";
				String sasFraudImage = "common/images/sasFraudMgmtForCards.gif";
				ClassLoader ctx = Thread.currentThread().getContextClassLoader();
				// The banner is shown only when both images are on the class path.
				if (ctx.getResource(bannerBackgroundImage) != null &&
					ctx.getResource(sasFraudImage) != null){
					displayBanner = Boolean.TRUE;
					emailMessage.addResource("bannerBackground", bannerBackgroundImage);
					emailMessage.addResource("sasFraudMgmtForCards", sasFraudImage);
				}
				
				//add the map to the model object.
                Map templateModel = new HashMap();
                SimpleDateFormat dateFormatter = new SimpleDateFormat(rulesService.getProperty("webapp.date.time.format"));
                // The timestamp is rendered in GMT with the configured pattern.
                dateFormatter.setTimeZone(DateUtil.GMT_TIMEZONE);
                templateModel.put("date", dateFormatter.format(new Date()));
                templateModel.put("user", user); //the user who sent the request
                
                templateModel.put("rules", rules);
                templateModel.put("action", action);
                templateModel.put("userNotes", userNotes);
                templateModel.put("systemNotes", systemNotes);
                templateModel.put("displayBanner", displayBanner);
                
				emailMessage.setHTML(true);
				emailMessage.setTemplateLocation(HTML_EMAIL_TEMPLATE);
                emailMessage.setTemplateModel(templateModel);
                emailMessage.send();
			} catch (Exception ex) {
				if (log.isErrorEnabled()) {
					log.error(ex.getMessage());
				}
			}
		}
	}
	
    /**
	 * Method returns the default from email address, if one exists.
	*/
	private String getDefaultFromEmailAddress() {
		// A lookup failure yields null, which makes sendEmail skip the mail.
		try
		{
			return rulesService.getProperty("default_admin_email_id");
		}
		catch (ServiceException e)
		{
		}
		return null;
		
	}


	/**
	 * @return the RuleRepositoryService
	 */
	public final RuleRepositoryService getRuleRepositoryService() {
		return this.ruleRepositoryService;
	}

	public final void setRulesService(RulesService rulesService) {
		this.rulesService = rulesService;
	}
    
	public final RulesService getRulesService() {
		return rulesService;
	}
	
	public final void setLookupListService(LookupListService lookupListService) {
		this.lookupListService = lookupListService;
	}
    
	public final LookupListService getLookupListService() {
		return lookupListService;
	}

    /**
     * @param repositoryService the RuleRepositoryService to set
     */
    public final void setRuleRepositoryService (RuleRepositoryService repositoryService) {
        this.ruleRepositoryService = repositoryService;
    }

	/**
	 * @return the NoteHelper
	 */
	public final NoteHelper getNoteHelper() {
		return this.noteHelper;
	}

    /**
     * @param noteHelper the NoteHelper to set
     */
    public final void setNoteHelper(NoteHelper noteHelper) {
        this.noteHelper = noteHelper;
    }

	
	public WorkflowChangeResponse updateStateWithOptimisticCheck(Map<Integer,Short> inputRules, WorkflowDetail details, Enumeration<Locale> locales, Long businessUnitId, String noteText)
		throws ApplicationException {
		
		// inputRules maps each rule id to the lock version the caller last saw.
		List<Integer> ruleIds = new ArrayList(inputRules.keySet());
        
		List<RuleItem> ruleItems = ruleRepositoryService.getRuleItems(ruleIds);
		
		// If none of the rules is found in the repository then throw and exit.
		if ( ruleItems.isEmpty() ) {
			throw new ApplicationException(new ResourceEntry("rules.appException.ruleActions.ruleIDMissing.txt"));
		}
        
		// Compare the lock versions supplied by the caller with the stored ones
		Iterator<RuleItem> iter = ruleItems.iterator();
		while ( iter.hasNext() ) {
			RuleItem rule = iter.next();
		    Short inputRuleLockVersion  =  inputRules.get(rule.getId());
		    // A null lock version skips the check for that rule. Any mismatch fails the whole
		    // request before anything changes.
		    if(inputRuleLockVersion !=null && inputRuleLockVersion.shortValue() != rule.getLockVersion().shortValue()) {
					String[] args = new String[] { rule.getBaseRuleId().toString(), Integer.toString(rule.getVersion()) };
					throw new OptimisticLockException(new ResourceEntry("rules.OptimisticLockException.ruleAction.fmt.txt",
							args));
		    }
		}
		Workflow srcWorkflow = details.getSourceWorkflow();
		// Without an explicit source, the first rule's current state is used for the whole batch.
		srcWorkflow = (srcWorkflow == null) ? ruleItems.get(0).getWorkflow() : srcWorkflow;
        
		Workflow destWorkflow = details.getDestinationWorkflow();
        
		WorkflowChangeResponse response =  null;
        
		// The transition is validated against workflowMap before any rules are added.
		WorkflowChangeRequest changeRequest = getChangeRequest(srcWorkflow, destWorkflow,locales);
		changeRequest.addRules(ruleItems);
        
		changeRequest.setFromEmailAddress(details.getFromEmailAddress());
		changeRequest.setToEmailAddress(details.getToEmailAddress());
        
		changeRequest.setUserNote(details.getUserNotes());
		// The same-state moves TESTING to TESTING and PRODUCTION to PRODUCTION are requests rather
		// than moves. The first asks for promotion to production and the second asks for removal
		// from production, and both go through requestApproval. Every other pair, such as TESTING
		// to PRODUCTION (an approval) or CODING to TESTING, is carried out directly by
		// processRequest. Because && binds tighter than ||, a source that differs from the
		// destination always takes this first branch.
		if (!destWorkflow.equals(Workflow.TESTING) && !destWorkflow.equals(Workflow.PRODUCTION) || !srcWorkflow.equals(destWorkflow)) {
			response = processRequest(changeRequest, true ,locales,businessUnitId,noteText);
		}
		else {
			changeRequest.setSystemNote("To view the rules visit the SAS Fraud Management application");
	        response = requestApproval(changeRequest, srcWorkflow, locales, businessUnitId);
		}
		if (log.isDebugEnabled()) {
			log.debug("Response from rule transition request: " + response);
		}
		
		return response;
	}
	
	/**
	 * Return set of rules that may "block" this rule from being pushed to the
	 * next Workflow level. For example, if the user is pushing a TESTING rule to
	 * production, then a PRODUCTION rule with the same base rule id would block
	 * this move as two copies of the rule are not allowed in the same Workflow level.
	 * 
	 * @param rule the rule to check
	 * @param blockingWorkflows the workflows to look in
	 * @return the rules that block this one.
	 */
	public List<RuleItemImpl> getBlockingRules(RuleItem rule , Workflow[] blockingWorkflows) 
			throws ServiceException {
		Map params = new HashMap();
		params.put("workflows",Arrays.asList(blockingWorkflows));
		params.put("baseRuleId",rule.getBaseRuleId());
		params.put("ruleId", rule.getId());

		List<RuleItemImpl> blockingRules = _dao.getAll("getOtherRuleVersions",params,RuleItemImpl.class);
		
		return blockingRules;
	}
	
	/**
	 * Move a rule to the trash directly instead of going through coding steps. 
	 *
	 * @param rule
	 * @param businessUnitId
	 * @return
	 * @throws ServiceException
	 */
	public RuleItemImpl updateStateToTrash(RuleItemImpl rule, Long businessUnitId) throws ServiceException,OptimisticLockException {
		// Direct move. Unlike processToTrash it runs no dependency or blocking checks and leaves
		// operational state alone; the note text comes from a fixed resource.
		int noteCode = SystemNoteCodes.TRASH.getCode();
    Date timestamp = new Date();
    rule.setCheckoutUser(null);
    rule.setCheckoutTime(null);
    rule.setLastUpdateTimestamp(new Date());
    rule.setLastUpdateUser(_authorizationManager.getUsername());
    rule.setPendingApproval(Boolean.FALSE);
    rule.setWorkflow(Workflow.TRASH);
    HashMap params = new HashMap();
    params.put("ruleId", rule.getId());
    _dao.updateMultiple("acquireRuleFiredSlot_delete",params);
    _dao.update("updateRuleWorkflow",rule);
    
    if (noteCode != SystemNoteCodes.NO_NOTE.getCode().intValue()) {
      noteHelper.addNote(rule,timestamp,noteCode, _authorizationManager.getUsername(),resourceBundleUtil.getString("fcm.models.moveToTrashNote.txt"));
    } 
    return rule;
	}
}
