package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ags.metadata.FieldDefinition;
import com.ralnoro.finserv.common.ags.metadata.SegmentDefinition;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.rules.CircularDependencyException;
import com.ralnoro.finserv.creditfraud.rules.MatchConstraints;
import com.ralnoro.finserv.creditfraud.rules.UnavailableRuleFiredSlotException;
import com.ralnoro.finserv.creditfraud.rules.UnsatisfiedDependencyException;
import com.ralnoro.finserv.creditfraud.rules.domain.AlertType;
import com.ralnoro.finserv.creditfraud.rules.domain.Component;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleDependency;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleRepositoryItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleType;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;
import com.ralnoro.finserv.creditfraud.webapp.domain.Transaction;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;

import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;

/**
* This defines the APIs class that provides access to the Rule Repository.
*/
@SuppressWarnings("rawtypes")
public interface RuleRepositoryService
{
	/**
	 * Name under which the implementation of this interface is registered and looked up. Code that
	 * fetches the service by name must use this string, so it has to stay equal to the registered
	 * bean id. Renaming the constant is harmless; changing its value is not.
	 */
	public static final String BEAN_NAME = "ruleRepositoryService";


	/**
	 * Retrieve the repository item for the specified database ID.
	 *
	 * @param id Database ID of rule item
	 * @return Repository item
	 */
	public RuleItem getRepositoryRule( Integer id ) throws ServiceException;


	/**
	 * Add a rule of the specified type.
	 * The type must be a valid type from the database.
	 *
	 * @param type Rule type
	 * @param ownerUnit Owning business unit
	 * @return Repository item for the new rule
	 */
	public RuleItem addRule( RuleType type, BusinessUnitItem ownerUnit ) throws ServiceException;


	/**
	 * Updates the repository item for a rule.
	 *
	 * @param item Repository item for a rule
	 * @exception ServiceException If rule fails to save
	 */
	public RuleRepositoryItem saveItem( RuleRepositoryItem item ) throws ServiceException,OptimisticLockException;

	
	/**
	 * Updates the repository item for a rule.
	 *
	 * @param item Repository item for a rule
	 * @exception ServiceException If rule fails to save
	 * @exception OptimisticLockException If rule fails due to an invalid lock date
	 */
	public RuleRepositoryItem saveItem( RuleRepositoryItem item, String lockDateStr ) throws ServiceException,OptimisticLockException;
	
	
	/**
	 * Updates a rule's components.
	 *
	 * @param ruleIdStr ID of the rule as a string
	 * @param components List of components
	 * @param lockDateStr Rule lock date
	 * @return ID of the rule if successful
	 * @exception ServiceException If rule fails to save
	 * @exception OptimisticLockException If rule fails due to an invalid lock date
	 */
	public String saveItem( String ruleIdStr, String components, String lockDateStr ) throws ServiceException,OptimisticLockException;

	
	/**
	 * Add to the rule the user-defined variables that are replicated to scoring systems
	 * during promotion and deployment.
	 *
	 * @param rule Standard or Subroutine type rule
	 */
	public void addReplicatedUserVariablesToRule( RuleItemImpl rule ) throws ServiceException;

	
	/**
	 * Tests and acquires the rule fired slots used by a rule.
	 * <p>
	 * The slots are stored into the rule item provided.
	 * The rule item must be persisted into the database to fully commit the change.
	 *
	 * @param ruleItem Rule item with rule fired slots to acquire
	 * @exception UnavailableRuleFiredSlotException If a slot cannot be acquired
	 */
	public void acquireRuleSlots( RuleItem ruleItem ) throws AuthorizationException,UnavailableRuleFiredSlotException,ServiceException;
	
	
	/**
	 * Delete the specified rule.
	 *
	 * @param rule Rule item
	 * @param locales List of locales to update
	 * @exception ServiceException If rule fails to delete
	 * @exception OptimisticLockException If rule fails due to an invalid lock date
	 */
	public void deleteRule( RuleItem rule, Enumeration<Locale> locales ) throws ServiceException,OptimisticLockException;
	

	/**
	 * Search the saved report templates that reference the rule.
	 * @param rule RuleItem to look for
	 * @return List of saved templates that reference the specified rule
	 */
	public List<String> getSavedTemplateTextsForRule( RuleItem rule );
	
	
	/**
	 * Return the transaction acronyms for the components of the rule.
	 * @param rule
	 * @return list of transaction acronyms for components in this rule
	 */
	public List<String> getTransactionAcronymsForComponents( RuleItem rule ) throws ServiceException;
	
	
	/**
	 * Return the business unit item for this Business Unit ID.
	 * @return BUI object with this database ID
	 */
	public BusinessUnitItem getBusinessUnitItem( Long id ) throws ServiceException;
	
	
	/**
	 * Return the transaction acronyms saved for the rule.
	 * @param rule RuleItem to look for
	 * @return List of saved transaction acronyms for the specified rule
	 */
	public List<String> getSavedTransactionAcronymsForRule( RuleItem rule );
	
	
	/**
	 * Retrieve information about a rule including History
	 */
	public List getRuleHistory( Integer id ) throws ServiceException;


	/**
	 * Retrieve the list of multi org nodes
	 * @return list of multi org nodes
	 */
	public List getMultiOrgNodes() throws ServiceException;
	

	/**
	 * Retrieve information about a rule including History
	 */
	public List getRuleHistory( RuleItem item ) throws ServiceException;

  /**
   * Retrieves the list of rules matching the search text. Also it appends the
   * constraints for rule matching. 
   * @param searchText : search text i.e. text to parsed and turned in to where clause
   * @param filter : object of MatchConstraints having various filters and constraint.
   * @return list of matching rules
   * @throws ServiceException
   */
	public List getAllRulesMatching( String searchText, MatchConstraints filter ) throws ServiceException;
	
	
	/**
	 * Given a list of rule items return a sublist with the rules in execution order.
	 *
	 * @param choiceList Choice list of rule items
	 * @param rules Sublist of rule items from nodes in the choice list
	 * @param flowName Workflow name
	 * @param ouId ID of the org
	 * @exception AuthorizationException If the workflow cannot be accessed
	 */
	public void getRuleListEntriesInExecutionOrder( List<RuleItemListEntry> choiceList, List<RuleItemListEntry> rules, String flowName, Long ouId ) throws AuthorizationException;
	
	
	/**
	 * Given a list search rules and return a sublist of the search rules in execution as defined by
	 * the choice rules. The Choice rules determine the execution order and sub-list membership.
	 *
	 * @param ruleType Rule type
	 * @param searchRules Search list of rules
	 * @param choiceRules Choice list of rules
	 * @param workflowName Workflow name
	 * @exception AuthorizationException If the workflow cannot be accessed
	 */
	public void getRulesInExecutionOrder( RuleType ruleType, List<RuleItem> searchRules, List<RuleItem> choiceRules, String workflowName ) throws AuthorizationException;
	
	
	/**
	 * Test a workflow's source rules for unsatisfied dependencies.
	 *
	 * @param rules Rules assigned to the workflow before the change
	 * @param targetWorkflow Target workflow definition
	 * @exception ServiceException If a dependency is not satisfied
	 */
	public void testSourceWorkflowForUnsatisfiedDependencies( Collection rules, Workflow targetWorkflow ) throws ServiceException;
	
	
	/**
	 * Test a workflow's target rules for bad or missing dependencies and throws an
	 * exception if found.
	 *
	 * @param rules Collection of target rules to check
	 * @param workflow Target workflow for the rules
	 * @exception ServiceException If a dependency is missing or invalid
	 */
	public void testTargetWorkflowForBadDependencies( Collection<RuleItem> rules, Workflow workflow ) throws ServiceException;

    /**
    * Test a workflow's target rule dependencies for missing dependencies.
    * Populate partial list of accumulated missing dependencies. Populate list of bad dependencies.
    * @param aRuleItem Rule item
    * @param aWorkflow Workflow object for workflow rule is to be added to or removed from or changed in
    * @param aChangedStyleOrNew Boolean indicating if rule has changed style flag or is new style
    * @param collectedMissingDependencies List to hold accumulated missing dependencies
    * @param collectedBadDependencies List to hold accumulated bad dependencies
    */	
	public void testTargetWorkflowDependencies( RuleItem aRuleItem, Workflow aWorkflow, boolean aChangedStyleOrNew, List collectedMissingDependencies,
	                                            List collectedBadDependencies ) throws ServiceException;
	
	
	/**
	 * Return a list of Transaction objects for the specified rule. The List returns objects
	 * associated with the components.
	 * @param rule RuleItem to care about
	 * @return List of Transactions references by the specified rule
	 */
	public List<Transaction> getTransactionsForRule( RuleItem rule ) throws ServiceException;


	/**
	 * Return a list of Transaction objects that are used by the specified components.
	 * @param c List of components
	 * @return List of transactions
	 */
	public List<Transaction> getTransactionsForComponents( List<Component> c ) throws ServiceException;
	
	
	/**
	 * Given the component list, return the component preset label if there is one.  Otherwise,
	 * return null.  This is a label in the standard rule template UI.
	 *
	 * @param rule RuleItem to look at || mandatory
   * @return Name of preset (String)
	 */
	public String getComponentPreSetLabel( RuleItem rule ) throws ServiceException;

	
	/**
	 * Return all the Rule Alert Types.
	 * 
	 */
  public Map<String, AlertType> getAllAlertTypeInfo() throws ServiceException;


  /**
   * Looks up one component by name, qualified by type. The other lookups take a name array or
   * nothing at all. Unlike most methods here, it declares no ServiceException, so an
   * implementation cannot pass a checked failure to the caller.
   */
  public Component getComponent( String name, String type );
  
  /**
   * The rule ID comes in as a String, named agsAlertId, while getRepositoryRule takes an Integer,
   * so callers holding a numeric ID must convert it first. The component IDs come back as Long
   * values, not Component objects; use getComponents to resolve names.
   */
  public List<Long> getComponentIdsForRuleId(String agsAlertId);

	
	/**
	 * Return components from the specified name list.
	 * 
	 * @return List of components definitions for the names
	 */
	public List<Component> getComponents( String nameList[] );


	/**
	 * Return all components from the RULE_COMPONENT table.
	 * @return List of all components definitions
	 */
	public List<Component> getComponents();


	/**
	 * Return a map of requisite components.
	 * @return Map of each component with a list of requisite components
	 */
	public Map<String,Set<String>> getRequisiteComponents() throws ServiceException;
	
	
	/**
	 * This method is intended for use by the VRS batch loader to acquire
	 * the set of all the field names for compositeKey, compositeFilter
	 * parameters of components from RULE_COMPONENT table
	 * and OPTIMIZED_FIELD, OPTIMIZED_AGG_FIELD, GROUP_BY_FIELD from AGS_ALERT table
	 * 
	 * It omits the segment prefix for the fieldnames
	 * 
	 * @return the set of batch related field names from AGS_FIELD table
	 */
	public Set<String> getBatchRelatedFields() throws ServiceException;
	
	/**
	 * This method is intended for use by the fraudconfig batch loader to acquire
	 * the set of all the batch key expressions from AGS_FIELD table. 
	 * ':' is replaced with ':*' and
	 * the list is then combined by putting them inside {}: 
	 * i.e. {AUTH_SDI_AMT:*;ATM_WDRL_ACCT_NBR:*}
	 * i.e. empty set of batch keys will result in one pair of empty curly braces: {}
	 * 
	 */
	public List<String> getBatchKeysWrapped() throws ServiceException;
	
	/**
	 * This method is intended for use by the fraudconfig batch loader to acquire
	 * the list of all the batch header, trailer expressions from AGS_FIELD table. 
	 * i.e. KEY_NME rows where expression is like BTCHDR and BTCHTRL
	 * 
	 */
	public List<String> getBatchHeaderTrailerExpressions() throws ServiceException;

	
	/**
	 * Return the requisite components of one component.
	 * @param rcomp Name of component to find requisites components
	 * @return String of required components
	 */
	public String getRequisiteComponents( String rcomp ) throws ServiceException;


	/**
	 * Return a list of the requisite components for the component name list supplied.
	 * @param list  List of components to search or an empty list
	 * @return List of requisite components for the supplied list.
	 * @exception ServiceException
	 */
	public List<Component> getRequisiteComponents( List<Component> list) throws ServiceException;
	

	/**
	 * Given the input list of IDs of Rule Items, return the the complete
	 * list of RuleItems to display in the standard rule editor UI.
	 *
	 * @param rules list of Rule IDs
   * @return list of Rule objects to show in the editor UI
	 */
	public List getRuleItemSelectionForIds( List rules );
	
	
	/**
	 * Given the input list of IDs of Rule Items, return the the complete
	 * list of RuleListEntry objects.
	 *
	 * @param rules list of Rule IDs
   * @return list of Rule ListEntry objects to show in the editor UI
	 * 
	 */
	public List getRuleListEntryForIds( List rules );

	/**
	 * Given an input Rule Item, return the possible prior rules
	 * shown from the database in the ruleOpts list.
	 *
	 * @param rule Rule Item to use
	 * @param ruleOpts Rule Item list object to scan
   * @param dependent List to hold dependent rules
   * @param sameOrg List to hold rules in the same org
   * @param otherOrgs List to hold rules in other orgs
	 */
	public void getPossibleRulePriors( RuleItem rule, List ruleOpts, List dependent, List sameOrg, List otherOrgs ) throws ServiceException;
	
		
	/**
	 *  Store a rule dependency
	 *  @param rule Rule the dependency is stored for
	 *  @return Instance of the dependency with the stored sequence id
	 */
	public RuleDependency addDependentRule( RuleItem rule ) throws ServiceException;
	
	
	/**
	 * Given an org ID and a list of rule items search and return a sublist of rule items in execution
	 * as defined by the Rule Order field.
	 *
	 * @param ruleList List of rule items to sort
	 * @param ouId ID of the data mart used
	 * @return List of rules in execution order
	 */
	public List<RuleItem> getRulesInEstimationExecutionOrder( List<RuleItem> ruleList, Long ouId ) throws ServiceException;
	
	
	/**
	 * Does the same as the {@link #getRulesInEstimationExecutionOrder} but with Prod workflow rules attached.
	 *
	 * @param rules List of rule items to sort
	 * @param ouId ID of the data mart used
	 * @return List of rules in execution order
	 */
	public List<RuleItem> getProdRulesInEstimationExecutionOrder( List<RuleItem> rules, Long ouId ) throws ServiceException;
	

	/**
	 * For the passed in workflow, get a list of the rules
	 * that are assigned to that workflow in rule test execution order.
	 *
	 * @param workflowName Workflow to search
	 * @param dmid ID of a data mart
	 * @return List of rule items for the workflow
	 */
	public List getRulesInRuleTestExecutionOrder( String workflowName, Long dmid ) throws ServiceException;


	
	/**
	 * Given a list search rules return the rules in the same family as the search rules.
	 *
	 * @param searchRules Search list of rules
	 * @param workflow Workflow definition
	 * @param ouId ID of the Org
	 * @exception ServiceException If the rules cannot be retrieved
	 */
	public List getRulesInExportFamily( Collection searchRules, Workflow workflow, Long ouId ) throws ServiceException;
	
	
	/**
	 * Given a list of search rules return the rules in promotion order for the target workflow.
	 *
	 * @param searchRules Search list of rules
	 * @param workflow Target workflow definition
	 * @param ouId ID of the Org
	 * @exception ServiceException If the rules cannot be retrieved
	 */
	public List getRulesInPromotionOrder( Collection searchRules, Workflow workflow, Long ouId ) throws ServiceException;
	
	
	/**
	 * Return an instance of RuleVariable implementation and
   * initialize it's properties.
	 * @param pos Position of the variable
   * @param name Name of the variable
	 */
	public RuleVariable newRuleVariable( Integer pos, String name ) throws ServiceException;
	
	
	/**
	 * Return a list of RuleItems for the list of IDs.
	 *
	 * @param idList list of Rule IDs (not null)
    * @return list of Rule Items that correspond to rule IDs
	 */
	public List getRuleItems( Collection idList ) throws ServiceException;


	/**
	 * Delete the list of rules.
	 *
	 * @param rules List of rules to delete
	 * @param locales List of locales to update
	 * @exception ServiceException If rule fails to delete
	 * @exception OptimisticLockException If rule fails due to an invalid lock date
	 */
	public void deleteRules( Collection rules, Enumeration<Locale> locales ) throws ServiceException,OptimisticLockException;


	/**
	 * Retrieve a standard rule repository item for the specified database ID.
	 * <p>
	 * This intended only for use to display rule history information.
	 * @param id Database ID of rule item
	 * @param ouId ID of org the rule is from
	 * @return Repository ListEntry object
	 */
	public RuleItemListEntry getRepositoryRule( Integer id, Integer ouId ) throws ServiceException;


	/**
	 * Return a list of {@link RuleItemListEntry} objects for the workflows and item type
	 * matching the search text.
	 *
	 * @param aWorkflows Workflows to search
	 * @param itemType Type of item
	 * @param dmid ID of a data mart
	 * @param mitem Item flag
	 * @param aSearchText Search text
	 */
	public List getItems( Workflow[] aWorkflows, String itemType, Long dmid, boolean mitem,
	                      String aSearchText ) throws ServiceException;


	/**
	 * Export the rules to an XML string document.
	 *
	 * @param rules List of rules to examine
	 * @param targetWorkflow Target workflow for the workflow
	 * @param dmid ID of source datamart
	 * @return String to write out with XML defining export rules
	 * @exception UnsatisfiedDependencyException If any rule is missing a dependency
	 * @exception CircularDependencyException If there has circular dependency
	 */
	public String exportRules( Collection rules, Workflow targetWorkflow, Long dmid ) throws ServiceException,UnsatisfiedDependencyException,CircularDependencyException;


	/**
	 * Import previously exported rules from an XML document to the rule repository.
	 *
	 * @param doc Document with the exported rules
	 * @param aBusinessUnitItem Target business unit
	 * @return List of imported rule items
	 * @exception ServiceException If an error occurs
	 */
	public Collection importRules( Document doc, BusinessUnitItem aBusinessUnitItem ) throws ServiceException;

	
	/**
	 * Update the rule deployment times for the rules in a list.
	 *
	 * @param rules List of rules to scan
	 */
	public void setRuleDeployedDate(List<RuleItemListEntry> rules);
	
	
	/**
	 * Given a build ID scan and return a list of the rule items added in this build.
	 * @param buildId Build id to look for
	 * @return List<RuleItem> Rules in build with build ID
	 */
	public List getRulesInBuild( Integer buildId ) throws ServiceException;


	/**
	 * Load the fields from AGS for the specified segment.
	 *
	 * @param segmentName
	 * @param appScenario
	 * @return list of fields
	 * @throws ServiceException
	 */
	public List getListOfFields(String segmentName, String appScenario) throws ServiceException;


	/**
	 * Return the transactions for the date range, ID and reference.
	 */
	public List getTxns( String startDateStr, String endDateStr, String id, String ref, String applicationScenario, RulesService rulesService ) throws ServiceException;

	/**
	 *
	 * @return SEG_LEN
	 * @throws ServiceException
	 */
  public Integer getSegmentLength() throws ServiceException;

  /**
   *
   * @param tenantId
   * @return SegmentDefinition
   * @throws ServiceException
   */
  public SegmentDefinition getSegmentForTenant(String tenantId) throws ServiceException;

  /**
   * @param segId segment ID
   * @return SegmentDefinition
   */
  public SegmentDefinition getSegmentForSegId(String segId);


  /**
   * The start and pageSize arguments select a page of the segment's fields, not the whole list, so
   * callers that need every field must keep asking until a short page comes back. Unlike
   * getSegmentForSegId, this can throw AuthorizationException, so callers must handle a denied
   * request separately from a missing segment.
   */
  public List<FieldDefinition> getFieldsForSegmentDefinition(String appScenario, SegmentDefinition aSd, int start, int pageSize) throws AuthorizationException;

  }
