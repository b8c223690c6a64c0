package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.rules.RuleSyntaxException;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;
import com.ralnoro.finserv.creditfraud.rules.domain.WorkflowChangeRequest;
import com.ralnoro.finserv.creditfraud.rules.domain.WorkflowChangeResponse;
import com.ralnoro.finserv.creditfraud.rules.domain.WorkflowDetail;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;

/**
 * This interface exposes the methods to manage workflows and states of rule items.
 */
public interface RuleWorkflowService
{
	/**
	 * Name under which the workflow service is registered and looked up. It must match the
	 * registered bean id and differ from RuleRepositoryService.BEAN_NAME. Code that fetches the
	 * service by this string breaks if the value changes.
	 */
	public static final String BEAN_NAME = "ruleWorkflowService";

	
	/**
	 * Return a custom change request object for the current and new workflow rules.
	 *
	 * @param currentWorkflow Current workflow to compare
	 * @param newWorkflow New workflow to compare
	 * @param locales List of locales to update
	 * @return Change request object for a set of rules
	 */
	public WorkflowChangeRequest getChangeRequest( Workflow currentWorkflow, Workflow newWorkflow, Enumeration<Locale> locales ) throws ServiceException;
	

	/**
	 * Process a change request against rules item objects.
	 *
	 * @param request Change request object for a set of rules
	 * @param forceNextState Indicates whether to force advancing the next state
	 * @param locales List of locales to update
	 * @param dmid ID of a data mart
	 * @return object with lists of rules
	 * @exception RuleSyntaxException If any rule fails parsing or validation
	 * @exception ServiceException If rules fails to process
	 */
	public WorkflowChangeResponse processRequest( WorkflowChangeRequest request, boolean forceNextState, Enumeration<Locale> locales, Long dmid ) throws RuleSyntaxException,ServiceException, OptimisticLockException;


	/**
	 * Process a change request against rules items requiring approval and returns a
	 * customized update object.
	 *
	 * @param request Change request object for a set of rules
	 * @param currentWorkflow Current workflow to compare
	 * @param locales List of locales to update
	 * @return object with lists of rules
	 * @exception ServiceException If rules fails to process
	 */
	public WorkflowChangeResponse requestApproval( WorkflowChangeRequest request, Workflow currentWorkflow, Enumeration<Locale> locales, Long dmid ) throws ServiceException, OptimisticLockException;


	/**
	 * Create a new version of a rule item.
	 *
	 * @param rule Rule item object for a rule
	 * @param locales List of locales to update
	 * @exception ServiceException If rule fails processing
	 * @exception OptimisticLockException If rule fails due to an invalid lock date
	 */
	public WorkflowChangeResponse createVersion( RuleItem rule, Enumeration<Locale> locales, Long dmid ) throws ServiceException,OptimisticLockException;


	/**
	 * Update the states of database rule item objects in a transaction. The populated ListEntries must include only
	 * the rules that are going to change states.
	 *
	 * @param listEntries Map<RuleID, RuleItemListEntry>
	 * @param nextState WorkflowDetail object
	 * @param locales List of locales to update
	 * @exception ServiceException If rule fails processing
	 * @exception RuleSyntaxException If any rule fails parsing or validation
	 */
	public WorkflowChangeResponse updateStateWithOptimisticCheck( Map<Integer, RuleItemListEntry> listEntries, WorkflowDetail nextState, Enumeration<Locale> locales, Long dmid ) throws ServiceException, OptimisticLockException, RuleSyntaxException, ApplicationException;
}
