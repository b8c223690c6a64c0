/*
 * Declares the contract for a rule repository service over rule items: fetching single rules or
 * versions, listing and searching, adding, saving and deleting rules, ordering rules for
 * execution, estimation, testing, promotion and export, checking dependencies between workflows,
 * and importing from a dom4j Document and exporting to a String. As an interface it holds no
 * state. Several operations return raw List or Collection, so callers cast the elements
 * themselves. Several others return void and hand results back by filling lists the caller passes
 * in.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.common.domain.Transaction;
import com.ralnoro.finserv.creditfraud.common.security.BusinessUnitItem;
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

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;

public interface RuleRepositoryService {

   /**
    * Bean name for looking up this service. As an interface field it is implicitly a public static
    * final constant.
    */
   public final static String BEAN_NAME = "ruleRepositoryService";

   public abstract RuleItem getRepositoryRule( 
         Integer ruleId 
      )
      throws ServiceException ;

   /**
    * The three getItems overloads widen the filter step by step: one workflow alone, then an array
    * of workflows with a business unit, then a full form that adds a name filter, a flag for
    * including deleted rules and a sort order string.
    */
   public abstract List getItems( 
		 Workflow workflow
   )
   throws ServiceException ;

   public abstract List getItems( 
		 Workflow[] workflows
	  ,  Long businessUnit
	)
   throws ServiceException ;

   public abstract List getItems( 
		 Workflow[] workflows
	  ,  String name
	  ,  Long businessUnitId
	  , boolean includeDeleted
	  , String sortOrder
   )
   throws ServiceException ;

	public abstract RuleItem addRule(
		RuleType ruleType
	)
	throws ServiceException;

   /**
    * Both save overloads declare OptimisticLockException apart from ServiceException, so a caller
    * can tell a version conflict from other failures. The second overload also carries a reason
    * string.
    */
   public abstract RuleRepositoryItem saveItem( 
         RuleRepositoryItem ruleRepositoryItem
      )
      throws ServiceException, OptimisticLockException ;

   public abstract RuleRepositoryItem saveItem( 
         RuleRepositoryItem ruleRepositoryItem
		,String reason
      )
      throws ServiceException, OptimisticLockException ;

   void addReplicatedUserVariablesToRule(
      RuleItemImpl ruleItem
   )
   throws ServiceException;

	/**
	 * Declares three checked exceptions, so callers can react separately to an authorization
	 * failure, an unavailable slot and any other service failure.
	 */
	void acquireRuleSlots(
		RuleItem ruleItem
	)
	throws AuthorizationException,UnavailableRuleFiredSlotException,ServiceException;
	
   public abstract void deleteRule(
		 RuleItem rule
   )
	throws ServiceException, OptimisticLockException;

   /**
    * Like the other string-list queries on a rule, this declares no checked exception.
    */
   public abstract List<String> getSavedTemplateTextsForRule( 
		 RuleItem ruleItem
  );

   public abstract List<String> getTransactionAcronymsForComponents( 
		 RuleItem ruleItem
  );

   public abstract BusinessUnitItem getBusinessUnitItem(
	  Long buid
   )
	throws ServiceException;

   public abstract List<String> getSavedTransactionAcronymsForRule( 
		 RuleItem ruleItem
  );
	
	/**
	 * History can be requested either by rule id or by rule item. Both forms return a raw List.
	 */
	public abstract List getRuleHistory(
		Integer ruleId
	)
	throws ServiceException;
	
	public abstract List getRuleHistory(
		RuleItem ruleItem
	)
	throws ServiceException;
	
	public abstract List getAllRulesMatching(
		 String searchString
	   , MatchConstraints constraints
   )
	throws ServiceException ;

	/**
	 * Returns void, so the ordered result can reach the caller only through the list arguments.
	 * The caller must pass a mutable orderedRuleListEntries list. Only AuthorizationException is
	 * declared, not ServiceException.
	 */
	public abstract void getRuleListEntriesInExecutionOrder(
		 List<RuleItemListEntry> unorderedRuleListEntries
	   , List<RuleItemListEntry> orderedRuleListEntries
	   , String buList
	   , Long testId
	)
	throws AuthorizationException ;

	/**
	 * Uses the same output-list pattern as the list-entry variant above, but works on RuleItem
	 * objects and is scoped by a RuleType instead of a test id.
	 */
	public abstract void getRulesInExecutionOrder(
		 RuleType ruleType
	   , List<RuleItem> unorderedRules
	   , List<RuleItem> orderedRules
	   , String buList
	)
	throws AuthorizationException ;

	/**
	 * This check and the next return void, so a failed check can be reported only by throwing
	 * ServiceException.
	 */
	public abstract void testSourceWorkflowForUnsatisfiedDependencies(
		Collection rules
	,	Workflow sourceWorkflow
	)
	throws ServiceException ;

	public abstract void testTargetWorkflowForBadDependencies(
		Collection<RuleItem> rules
	,	Workflow targetWorkflow
	)
	throws ServiceException ;

	public abstract void testTargetWorkflowDependencies(
		RuleItem ruleItem
   , 	Workflow targetWorkflow
   , boolean testPriors
   , List priorPlusDepTestMessages // an array list where we'll add a new TestMessageImpl object for each error TMI
	,	List priorPlusDepWarningMessages // an array list where we'll add a new TestMessageImpl object for each warn/info TMI
	)
	throws ServiceException ;

	public abstract List<Transaction> getTransactionsForRule(
		RuleItem ruleItem
   );

	public abstract List<Transaction> getTransactionsForComponents(
		List<Component> components
   );

   public abstract String getComponentPreSetLabel( 
		 RuleItem ruleItem
   )
   throws ServiceException;

   public abstract Map<String, AlertType> getAllAlertTypeInfo()
   throws ServiceException;


	public abstract Component getComponent(
		String alias
	,	String regex
	);

	/**
	 * Takes the rule id as a String, while most other lookups here take an Integer.
	 */
	public abstract List<Long> getComponentIdsForRuleId(
		String ruleId
	);

    public abstract List<Component> getComponents(
         String[] id 
    );

    public abstract List<Component> getComponents();

    /**
     * getRequisiteComponents has three overloads with different shapes: a map from a name to a set
     * of names, a single String for one component name, and a component list for a component list.
     */
    public abstract Map<String, Set<String>> getRequisiteComponents()
         throws ServiceException;

    public abstract Set<String> getBatchRelatedFields()
            throws ServiceException;

	public abstract List<String> getBatchKeysWrapped()
	        throws ServiceException;

	public abstract List<String> getBatchHeaderTrailerExpressions()
	        throws ServiceException;

    public abstract String getRequisiteComponents(
			    String aComponent
       )
      	throws ServiceException;

    public abstract List<Component> getRequisiteComponents(
        List<Component> components 
      )
      	throws ServiceException;

    public abstract List getRuleItemSelectionForIds(
            List ruleItemIds
    );

	/**
	 * Returns void, so all four list arguments receive results and must be mutable.
	 */
	void getPossibleRulePriors(
		RuleItem ruleItem
   ,	List possiblePriors // get all possible priors
   ,	List disallowedPriors // get priors that aren't allowed (ones coded prior, in same FredType, but might be deeper dependents)
	,	List priors
	,	List allowedPriors // get priors that are selectable (i.e. not disallowed) (may not be any)
	)
	throws ServiceException;
	
	RuleDependency addDependentRule(
		 RuleItem dependent
   )
   throws ServiceException;

	/**
	 * Both estimation-order methods take and return a list of RuleItem; the second is the
	 * production variant.
	 */
	public abstract List<RuleItem> getRulesInEstimationExecutionOrder(
		List<RuleItem> tiRuleItems
   )
    throws ServiceException;

	public abstract List<RuleItem> getProdRulesInEstimationExecutionOrder(
    List<RuleItem> tiRuleItems
   )
   throws ServiceException;

	public abstract List getRulesInRuleTestExecutionOrder(
		String testName
	)
	throws ServiceException;

	List getRulesInExportFamily(
		Collection rules
	,	Workflow productionWorkflow
	)
	throws ServiceException;

	List getRulesInPromotionOrder(
		Collection rules
	,	Workflow productionWorkflow
	)
	throws ServiceException;

	List getMultiOrgNodes()
	throws ServiceException;

	RuleVariable newRuleVariable(
	   Integer ruleId
   ,  String variableName
   )
   throws ServiceException;

	public abstract List getRuleItems(
		Collection ruleItemIds
	)
	throws ServiceException;

	public abstract List getRuleListEntryForIds(
		List ruleItemIds
	);

	public abstract void deleteRules(
		Collection ruleItems
	)
	throws ServiceException, OptimisticLockException;

	/**
	 * Overloads the one-argument getRepositoryRule. Adding a version changes the return type from
	 * RuleItem to RuleItemListEntry.
	 */
	public abstract RuleItemListEntry getRepositoryRule( 
		Integer id
	  , Integer version
	)
	throws ServiceException;

  /**
   * The only operation that declares the dependency exceptions, so an export can fail on an
   * unsatisfied or circular dependency separately from other service errors.
   */
  public abstract String exportRules(
    Collection rules
  ,	Workflow targetWorkflow
  )
  throws ServiceException, UnsatisfiedDependencyException, CircularDependencyException;
  
  /**
   * Accepts a parsed dom4j Document and returns a raw Collection.
   */
  public abstract Collection importRules(Document rulesDocument)
  throws ServiceException;
  
  /**
   * Declares no checked exception and returns nothing, so any effect is on the entries passed in
   * or on stored data.
   */
  public abstract void setRuleDeployedDate(List<RuleItemListEntry> ruleListEntries);

    
}
