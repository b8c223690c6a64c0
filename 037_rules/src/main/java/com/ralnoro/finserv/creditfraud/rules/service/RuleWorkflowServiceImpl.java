/*
 * Moves rules between workflow states (Coding, Testing, Production, Deactivated, Trash, Archive)
 * and persists each change. processRequest picks a processTo* method by the destination state.
 * Each of these checks the source state and runs dependency checks through the repository service.
 * It then updates every rule through _dao, records a note through noteHelper and collects the
 * rules in a WorkflowChangeResponse. Promotion to Testing first syntax-checks the rules and
 * resaves recalculated metadata. Approval steps set a pending-approval flag that a different user,
 * or a user with a named privilege, must act on. Other versions of the same base rule already in
 * the target state are archived, and leaving a non-Testing state for Coding clones the rule as a
 * new version.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ObjectUtil;
import com.ralnoro.finserv.common.util.ResourceFactory;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.util.StringUtils;
import com.ralnoro.finserv.creditfraud.common.domain.Transaction;
import com.ralnoro.finserv.creditfraud.common.persistence.Key;
import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.common.util.EmailMessage;
import com.ralnoro.finserv.creditfraud.common.util.ListUtil;
import com.ralnoro.finserv.creditfraud.fcm.domain.User;
import com.ralnoro.finserv.creditfraud.fcm.service.UserAdminService;
import com.ralnoro.finserv.creditfraud.rules.CircularDependencyException;
import com.ralnoro.finserv.creditfraud.rules.MismatchedAttributeDependencyException;
import com.ralnoro.finserv.creditfraud.rules.RuleSyntaxException;
import com.ralnoro.finserv.creditfraud.rules.UnsatisfiedDependencyException;
import com.ralnoro.finserv.creditfraud.rules.domain.Component;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Persistence goes through the inherited _dao and identity through the inherited getUser(); the
 * service references must be injected through the setters below before any request is processed.
 */
public class RuleWorkflowServiceImpl extends RulesBaseServiceImpl implements RuleWorkflowService, SystemNoteCodes
{
  /**
   * Classpath location of the template that sendEmail renders for approval-request notifications.
   */
  private static final String HTML_EMAIL_TEMPLATE = "com/ralnoro/finserv/creditfraud/rules/rule-request-approval-htmlEmail-template.vm";

  private RuleRepositoryService ruleRepositoryService;
  private NoteHelper    noteHelper;
  private RulesService  rulesService;
  /**
   * Keyed by destination state; each value is the array of source states allowed to move there. It
   * is static, filled once by the initializer below and shared by every instance; getChangeRequest
   * is its only reader.
   */
  private static Map    workflowMap = new HashMap();
  /**
   * Not injected; processToProduction and processToDeactivated fetch it lazily from the
   * application registry on first use.
   */
  private UserAdminService _userAdminService;
  private final Log log         = LogFactory.getLog( getClass().getName() );

  /**
   * Evaluated once when the instance is built, so later log-level changes are not seen; messages
   * guarded by it are written at info level.
   */
  private boolean _isDebug = log.isDebugEnabled();

  static
  {
    // Coding accepts a rule from Testing (sent back for edits) and from Production, Deactivated,
    // Trash or Archive (a new version is cloned). There is no Archive key, so archiving never
    // arrives as a request; archiveRule does it internally.
    workflowMap.put( Workflow.CODING, 
                       new Workflow[] { Workflow.TESTING, Workflow.PRODUCTION, Workflow.DEACTIVATED, Workflow.TRASH, Workflow.ARCHIVE } );

    // Testing to Testing is the request for approval to Production, handled in processToTesting.
    workflowMap.put( Workflow.TESTING, new Workflow[] { Workflow.CODING, Workflow.TESTING } );

    // Production to Production is the request for approval to deactivate, handled in
    // processToProduction.
    workflowMap.put( Workflow.PRODUCTION, new Workflow[] { Workflow.TESTING, Workflow.PRODUCTION } );

    workflowMap.put( Workflow.DEACTIVATED, new Workflow[] { Workflow.PRODUCTION } );

    workflowMap.put( Workflow.TRASH, new Workflow[] { Workflow.CODING, Workflow.DEACTIVATED } );
  }
  
  /**
   * Validates the pair against workflowMap before building the request object. For example,
   * (PRODUCTION, TESTING) is accepted because TESTING's array lists PRODUCTION, while (CODING,
   * PRODUCTION) fails with an unchecked IllegalArgumentException rather than a ServiceException.
   */
  public WorkflowChangeRequest getChangeRequest( Workflow source, Workflow dest ) throws ServiceException
  {
    if ( !ObjectUtil.contains( ( Object[] ) workflowMap.get( dest ), source ) )
    {
      throw new IllegalArgumentException( "Invalid source / dest workflow request parameters: " + "source=" + source + " dest=" + dest );
    }

    return new WorkflowChangeRequestImpl( source, dest );
  }

  private WorkflowChangeResponse processToCoding( WorkflowChangeRequest request ) throws ServiceException,
                                                                                 OptimisticLockException
  {
    // Source/Target state combinations:
    // Testing --> Coding : retrieves the existing rule and moves it back to
    // coding
    // Production --> Coding: creates a new version of the rule

    WorkflowChangeResponseImpl resp = new WorkflowChangeResponseImpl( request );
    // Every processTo* method casts to the Impl class, so requests must come from getChangeRequest
    // or otherwise be WorkflowChangeRequestImpl instances.
    WorkflowChangeRequestImpl requestImpl = ( WorkflowChangeRequestImpl ) request;

    Workflow from = requestImpl.getSource();

    // createVersion rejects Coding earlier; this guards direct calls through processRequest.
    if ( from == Workflow.CODING )
    {
      throw new ServiceException( " A new version of a rule cannot be created when it is in Coding" );
    }

    // Moving a tested rule back to Coding takes it out of Testing. The check fails if another rule
    // that needs it would be left unsatisfied.
    if ( from == Workflow.TESTING )
    {
      // Warning: this is a just a heuristic - not a guarantee that pushing the rule now will be ok
      // but unless there is a pre-existing coding version of this rule it is very likely that the rule can be pushed
      checkSourceForUnsatisfiedDependencies(requestImpl.getRules(), Workflow.CODING);
    }

    Iterator ruleIterator = requestImpl.getRules().iterator();

    while ( ruleIterator.hasNext() )
    {
      RuleItemImpl rule = ( RuleItemImpl ) ruleIterator.next();

      // Another version of the same base rule already in Coding or Testing blocks the whole
      // request, which keeps at most one editable version per base rule. Rules handled before the
      // failing one in this loop have already been written.
      List blockingRules = getBlockingRules( rule, new Workflow[] { Workflow.CODING, Workflow.TESTING } );
      // at most one blocking rule
      RuleItemImpl blockingRule = null;
      if ( blockingRules.size() > 0 ) blockingRule = ( RuleItemImpl ) blockingRules.get( 0 );

      if ( blockingRule != null )
      {
        throw new ServiceException( "This request cannot be processed because a version of rule '" + rule.getName()
            + "' already exists in " + blockingRule.getWorkflowState() );

      }

      // The version is captured before createNewVersion replaces rule, so the default note cites
      // the version the new one was made from. For example, cloning version 4 into version 5
      // produces a note formatted with 4.
      int noteCode = 10;
      int ruleVersion = rule.getVersion();
      Date timestamp = new Date();

      // A Testing rule keeps its id and version and only changes state; any other source produces
      // a new row through createNewVersion.
      if ( from == Workflow.TESTING )
      {
        // Tested rule can be restored to coding, repeated versions of restore
        // operation are not disallowed
        rule.setWorkflow( Workflow.CODING );
        // Clears any pending approval request made while the rule was in Testing, since a Coding
        // rule cannot be awaiting promotion.
        rule.setPendingApproval( Boolean.FALSE );
        rule.setLastUpdateTimestamp( timestamp );
        rule.setLastUpdateUser( getUser() );
        _dao.update( "updateRuleWorkflow", rule );
      }
      else
      {
        // From here on, rule refers to the clone, so the note and the response carry the new
        // version rather than the source rule.
        rule = createNewVersion( rule );
        noteCode = 7;

      }

      // noteCode is 10 or 7 on every path here, so a note is always written.
      if ( noteCode != 0 )
      {
        String noteMessage = null;

        // A note typed by the user wins; otherwise the resource text "createVersionNote" is
        // formatted with the original version number.
        if ( requestImpl.getUserNote() != null )
        {
          noteMessage = requestImpl.getUserNote();
        }
        else
        {
          noteMessage = ResourceFactory.getFormattedString( this.getClass(),
                                                            "createVersionNote",
                                                            new Integer( ruleVersion ) );
        }

        // addNote returns the rule object to use afterwards, and that object is what gets added to
        // the response.
        rule = ( RuleItemImpl ) noteHelper.addNote( rule, timestamp, noteCode, this.getUser(), noteMessage );
      }

      resp.addRule( rule );
    }

    return resp;
  }

  /**
   * Turns a missing-prior list or a circular path into a readable ServiceException. It throws
   * whenever either argument is non-null and returns quietly when both are null; callers pass
   * exactly one of them.
   */
  private void throwPrintableDependencyError( RuleItem rule, List missingPriors, List circularPath, Workflow workflow, boolean includeRequested ) throws ServiceException
  {
    StringBuffer ruleList = new StringBuffer();
    String ruleState = rule.getWorkflow().getState();
    String destState = workflow.getState();
    // For a Testing to Testing approval request the rule is heading for Production, so the message
    // names Production. For example, a rule in Testing with workflow TESTING reports "cannot be
    // promoted to Production".
    if (ruleState.equals(destState) && destState.equals("Testing")) {
      // a missing rule or a dependency must be in production, hence the 'destState is actually production
      destState = "Production";
    }
    if ( missingPriors != null ) {
      for ( Iterator it = missingPriors.iterator();it.hasNext(); )
      {
        Integer ruleBaseId = (Integer) it.next();
        if ( ruleList.length() > 0 ) 
          ruleList.append( "," );        
        ruleList.append( ruleBaseId);
      }
      
      // Only the wording differs: for Production the missing rules must already be in Production,
      // otherwise Testing or Production is enough.
      if (workflow == Workflow.PRODUCTION) {
        throw new ServiceException( "Rule " + rule.getBaseRuleId()+ " cannot be promoted to " + destState + " because"
                              + " it depends on rule(s) (" + ruleList
                              + ") that are not yet in " + destState );
      }
      
     throw new ServiceException( "Rule " + rule.getBaseRuleId()+ " cannot be promoted to " + destState + " because"
                            + " it depends on rule(s) (" + ruleList
                            + ") that are not yet in Testing or Production" );
    }
    
    // Each edge names an after rule that needs its prior rule to run first. Both are loaded from
    // the repository so that their base ids and current states can be printed.
    if ( circularPath != null ) {
      
      for ( Iterator it = circularPath.iterator();it.hasNext(); )
      {
        DependencyEdge edge = (DependencyEdge) it.next();
       
        RuleItem after =  getRuleRepositoryService().getRepositoryRule( new Integer(edge.getAfterRuleId() ) );
        RuleItem prior =  getRuleRepositoryService().getRepositoryRule( new Integer(edge.getPriorRuleId() ) );
        
        // An edge whose after rule is the rule being promoted describes a link that exists only
        // once the promotion happens, so it gets its own phrasing and skips the generic text.
        if (after.getId().intValue() == rule.getId().intValue() ) { // fake event
          ruleList.append("Rule "+after.getBaseRuleId()+" once promoted to " + destState + " will require rule "+prior.getBaseRuleId()+" from "+prior.getWorkflow().getState() + " to run first. ");
          continue;
        }
        String prior_workflow_str;
        // The same applies when the rule being promoted is the prior; its state is described as
        // the destination rather than its present state.
        if (prior.getId().intValue() == rule.getId().intValue() )  // fake event
          prior_workflow_str = " which was newly promoted to "+destState;
        else
          prior_workflow_str = " from " + prior.getWorkflow().getState();
        ruleList.append("Rule " + after.getBaseRuleId() + 
            " from " + after.getWorkflow().getState() +
            " requires Rule " +  prior.getBaseRuleId() +
            prior_workflow_str +
            " to run first");
        
        
      }
      throw new ServiceException( 
          "Rule "+rule.getBaseRuleId() + 
          " cannot be promoted to "+destState+ " because once promoted"
          +" to " + destState + " from "+ ruleState +" it will causes a circular dependency ("
          + ruleList + "). ");
      
    }
  }
  

  /**
   * Lets the repository check whether the rules would form illegal dependencies in the target
   * state. Only MismatchedAttributeDependencyException is translated into a ServiceException here;
   * any other exception passes through unchanged.
   */
  private void checkTargetForBadDependencies(Collection rules, Workflow targetWorkflow) throws ServiceException {
    try {
      getRuleRepositoryService().testTargetWorkflowForBadDependencies(rules, targetWorkflow);
      
    } catch ( MismatchedAttributeDependencyException mismatchException )
     {
       RuleItem dependeeRule = mismatchException.getDependeeRule();
       RuleItem dependerRule = mismatchException.getDependerRule();
       
      StringBuffer sb = new StringBuffer();
      sb.append("Rule " + dependerRule.getBaseRuleId() + 
          " has a dependency on rule " + dependeeRule.getBaseRuleId() + 
          " that will not be a legal dependency once the rule is promoted to " + targetWorkflow.getState());
      // The exception type selects the explanation; an unknown type still throws, with the message
      // ending at the generic first sentence.
      switch (mismatchException.getType() ) {
        // Compatible multi-orgs are prefix-related: one rule's multi-org key must start with the
        // other's, so both rules see the same transactions.
        case MULTI_ORG_TYPE:
          sb.append( " because the multi-orgs of the two rules are not compatible."
              + " To be compatible, the multi-org of one of the rules must 'start with' the multi-org of the other rule"
              + " to allow the rules to have access to the same transactions, but rule "
              + dependerRule.getBaseRuleId() + " has multi-org " + dependerRule.getMultiOrgNode().getKey() 
              + " and rule " +  dependeeRule.getBaseRuleId() + " has multi-org " + dependeeRule.getMultiOrgNode().getKey()+".");
          break;
          
        // The rule type of the dependee must place it before the depender in execution.
        case RULE_TYPE_ORDER:
          sb.append( " because the rule types of the two rules are not compatible."
              + " To be compatible, rule "
              + dependeeRule.getBaseRuleId() + " must execute before rule " + dependerRule.getBaseRuleId()
              + ", but rule " +  dependeeRule.getBaseRuleId() + " is rule type " 
              + dependeeRule.getRuleType().getName()+" and rule " + dependerRule.getBaseRuleId() 
              + " is rule type " + dependerRule.getRuleType().getName()+" rule.");
          break;  
        case RULE_ORDER_TYPE:
          sb.append( " because the rule execution order types of the two rules are not compatible."
              + " To be compatible, rule "
              + dependeeRule.getBaseRuleId() + " must execute before rule " + dependerRule.getBaseRuleId()
              + ", but rule " 
              +  dependeeRule.getBaseRuleId() 
              + " is a "+ dependeeRule.getExecutionOrderTypeNamePrefix()+"rule"
              + " and rule " + dependerRule.getBaseRuleId() + 
              " is a "+ dependerRule.getExecutionOrderTypeNamePrefix()+ "rule."); 
          break;
        // Same execution order type but a priority order that would run the depender first.
        case RULE_ORDER_PRTY:
          sb.append( " because the rule execution order priorities of the two rules are not compatible."
              + " To be compatible, rule "
              + dependeeRule.getBaseRuleId() + " must execute before rule " + dependerRule.getBaseRuleId()
              + ", but rule " 
              +  dependeeRule.getBaseRuleId() 
              + " is a "+ dependeeRule.getExecutionOrderTypeNamePrefix()+"rule"
              + " with priority " + dependeeRule.getExecutionOrderPriority()  
              + " and rule " + dependerRule.getBaseRuleId() + 
              " is a "+ dependerRule.getExecutionOrderTypeNamePrefix()+ "rule"
              + " with priority "+dependerRule.getExecutionOrderPriority()+"."); 
          break;
        // Every component type present in both rules needs at least one shared value; the
        // exception supplies the mismatched type and each side's values.
        case COMPONENTS_TYPE:
          sb.append( " because the components associated with the two rules do not match."
              + " To be compatible, any components of the same type in both rules must have at least one"
              + " matching component value, but rule "
              +  dependeeRule.getBaseRuleId()
              + " in " + dependeeRule.getWorkflow().getState()+" has component "
              + mismatchException.getMismatchedComponentType() + "=" + mismatchException.getRuleOfInterestComponentValues() 
              + " and rule " + dependerRule.getBaseRuleId() 
              + " depending on it in " + dependerRule.getWorkflow().getState()+" has component "
              + mismatchException.getMismatchedComponentType() + "=" + mismatchException.getRuleInTargetComponentValues()+".");
          break;
        default:
          sb.append( "." );
          break;
      }
        throw new ServiceException(sb.toString())  ;
     }
  }
  
  /**
   * Checks whether moving the rules to targetWorkflow would leave rules that depend on them
   * without their priors. If the exception carries no missing priors for its first rule, it is
   * swallowed and the move proceeds.
   */
  private void checkSourceForUnsatisfiedDependencies(Collection rules, Workflow targetWorkflow) throws ServiceException
  {
    try 
    {
      getRuleRepositoryService().testSourceWorkflowForUnsatisfiedDependencies(rules, targetWorkflow);
    }
    catch (UnsatisfiedDependencyException e)
    {
      List rulesThatWillBeMissed = e.getRules();
      // unsolicited rules are sorted in reverse of execution chain (rule before the error is
      //  higher in the chain)
      RuleItem rule = (RuleItem) rulesThatWillBeMissed.get( 0 );
      // Only the first rule of the exception is reported; its missing priors are loaded as rule
      // items so the message can list them as baseId.version, for example "17.3,22.1".
      List dependentRuleIds = e.getMissingPriors(rule);
      StringBuffer ruleList = new StringBuffer();
      if (dependentRuleIds != null && dependentRuleIds.size() > 0)
      {
        Collection items = getRuleRepositoryService().getRuleItems( dependentRuleIds );
        for ( Iterator it = items.iterator(); it.hasNext(); )
        {
          RuleItem ruleItem = ( RuleItem ) it.next();
          if ( ruleList.length() > 0 ) ruleList.append( "," );
          ruleList.append( ruleItem.getBaseRuleId()+"." +ruleItem.getVersion());
        }
        throw new ServiceException( "Rule " + rule.getBaseRuleId()
                            + " cannot be moved to " + targetWorkflow.getState() 
                            +" because another rule(s) (" + ruleList
                            + ") depends on it." );
      }
    }
  }
  
  /**
   * Handles Coding to Testing promotion and Testing to Testing approval requests. The order is
   * syntax check (from Coding only), then dependency ordering, then attribute compatibility, and
   * only after that any database writes.
   */
  private WorkflowChangeResponse processToTesting( WorkflowChangeRequest request ) throws RuleSyntaxException, ServiceException,
                                                                                  OptimisticLockException
  {
    // Source/Target state combinations:
    // Coding --> Testing moves rule from coding to testing (execution status is
    // unchanged - either false for active rules )
    // Testing --> Testing: halts execution, requests approval for moving to
    // Production state. Note that another user needs to approve the action
    WorkflowChangeResponseImpl resp = new WorkflowChangeResponseImpl( request );
    WorkflowChangeRequestImpl requestImpl = ( WorkflowChangeRequestImpl ) request;

    Workflow from = requestImpl.getSource();
    Workflow to = requestImpl.getDest();
    if ( ( from != Workflow.CODING ) && ( from != Workflow.TESTING ) )
    {
      throw new ServiceException( " Illegal state transition from " + from.getState() + " to " + to.getState() );
    }

    // Checking the syntax of each rule upon promoting to testing
    if ( Workflow.TESTING == requestImpl.getDest() && Workflow.CODING.equals( requestImpl.getSource() ) )
    {
      // Up to three compile passes run. Any pass that finds errors, or that corrects and resaves
      // stale stored metadata, returns messages, so the loop repeats until a pass finds nothing to
      // report.
      List<String> issues = new ArrayList();
      int i;
      for ( i = 0; i < 3; i++ )
      {
        issues = compileRules( requestImpl, false );
        if ( issues.size() == 0 ) {
          break;
        }
        if ( _isDebug ) {
          log.info("Issues compiling rules for iteration "+i+":\n"+ StringUtils.join( issues, "\n" ) );
        }
      }
      // After three unclean passes, a final pass runs with throwErrors set. It throws
      // RuleSyntaxException at the first rule with syntax errors; if only metadata differences
      // remained, it resaves them again and promotion continues.
      if ( issues.size() > 0 )
      {
        if ( _isDebug ) {
          // This line is reached only when no pass came back clean, so i is 3 here.
          log.info("Issues compiling rules for iteration "+i+ ":\n"+ StringUtils.join( issues, "\n" ) );
        }
        compileRules( requestImpl, true );
      }
    }

    List rules = null;
    try
    {
      // The repository orders the rules so that priors are written first. For an approval request
      // the ordering is checked against Production, since that is where the rules will go next;
      // otherwise it is checked against Testing.
      rules = ruleRepositoryService.getRulesInPromotionOrder( requestImpl.getRules(), from ==
          Workflow.TESTING ? Workflow.PRODUCTION : Workflow.TESTING);
    }
    catch (CircularDependencyException e )
    {
      // Each dependency failure is rethrown as a readable ServiceException for the first rule the
      // exception names.
      RuleItem rule = (RuleItem) e.getRules().get(0);
      throwPrintableDependencyError( rule, null, e.getCircularDependencies( rule ), to, true );
    }
    catch ( UnsatisfiedDependencyException e )
    {
      RuleItem rule = (RuleItem) e.getRules().get(0);
      throwPrintableDependencyError( rule, e.getMissingPriors( rule ), null, to, true );
    }
    
    if ( _isDebug) log.info("Rules in promotion order: "+rules);
      
    // Attribute compatibility is checked against Production for approval requests and against the
    // destination otherwise, mirroring the ordering check above.
    if (Workflow.TESTING  == requestImpl.getDest() && Workflow.TESTING.equals( requestImpl.getSource() ) )
      checkTargetForBadDependencies( requestImpl.getRules(), Workflow.PRODUCTION );
    else 
      checkTargetForBadDependencies( requestImpl.getRules(), requestImpl.getDest() );
    

    Date timestamp = new Date();
    int noteCode = 0;
    
    // Iterates in promotion order so that each rule is written after the rules it depends on.
    for ( Iterator ruleIterator = rules.iterator(); ruleIterator.hasNext(); )
    {
      RuleItemImpl rule = ( RuleItemImpl ) ruleIterator.next();

      noteCode = 11;

      // For an approval request the pending flag is the gate: a rule already flagged is rejected,
      // otherwise it is flagged. processToProduction later requires this flag and a different
      // approving user.
      if ( from == Workflow.TESTING )
      {
        // Can't promote with pending approval flag set
        if ( Boolean.TRUE == rule.isPendingApproval() )
        { 
          throw new ServiceException("The rule '" + rule.getName() + "' has already been requested for approval to production");
        }

        noteCode = 2;
        rule.setPendingApproval( Boolean.TRUE );
      }

      // Update the promotion user and time
      rule.setLastUpdateTimestamp( new Date() );
      // The requester is recorded as last update user; processToProduction compares it with the
      // approver to forbid self-approval.
      rule.setLastUpdateUser( this.getUser() );
      // And the workflow
      rule.setWorkflow( Workflow.TESTING );

      // Besides the state, the dependency, used-variable and updated-variable rows are rewritten
      // from the rule, carrying over whatever compileRules recalculated.
      _dao.update( "updateRuleWorkflow", rule );
      _dao.updateMultiple("updateRuleDependencies", rule);
      _dao.updateMultiple("updateRuleUsedVariables", rule);
      _dao.updateMultiple("updateRuleUpdatedVariables", rule);
      // save transactions
      rule.setTransactions( ruleRepositoryService.getTransactionsForRule( rule ) );
      // Transactions are recomputed by the repository before being stored, so the saved rows match
      // the rule's current components.
      _dao.updateMultiple("updateRuleTransactions", rule); 

      if ( noteCode != 0 )
      {
        noteHelper.addNote( rule, timestamp, noteCode, this.getUser(), requestImpl.getUserNote() );
      }

      resp.addRule( rule );

    }

    // Send the email notification message for approval

    if ( noteCode == 2 )
    {
      // noteCode holds the last rule's value, and every rule shares the same source, so this runs
      // only for a Testing approval request with at least one rule. It also needs recipients in
      // the request.
      List emailList = requestImpl.getToEmailAddress();
      if ( emailList != null && emailList.size() > 0 )
      {
        String newline = System.getProperty( "line.separator" );
        StringBuffer messageText = new StringBuffer();
        messageText.append( newline );
        messageText.append( "The following rules have been requested for approval by : " );

        messageText.append( this.getUser() ).append( newline );

        Iterator iter = resp.getRules().iterator();
        while ( iter.hasNext() )
        {
          RuleItem rule = ( RuleItem ) iter.next();
          messageText.append( rule.getName() + " ID:" + rule.getBaseRuleId() + " Version: "
              + rule.getVersion() );

        }

        messageText.append( newline );
        messageText.append( "Comments: " );
        messageText.append( requestImpl.getUserNote() );
        messageText.append( newline );

        // The message is rendered from the template in sendEmail; the recipients are the request's
        // address list and the sender falls back to a configured default.
        sendEmail( resp.getRules(), this.getUser(), requestImpl.getFromEmailAddress(), requestImpl.getToEmailAddress(), requestImpl.getUserNote(), requestImpl.getSystemNote());

      }

    }

    return resp;
  }

  /**
   * Runs the syntax checker on every requested rule. Rules with errors are either thrown
   * (throwErrors) or reported and skipped. Clean rules have their stored dependencies, variables,
   * exit flag, transactions and templates compared with what the checker derived; any difference
   * is copied onto the rule and saved. An empty result means nothing had to change.
   */
  private List<String> compileRules( WorkflowChangeRequestImpl requestImpl, boolean throwErrors ) throws ServiceException, RuleSyntaxException, OptimisticLockException
  {
    List<String> issueMessages = new ArrayList();

    for ( Iterator it = requestImpl.getRules().iterator(); it.hasNext(); )
    {
      boolean resaveNeeded = false;

      RuleItemImpl rule = ( RuleItemImpl ) it.next();

      // Spawn the rule check routine and get back any syntax errors found
      RuleSyntaxChecker checker = new RuleSyntaxChecker( rule.getId(),
                                                         rule.getBaseRuleId(),
                                                         rule.getVersion(),
                                                         rule.getRuleType().getId(),
                                                         rule.getComponents(),
                                                         rule.getCode(),
                                                         rule.getQueueId(),
                                                         rule.getAlertTypeCode(),
                                                         rule.getMultiOrgNode(),
                                                         rule.getExecutionOrderType().intValue(),
                                                         rule.getExecutionOrderPriority().intValue(),
                                                         "1".equals(rulesService.getProperty("rule_code_80_columns_ind"))
                                                       );

      // The checker receives the rule's id, type, components, code, queue, alert type, multi-org
      // node and execution order. The property value "1" switches on the 80-column code mode.
      checker.check();

      if ( _isDebug ) {
        log.info("Promotion syntax-check log:\n" + 
            StringUtils.toString( checker.getLogLines(),"\n") +"\n"+ rule);
      }

      Integer errorCount = checker.getErrorCount();
      
      // The checker is kept on the rule, so the derived values stay available after this method
      // returns.
      rule.setChecker( checker );

      String ruleLabel = "Rule "+rule.getBaseRuleId()+"."+rule.getVersion()+
                          " "+rule.getName()+": ";
      // With throwErrors set, the first rule with errors aborts the pass, and the exception
      // carries every checker message joined by newlines.
      if ( errorCount.intValue() > 0 )
      {
        String msg = ruleLabel + errorCount + " errors";
        if ( throwErrors )
        {
          RuleSyntaxException rex = new RuleSyntaxException( rule, " (" + msg + ")" );
          rex.setErrorMessages( StringUtils.join( checker.getErrorMessages(), "\n" ) );
          throw rex;
        }
        issueMessages.add( msg );
        issueMessages.addAll( Arrays.asList( checker.getErrorMessages() ) );
        // A rule with errors is not compared or resaved, so its stored metadata is left as it was.
        continue;
      }
     
      // the stored dependencies and used/changed variables are updated to match the values
      // calculated by the syntax checker
      if ( isDifferent( "dependencies", rule.getRuleDependenciesAsIds (),
                                 checker.getPreRequisiteIds()) ) {
        // Dependencies are compared as unordered id sets, so a reordered but equal list does not
        // trigger a resave.
        issueMessages.add( ruleLabel + "Old vs new dependencies: " + rule.getRuleDependenciesAsIds() + " vs "+checker.getPreRequisiteIds());
        rule.setRuleDependenciesFromIds( checker.getPreRequisiteIds() );
        resaveNeeded = true;
      }

      // compare declared variables and used variables
      if (isDifferent( "usedvars ", checker.getUsedVariableIds(), rule.getUsedVariableIds() ) ||
          isDifferent( "changedvars ", checker.getChangedVariableIds(), rule.getUpdatedVariableIds() ) ) {
        
        // A difference in either used or changed variables rewrites both lists, as space-joined id
        // strings.
        issueMessages.add( ruleLabel + "Old vs new variable IDs: " + rule.getUsedVariableIds() + "+" + rule.getUpdatedVariableIds() + " vs "+checker.getUsedVariableIds() +"+"+ checker.getChangedVariableIds() );
        
        String usedVariableIds = StringUtils.join( checker.getUsedVariableIds(), " " );
        String changedVariableIds = StringUtils.join( checker.getChangedVariableIds(), " " );
        rule.setUsedAndChangedVariables( usedVariableIds, changedVariableIds );
        resaveNeeded = true;
      }

      // overwrite exit rules
      if ( checker.hasExitRemainingRules() != rule.getActionExitRules().booleanValue() ) {
        // The stored exit-rules flag follows the checker's finding of whether the code can exit
        // the remaining rules.
        issueMessages.add( ruleLabel + "Old vs new ActionExitRules: " + rule.getActionExitRules() + " vs "+checker.hasExitRemainingRules());
        Boolean exitRuleFlag = new Boolean( checker.hasExitRemainingRules() );
        rule.setActionExitRules( exitRuleFlag );
        resaveNeeded = true;
      }
      // save transactions
      List<String> calculatedTransactions = ruleRepositoryService.getTransactionAcronymsForComponents(rule);
      List<String> savedTransactions = ruleRepositoryService.getSavedTransactionAcronymsForRule( rule );
      // Saved transaction acronyms are compared with those implied by the rule's components. On a
      // mismatch the rule gets fresh Transaction objects from the repository, not the acronym
      // list.
      if (isDifferent( "transactions ", savedTransactions, calculatedTransactions) ) {
        issueMessages.add( ruleLabel + "Old vs new transactions: " + StringUtils.toString( savedTransactions ) + " vs "+StringUtils.toString(calculatedTransactions) );
        rule.setTransactions( ruleRepositoryService.getTransactionsForRule( rule ) );
        resaveNeeded = true;
      }
      
      List<String> templates = ruleRepositoryService.getSavedTemplateTextsForRule(rule); 
      // Templates are compared whole rather than split into words, since a template text can
      // contain spaces.
      if (isDifferent( "templates ", templates, checker.getTemplateTexts(), false ) ) {
        issueMessages.add( ruleLabel + "Old vs new templates: " + StringUtils.toString( templates ) + " vs "+StringUtils.toString(checker.getTemplateTexts()) );
        rule.setTemplateTexts( checker.getTemplateTexts() );
        resaveNeeded = true;
      }

      // At most one save per rule per pass, however many attributes changed; the message added
      // here keeps the pass from counting as clean.
      if (resaveNeeded) {
        ruleRepositoryService.saveItem( rule );
        issueMessages.add( ruleLabel + "Rule resaved" );
      }
      
    }

    return issueMessages;
  }
  
  /**
   * Defaults to word-wise comparison, which suits collections of ids.
   */
  private boolean isDifferent( String label, Collection oldOne, Collection newOne) {

    return isDifferent( label, oldOne, newOne, true );
  }

  /**
   * Compares two collections ignoring order: both are normalised to sorted lists, joined with
   * newlines and compared as strings. Duplicates still count, so [5, 5] differs from [5]. The
   * label is used only in the debug log.
   */
  private boolean isDifferent( String label, Collection oldOne, Collection newOne, boolean byWords) {
    List oldList,newList;
    if (byWords) {
      // Each collection is rendered as space-separated text by StringUtils.toString, trimmed and
      // split back into words, then sorted as strings. For example, renderings "12 7" and "7 12"
      // both sort to ["12", "7"] and compare equal.
      oldList = Arrays.asList( StringUtils.toString( oldOne, " " ).trim().split(" ") );
      newList = Arrays.asList( StringUtils.toString( newOne, " " ).trim().split(" ") );
    }
    else
    {
      // Copies are sorted so the caller's collections are left untouched; elements must be
      // mutually Comparable for Collections.sort.
      oldList = new ArrayList(oldOne);
      newList = new ArrayList(newOne);      
    }
    
    Collections.sort(newList);
    Collections.sort(oldList);
      
    String newStr = StringUtils.join( newList,"\n" );
    String oldStr = StringUtils.join( oldList,"\n" );
    boolean isDifferent = !newStr.equals( oldStr );
    if ( _isDebug ) 
      log.info(label+" different="+isDifferent+":\n" + newStr + "\nvs\n" + oldStr );

    return isDifferent;
    }

  
  /**
   * Handles Testing to Production promotion and Production to Production deactivation requests.
   * All rules pass the approval checks, then dependency checks, before any rule is written. Then
   * each is written with the previous Production version of the same base rule archived.
   */
  private WorkflowChangeResponse processToProduction( WorkflowChangeRequest request ) throws ServiceException,
                                                                                     OptimisticLockException
  {
    // Source/Target state combinations:
    // Testing --> Production moves rule from testing to production, sets
    // execution flag = true
    // Production --> Production: requests approval for deactivation
    WorkflowChangeResponseImpl resp = new WorkflowChangeResponseImpl( request );
    WorkflowChangeRequestImpl requestImpl = ( WorkflowChangeRequestImpl ) request;

    Workflow from = requestImpl.getSource();
    Workflow to = requestImpl.getDest();

    if ( ( from != Workflow.TESTING ) && ( from != Workflow.PRODUCTION ) )
    {
      throw new ServiceException( " Illegal state transition from " + from.getState() + " to " + to.getState() );

    }

    for ( Iterator ruleIterator = requestImpl.getRules().iterator(); ruleIterator.hasNext(); )
    {
      RuleItemImpl rule = ( RuleItemImpl ) ruleIterator.next();

      // The service is looked up once and cached in the field for later calls.
      if ( _userAdminService == null )
      {
        _userAdminService  = ( UserAdminService ) AppRegistryFactory.getAppRegistry().getBean( 
            "userAdminService" );
      }
     
      // Holding the PWARULE privilege lets a user promote without a prior approval request and
      // without the different-user rule.
      List<User> pwaRuleEditors = _userAdminService.getUsersForPrivilege( "PWARULE" );
      String requestUser = getUser();
      boolean isPwaRuleEditor = false;
      for ( User user : pwaRuleEditors )
      {
        if ( user.getUsername().equals( requestUser ) )
        {
          isPwaRuleEditor = true;
          break;
        }
      }

      // Can't promote if pending approval flag is false, unless deployed by a PWARULE user, in which 
      // case the fact that promotion was requested is enough to automatically approve it
      if ( !isPwaRuleEditor && from != Workflow.PRODUCTION )
      {
        // For other users from Testing, the rule must have been flagged by processToTesting, and
        // the approver must differ from the recorded requester; trailing spaces in the names are
        // ignored. A Production source is exempt because it only raises a request.
        if ( Boolean.FALSE == rule.isPendingApproval() )
          throw new ServiceException( " A rule must be requested for approval before it can be promoted to production" );
        else if ( StringUtil.equalsIgnoreTrailingSpaces(requestUser, rule.getLastUpdateUser())  )
          throw new ServiceException( "A rule cannot be approved by the same person who made the request for approval" );

      }
    }

    try
    {
      // Called only to raise dependency exceptions; the ordered list it returns is not used, and
      // the rules are written in request order.
      ruleRepositoryService.getRulesInPromotionOrder( requestImpl.getRules(), Workflow.PRODUCTION);
    }
    catch ( CircularDependencyException e )
    {
      RuleItem rule = (RuleItem) e.getRules().get(0);
      throwPrintableDependencyError( rule, null, e.getCircularDependencies( rule ), to, true );
    }
    catch ( UnsatisfiedDependencyException e )
    {
      RuleItem rule = (RuleItem) e.getRules().get(0);
      throwPrintableDependencyError( rule, e.getMissingPriors( rule ), null, to, true );
    }

    
    // A deactivation request removes the rules from Production, so the check is for Production
    // rules that would lose their priors; a real promotion instead checks attribute compatibility
    // in Production.
    if (Workflow.PRODUCTION == requestImpl.getDest() && Workflow.PRODUCTION.equals( requestImpl.getSource() ) ) {
      // processing update request for rules already in production
      // need to make sure the update does not create an un-met dependency in production
      checkSourceForUnsatisfiedDependencies(requestImpl.getRules(), Workflow.DEACTIVATED);
    } else {
      checkTargetForBadDependencies( requestImpl.getRules(), Workflow.PRODUCTION );
    }

    int noteCode = 0;

    for ( Iterator ruleIterator = requestImpl.getRules().iterator(); ruleIterator.hasNext(); )
    {
      RuleItemImpl rule = ( RuleItemImpl ) ruleIterator.next();
      // Any other version of this base rule already in Production is archived, and the pair is
      // reported in the response, so only one Production version remains.
      List blockingRules = getBlockingRules( rule, new Workflow[] { Workflow.PRODUCTION } );
      RuleItemImpl blockingRule = null;
      if ( blockingRules.size() > 0 ) blockingRule = ( RuleItemImpl ) blockingRules.get( 0 );

      if ( blockingRule != null )
      {
        RuleItemImpl archivedRule = archiveRule( blockingRule );
        resp.addBlockingRule( rule, archivedRule );
      }

      noteCode = 3;

      // For a deactivation request, a rule already flagged is rejected; otherwise it is flagged
      // and processToDeactivated later requires the flag.
      if ( from == Workflow.PRODUCTION )
      {
        // Can't promote with pending approval flag set
        if ( Boolean.TRUE == rule.isPendingApproval() )
          throw new ServiceException( "The rule '" + rule.getName() + "' has already been requested for approval to deactivated");

        noteCode = 12;
        rule.setPendingApproval( Boolean.TRUE );
      }
      else
      {
        // A real promotion consumes the approval request, so the flag is cleared.
        rule.setPendingApproval( Boolean.FALSE );
      }
      
      Date timestamp = new Date();
      // Clears the checkout so the rule is no longer held by an editor once it is in Production.
      rule.setCheckoutUser( null );
      rule.setCheckoutTime( null );
      // Update the promotion user and time
      rule.setLastUpdateTimestamp( new Date() );
      rule.setLastUpdateUser( this.getUser() );
      // And the workflow
      rule.setWorkflow( Workflow.PRODUCTION );

      _dao.update( "updateRuleWorkflow", rule );

      if ( noteCode != 0 )
      {
        rule = ( RuleItemImpl ) noteHelper.addNote( rule, timestamp, noteCode, this.getUser(), requestImpl
            .getUserNote() );
      }

      resp.addRule( rule );

    }

    if ( noteCode == 12 )
    {
      // As in processToTesting, noteCode comes from the last rule, so this fires only for a
      // deactivation request with at least one rule, and only when recipients are given.
      List emailList = requestImpl.getToEmailAddress();
      if ( emailList != null && emailList.size() > 0 )
      {
        String newline = System.getProperty( "line.separator" );
        StringBuffer messageText = new StringBuffer();
        messageText.append( newline );
        messageText.append( "The following rules have been requested for approval by : " );

        messageText.append( this.getUser() ).append( newline );

        Iterator iter = resp.getRules().iterator();
        while ( iter.hasNext() )
        {
          RuleItem rule = ( RuleItem ) iter.next();
          messageText.append( rule.getName() + " ID:" + rule.getBaseRuleId() + " Version: "
              + rule.getVersion() );

        }

        messageText.append( newline );
        messageText.append( "Comments: " );
        messageText.append( requestImpl.getUserNote() );
        messageText.append( newline );

        sendEmail( resp.getRules(), this.getUser(), requestImpl.getFromEmailAddress(), requestImpl.getToEmailAddress(), requestImpl.getUserNote(), requestImpl.getSystemNote());

      }

    }

    return resp;
  }

  /**
   * Only Production rules can be deactivated. Every rule is checked for approval before any is
   * changed, and the check that no remaining rule loses a prior also runs before the writes.
   */
  private WorkflowChangeResponse processToDeactivated( WorkflowChangeRequest request ) throws ServiceException,
                                                                                      OptimisticLockException
  {
    // Source --> Target state combinations:
    // Production --> Deactivated: turns off execution flag for rule
    WorkflowChangeResponseImpl resp = new WorkflowChangeResponseImpl( request );
    WorkflowChangeRequestImpl requestImpl = ( WorkflowChangeRequestImpl ) request;

    Workflow from = requestImpl.getSource();
    Workflow to = requestImpl.getDest();

    if ( from != Workflow.PRODUCTION )
      throw new ServiceException( " Illegal state transition from " + from.getState() + " to " + to.getState() );

    for ( Iterator ruleIterator = requestImpl.getRules().iterator(); ruleIterator.hasNext(); )
    {
      RuleItemImpl rule = ( RuleItemImpl ) ruleIterator.next();
      if ( _userAdminService == null )
      {
        _userAdminService  = ( UserAdminService ) AppRegistryFactory.getAppRegistry().getBean( 
            "userAdminService" );
      }
     
      // Holding the DWARULE privilege lets a user deactivate without a pending request; unlike
      // promotion there is no source-state exemption.
      List<User> dwaRuleEditors = _userAdminService.getUsersForPrivilege( "DWARULE" );
      String requestUser = getUser();
      boolean isDwaRuleEditor = false;
      for ( User user : dwaRuleEditors )
      {
        if ( user.getUsername().equals( requestUser ) )
        {
          isDwaRuleEditor = true;
          break;
        }
      }

      // Can't deactivate if pending approval flag is false, unless deployed by a DWARULE user, in which 
      // case the fact that deactivation was requested is enough to automatically approve it
      if ( !isDwaRuleEditor )
      {
        // Otherwise the rule needs the flag set by a Production to Production request, and a
        // different user from the one who set it.
        if ( Boolean.FALSE == rule.isPendingApproval() )
          throw new ServiceException( " A rule must be requested for approval before it can be deactivated." );
        else if ( StringUtil.equalsIgnoreTrailingSpaces(requestUser, rule.getLastUpdateUser()))
          throw new ServiceException( "A rule cannot be approved by the same person who made the request for approval" );
      }
    }

    Collection rules = requestImpl.getRules();

    checkSourceForUnsatisfiedDependencies(rules, Workflow.DEACTIVATED);

    for ( Iterator ruleIterator = requestImpl.getRules().iterator(); ruleIterator.hasNext(); )
    {
      RuleItemImpl rule = ( RuleItemImpl ) ruleIterator.next();
      String requestUser = getUser();

      // An older Deactivated version of the same base rule is archived so only one Deactivated
      // version remains.
      List blockingRules = getBlockingRules( rule, new Workflow[] { Workflow.DEACTIVATED } );
      // at most one blocking rule
      RuleItemImpl blockingRule = null;
      if ( blockingRules.size() > 0 ) blockingRule = ( RuleItemImpl ) blockingRules.get( 0 );

      if ( blockingRule != null )
      {
        RuleItemImpl archivedRule = archiveRule( blockingRule );
        resp.addBlockingRule( rule, archivedRule );
      }

      int noteCode = 4;

      Date timestamp = new Date();
      rule.setCheckoutUser( null );
      rule.setCheckoutTime( null );

      // Update the promotion user and time
      rule.setLastUpdateTimestamp( new Date() );
      rule.setLastUpdateUser( requestUser );
      // Reset the pending approval flag
      rule.setPendingApproval( Boolean.FALSE );

      // And the workflow
      rule.setWorkflow( Workflow.DEACTIVATED );

      // release slots
      HashMap params = new HashMap();
      params.put( "ruleId", rule.getId() );
      // Deletes the rule's fired-slot rows, keyed by rule id, before the state change is written.
      _dao.updateMultiple( "acquireRuleFiredSlot_delete", params );

      _dao.update( "updateRuleWorkflow", rule );

      if ( noteCode != 0 )
      {
        rule = ( RuleItemImpl ) noteHelper.addNote( rule, timestamp, noteCode, this.getUser(), requestImpl
            .getUserNote() );
      }

      resp.addRule( rule );
    }

    return resp;

  }

  /**
   * Accepts rules from Deactivated or Coding only. No dependency check is run before trashing; any
   * older Trash version of the same base rule is archived first.
   */
  private WorkflowChangeResponse processToTrash( WorkflowChangeRequest request ) throws ServiceException,
                                                                                OptimisticLockException
  {
    // Source/Target state combinations:
    // Coding --> Trash: turns off execution flag for rule
    // Deactivated --> Trash: turns off execution flag for rule
    WorkflowChangeResponseImpl resp = new WorkflowChangeResponseImpl( request );
    WorkflowChangeRequestImpl requestImpl = ( WorkflowChangeRequestImpl ) request;

    Workflow from = requestImpl.getSource();
    Workflow to = requestImpl.getDest();

    if ( ( from != Workflow.DEACTIVATED ) && ( from != Workflow.CODING ) )
      throw new ServiceException( " Illegal state transition from " + from.getState() + " to " + to.getState() );

    for ( Iterator ruleIterator = requestImpl.getRules().iterator(); ruleIterator.hasNext(); )
    {
      RuleItemImpl rule = ( RuleItemImpl ) ruleIterator.next();

      String requestUser = getUser();

      List blockingRules = getBlockingRules( rule, new Workflow[] { Workflow.TRASH } );
      // at most one blocking rule
      RuleItemImpl blockingRule = null;
      if ( blockingRules.size() > 0 ) blockingRule = ( RuleItemImpl ) blockingRules.get( 0 );

      if ( blockingRule != null )
      {
        RuleItemImpl archivedRule = archiveRule( blockingRule );
        resp.addBlockingRule( rule, archivedRule );
      }

      int noteCode = 5;

      Date timestamp = new Date();
      rule.setCheckoutUser( null );
      rule.setCheckoutTime( null );

      // Update the promotion user and time
      rule.setLastUpdateTimestamp( new Date() );
      rule.setLastUpdateUser( requestUser );
      // Reset the pending approval flag
      rule.setPendingApproval( Boolean.FALSE );

      // And the workflow
      rule.setWorkflow( Workflow.TRASH );

      // release slots
      HashMap params = new HashMap();
      params.put( "ruleId", rule.getId() );
      _dao.updateMultiple( "acquireRuleFiredSlot_delete", params );
      // reset used variables
      rule.setUsedVariables( null );
      // Used variables are cleared on the rule and the cleared list is written, removing the
      // stored used-variable rows.
      _dao.updateMultiple( "updateRuleUsedVariables", rule );

      _dao.update( "updateRuleWorkflow", rule );

      if ( noteCode != 0 )
      {
        rule = ( RuleItemImpl ) noteHelper.addNote( rule, timestamp, noteCode, this.getUser(), requestImpl
            .getUserNote() );
      }

      resp.addRule( rule );
    }

    return resp;
  }

  /**
   * Dispatches only on the destination. The source/destination pair is checked inside each
   * handler, and also by getChangeRequest when the request was built there. The execute flag only
   * appears in the debug log.
   */
  public WorkflowChangeResponse processRequest( WorkflowChangeRequest request, boolean execute ) throws RuleSyntaxException,
                                                                                               ServiceException,
                                                                                               OptimisticLockException
  {
    // Entry point for the promotion service - determine what function needs to
    // get
    // executed based on source/dest state combos
    if ( _isDebug) log.info( "In processRequest: " + request + " " + execute);
    WorkflowChangeRequestImpl requestImpl = ( WorkflowChangeRequestImpl ) request;

    if ( requestImpl.getDest() == Workflow.CODING ) return processToCoding( request );

    if ( requestImpl.getDest() == Workflow.TESTING ) return processToTesting( request );

    if ( requestImpl.getDest() == Workflow.PRODUCTION ) return processToProduction( request );

    if ( requestImpl.getDest() == Workflow.DEACTIVATED ) return processToDeactivated( request );

    if ( requestImpl.getDest() == Workflow.TRASH ) return processToTrash( request );

    // Reached for Archive or any other destination without a handler.
    throw new ServiceException( " Illegal state transition to " + requestImpl.getDest() );
  }

  /**
   * The source argument only picks the handler: Testing goes to processToTesting and Production to
   * processToProduction. The request's own source and destination decide what that handler does.
   */
  public WorkflowChangeResponse requestApproval( WorkflowChangeRequest req, Workflow srcWorkflow ) throws ServiceException,
                                                                                                  OptimisticLockException
  {
    WorkflowChangeResponse resp = null;

    // First promote the item to the pending approval state...
    // Source/Target state combinations:
    // Testing --> Testing: halts execution, requests approval for moving to
    // Production state. Note that another user needs to approve the action
    if ( srcWorkflow.equals( Workflow.TESTING ) )
    {
      resp = processToTesting( req );
    }
    else if ( srcWorkflow.equals( Workflow.PRODUCTION ) )
    {
      resp = processToProduction( req );
    }

    // For any other source state nothing is processed and null is returned.
    return resp;
  }

  /**
   * Allowed only from Production, Deactivated, Trash or Archive. The request is built through
   * getChangeRequest, which enforces the Coding entry of workflowMap, and then processToCoding
   * clones the rule because its source is not Testing.
   */
  public WorkflowChangeResponse createVersion( RuleItem rule ) throws ServiceException, OptimisticLockException
  {
    Workflow src = rule.getWorkflow();

    // No version can be created while the rule is in coding or testing

    if ( src == Workflow.TESTING || src == Workflow.CODING )
    {
      throw new ServiceException( " A new version of a rule cannot be created when it is in " + src.getState() );
    }

    WorkflowChangeRequest req = getChangeRequest( rule.getWorkflow(), Workflow.CODING );
    req.addRule( rule );
    return processToCoding( req );
  }

  /**
   * Versions are numbered per base rule: last stored version plus one, or 1 when none exists. For
   * example, if the highest stored version is 4 the result is 5.
   */
  private int getNextRuleVersion( Integer baseRuleId )
  {
    Integer version = ( Integer ) _dao.retrieve( "getLastRuleVersion", baseRuleId );

    return version != null ? version.intValue() + 1 : 1;
  }

  /**
   * Builds and inserts a new Coding version of the rule, checked out to the current user. Its
   * child rows are written with the new id: slots, multi-orgs, dependencies, variables, components
   * and transactions. The source rule is not modified.
   */
  private RuleItemImpl createNewVersion( RuleItemImpl ruleImpl ) throws ServiceException
  {
    // Creates a new version of the specified rule
    // All of the attributes are copied over from the old version
    // But should we update the org. or business unit?

    RuleItemImpl clone = new RuleItemImpl();

    copyAttributes( ruleImpl, clone );

    // Add the rule level attributes

    clone.setVersion( getNextRuleVersion( ruleImpl.getBaseRuleId() ) );
    // A fresh row starts its lock version at 0, and a null id makes the create statement insert a
    // new rule rather than reuse the old id.
    clone.setLockVersion( new Short( ( short ) 0 ) );
    clone.setId( null );

    Date timestamp = new Date();

    clone.setLastUpdateTimestamp( timestamp );
    clone.setLastUpdateUser( this.getUser() );
    clone.setCreateUser( this.getUser() );
    clone.setCreateTimestamp( timestamp );
    // The new version starts checked out by its creator, so it opens directly for editing.
    clone.setCheckoutTime( timestamp );
    clone.setCheckoutUser( this.getUser() );
    clone.setDateDeployed( null ); // need to explicitly unset a timestamp
    clone.setLastNote( null );
    clone.setNextToLastNote( null );
    clone.setWorkflow( Workflow.CODING );
    clone.setPendingApproval( Boolean.FALSE );

    // add in the business unit in context - which may be different from the business unit of the item being cloned
    clone.setBusinessUnitId( _authorizationManager.getWorkingBusinessUnitItem().getBuId() );

    // Add the new rule item
    Key key = _dao.create( "createRule", clone );

    // The generated key becomes the clone's id, which the slot acquisition and child-row updates
    // below rely on.
    clone.setId( new Integer( new Long( key.longValue() ).intValue() ) );

    // Acquire slots (queue slots, SAS Event, batch slots)
    getRuleRepositoryService().acquireRuleSlots( clone );

    // Multi-org rows are always written; the other child collections are written only when
    // non-empty, so empty or null lists produce no statements.
    _dao.updateMultiple( "updateRuleMultiOrgs", clone );

    List deps = clone.getRuleDependencyList();
    if ( deps != null && deps.size() > 0 )
      _dao.updateMultiple( "updateRuleDependencies", clone );

    List vars = clone.getUsedVariableList();
    if ( vars != null && vars.size() > 0 )
      _dao.updateMultiple( "updateRuleUsedVariables", clone );
    
    List updatedVars = clone.getUpdatedVariableList();
    if ( updatedVars != null && updatedVars.size() > 0 )
      _dao.updateMultiple( "updateRuleUpdatedVariables", clone );

    List comps = clone.getComponents();
    if ( comps != null && comps.size() > 0 )
      _dao.updateMultiple( "updateRuleComponents", clone ); 
    
    List trans = clone.getTransactions();
    if ( trans != null && trans.size() > 0 )
      _dao.updateMultiple( "updateRuleTransactions", clone );
    
    return clone;
  }

  /**
   * Copies the editable content of src onto dest. Components and transactions are the same objects
   * placed in new lists. Dependencies and used variables are rebuilt as new objects keyed by base
   * rule id or variable id, stamped with the current user and one shared timestamp.
   */
  private void copyAttributes( RuleItemImpl src, RuleItemImpl dest ) throws ServiceException
  {

    dest.setName( src.getName() );
    dest.setAlertReason( src.getAlertReason() );
    dest.setAlertTypeCode( src.getAlertTypeCode() );
    dest.setCode( src.getCode() );
    dest.setBaseRuleId( src.getBaseRuleId() );
    dest.setDescription( src.getDescription() );
    dest.setKeywords( src.getKeywords() );
    dest.setMultiOrgNodeId( src.getMultiOrgNodeId() );
    dest.setQueueId( src.getQueueId() ); // need not be the same for a new run, but better initialize
    dest.setRuleType( src.getRuleType() );
    dest.setActionExitRules( src.getActionExitRules() );

    // Add the new rule components
    Date date = new Date();

    List ruleComponents = src.getComponents();

    List destComps = new ArrayList();

    if ( ruleComponents != null )
    {
      // Null lists on the source become empty lists on the destination, so later size checks never
      // meet null.
      for ( Iterator it = ruleComponents.iterator(); it.hasNext(); )
      {
        Component obj = ( Component ) it.next();
        
        // Add just the component - user and timestamp info
        // should probably be ignored here
        destComps.add( obj );
      }
    }

    dest.setComponents( destComps );
    
    // Add the new rule transactions
    List ruleTransactions = src.getTransactions();

    List destTrans = new ArrayList();

    if ( ruleTransactions != null )
    {
      for ( Iterator it = ruleTransactions.iterator(); it.hasNext(); )
      {
        Transaction obj = ( Transaction ) it.next();
        
        // Add just the transaction - user and timestamp info
        // should probably be ignored here
        destTrans.add( obj );
      }
    }

    dest.setTransactions( destTrans );
    

    // Add the dependencies
    Set ruleDependencies = src.getRuleDependencies();

    List destDep = new ArrayList();

    if ( ruleDependencies != null )
    {
      for ( Iterator iter = ruleDependencies.iterator(); iter.hasNext(); )
      {
        RuleDependency obj = ( RuleDependency ) iter.next();
        // Only the prior's base rule id is carried over, so the dependency refers to the base rule
        // rather than to a particular version of it.
        RuleDependencyImpl dep = new RuleDependencyImpl();
        dep.setBaseRuleId( obj.getBaseRuleId() );
        dep.setCreateUser( this.getUser() );
        dep.setCreateTimestamp( date );
        destDep.add( dep );
      }
    }

    dest.setRuleDependencyList( destDep );
    
    // add execution order
    dest.setExecutionOrderType( src.getExecutionOrderType() );
    dest.setExecutionOrderPriority( src.getExecutionOrderPriority() );

    // Add the used variables
    Set usedVars = src.getUsedVariables();

    List destVars = new ArrayList();

    if ( usedVars != null )
    {
      for ( Iterator iter = usedVars.iterator(); iter.hasNext(); )
      {
        RuleVariable obj = ( RuleVariable ) iter.next();
        RuleVariableImpl var = new RuleVariableImpl();

        var.setVariableId( obj.getVariableId() );
        var.setCreateTimestamp( date );
        var.setCreateUser( this.getUser() );

        destVars.add( var );
      }
    }
    dest.setUsedVariableList( destVars );
    
  }

  /**
   * Finds other versions of the same base rule, excluding this rule's own id, whose state is one
   * of blockingWorkflows. Callers act on at most the first result.
   */
  private List<RuleItemImpl> getBlockingRules( RuleItemImpl rule, Workflow blockingWorkflows[] ) throws ServiceException
  {
    Map params = new HashMap();

    params.put( "workflows", Arrays.asList( blockingWorkflows ) );
    params.put( "baseRuleId", rule.getBaseRuleId() );
    params.put( "ruleId", rule.getId() );

    List<RuleItemImpl> blockingRules = ( List<RuleItemImpl> ) _dao.retrieveList( "getOtherRuleVersions", params );

    return blockingRules;

  }

  /**
   * Moves the rule to Archive, deletes its fired-slot rows, clears its used variables and writes
   * both changes. It adds a note with code 9 and no message. Null input is returned unchanged.
   */
  private RuleItemImpl archiveRule( RuleItemImpl rule ) throws ServiceException
  {
    if ( rule != null )
    {
      Date timestamp = new Date();
      rule.setWorkflow( Workflow.ARCHIVE );

      HashMap params = new HashMap();
      params.put( "ruleId", rule.getId() );
      _dao.deleteMultiple( "acquireRuleFiredSlot_delete", params );
      // reset used variables
      rule.setUsedVariables( null );

      rule.setLastUpdateTimestamp( timestamp );
      rule.setLastUpdateUser( this.getUser() );

      _dao.update( "updateRuleWorkflow", rule );
      _dao.updateMultiple( "updateRuleUsedVariables", rule );

      rule = ( RuleItemImpl ) noteHelper.addNote( rule, timestamp, 9, this.getUser(), null );
    }

    return rule;
  }

  /**
   * Sends the approval-request email rendered from the HTML template. It does nothing when the
   * rule list, the recipients or the sender (after the default is applied) is empty, and any
   * failure is only logged.
   */
  private void sendEmail( List rules, String user, String fromEmailAddress, List emailList, String userNotes, String systemNotes )
  {
    if ( StringUtil.isEmptyIgnoreSpace( fromEmailAddress ) )
    {
      fromEmailAddress = getDefaultFromEmailAddress();
    }

    if ( ListUtil.isEmpty( rules ) || ListUtil.isEmpty( emailList ) || StringUtil.isEmptyIgnoreSpace( fromEmailAddress ) )
    {
      if ( _isDebug )
        log.debug( "Email is not being sent.  One or more of the required fields is empty:  rules, fromEmailAddress, emailList" );
    }
    else
    {
      try
      {
        if ( _isDebug )
          log.debug( "Sending email message for approval" );

        EmailMessage emailMessage = ( EmailMessage ) AppRegistryFactory.getAppRegistry().getBean( "emailMessage" );

        emailMessage.setFrom( fromEmailAddress );
        emailMessage.setTo( emailList );
        emailMessage.setSubject( "Rule Request Approval" );

        // Use the existing banner and logo images from the app
        Boolean displayBanner = Boolean.FALSE;

        String bannerBackgroundImage = "common/images/BannerBackground.gif";
        String sasFraudImage = "common/images/sasFraudMgmtForCards.gif";

        ClassLoader ctx = Thread.currentThread().getContextClassLoader();
        // Banner images are attached only when both are found on the context class loader; the
        // template is told through displayBanner whether to show them.
        if ( ( ctx.getResource( bannerBackgroundImage ) != null )
            && ( ctx.getResource( sasFraudImage ) != null ) )
        {
          displayBanner = Boolean.TRUE;
          emailMessage.addResource( "bannerBackground", bannerBackgroundImage );
          emailMessage.addResource( "sasFraudMgmtForCards", sasFraudImage );
        }

        Map templateModel = new HashMap();

        SimpleDateFormat dateFormatter = new SimpleDateFormat( rulesService.getProperty( "webapp.date.time.format" ) );
        // The timestamp is formatted in GMT with the pattern from the webapp.date.time.format
        // property, so every recipient sees the same time.
        dateFormatter.setTimeZone( DateUtil.GMT_TIMEZONE );
        templateModel.put( "date", dateFormatter.format( new Date() ) );
        templateModel.put( "user", user );
        templateModel.put( "rules", rules );
        templateModel.put( "userNotes", userNotes );
        templateModel.put( "systemNotes", systemNotes );
        templateModel.put( "displayBanner", displayBanner );

        emailMessage.setHTML( true );
        emailMessage.setTemplateLocation( HTML_EMAIL_TEMPLATE );
        emailMessage.setTemplateModel( templateModel );

        emailMessage.send();

      }
      catch ( Exception ex )
      {
        // Workflow changes are already written by the time this runs, so a mail failure leaves
        // them in place and the request still succeeds.
        if ( log.isErrorEnabled() ) log.error( ex.getMessage() );
      }

    }

  }
  
  /**
   * A lookup failure yields null, which makes sendEmail skip the message instead of failing the
   * request.
   */
  private String getDefaultFromEmailAddress()
  {
    try
    {
      return rulesService.getProperty( "default_admin_email_id" );
    }
    catch ( ServiceException e )
    {
      return null;
    }
  }
  
  /**
   * Repository service used for dependency ordering and checks, transactions, slots and saves; it
   * must be set before any request runs.
   */
  public final com.ralnoro.finserv.creditfraud.rules.service.RuleRepositoryService getRuleRepositoryService()
  {
    return ruleRepositoryService;
  }
  
  public final void setRulesService( RulesService rulesService )
  {
    this.rulesService = rulesService;
  }
  
  public final RulesService getRulesService()
  {
    return this.rulesService;
  }

  public final void setRuleRepositoryService( RuleRepositoryService repositoryService )
  {
    this.ruleRepositoryService = repositoryService;
  }

  public final NoteHelper getNoteHelper()
  {
    return noteHelper;
  }

  public final void setNoteHelper( NoteHelper noteHelper )
  {
    this.noteHelper = noteHelper;
  }

}
