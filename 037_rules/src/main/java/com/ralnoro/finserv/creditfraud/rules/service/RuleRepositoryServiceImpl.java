package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceFactory;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.util.StringUtils;
import com.ralnoro.finserv.creditfraud.common.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.common.domain.Transaction;
import com.ralnoro.finserv.creditfraud.common.persistence.Key;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.common.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.common.service.MultiOrgService;
import com.ralnoro.finserv.creditfraud.fcm.domain.Queue;
import com.ralnoro.finserv.creditfraud.fcm.service.QueueService;
import com.ralnoro.finserv.creditfraud.rules.CircularDependencyException;
import com.ralnoro.finserv.creditfraud.rules.MatchConstraints;
import com.ralnoro.finserv.creditfraud.rules.MismatchedAttributeDependencyException;
import com.ralnoro.finserv.creditfraud.rules.RulesConstants;
import com.ralnoro.finserv.creditfraud.rules.UnavailableRuleFiredSlotException;
import com.ralnoro.finserv.creditfraud.rules.UnsatisfiedDependencyException;
import com.ralnoro.finserv.creditfraud.rules.domain.AlertType;
import com.ralnoro.finserv.creditfraud.rules.domain.BaseRule;
import com.ralnoro.finserv.creditfraud.rules.domain.BaseRuleImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.Component;
import com.ralnoro.finserv.creditfraud.rules.domain.DependencyGraphInputValues;
import com.ralnoro.finserv.creditfraud.rules.domain.NoteHelper;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleDependency;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleDependencyImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleFiredSlotImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntryImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemSelection;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleRepositoryItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleType;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleVariableImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.SystemNoteCodes;
import com.ralnoro.finserv.creditfraud.rules.domain.UserVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.util.MessageResources;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.dom4j.tree.FlyweightCDATA;

/**
 * Service for managing the rules repository.
 *
 */
public class RuleRepositoryServiceImpl extends RulesBaseServiceImpl implements RuleRepositoryService, SystemNoteCodes
{
  private final Log log = LogFactory.getLog(getClass().getName());
  private final boolean _isDebug = log.isDebugEnabled();

  private NoteHelper noteHelper;
  
  private static List<String> batchKeysWrapped = null;
  private static Set<String> batchRelatedFields = null;
  private static List<String> batchHeaderTrailerExpressions = null;
  private static Map<String, Set<String>> requisiteComponents = null;
  
  private static final String DSEP = "\n\t";	// separator for debug lists
  private static final String NEWLINE = "\n";
  
  
  /**
   * {@inheritDoc}
   */
  public RuleItem getRepositoryRule(Integer id) throws ServiceException {
	RuleItem rule = null;  
    rule = (RuleItem)_dao.retrieve("getRule", id);
    return rule;
  }
  
    
  
  private RuleItem getRepositoryRuleInWorkflow(Integer baseRuleId, Workflow workflow) throws ServiceException {
	RuleItem rule = null;  

	Map params = new HashMap();
	params.put("baseRuleId", baseRuleId);
	params.put("ruleState", workflow.getState());
	rule = (RuleItem)_dao.retrieve("getRuleInWorkflow", params);
	return rule;
  }


  
  /**
   * {@inheritDoc}
   */
  public RuleDependency addDependentRule(RuleItem rule) throws ServiceException {
    RuleDependencyImpl edge = new RuleDependencyImpl(rule.getBaseRuleId());
    return edge;
  }
  

  /**
   * {@inheritDoc}
   */
  public void deleteRules(Collection rules) throws ServiceException, OptimisticLockException 
  {
	if (rules == null  || rules.size() == 0)
	{
		return;
	}
	
	  
	// check in case any is deployed - we can't delete them then
    List deployedRuleIds = _dao.retrieveList("getDeployedRuleIds", new HashMap());
    if (_isDebug)
    {	 log.info("deployedRuleIds: " + deployedRuleIds);	}
    Set deployedRuleSet;
    if (deployedRuleIds == null)
    {
    	deployedRuleSet = new HashSet();
    }
    else
    {	deployedRuleSet = new HashSet(deployedRuleIds);		}

	  
    // verify the rules are all in Trash 
    List ruleList = new ArrayList(rules);
    Iterator iter = ruleList.iterator();
    while (iter.hasNext())
    {
      RuleItem rule = (RuleItem)iter.next();
      if (rule.getWorkflow() != Workflow.TRASH)
      {
    	  throw new ServiceException("A rule cannot be deleted when it is in " + rule.getWorkflow().getState() + ": " + rule);
      }
      // verify that no selected rule is still deployed
      else if (deployedRuleSet.contains(rule.getId()))
      {
    	  throw new ServiceException("A rule cannot be deleted while it is still deployed: Rule " + rule);
      }
      
      // remove any dependencies so we don't get any foreign key constraints violated
      rule.setRuleDependencies(new TreeSet());
      rule.setLastUpdateUser(getUser());
      rule.setLastUpdateTimestamp(new Date());
    }
    
    _dao.updateMultiple("updateRuleDependencies_delete", ruleList);
    // delete templates BEFORE rules (FK constraint)
    _dao.updateMultiple("deleteRuleTemplates", ruleList);
    _dao.updateMultiple("deleteRule", ruleList);
  }


  
  /**
   * {@inheritDoc}
   */
  public RuleItem addRule(RuleType type) throws ServiceException 
  {
    BaseRule baseRule = addBaseRule();
    return addRule(baseRule, type, null);
  }
  
  
  /**
   * {@inheritDoc}
   */
  public BaseRule addBaseRule() throws ServiceException {
	BaseRuleImpl baseRule = new BaseRuleImpl();
	baseRule.setCreateUser(getUser());
	baseRule.setCreateTimestamp(new Date());
	baseRule.setDeleted(false);

	Key key =_dao.create("createBaseRule", baseRule);
	baseRule.setId(new Integer(new Long(key.longValue()).intValue()));

    return baseRule;
  }
  
  
  /**
   * {@inheritDoc}
   */
  public RuleItem addRule(BaseRule baseRule, RuleType type, String importInd) throws ServiceException 
  {
    Date date = new Date();
    RuleItemImpl rule = new RuleItemImpl();

    rule.setCreateUser(getUser());
    rule.setCreateTimestamp(date);
    rule.setLastUpdateTimestamp(date);
    rule.setLastUpdateUser(getUser());
    rule.setRuleType(type);
    
    // default the checkout info
    rule.setCheckoutUser(getUser());
    rule.setCheckoutTime(date);
    rule.setWorkflow(Workflow.CODING);
    rule.setPendingApproval(Boolean.FALSE);
    
    rule.setExecutionOrderType(new Integer(0));
    rule.setExecutionOrderPriority(null);
    
    Integer baseRuleId = baseRule.getId();
    rule.setBaseRuleId(baseRuleId);
    rule.setVersion(getNextRuleVersion(baseRuleId));
    
    rule.setLockVersion( new Short(Short.parseShort("0")));
    rule.setBusinessUnitId(_authorizationManager.getWorkingBusinessUnitItem().getBuId());
    rule.setBusinessUnitItem(_authorizationManager.getWorkingBusinessUnitItem());
    
    Key key = _dao.create("createRule", rule);
    Integer ruleId = new Long(key.longValue()).intValue();
    rule.setId(ruleId);

    // default multi-org: the usable tenant node for the user
    MultiOrgNode node = getRulesService().getUsableTenantNode();
    rule.setMultiOrgNodeId(node.getId());
    rule.setMultiOrgNode(node);	// for acquiring slots
    
    _dao.updateMultiple("updateRuleMultiOrgs", rule);
    acquireRuleSlots(rule);
    
    if (importInd == null)
	{
	    noteHelper.addNote(rule, date, 1, getUser(), null);
	}
    
    return rule;
  }
  
  
  private RulesService theRulesService = null;
  
  private RulesService getRulesService()
  {
	  if (theRulesService == null)
	  {
		  theRulesService = (RulesService)AppRegistryFactory.getAppRegistry().getBean("rulesService");
	  }
	  return theRulesService;
  }

  
  /**
   * Acquire a rule fired slot for each legal tenant for the rule:
   *   -- a global rule gets slots for every available tenant org.
   *   -- a tenant-specific rule gets slots only for that tenant org and subordinate orgs.
   * 
   */
  public void acquireRuleSlots(RuleItem rule)
      throws AuthorizationException, UnavailableRuleFiredSlotException, ServiceException
  {
	MultiOrgNode ruleMultiOrgNode = rule.getMultiOrgNode();
	if (ruleMultiOrgNode == null)
	{
		ruleMultiOrgNode = _multiOrgService.getMultiOrgNode(rule.getMultiOrgNodeId());		
	}
	if (log.isDebugEnabled())
	{
		log.info("MultiOrg selected for rule " + rule.getBaseRuleId() + "." + rule.getVersion() + ": " + ruleMultiOrgNode);
	}
	
	List<MultiOrgNode> tenantMultiOrgNodeList = getRulesService().getUsableTenantNodes(rule.getMultiOrgNode());
	if (log.isDebugEnabled())
	{
		log.info("MultiOrgNodeKeys to request slots for in rule " + rule.getBaseRuleId() + "." + rule.getVersion() 
				+ "; " + StringUtils.join(tenantMultiOrgNodeList, ", "));
	}
	if (tenantMultiOrgNodeList.size() == 0)
	{
		throw new UnavailableRuleFiredSlotException(ResourceFactory.getFormattedString(getClass(), "noLegalTenantMultiOrgs"
				, rule.getBaseRuleId() + "." + rule.getVersion()));
	}
	
    HashMap params = new HashMap();	
    params.put("ruleId", rule.getId());
    params.put("tenantList", tenantMultiOrgNodeList);
    params.put("createUser", getUser());
    _dao.updateMultiple("acquireRuleFiredSlot", params);
    
    List<RuleFiredSlotImpl> slots = _dao.retrieveList("getRuleSlotList", params);
    if (log.isDebugEnabled())
    {
    	log.info("Slots for rule " + rule.getBaseRuleId() + "." + rule.getVersion() 
    			+ ":\n" +  StringUtils.join(slots, ",\n"));
    }
    for (RuleFiredSlotImpl slot : slots)
    {
    	// we couldn't acquire the slot because it's already in use
    	if (slot.getRuleId() == null)
        {
     	      throw new UnavailableRuleFiredSlotException(
     	    		  ResourceFactory.getFormattedString(getClass(), "unavailableSlot"
     	    				  , new String[]{ rule.getBaseRuleId() + "." + rule.getVersion(), ruleMultiOrgNode.getKey().trim()}));
        }
    }
  }
  

  
  


  /**
   * {@inheritDoc}
   */
  public BusinessUnitItem getBusinessUnitItem(Long businessUnitId) throws ServiceException {
	BusinessUnitItem result = null;
    result = (BusinessUnitItem)_dao.retrieve("getBusinessUnitItem", businessUnitId);
    return result;
  }
  
  
  
  /**
   * Determine the next available version number for the specified base rule
   * @param baseRuleId base rule id
   * @return next available version
   */
  private int getNextRuleVersion(Integer baseRuleId){
    Integer version = (Integer)_dao.retrieve("getLastRuleVersion", baseRuleId);
    return (version != null) ? (version.intValue() + 1) : 1;
  }
  
  
  
  
  /**
   * {@inheritDoc}
   */
  public void deleteRule(RuleItem rule) throws ServiceException, OptimisticLockException 
  {
	    if (rule.getWorkflow() != Workflow.TRASH)
	    {
	    	  throw new ServiceException("A rule cannot be deleted when it is in " + rule.getWorkflow().getState());
	    }
	  // be careful to use lock version as appropriate
    try {
    	RuleItem ruleImpl = (RuleItemImpl)rule;
    	
    	// we're deleting the rule, so set its dependencies to empty so there won't be any foreign key constraints
        ruleImpl.setRuleDependencies(new TreeSet());
        ruleImpl.setLastUpdateUser(getUser());
        ruleImpl.setLastUpdateTimestamp(new Date());
        _dao.updateMultiple("updateRuleDependencies", ruleImpl);
        // delete templates BEFORE rules (FK constraint)
        _dao.updateMultiple("deleteRuleTemplates", ruleImpl);
        
    	_dao.update("deleteRule", rule);
    }
    catch (NoRecordsUpdatedException dar) {
      throw new OptimisticLockException("The rule could not be deleted at this time." +
      "  Most likely it has been modified or deleted by someone else.");
    }
  }
  





  /**
   * {@inheritDoc}
   */
  public String exportRules(Collection rules, Workflow lookThruFrom) throws ServiceException, UnsatisfiedDependencyException, CircularDependencyException {
    RuleBuilder builder = new RuleBuilder();
    return builder.exportRules(rules, lookThruFrom);
  }
  



  /**
   * {@inheritDoc}
   */
  public List getAllRulesMatching(String pattern, MatchConstraints constraints) throws ServiceException {
    String searchText = pattern;
    if (searchText.startsWith("%")) {
        searchText = "%/" + searchText;
    } else {
        searchText = "%" + searchText;
    }

    if (pattern.endsWith("%")) {
        searchText = searchText + "/%";
    } else {
        searchText = searchText + "%";
    }

    Map params = new HashMap();
    params.put("searchText", searchText);

    Workflow[] workflows = constraints.getWorkflows();
    if (workflows == null || workflows.length == 0)
    {
    	workflows = new Workflow[]{Workflow.CODING, Workflow.TESTING, Workflow.PRODUCTION, Workflow.DEACTIVATED, Workflow.TRASH, Workflow.ARCHIVE};
    }
    params.put("workflows", Arrays.asList(workflows));
    params.put("allContents", "" + (constraints.isAllContents()));
    params.put("code", "" + (constraints.isCode()));
    
    List rules = _dao.retrieveList("searchRules", params);
    return rules;
  }
  
  
  public List getItems(Workflow workflow) throws ServiceException
  {
	return getItems(new Workflow[]{workflow}, null, null, false, null);
  }
  
  
  public List getItems(Workflow[] workflow, Long businessUnitId) throws ServiceException{
	  return getItems(workflow, null, businessUnitId, false, null);
  }
 
            
  /**
   * {@inheritDoc}
   */
  public List getItems(Workflow [] workflow, String userId, Long businessUnitId, boolean excludeVariableRules
		  , String multiOrgNodeKey) throws ServiceException 
  {
    if(log.isDebugEnabled())  {
    	log.info("getItems(" + workflow + ")" + " userId=" + userId + " businessUnitId=" + businessUnitId);
    }

    if (workflow == null || workflow.length == 0)
    {
      return new ArrayList();
    }
    
    Map params = new HashMap();
    params.put("workflows", workflow);
    
    if (!(StringUtil.isEmptyIgnoreSpace(userId)))
    {
        params.put("userId", userId);
    }
    
    if ( businessUnitId != null)
    {
        params.put("businessUnitId", _authorizationManager.getWorkingBusinessUnitItem().getBuId());
    }
    
    if (multiOrgNodeKey != null)
    {
    	params.put("multiOrgNodeKey", multiOrgNodeKey);
    }
    
    if (excludeVariableRules)
    {
    	params.put("excludeVariableRules", Boolean.TRUE);
    }
    List rules = _dao.retrieveList("getRulesInWorkflow", params);
    
    setRuleDeployedDate(rules);
    return rules;
  }

  /**
   * {@inheritDoc}
   */
  public List getRuleItemSelectionForIds(List ruleIds) 
  {

    List ruleIdList = new ArrayList();
    Map params;

    params = new HashMap();
    params.put("ruleIds", ruleIds);
    List rules = _dao.retrieveList("getRuleItemSelectionForIds", params);
    if(rules != null) {
      ruleIdList.addAll(rules);
    }
    return ruleIdList;
  }
 

  /**
   * {@inheritDoc}
   */
  public void getPossibleRulePriors(RuleItem rule, List directlyRelated, List closelyRelated, List unRelated
		  , List unResovleableDirectlyRelated) throws ServiceException
  {
    if(_isDebug) {
      log.info("Get possible priors for rule: " + rule);
    }
    List workflows = new ArrayList();		// determine workflow list
    if (rule.getWorkflow().getState().equals("Coding"))
    {
      workflows.add(Workflow.CODING); 
    }
    if (!(rule.getWorkflow().getState().equals("Production")))
    {
      workflows.add(Workflow.TESTING);
    }
    workflows.add(Workflow.PRODUCTION);
    
    Integer executionOrder = new Integer(rule.getRuleType().getExecutionOrder());
    Integer ruleId = rule.getId();	// null in some cases
    
    Map params = new HashMap();
    params.put("workflows", workflows);						// workflows to span
    params.put("ruleTypeExecutionOrder", executionOrder);	// for use with DependencyGraph
    params.put("defaultRuleExecutionPriority", RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);	// for use with DependencyGraph
    params.put("ruleId"  ,		ruleId		);
    // to pick up rules already for this user during an import
    params.put("user", rule.getCheckoutUser() == null ? "" : rule.getCheckoutUser().trim());
    params.put("businessUnitId"  ,	rule.getBusinessUnitId());
    List ruleList	= _dao.retrieveList("getRuleDependencyPrior", 	params);
    
    if(_isDebug) {
      log.info("Possible priors for " + params + ": " + StringUtils.join(ruleList, DSEP));
    }

    List directlyRelatedIds         = new ArrayList();
    List closelyRelatedIds          = new ArrayList();
    List unRelatedIds               = new ArrayList();
    List unResovleableDirectlyRelatedBaseIds = new ArrayList();
    new DependencyGraph(ruleList, 2).getPossiblePriors(rule
    		  , directlyRelatedIds, closelyRelatedIds, unRelatedIds
    		  , unResovleableDirectlyRelatedBaseIds);
    
    String multiOrgNodeKey = rule.getMultiOrgNode().getKey().trim();
    
    Map<String, List<Long>> componentParams = getComponentParamsForRule(rule);
    
    int preMainPostType = rule.getExecutionOrderType();
    int preMainPostPrty = rule.getExecutionOrderPriority();
    
    if (directlyRelated != null)
    {
        directlyRelated.addAll(getEligibleRules(directlyRelatedIds, multiOrgNodeKey, componentParams
        		  , executionOrder, preMainPostType, preMainPostPrty));
    }
    
    if (closelyRelated != null)
    {
        closelyRelated.addAll(getEligibleRules(closelyRelatedIds, multiOrgNodeKey, componentParams
      		  , executionOrder, preMainPostType, preMainPostPrty));
    }
    
    if (unRelated != null)
    {
        unRelated.addAll(getEligibleRules(unRelatedIds, multiOrgNodeKey, componentParams
        		  , executionOrder, preMainPostType, preMainPostPrty));      	
    }

    if (unResovleableDirectlyRelated != null)
    {
        // note: this list might include a deleted version
    	Workflow [] workflowList = {Workflow.DEACTIVATED, Workflow.TRASH};
        params   = new HashMap();
        params.put("workflows", Arrays.asList(workflowList));
        params.put("multiOrgNodeKey", multiOrgNodeKey);
        params.putAll(componentParams);
        params.put("ruleTypeExecutionOrder", executionOrder); 
        params.put("preMainPostType", preMainPostType);
        params.put("preMainPostPrty", preMainPostPrty);
        params.put("defaultRuleExecutionPriority", RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);	// for use with DependencyGraph

        Iterator it = unResovleableDirectlyRelatedBaseIds.iterator();
        while (it.hasNext())
        {
        	Integer baseRuleId = (Integer)it.next();
        	params.put("baseRuleId", baseRuleId);
        	List rules = _dao.retrieveList("getRuleSelectionVersionsInWorkflow", params);   
            if (rules != null && rules.size() > 0)
            {
            	// look up the deleted version
                rules = _dao.retrieveList("getRuleSelectionDeletedVersion", params);   
            }
            if (rules != null && rules.size() > 0)
            {
            	unResovleableDirectlyRelated.add(rules.get(0)); 	// assume there's only one deleted version, if any
            }
        }
    }
    
    if(_isDebug) {
      log.info("PossibleRulePriors for rule "           + rule                
          + ":\ndirectlyRelated="              + StringUtils.toString(directlyRelated)      
          + "\ncloselyRelated="               + StringUtils.toString(closelyRelated)       
          + "\nunRelated="                    + StringUtils.toString(unRelated)            
          + "\nunResovleableDirectlyRelated=" + unResovleableDirectlyRelated
      );
    }
  }


  
  private List getEligibleRules(List ruleIds, String multiOrgNodeKey, Map<String, List<Long>> componentParams
		  , int ruleTypeExecutionOrder, int preMainPostType, int preMainPostPrty)
  {
	  Map params = new HashMap();
	  params.put("ruleIds", ruleIds);
	  params.put("multiOrgNodeKey", multiOrgNodeKey);
	  params.putAll(componentParams);
      params.put("ruleTypeExecutionOrder", ruleTypeExecutionOrder);
      params.put("preMainPostType", preMainPostType);
      params.put("preMainPostPrty", preMainPostPrty);
      params.put("defaultRuleExecutionPriority", RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);	// for use with DependencyGraph
      
      List ruleItemSelections = _dao.retrieveList("getRuleItemSelectionForIds", params);      	
      return ruleItemSelections;
  }
  
  
  private Map<String, List<Long>> getComponentParamsForRule(RuleItem rule)
  {
      // component ids grouped by component field name
      Map<String, List<Long>> compParms = new HashMap();
      List<Long> compValues = null;
      
      Iterator<Component> it = rule.getComponents().iterator();
      while (it.hasNext())
      {
      	Component comp = it.next();
      	String paramKey = comp.getComponentFieldName();
      	compValues = compParms.get(paramKey);
      	if (compValues == null)
      	{
      		compParms.put(paramKey, compValues = new ArrayList());
      	}
      	compValues.add(new Long(comp.getId()));
      }
      
      if(_isDebug) {
        log.info("Exiting getComponentParamsForRule: rule=" + rule.getBaseRuleId() + "." + rule.getVersion() + " " + rule.getName()
            + " rule.componentIds()=" + rule.getComponentIds() + " compParms=\n"
            + StringUtils.join(compParms, "\n")
            );
      }
      return compParms;
  }
  
  
  
  /**
   * {@inheritDoc}
   */
  public RuleItemListEntry getRepositoryRule(Integer baseRuleId, Integer version) throws ServiceException 
  {
	  RuleItemListEntry rule = null; 
	  Map params = new HashMap();
	  params.put("baseRuleId", baseRuleId);
	  params.put("version", version);
	  rule = (RuleItemListEntry)_dao.retrieve("getBaseRuleForVersion", params);
	  return rule;
  }



  Map<String, AlertType> alertTypeCache;
  
  
  /**
   * {@inheritDoc}
   */
  public synchronized Map<String, AlertType> getAllAlertTypeInfo() throws ServiceException {
	  boolean enableXams = _configurationService.getSystemPropertyValueAsBoolean("webapp.enableXAMS");

	  if (_isDebug) {
		  this.log.info(" enableXams=" + enableXams);
	  }

	  if (alertTypeCache == null) {
		  Map params = new HashMap();
		  if (enableXams) {
			  params.put("enableXams", "1");
		  }

		  List<AlertType> alertTypesList = _dao.retrieveList("getAllAlertTypeInfo", params);
		  alertTypeCache = new LinkedHashMap<String,AlertType>();
		  
		  for(Iterator<AlertType> it = alertTypesList.iterator(); it.hasNext(); )
		  {
		      AlertType alertType = it.next();
		      alertTypeCache.put(alertType.getCode(), alertType);
		  }
		  
	  }
	  
	  if (_isDebug) {
		  log.info("alertTypeInfo=" + display(alertTypeCache));
	  }
	  // return a copy of the cache
	  return new LinkedHashMap<String, AlertType>(alertTypeCache);
  }
  
 
  /**
   * {@inheritDoc}
   */
  public List<Transaction> getTransactionsForComponents(List<Component> components)
  {
    Map<String, String> compTypeNumbers = new HashMap<String, String>();
    Map<String, List<Long>> params = new HashMap<String, List<Long>>();
    for (Iterator<Component> it = components.iterator(); it.hasNext(); )
    {
        Component comp = it.next();
        String fieldName = comp.getComponentFieldName().trim();

        // do not filter on components that are not filterworthy
        if (Component.NON_FILTERWORTHY_COMPONENT_FIELDS.contains(fieldName)) 		
        {	continue; 	}	
        
        String compTypeNumber = compTypeNumbers.get(fieldName);
        if (compTypeNumber == null)
        {
        	compTypeNumbers.put(fieldName, compTypeNumber = "compType_" + Integer.toString(compTypeNumbers.size()));
        }
        
        List<Long> compIds = params.get(compTypeNumber);
        if (compIds == null)
        {
        	params.put(compTypeNumber, compIds = new ArrayList<Long>());
        }
        compIds.add(Long.valueOf(comp.getId()));
    }
    if (_isDebug)
    {
    	log.info("Search for tranTypes for components: " + StringUtils.join(compTypeNumbers, " ") + "\n" + StringUtils.join(params, " "));
    }
    
    List<Transaction> transactions;
    if (components.size() > 0)
    {
        transactions = _dao.retrieveList("getTransactionTypesForComponents", params);
    }
    else
    {
    	transactions = new ArrayList<Transaction>();
    }
    if (_isDebug)
    {	log.info("Transactions: " + display(transactions));		}
    return transactions;
  }


  
  /**
   * {@inheritDoc}
   */
  public String getComponentPreSetLabel(RuleItem rule) throws ServiceException
  {
	String ruleCompIds = rule.getComponentIds();
    if (_isDebug)
    {
    	log.info("ruleCompIds=" + ruleCompIds);
    }
    
	// get all combinations of component ids in Map<String, Set<String>> tranCompsMap in SasEditorServiceImpl
    // check the values of each Set (assume no duplicates)
    Map sasEditorSelectorMaps 	= SasEditorServiceImpl.getStaticSelectorMaps();	
    Map tranCompsMap          	= (Map)sasEditorSelectorMaps.get("tranCompsMap");
    Iterator<String> it = tranCompsMap.keySet().iterator();
    while (it.hasNext())
    {
        String tranId = it.next();
    	String tranCompIds = StringUtils.join((Set)tranCompsMap.get(tranId), " ");
        if (_isDebug)
        {
        	log.info("tranCompIds=" + tranCompIds);
        }
        
        if (ruleCompIds.equals(tranCompIds))
        {
        	Map tranLabelMap 	= (Map)sasEditorSelectorMaps.get("tranLabelMap");
        	return (String)tranLabelMap.get(tranId);
        }
	}
	return null;	
  }
  
  
  /**
   * {@inheritDoc}
   */
  public List<Transaction> getTransactionsForRule(RuleItem rule) 
  {
	List<Transaction> trans = getTransactionsForComponents(rule.getComponents());
	if (trans.size() == 0)
	{
		log.warn("No transactions available for rule: " + rule);
	}
	return trans;
  }
  
  
  /**
   * {@inheritDoc}
   */
  public List<String> getTransactionAcronymsForComponents(RuleItem rule) 
  {
      List<Transaction> transactions = getTransactionsForRule(rule);
      List<String> acronyms = new ArrayList();
      for (Transaction tran : transactions)
      {
    	  acronyms.add(tran.getAcronym());
      }
  	  return acronyms;
  }
  
  

  
  
  /**
   * {@inheritDoc}
   */
  public List<String> getSavedTransactionAcronymsForRule(RuleItem rule) {
    Map params = new HashMap();
    params.put("ruleId", rule.getId());
    List<String> acronyms = _dao.retrieveList("getTransactionAcronymsForRule", params);
    return acronyms;
  }
  
  
  /**
   * {@inheritDoc}
   */
  public List<String> getSavedTemplateTextsForRule(RuleItem rule) {
    Map params = new HashMap();
    params.put("ruleId", rule.getId());
    List<String> templateTexts = _dao.retrieveList("getTemplateTextsForRule", params);
    return templateTexts;
  }
  
  
  /**
   * {@inheritDoc}
   */
  public List getRuleHistory(Integer baseRuleId) throws ServiceException 
  {
    Map params = new HashMap();
    params.put("baseRuleId", baseRuleId);
    List rules = _dao.retrieveList("getRuleHistory", params);

    List ruleDeployments = _dao.retrieveList("getRuleDeploymentHistory", params);
    
    if (ruleDeployments != null && ruleDeployments.size() > 0) {                       
        rules.addAll(ruleDeployments);                                                 
        Collections.sort(rules, new Comparator() {                                     
            public int compare(Object o1, Object o2) {                                 
                Date createTimestamp = ((RuleItemListEntryImpl)o1).getNoteCreateTimestamp();         
                Date createTimestamp2 = ((RuleItemListEntryImpl)o2).getNoteCreateTimestamp();        
                return (createTimestamp).compareTo(createTimestamp2);                  
            }                                                                          
        });                                                                            
        Collections.reverse(rules);                                       
    }                                                                     
    return rules;
  }
  
  
  /**
   * {@inheritDoc}
   */
  public List getRuleHistory(RuleItem rule) throws ServiceException {
	
    return getRuleHistory(rule.getBaseRuleId());
  }
  
  
  
  /**
   * {@inheritDoc}
   */
  public List getRuleItems(Collection ruleIds) throws ServiceException 
  {
    if (ruleIds== null || ruleIds.size() == 0)
    {
      return new ArrayList();
    }
    
    Map params = new HashMap();
    params.put("ruleIds", ruleIds);
    List ruleItems = _dao.retrieveList("getRulesForId", params);
    return ruleItems;
  }
  

 /**
  * {@inheritDoc}
  */
  public List getRuleListEntryForIds(List ruleIds) 
  {
    Map params = new HashMap();
    params.put("ruleIds", ruleIds);
    return _dao.retrieveList("getRuleListEntryForIds", params);
  }
  
    
  
  private Map<String, Component> componentFromFieldValueCache;
  
  
  /**
   * {@inheritDoc}
   */
  public Component getComponent(String fieldName, String componentValue) {
	if (componentFromFieldValueCache == null)
	{
		componentFromFieldValueCache = new HashMap<String, Component>();

	    Iterator<Component> it = getComponents().iterator();
	    while (it.hasNext())
	    {
	    	Component comp = it.next();
	    	// trim in case an imported rule file put blanks in it
	    	componentFromFieldValueCache.put(comp.getComponentFieldName().trim() + ":" + comp.getComponentValue().trim(), comp);
	    }
	    if (_isDebug)
	    {
	    	log.info("Component field/value map:\n" + StringUtils.join(componentFromFieldValueCache, "\n"));
	    	
	    }
	}
    return componentFromFieldValueCache.get(fieldName.trim() + ":" + componentValue.trim());
  }
  
  

  
  /**
   * {@inheritDoc}
   */
  public List<Long> getComponentIdsForRuleId(String ruleId) {
    Map<String, String> params = new HashMap<String, String>();
    params.put("ruleId", ruleId);
    List<Long> compIds = _dao.retrieveList("getComponentIdsForRuleId", params);
    return compIds;
  }
    
    
    
  /**
   * {@inheritDoc}
   */
  public Map<String, Set<String>> getRequisiteComponents() throws ServiceException
  {
	  if (requisiteComponents == null)
	  {
		  getBatchHeaderTrailerExpressions();
	  }
	  if (_isDebug)
	  {
		  log.info("requisiteComponents=" + requisiteComponents);
	  }
	  
	  return requisiteComponents;
  }
  

  
  /**
   * {@inheritDoc}
   */
  public String getRequisiteComponents(String componentIds) throws ServiceException
  {
	// for each given component id, add any required component ids that are not already present
	  Set<String> availableCompIds = new HashSet(Arrays.asList(componentIds.split(" ")));
	  Map<String, Set<String>> compReqs = getRequisiteComponents();	// returns cache
	  Set<String> missingCompIds = new HashSet<String>();
	  for (String availCompId : availableCompIds)
	  {
		  Set<String> neededCompIds = compReqs.get(availCompId);
		  if (neededCompIds != null)
		  {
			  for (String neededCompId : neededCompIds)
			  {
				  if (availableCompIds.contains(neededCompId))
				  {
					  // this rule has the needed component - don't add it			  
				  }
				  else
				  {
					  // this rule is missing the needed component - add it
				      missingCompIds.add(neededCompId);
				  }
			  }			  
		  }
	  }
	  if (_isDebug)
	  {
		  log.info("missingCompIds=" + StringUtils.join(missingCompIds, " "));
	  }
	  return StringUtils.join(missingCompIds, " ");
  }
    
    


  /**
   * {@inheritDoc}
   */
  public List<Component> getRequisiteComponents(List<Component> baseComponents) throws ServiceException
  {
	  // essentially the same as above
	List<String> baseComponentIds = new ArrayList<String>();
	for (Component component : baseComponents)
	{
		baseComponentIds.add(Long.toString(component.getId()));
	}
	// new string for missing components
	String reqCompIds = getRequisiteComponents(StringUtils.join(baseComponentIds, " "));

	// convert string of component ids to a list of components
	if (StringUtil.isEmptyIgnoreSpace(reqCompIds))
	{
		return new ArrayList<Component>();
	}
	else
	{
		return getComponents(reqCompIds.split(" "));
	}
 }
  
  
  
  
  
  /**
   * {@inheritDoc}
   */
  public synchronized Set<String> getBatchRelatedFields() throws ServiceException
  {
	  if (batchRelatedFields == null)
	  {
		  // OK to call this even if already set
          getBatchHeaderTrailerExpressions();
	  }
	  return batchRelatedFields;
  }
  
  
  /**
   * {@inheritDoc}
   */
  public synchronized List<String> getBatchKeysWrapped() throws ServiceException 
  {
	  if (batchKeysWrapped == null)
	  {
		  // OK to call this even if already set
          getBatchHeaderTrailerExpressions();
	  }
	  return batchKeysWrapped;
  }
  
  
  /**
   * {@inheritDoc}
   */
  public synchronized List<String> getBatchHeaderTrailerExpressions() throws ServiceException 
  {
	  if (batchHeaderTrailerExpressions == null)
	  {
		  ResourceBundle bundle = ResourceBundle.getBundle("com.ralnoro.finserv.creditfraud.rules.batchKeys");
		  Enumeration<String> bundleKeys = bundle.getKeys();
		  
		  Set<String> batchKeys = new LinkedHashSet<String>();
		  while (bundleKeys.hasMoreElements())
		  {
			  String key = bundleKeys.nextElement();
			  if (StringUtil.isEmptyIgnoreSpace(key) || key.startsWith("#"))
			  {
				  continue;
			  }
			  else
			  {
				  String[] splits = key.split("\\.");
				  batchKeys.add(splits[0]);
			  }
		  }
		  
		  StringBuffer sb   = new StringBuffer();
		  Set relatedFields = new HashSet(batchKeys);
		  requisiteComponents = new HashMap<String, Set<String>>();
		  int batNum = 1;
		  for (String key : batchKeys)
		  {
			  String headerExpression  = bundle.getString(key + ".header");
			  String trailerExpression = bundle.getString(key + ".trailer");
			  sb.append(setGlobalMacroVariable("RUL_BATCH_HEADER_"  + batNum, headerExpression));
			  sb.append(setGlobalMacroVariable("RUL_BATCH_TRAILER_" + batNum, trailerExpression));
			  
			  relatedFields.addAll(getBatchExpressionFields(headerExpression + " " + trailerExpression));
			  batNum++;
			  
			  // format of these values:
              // batchKey.requisites=TYPE:VALUE=TYPE:VALUE ...
			  String[] newRequisitePairs = bundle.getString(key + ".requisites").split(" ");
			  for (int i = 0; i < newRequisitePairs.length; i++)
			  {
				  String[] neederNeeded = newRequisitePairs[i].split("=");
				  String neederId = Long.toString(getComponent(neederNeeded[0]).getId());
				  String neededId = Long.toString(getComponent(neederNeeded[1]).getId());
				  
				  // keyed by component id
				  Set<String> neededIds = requisiteComponents.get(neederId);
				  if (neededIds == null)
				  {
					  neededIds = new HashSet<String>();
				  }
				  neededIds.add(neededId);
				  requisiteComponents.put(neederId, neededIds);
			  }
		  }
		  batchKeysWrapped = new ArrayList<String>();
		  batchKeysWrapped.add(StringUtils.getWrappedNames("        ", new ArrayList<String>(batchKeys), 72));    

		  batchRelatedFields = relatedFields;
		  batchHeaderTrailerExpressions = new ArrayList<String>();
		  batchHeaderTrailerExpressions.add(sb.toString());		// only to match signature
	  }
	  return batchHeaderTrailerExpressions;
  }
  
  
  
  private Component getComponent(String componentTypeValue)
  {
	  String[] parts = componentTypeValue.split(":");
	  List<Component> components = getComponents();
	  for (Component component : components)
	  {
		  if (component.getComponentType().equals(parts[0]) && component.getComponentValue().equals(parts[1]))
		  {
			  return component;
		  }
	  }
	  return null;
  }
  
  
  private static Pattern NAMES_PATTERN = Pattern.compile("\\w+");

  private List<String> getBatchExpressionFields(String expression) throws ServiceException
  {
	  Set<String> names = new HashSet<String>();
      Matcher matcher = NAMES_PATTERN.matcher(expression);
      while (matcher.find())
      {
    	  names.add(matcher.group(0).toLowerCase());
      }
      // keep only the names that are defined fields
      List<Map<String,String>> fieldDefs = getRulesService().getDefinedFields(names);
      List<String> expressionFields = new ArrayList<String>();
      for (Map<String, String> fieldDefinition : fieldDefs)
      {
    	  expressionFields.add(fieldDefinition.get("fieldName"));
      }
      return expressionFields;
  }
  
  
 
  private String setGlobalMacroVariable(String name, String value)
  {
	    final int	MAX_FORTRAN_RULECODE_LINELENGTH = 71;
	    SasBuffer sb = new SasBuffer();
        sb.appendSasStmt("%global " + name);
        sb.appendSasStmt("%UTL_Set_Macro_Variable(" + name + ")");
        sb.appendSasStmt("CARDS4");
        sb.appendLineEnd(StringUtils.getContinuedString(value, MAX_FORTRAN_RULECODE_LINELENGTH));
        sb.appendLineEnd(";;;;");
        sb.appendLineEnd(";;;;");
        sb.appendSasStmt("run");
        return sb.toString();
  }
  
  
  /**
   * {@inheritDoc}
   */
  public List<Component> getComponents(String [] componentIds) 
  {
	if (_isDebug)
	{
		log.info("componentIds=" + StringUtils.toString(componentIds));
	}
	
	List comps;
	if (componentIds.length > 1 || componentIds.length == 1 && !StringUtil.isEmptyIgnoreSpace(componentIds[0]))
	{
		Map<String, List> params = new HashMap<String, List>();
	    params.put("componentIds", Arrays.asList(componentIds));		// for DAO
	    comps = _dao.retrieveList("getComponents", params);
	}
	else
	{
		comps = new ArrayList();
	}
    return comps;
  }
  

  private List<Component> componentCache;
  
  
  /**
   * {@inheritDoc}
   */
  public List<Component> getComponents() 
  {
	  if (componentCache == null)
	  {
		  componentCache = (List<Component>)_dao.retrieveList("getComponents", new HashMap());
	  }
	  return componentCache;
  }
   
  
  /**
   * {@inheritDoc}
   */
  public void getRuleListEntriesInExecutionOrder(List<RuleItemListEntry> productionRules
		  , List<RuleItemListEntry> testingRules, String multiOrgNodeKey, Long businessUnitId) throws AuthorizationException
  {
    Workflow [] bothWorkflows        = {Workflow.TESTING, Workflow.PRODUCTION};
    Workflow [] productionOnlyWorkflow = {Workflow.PRODUCTION};
            
    Workflow [] workflows = (testingRules != null ? bothWorkflows : productionOnlyWorkflow);
    
    Map params = new HashMap();
    params.put("workflows", workflows);
    params.put("defaultRuleExecutionPriority", RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);	// for use with DependencyGraph
    if (businessUnitId != null)
    {
      params.put("businessUnitId", businessUnitId);    	
    }
    if (multiOrgNodeKey != null)
    {
    	params.put("multiOrgNodeKey", multiOrgNodeKey);
    }
    
    List<DependencyGraphInputValues> ruleList	= _dao.retrieveList("getRuleDependencyInfo", 	params);
    
    // Order the workflow rules for inclusion in the SAS execution
    List<DependencyGraphInputValues> allRuleIds = new DependencyGraph(ruleList, 1).getSorted();

    // Now retrieve the full set of rule data for the executable rules and partition them by testing/production.
    params = new HashMap();
    params.put("ruleIds", allRuleIds);
    
    List<RuleItemListEntry> dependencyRuleIds = _dao.retrieveList("getRuleListEntryForIds", params);
    
    Map ruleMap = new HashMap();
    Iterator rulesIter = dependencyRuleIds.iterator();
    
    // Put the full set of executable rules in a map for easy lookup
    while (rulesIter.hasNext())   {
	  RuleItemListEntry rule = (RuleItemListEntry)rulesIter.next();
      ruleMap.put(rule.getId(), rule);
    }

    // Partition the rules in the set map by testing/production
    Iterator ruleIdIter = allRuleIds.iterator();
    while (ruleIdIter.hasNext())        {
	    Integer ruleId = (Integer)ruleIdIter.next();
    	
	    RuleItemListEntry rule = (RuleItemListEntry)ruleMap.get(ruleId);
         if (rule != null) {
           if (Workflow.TESTING.getState().equals(rule.getWorkflowState()))
           {
             testingRules.add(rule);
           }
           else
           {
             productionRules.add(rule);
           }
         }
    }    
    
    setRuleDeployedDate(dependencyRuleIds);
  }
  

  /**
   * {@inheritDoc}
   */
  public void getRulesInExecutionOrder(RuleType ruleType,	List<RuleItem> productionRules
		  , List<RuleItem> testingRules, String multiOrgNodeKey) throws AuthorizationException
  {
    Workflow [] bothWorkflows        = {Workflow.TESTING, Workflow.PRODUCTION};
    Workflow [] productionOnlyWorkflow = {Workflow.PRODUCTION};
            
    Workflow [] workflows = (testingRules != null ? bothWorkflows : productionOnlyWorkflow);
    
    Map params = new HashMap();
    params.put("workflows", workflows);
    params.put("defaultRuleExecutionPriority", RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);	// for use with DependencyGraph
    if (multiOrgNodeKey != null)
    {
    	params.put("multiOrgNodeKey", multiOrgNodeKey);
    }
    
    params.put("ruleTypeExecutionOrder", new Integer(ruleType.getExecutionOrder()));
    
    List<DependencyGraphInputValues> ruleList	= _dao.retrieveList("getRuleDependencyInfo", 	params);
   
    // Order the workflow rules for inclusion in the SAS execution
    List allRuleIds = new DependencyGraph(ruleList, 1).getSorted(ruleType, null);

    // Now retrieve the full set of rule data for the executable rules and partition them by testing/production.
    params = new HashMap();
    params.put("ruleIds", allRuleIds);
    
    List rules = _dao.retrieveList("getRulesForId", params);
    
    Map ruleMap = new HashMap();
    Iterator rulesIter = rules.iterator();
    
    // Put the full set of executable rules in a map for easy lookup
    while (rulesIter.hasNext())  {
	    RuleItem rule = (RuleItem)rulesIter.next();
	    ruleMap.put(rule.getId(), rule);
    }

    // Partition the rules in the set map by testing/production
    Iterator order_iter = allRuleIds.iterator();
    while (order_iter.hasNext())      {
	    Integer ruleId = (Integer)order_iter.next();
    	
	    RuleItemImpl rule = (RuleItemImpl)ruleMap.get(ruleId);
	    if (rule.getId().intValue() == ruleId.intValue()) {
	      if (Workflow.TESTING.getState().equals(rule.getWorkflowState()))
	      {
	    	  testingRules.add(rule);
	      }
	      else
	      {
	    	  productionRules.add(rule);
	      }
	    }
    }
  }
  
  
  
  /**
   * Returns the rules of interest in execution order, expanded to all rules in the dependency graph if requested.
   */
  private List getRulesOfInterestInExectionOrder(Collection rulesOfInterest, Workflow lookthruFrom, Workflow lookthruTo
		  , boolean includeAllAfters) throws ServiceException 
  {

	if (rulesOfInterest.size() == 0)	// this is valid for some ruleList functions
	{
		return new ArrayList();
	}
	
    int[] ruleIds             = new int[rulesOfInterest.size()];
    boolean hasDependencies   = false;
    Workflow found            = null;
    RuleType ruleType         = null;
    int ii		= 0;

    Iterator it = rulesOfInterest.iterator();
    while (it.hasNext()) {                                                                                               
        RuleItem rule = (RuleItem)it.next();                                                          
        ruleIds[ii++] = rule.getId();                                                      
        
        Set ruleDependencies = rule.getRuleDependencies();
        if (ruleDependencies.size() != 0)
        {
        	hasDependencies = true;
        }	
        
        // Assert that we don't have rules of interest in different workflows.
        if (found == null)
        {
        	found = rule.getWorkflow();
        }
        else
        {
        	if (rule.getWorkflow() != found
        			&& lookthruFrom == null)	// otherwise the rules can be in different workflows
        	{
        		throw new ServiceException("Rules of Interest when no lookthruFrom must be in the same workflow");
        	}
        }
      
        // This rule type is later than the current candidate.
        RuleType nextRuleType = rule.getRuleType();
        if (ruleType == null || nextRuleType.getExecutionOrder() > ruleType.getExecutionOrder())     {
            ruleType = nextRuleType;
        }
    }                                                                                                                   

	// prepare all ruleIds from the original selection
    List allRuleIds = new ArrayList();
    it = rulesOfInterest.iterator();
    
    while (it.hasNext())
    {
    	RuleItem rule = (RuleItem)it.next();
    	allRuleIds.add(rule.getId());
    }
    
    
    if(!hasDependencies)   {
      Map params = new HashMap();
      
      params = new HashMap();
      params.put("ruleIds", allRuleIds);
      List rules = _dao.retrieveList("getRulesForId", params);

      // no dependencies, so we can just reorder them by execution order
      Collections.sort(rules, new RuleExecutionOrderComparator());
      return rules;
    }
    
    if (_isDebug)
    {	 log.info("HasDependencies: " + allRuleIds);	}

    // Set up the bracketing workflow limits.
    Workflow [] lookthru = null;    
    
    
    // Without lookthruFrom, use the workflow of the rules of interest.
    if (lookthruFrom == null){
      lookthru = found.getLookThruPath(lookthruTo);
    }
    // Otherwise use the incoming workflow.
    else{
      lookthru = lookthruFrom.getLookThruPath(lookthruTo);
    }
    
    Map params = new HashMap();
    params.put("workflows", Arrays.asList(lookthru));
    params.put("ruleTypeExecutionOrder", new Integer(ruleType.getExecutionOrder()));
    params.put("defaultRuleExecutionPriority", RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);	// for use with DependencyGraph
    params.put("ruleIds", allRuleIds);
    params.put("businessUnitId", _authorizationManager.getWorkingBusinessUnitItem().getBuId());

    List ruleList  = _dao.retrieveList("getRuleDependencyInfo", params);

    if(_isDebug) {
      log.info("Unordered rules with dependencies: " + display(ruleList));
    }
    
    DependencyGraph dag = new DependencyGraph(ruleList, rulesOfInterest, 2);
    
    List elements = null;
    UnsatisfiedDependencyException unsatisfiedDependencyException = new UnsatisfiedDependencyException();
    Iterator it2 = rulesOfInterest.iterator();
    while (it2.hasNext())   {
       RuleItem ruleItem = (RuleItem)it2.next();
       // only immediate priors
       elements = dag.getUnresolvedImmediatePriors(ruleItem.getId());
       if (elements != null)
       {
           unsatisfiedDependencyException.addRule(ruleItem, elements);
       }
    }

    if (unsatisfiedDependencyException.hasRules())   {
      throw unsatisfiedDependencyException;
    }
    
    CircularDependencyException circularDependencyException = new CircularDependencyException();
    it2 = rulesOfInterest.iterator();
    while (it2.hasNext()) {
       RuleItem ruleItem = (RuleItem)it2.next();
       elements = dag.testForCircularDependencies(ruleItem.getId());
       if (elements != null)
       {
    	   circularDependencyException.addRule(ruleItem, elements);
       }
    }

    if (circularDependencyException.hasRules())  {
      throw circularDependencyException;
    }      
     
    if (!includeAllAfters)
    {
        allRuleIds = dag.getOnlyTheseRulesSorted(ruleIds);    
    }
    else
    {
    	// includes before and after rules
        allRuleIds = dag.getSorted();
    }
    
    params = new HashMap();
    params.put("ruleIds", allRuleIds);
    List rules = _dao.retrieveList("getRulesForId", params);
    
    if (_isDebug)
    {
    	log.info("Retrieved unsorted rules: " + StringUtils.join(rules,"\n"));
    }

    // sort rules according to the rule dependency ids order
    List returnedRules = new ArrayList();
    Iterator order_iter = allRuleIds.iterator();
    while (order_iter.hasNext()) {
    	  Integer ruleID = (Integer)order_iter.next();
    	  
          Iterator iter = rules.iterator();
    	  while (iter.hasNext()) {
    	    RuleItemImpl  returnable_rule = (RuleItemImpl)iter.next();
    	    if (returnable_rule.getId().intValue() == ruleID.intValue()) {
    	        returnedRules.add(returnable_rule);
    	        break;
    	    }
    	  }
    }
    return returnedRules;
  }
  
  
  
  public List<RuleItem> getProdRulesInEstimationExecutionOrder(List<RuleItem> rulesOfInterest) throws ServiceException
  {
	  return getRulesOfInterestWithCoAndPreReqsInExecutionOrder(rulesOfInterest, Workflow.PRODUCTION, Workflow.PRODUCTION, null);
  }
  
  /**
	* Multiple rule estimation - get rule families  in execution order
	*/
  public List<RuleItem> getRulesInEstimationExecutionOrder(List<RuleItem> rulesOfInterest) throws ServiceException
  {
	  return getRulesOfInterestWithCoAndPreReqsInExecutionOrder(rulesOfInterest, Workflow.TESTING, Workflow.PRODUCTION, null);
  }
  

  
  /**
	* This method shall be invoked when submitting the rule families for
	* rule test/estimation.
	*/
  public List<RuleItem> getRulesInRuleTestExecutionOrder(String ruleIdStr)
      throws ServiceException
  {
	  return getRulesOfInterestWithCoAndPreReqsInExecutionOrder(Arrays.asList(new Integer[]{new Integer(ruleIdStr)}), Workflow.CODING, Workflow.PRODUCTION, getUser());
  }
  

  
  /**
   * {@inheritDoc}
   */
  public List getRulesInExportFamily(Collection rulesOfInterest, Workflow lookThruFrom) throws ServiceException
  {
	  return getRulesOfInterestWithCoAndPreReqsInExecutionOrder((List)rulesOfInterest, lookThruFrom, Workflow.PRODUCTION, null);
  }
  
  
    
  /**
   * {@inheritDoc}
   */
  public List getRulesInPromotionOrder(Collection rules, Workflow targetWorkflow) throws ServiceException {
    return getRulesOfInterestInExectionOrder(rules, targetWorkflow, Workflow.PRODUCTION, false);
  }
  


  
  /**
   * {@inheritDoc}
   */
  public List getMultiOrgNodes() throws ServiceException{
    return _dao.retrieveList("getAllMultiOrgNodes", null);
  }
  
  
  
  
 /**
  * @param selectedRules -  List of Integer, String, RuleItem or RuleItemSelection rules to get the subtree for
  * @param lookthruFrom - first workflow to look through
  * @param lookthruTo - last workflow to look through
  * @param checkoutUser - checkout user for Coding rules (may be null)
  */
  private List<RuleItem> getRulesOfInterestWithCoAndPreReqsInExecutionOrder(List selectedRules
		  , Workflow lookthruFrom, Workflow lookthruTo, String checkoutUser) throws ServiceException
  {
	if (_isDebug)
	{
		log.info("getRulesOfInterestWithCoAndPreReqsInExecutionOrder: selectedRuleIds="
		      + StringUtils.join(selectedRules, " ")
		      + " lookthruFrom=" + lookthruFrom
		      + " lookthruTo=" + lookthruTo
		      + " checkoutUser=" + checkoutUser
		);
	}
	
	List orderedRuleItems;
	if (selectedRules == null || selectedRules.size() == 0)
	{
	    orderedRuleItems = new ArrayList();	
	}
	else
	{	
		List<String> selectedRuleIds = new ArrayList<String>();
		Iterator it = selectedRules.iterator();
		while (it.hasNext())
		{
			Object obj = it.next();
			if (obj instanceof java.lang.String)	// as for multiple select and test rule
			{
				selectedRuleIds = selectedRules;
				break;
			}
			else if (obj instanceof RuleItem)
			{
				selectedRuleIds.add(((RuleItem)obj).getId().toString());
			}
			else if (obj instanceof RuleItemSelection)
			{
				selectedRuleIds.add(((RuleItemSelection)obj).getId().toString());
			}
			else
			{
				selectedRuleIds.add(((Integer)obj).toString());			
			}
		}
		
	    Map params = new HashMap();
	    params.put("lookthruFrom", new Integer(lookthruFrom.getLookThruOrder()));
	    params.put("lookthruTo", new Integer(lookthruTo.getLookThruOrder()));
	    params.put("checkoutUser", checkoutUser);	// ok for checkoutUser to be null here
	    
	    params.put("selectedRuleIds", selectedRuleIds);
	
	    List<Map<String, Integer>> rulePreList = _dao.retrieveList("getRulePreReqsForState", params);
	
	    Map<String, Set<String>> ruleToPreRules = new HashMap<String, Set<String>>();
	    Iterator it1 = rulePreList.iterator();
	    while (it1.hasNext())
	    {
	        Map<String, Object> row = (Map<String, Object>)it1.next();
	        String ruleId = row.get("RULE_ID").toString();
	        if (ruleId != null)
	        {
		        String preRuleId = row.get("PRE_RULE_ID").toString();
	            if (preRuleId != null)
	            {
	                Set<String> preRules = ruleToPreRules.get(ruleId);
	                if (preRules == null)
	                {
	                	ruleToPreRules.put(ruleId, preRules = new HashSet<String>()); 
	                }
	                preRules.add(preRuleId);
	            }
	        }
	    }
	    
        if (_isDebug)
        {
        	log.info("ruleToPreRulesMap: " + StringUtils.join(ruleToPreRules, DSEP));
        }
         
        List<Map<String, Integer>> ruleVarList = _dao.retrieveList("getRuleVariablesForState", params);
        if (_isDebug)
        {
        	log.info("ruleVarList: " + StringUtils.join(ruleVarList, DSEP));
        }
        
	    Map<Integer, Set<String>> varToSettingRules = new HashMap<Integer, Set<String>>();
	    Map<String, Set<Integer>> ruleToUsedVars = new HashMap<String, Set<Integer>>();
	    it1 = ruleVarList.iterator();
	    while (it1.hasNext())
	    {
	        Map<String, Integer> row = (Map)it1.next();
	        Object f        = row.get("FIELD_ID");
	        Integer varId   = f != null ? Integer.valueOf(((Long)f).intValue()) : null;	
	        String  ruleId  = row.get("RULE_ID").toString();
	        if (ruleId != null && varId != null)
	        {
	        	// update
	        	if ("1".equals(row.get("UPDATE_IND")))
	        	{
		            Set<String> settingRules = varToSettingRules.get(varId);
		            if (settingRules == null)
		            {
		                varToSettingRules.put(varId, settingRules = new HashSet<String>()); 
		            }
	                settingRules.add(ruleId);			        		
	        	}
	        	
		        Set<Integer> setVars = ruleToUsedVars.get(ruleId);
		        if (setVars == null)
		        {
		            ruleToUsedVars.put(ruleId, setVars = new HashSet<Integer>()); 
		        }
	            setVars.add(varId);			        		
	        }
	    }
	    
        if (_isDebug)
        {	
        	log.info("ruleToSetVarsMap: " + StringUtils.join(ruleToUsedVars, DSEP));
        	log.info("varToSettingRulesMap: " + StringUtils.join(varToSettingRules, DSEP));
        }
        
	    Set<String> resolvedRuleIds 		= new HashSet<String>();
	    Set unresolvedRuleIds   		= new HashSet();
	    unresolvedRuleIds.addAll(selectedRuleIds);
	    int outerLoop = 0;
	    int preLoop = 0;
	    int varLoop = 0;
	    int ruleLoop = 0;
	    // expand the given rules to include unprocessed pre's and variable setter rules
	    while (unresolvedRuleIds.size() > 0)
	    {
	    	// get one unprocessed rule to resolve
	        String ruleId = (String)unresolvedRuleIds.iterator().next();
	        unresolvedRuleIds.remove(ruleId);
	        resolvedRuleIds.add(ruleId);	// known to be resolved now
	        
	        // add its unprocessed prerequisite rules to TO BE PROCESSED
	        Set<String> preRuleIds = ruleToPreRules.get(ruleId);
	        if (_isDebug)
	        {	
	        	log.info("Unresolved=" + unresolvedRuleIds + " resolved=" + resolvedRuleIds + " preRuleIds=" + preRuleIds);
	        }
	        if (preRuleIds != null && preRuleIds.size() > 0)
	        {
                Iterator it3 = preRuleIds.iterator();
                while (it3.hasNext())
                {
                	Object rid = it3.next();
                	if (!resolvedRuleIds.contains(rid) 
                		&& !unresolvedRuleIds.contains(rid))
                	{
                		unresolvedRuleIds.add(rid);
                	}
        	        if (_isDebug)
        	        {	
        	        	log.info("Outer=" + outerLoop + ",pre=" + preLoop + ",var=" + varLoop + ",rule=" + ruleLoop + ": " + unresolvedRuleIds + " / " + resolvedRuleIds);
        	        }
        	        preLoop++;
                }
	        }
	        
	        // add the unprocessed rules that set any of its variables to TO BE PROCESSED
	        Set setVars = ruleToUsedVars.get(ruleId);
	        if (setVars != null && setVars.size() > 0)
	        {
                Iterator vit = setVars.iterator();
                while (vit.hasNext())
                {
                	Object vid = vit.next();
                	// add any rules that change a needed variable
                    Set settingRuleIds = varToSettingRules.get(vid);
                    if (settingRuleIds != null && settingRuleIds.size() > 0)
                    {
                        Iterator rit = settingRuleIds.iterator();
                        while (rit.hasNext())
                        {
                        	String rid = (String)rit.next();
                        	if (!resolvedRuleIds.contains(rid) 
                        		&& !unresolvedRuleIds.contains(rid))
                        	{
                        		unresolvedRuleIds.add(rid);
                        	}
        	    	        if (_isDebug)
        	    	        {	
        	    	        	log.info("Outer=" + outerLoop + ",pre=" + preLoop + ",var=" + varLoop + ",rule=" + ruleLoop + ": " + unresolvedRuleIds + " / " + resolvedRuleIds);
        	    	        }
            	        	ruleLoop++;
                        }
                    }
        	        varLoop++;
                }
	        }
	        outerLoop++;
	    }
	    if (_isDebug)
	    {	log.info("resolvedRuleIds (Outer=" + outerLoop + ",pre=" + preLoop + ",var=" + varLoop + ",rule=" + ruleLoop + ": " + resolvedRuleIds);	}
	
	    // get the needed rules
	    List unorderedRuleItems = getRuleItems(new ArrayList(resolvedRuleIds));
	    
	    if (_isDebug)
	    {	log.info("unorderedRuleItems: \n\t" + StringUtils.join(unorderedRuleItems, "\n\t"));	}
	    
	    // order them
	    orderedRuleItems = getRulesOfInterestInExectionOrder(unorderedRuleItems, lookthruFrom, Workflow.PRODUCTION, false);
	    if (_isDebug)
	    {	log.info("orderedRuleItems: \n\t" + StringUtils.join(orderedRuleItems, "\n\t"));	}
	    
	    if (unorderedRuleItems.size() != orderedRuleItems.size())
	    {
	        // this should never happen
	        log.error("Different number of rules from pre-req service than from co-req service:\n"
	            + "orderedRuleItems: " + "\n\t" + StringUtils.join(orderedRuleItems, "\n\t")
	        	+ "unorderedRuleItems: "+ "\n\t" + StringUtils.join(unorderedRuleItems, "\n\t")
	        );
	        
	    }
	    else
	    {
	     	it1 = unorderedRuleItems.iterator();
	    	while (it1.hasNext())
	    	{
	    		RuleItem ruleItem = (RuleItem)it1.next();
	    		if (!orderedRuleItems.contains(ruleItem))
	    		{
	                throw new ServiceException("Unordered rule " + ruleItem.getId()
		                    + " is not in orderedRuleItems:\n"
		                    + "orderedRuleItems: " + "\n\t" + StringUtils.join(orderedRuleItems, "\n\t")
		                	+ "unorderedRuleItems: "+ "\n\t" + StringUtils.join(unorderedRuleItems, "\n\t")
		            );
	    		}
	    	}
	    	if (_isDebug)
	    	{	log.info("Ordered and unordered lists of rules match");	}
	    }
	}
	return orderedRuleItems;
  }
  

  
  
  /**
   * {@inheritDoc}
   */
  public Collection importRules(Document ruleDoc) throws ServiceException {
	    if (_isDebug)
	    {	 log.info("Enter importRules: " + ruleDoc);	}
	    RuleBuilder builder = new RuleBuilder();
	    Collection rules = builder.importRules(ruleDoc);
	    if (_isDebug)
	    {	 log.info("Exit importRules: " + rules );	}
	    return rules;
  }
  
 
    
  
  public RuleVariable newRuleVariable(Integer variableId, String updateInd) throws ServiceException 
  {
    RuleVariableImpl ruleVariable = new RuleVariableImpl(variableId, updateInd);
    return ruleVariable;
  }
  

  
  /**
   *  Save the rule with the current user as update user.
   */
  public RuleRepositoryItem saveItem(RuleRepositoryItem item) throws ServiceException, OptimisticLockException {
    return saveItem(item, null);
  }
  
  
  
  

  /**
   * {@inheritDoc}
   */
  public RuleRepositoryItem saveItem(RuleRepositoryItem item, String user) throws ServiceException, OptimisticLockException 
  {

	if (!RuleItem.class.isAssignableFrom(item.getClass()))   {   return null;   }

    // cast the ruleItem as RuleItem to access rule-specific methods and attributes
    RuleItem ruleItem = (RuleItem)item;
    
    ruleItem.setLastUpdateTimestamp(new Date());
    
    if (user == null) {
      ruleItem.setLastUpdateUser(getUser());
    }
    else  {
        ruleItem.setLastUpdateUser(user);        	
    }

    // up the internal lock version on save
    try {
      _dao.update("updateRule", ruleItem);
      short lockVersion = (short)(ruleItem.getLockVersion().shortValue() +1);
      ruleItem.setLockVersion(new Short(lockVersion));
      
      _dao.updateMultiple("updateRuleDependencies", ruleItem);
      _dao.updateMultiple("updateRuleComponents", ruleItem);
      _dao.updateMultiple("updateRuleTransactions", ruleItem);
      
      // delete all templates and recreate those that are in the updated rule
      _dao.updateMultiple("deleteRuleTemplates", ruleItem);
      
      _dao.updateMultiple("updateRuleMultiOrgs", ruleItem);
      acquireRuleSlots(ruleItem);
      addReplicatedUserVariablesToRule((RuleItemImpl)ruleItem);
      _dao.updateMultiple("updateRuleUsedVariables", ruleItem);
      _dao.updateMultiple("updateRuleUpdatedVariables", ruleItem);

      // transactions
      List<Transaction> transactions = ruleItem.getTransactions();
      if (transactions != null && transactions.size() == 1)    	
      {
        Map params = new HashMap();
        params.put("ruleId", ruleItem.getId());

        params.put("transactionAcronym", ((Transaction)ruleItem.getTransactions().get(0)).getAcronym());

        List<String> templateTexts = ruleItem.getTemplateTexts();
        
        // add one per template text
        if (templateTexts != null)
        {
            for (String templateText : templateTexts)
            {
        	    params.put("templateText", templateText);
            	_dao.update("addRuleTemplate", params);        		        	
            }
        }
      }
      else
      {
    	  log.info("No transactions for rule " + ruleItem);
      }
      return item;
    }
    catch (NoRecordsUpdatedException dar) {
      throw new OptimisticLockException("Rule " + ruleItem.getBaseRuleId() + "." + ruleItem.getVersion()
    		  + " could not be saved at this time. "
      + " Most likely it has been modified or deleted by someone else (" + ruleItem.getId() + "," + ruleItem.getLockVersion() + ").");
    }
  }
  
  
  
  
 /**
  * For the specified rule;
  * 	If the tenant org set includes more than one node, use the replicated user variables as the rule's used variables.
  * 	A replicated variable is marked as updated when a variable with the same business name is updated.
  */
  public void addReplicatedUserVariablesToRule(RuleItemImpl rule) throws ServiceException
  {
      List<MultiOrgNode> tenantMultiOrgNodeList = getRulesService().getUsableTenantNodes(rule.getMultiOrgNode());
      if (tenantMultiOrgNodeList.size() > 1)
      {
    	if (log.isDebugEnabled())
    	{
    		log.info("Before rule.usedVariableList:\n" + StringUtils.toString(rule.getUsedVariableList(), "\n"));
    		log.info("Before rule.updatedVariableList:\n" + StringUtils.toString(rule.getUpdatedVariableList(), "\n"));
    	}
    		
        // get all tenant orgs and their subordinates
        rule.setTenantMultiOrgNodes(tenantMultiOrgNodeList);
      
        // add current bu
        rule.setBusinessUnitId(_authorizationManager.getWorkingBusinessUnitItem().getBuId());

        List<UserVariable> replicatedUsedVariables = (List<UserVariable>)_dao.retrieveList("getReplicatedUserVariables", rule);
        if (log.isDebugEnabled())
        {
        	log.info("replicatedUsedVariables:\n" + StringUtils.toString(replicatedUsedVariables, "\n"));
        }
        
        // for this fields names with update inds, update the base copy and all of the replicas
        Set<String> updatedVariableNames = new HashSet<String>();
        Set updatedVariables = rule.getUpdatedVariables();
        for (UserVariable var : replicatedUsedVariables)
        {
        	if (updatedVariables.contains(var.getSegmentFieldId()))
            {
        		updatedVariableNames.add(var.getFieldBusinessName().trim());
            }
        }
        
        
        List<RuleVariable> newUsedVariableList = new ArrayList<RuleVariable>(); 
        for (UserVariable var : replicatedUsedVariables)
        {
            RuleVariable ruleVar;
          	if (RulesConstants.USER_VARIABLE_NAME_PATTERN.matcher(var.getFieldName()).matches() 
          		&&  updatedVariableNames.contains(var.getFieldBusinessName().trim()))
          	{
          		ruleVar = new RuleVariableImpl(Integer.valueOf(var.getSegmentFieldId()), "1");
          	}
          	else
          	{
          		ruleVar = new RuleVariableImpl(Integer.valueOf(var.getSegmentFieldId()), "0");
          	}
            newUsedVariableList.add(ruleVar);
        }
        rule.setUsedVariableList(newUsedVariableList);
        
        if (log.isDebugEnabled())
        {
        	log.info("After rule.usedVariableList:\n" + StringUtils.toString(rule.getUsedVariableList(), "\n"));
        	log.info("After rule.updatedVariableList:\n" + StringUtils.toString(rule.getUpdatedVariableList(), "\n"));
        }
      }		// has replicated variables
      else
      {
    	if (log.isDebugEnabled())
    	{
    		log.info("No replicated vars because tenantMultiorgs=" + StringUtils.join(tenantMultiOrgNodeList, " "));
    	}
      }
  }

   
  
  
  /**
   * {@inheritDoc}
   */
  public void testSourceWorkflowForUnsatisfiedDependencies(Collection rulesOfInterest, Workflow targetWorkflow) throws ServiceException 
  {

    int lookthru_vs_override = 0;
    int[] ruleIds             = new int[rulesOfInterest.size()];
    Workflow sourceWorkflow            = null;
    RuleType ruleType         = null;
    int ii		= 0;
    Long businessUnitId		= null;

    Iterator it = rulesOfInterest.iterator();
    while (it.hasNext())
    {
        RuleItem rule = (RuleItem)it.next();                                                          
        ruleIds[ii++] = rule.getId();                                                      

        if (sourceWorkflow == null)
        {
        	sourceWorkflow = rule.getWorkflow();
        }
        else
        {
        	if (rule.getWorkflow() != sourceWorkflow)
        	{
        		// the lookthru vs. override depends on a single source workflow
        		throw new ServiceException("Rules of Interest must be in the same workflow");
        	}
        }
        
        if (businessUnitId == null)
        {
        	businessUnitId = rule.getBusinessUnitId();
        }
        else
        {
        	// dependencies cannot exist across business units
        	if (!businessUnitId.equals(rule.getBusinessUnitId()))
         	{
        	     throw new ServiceException("Rules of Interest must be in the same business unit: rule "
        	    		 + rule.getBaseRuleId() + "." + rule.getVersion() + " BusinessUnit=" + rule.getBusinessUnitId()
        	    		 + " other rules BusinessUnit=" + businessUnitId);
        	}
        }

        // This rule type is later than the current candidate.
        RuleType nextRuleType = rule.getRuleType();
        if (ruleType == null || nextRuleType.getExecutionOrder() > ruleType.getExecutionOrder())     {
            ruleType = nextRuleType;
        }
    }
    
    if (businessUnitId == null)
    {
     	throw new ServiceException("No rules of Interest have a business unit");	
    }

    Map params = new HashMap();
    params.put("ruleTypeExecutionOrder", new Integer(ruleType.getExecutionOrder()));
    params.put("ruleIds", ruleIds);
    params.put("businessUnitId", businessUnitId);
    
    if (_isDebug)
    {
    	log.info("testSourceWorkflowForUnsatisfiedDependencies: from=" + sourceWorkflow.getState() + " to=" + targetWorkflow.getState());
    }
    List ruleList = null;
    if (sourceWorkflow == Workflow.CODING)
    {
        if (targetWorkflow == Workflow.TESTING)
        {
            Workflow [] workflows = {Workflow.CODING, Workflow.TESTING, Workflow.PRODUCTION};
            params.put("workflows", Arrays.asList(workflows));
            params.put("defaultRuleExecutionPriority", RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);
            ruleList  = _dao.retrieveList("getRuleDependencyAfter", params);
        }
        else if (targetWorkflow == Workflow.TRASH)
        {
            Workflow [] workflows = {Workflow.CODING, Workflow.TESTING, Workflow.PRODUCTION};
            params.put("workflows", Arrays.asList(workflows));
            params.put("defaultRuleExecutionPriority", RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);
            ruleList  = _dao.retrieveList("getRuleDependencyAfter", params);
        }
        lookthru_vs_override = 2;
    }
    else if (sourceWorkflow == Workflow.TESTING)
    {
        if (targetWorkflow == Workflow.PRODUCTION)
        {
            return;	// no violations possible
        }

        Workflow [] workflows = {Workflow.TESTING, Workflow.PRODUCTION};
        params.put("workflows", Arrays.asList(workflows));
        
        params.put("defaultRuleExecutionPriority", RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);
        
        if (_isDebug)
        {
        	log.info("getRuleDependencyAfter: " + params);
        }
        List fullRuleList = _dao.retrieveList("getRuleDependencyAfter", params);
        
        if (_isDebug)
        {
        	log.info("getRuleDependencyAfter:\n" + StringUtils.join(fullRuleList, "\n"));
        }
        
        ruleList = new ArrayList<DependencyGraphInputValues>();
        for (DependencyGraphInputValues rule : (List<DependencyGraphInputValues>)fullRuleList)
        {
        	if (rule.getWorkflowOrder() == Workflow.TESTING.getLookThruOrder())
        	{
        		ruleList.add(rule);
        	}	
        }
        lookthru_vs_override = 1;
    }
    else if (sourceWorkflow == Workflow.PRODUCTION)
    {
        Workflow [] workflows = {Workflow.PRODUCTION, Workflow.TESTING};
        params.put("workflows", Arrays.asList(workflows));
        
        params.put("defaultRuleExecutionPriority", RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);
        ruleList  = _dao.retrieveList("getRuleDependencyAfter", params);
        lookthru_vs_override = 1;
    }
    else if (sourceWorkflow == Workflow.DEACTIVATED)
    {
        return;
    }
    else
    {
    	// Trash or Archive
        return;
    }
    
    
    it = rulesOfInterest.iterator();
    while (it.hasNext())
    {
        RuleItem rule = (RuleItem)it.next();  
        
        if (_isDebug)
    	{
    		log.info("ruleList=" + ruleList + " lookThruVsOverride=" + lookthru_vs_override);
    	}
        
        List dependerIds = new DependencyGraph(ruleList, lookthru_vs_override).getUnsatisfiedAfters(rule);                                    
        
        if(dependerIds != null) 
        {
        	// a Testing rule may still be demoted if every depender may depend on
        	// the Production version of the rule instead
        	if (rule.getWorkflow() == Workflow.TESTING)
        	{
            	RuleItem prodBrother = getRepositoryRuleInWorkflow(rule.getBaseRuleId(), Workflow.PRODUCTION);
                if (prodBrother != null)
            	{
                	List<RuleItem> dependerRules = getRuleItems(dependerIds);
                	dependerIds = new ArrayList();
                	for (RuleItem dependerRule : dependerRules)
                	{	
                		// can the depender depend on the prod version?
                	    try
                	    {
                	        checkForBadDependency(dependerRule, prodBrother);
                	        if (_isDebug)
                	        {
                	        	log.info("Rule " + dependerRule.getBaseRuleId() + "." + dependerRule.getVersion() 
                	      		    + " in Testing can depend on " + prodBrother.getBaseRuleId() + "." + prodBrother.getVersion()
                	      		    + " in Production so moving rule " + rule.getBaseRuleId() + "." + rule.getVersion() 
                	      		    + " to Coding is not a problem"
                	      	);
                	      }
                	    }
                	    catch (MismatchedAttributeDependencyException mdx)
                	    {
                	    	if (_isDebug)
                	    	{
                    	        log.error("Rule " + rule.getBaseRuleId() + "." + rule.getVersion() 
                      		    + " in Testing may not depend on " + prodBrother.getBaseRuleId() + "." + prodBrother.getVersion()
                     		    + " in Production: " + mdx.getType());
                	    	}
                	    	dependerIds.add(dependerRule.getId());
                	    }
                	}
                }
        	}
        	
        	if (dependerIds.size() > 0 )	// any rules not OK 
        	{
                UnsatisfiedDependencyException e = new UnsatisfiedDependencyException();
                e.addRule(rule, dependerIds);
                throw e;        		
        	}
        }                                                                
     }                                                                    

  }
  
  
  
  /**
   *  Checks that moving the rules of interest into the target workflow does not create bad dependencies:
   *  rules in the target workflow that depend on a rule of interest, and rules of interest that depend
   *  on rules in the target workflow, are checked with checkForBadDependency.
   */
  public void testTargetWorkflowForBadDependencies(Collection<RuleItem> rulesOfInterest, Workflow targetWorkflow) throws ServiceException
  {
	  if (_isDebug)
	  {
	      log.info("Enter testTargetWorkflowForBadDependencies: " + targetWorkflow + display(rulesOfInterest));
	  }
	  
	  Map<Integer, RuleItem> rulesInTargetMap 	= getRuleItemsForWorkflow(targetWorkflow);
	  Map<Integer, RuleItem> rulesOfInterestMap = getRulesOfInterestMap(rulesOfInterest);
	  
	  for (RuleItem ruleOfInterest : rulesOfInterest)
	  {
		  Integer ruleOfInterestBaseId = ruleOfInterest.getBaseRuleId();      
		  if (rulesInTargetMap.containsKey(ruleOfInterestBaseId))
	      {
			  if (_isDebug)
			  {
		          log.info((ruleOfInterest.getWorkflow().getState() + " rule " + ruleOfInterestBaseId 
		        		  + " replaces/supercedes itself in " + rulesInTargetMap.get(ruleOfInterestBaseId).getWorkflow().getState()));
			  }
			  
			  for (RuleItem ruleInTarget : rulesInTargetMap.values())
			  {
		          Integer ruleInTargetBaseId = ruleInTarget.getBaseRuleId();             
		          
		          // does the target rule depend on the rule of interest, and is it at most one workflow after it?
		          // note: versions are not compared
		          if (ruleInTarget.getRuleDependenciesAsIds().contains(ruleOfInterestBaseId)
		        		  && ruleInTarget.getWorkflow().getLookThruOrder() <= ruleOfInterest.getWorkflow().getLookThruOrder() +1 )
		          {
		        	  if (_isDebug)
		        	  {
		                  log.info((ruleInTarget.getWorkflow().getState() + " rule " + ruleInTargetBaseId 
		                		  + " depends on " + ruleOfInterest.getWorkflow().getState() + " rule " + ruleOfInterestBaseId));
		        	  }

		        	  if (rulesOfInterestMap.containsKey(ruleInTargetBaseId))
			          {
		        		  if (_isDebug)
		        		  {
		  	        	      log.info((ruleInTarget.getWorkflow().getState() + " rule " + ruleInTargetBaseId 
		  	        	    		  + " depends on " + ruleOfInterest.getWorkflow().getState() + " rule " + ruleOfInterestBaseId 
		  	        	    		  + " but a version of " + ruleInTargetBaseId + " is being transitioned with " + ruleOfInterestBaseId));
		        		  }
				      }
		        	  else
		        	  {
					      checkForBadDependency(ruleInTarget, ruleOfInterest);
		        	  }
		          }
		          else
		          {
		        	  if (_isDebug)
		        	  {
			              log.info((ruleInTarget.getWorkflow().getState() + " rule " + ruleInTargetBaseId 
		            		  + " does not depend on " + ruleOfInterest.getWorkflow().getState() + " rule " + ruleOfInterestBaseId
		            		  + " or is more than one Workflow after it"));
			          }
		          }
			  }
	      }
		  else
	      {
			  if (_isDebug)
			  {
				  log.info((ruleOfInterest.getWorkflow().getState() + " rule " + ruleOfInterestBaseId 
                		  + " does not replace/supercede a version of itself in " + targetWorkflow.getState()));
			  }
	      }
		  
		  // check whether rules of interest depends on any rules in the target workflow
		  for (Integer ruleOfInterestDependeeBaseId : (List<Integer>)ruleOfInterest.getRuleDependenciesAsIds())
		  {
			  if (rulesInTargetMap.containsKey(ruleOfInterestDependeeBaseId)
			    		&&  !rulesOfInterestMap.containsKey(ruleOfInterestDependeeBaseId))
			  {
				  // don't check rules being transitioned together
				  checkForBadDependency(ruleOfInterest, rulesInTargetMap.get(ruleOfInterestDependeeBaseId));
			  }
		  }
	  }
	  
	  if (_isDebug)
	  {
	      log.info("Exit testTargetWorkflowForBadDependencies");
	  }
  }
    
  
  /**
   * Validates a dependency against multi-org, rule execution order and components.
   */
  private void checkForBadDependency(RuleItem dependerRule, RuleItem dependeeRule) 
	  throws MismatchedAttributeDependencyException, ServiceException
  {
	  Integer dependerBaseId = dependerRule.getBaseRuleId(); 
	  Integer dependeeBaseId = dependeeRule.getBaseRuleId(); 
	  
	  String dependeeMorg = dependeeRule.getMultiOrgNode().getKey().trim();
	  String dependerMorg = dependerRule.getMultiOrgNode().getKey().trim();

	  // one or the other is children of the other, or they're equal
      if (!dependeeMorg.startsWith(dependerMorg) && !dependerMorg.startsWith(dependeeMorg))
      {
    	  throw new MismatchedAttributeDependencyException(dependeeRule, dependerRule, MismatchedAttributeDependencyException.Type.MULTI_ORG_TYPE);
      }
      if (_isDebug)
      {
    	  log.info("Morgs match: " + "dependeeRule " + dependeeBaseId + "=" + dependeeMorg 
      		  + " dependerRule " + dependerBaseId + "=" + dependerMorg);
      }
      
      // Now check the Rule Type order ...
      
	  int dependeeRuleTypeOrder = dependeeRule.getRuleType().getExecutionOrder();
	  int dependerRuleTypeOrder = dependerRule.getRuleType().getExecutionOrder();
      if (dependeeRuleTypeOrder > dependerRuleTypeOrder)
      {
    	  throw new MismatchedAttributeDependencyException(dependeeRule, dependerRule, MismatchedAttributeDependencyException.Type.RULE_TYPE_ORDER);
      }
      if (_isDebug)
      {
    	  log.info("Rule type order OK: " + "dependeeRule " + dependeeBaseId + "=" + dependeeRuleTypeOrder 
      		  + " dependerRule " + dependerBaseId + "=" + dependerRuleTypeOrder);
      }
      
      // ... then the order type within that rule type ...    	  
      int dependeeOrderType = dependeeRule.getExecutionOrderType();
	  int dependerOrderType = dependerRule. getExecutionOrderType();
      
      if ((dependeeRuleTypeOrder == dependerRuleTypeOrder) && 
      		(dependeeOrderType > dependerOrderType)) {
    	  throw new MismatchedAttributeDependencyException(dependeeRule, dependerRule, MismatchedAttributeDependencyException.Type.RULE_ORDER_TYPE);
      }
      if (_isDebug)
      {
    	  log.info("Order type OK: " + "dependeeRule " + dependeeBaseId + "=" + dependeeOrderType 
      		  + " dependerRule " + dependerBaseId + "=" + dependerOrderType);
      }
      
      // ... then the order priority within that type.
      int dependeeOrderPrty = dependeeRule.getExecutionOrderPriority();
	  int dependerOrderPrty = dependerRule. getExecutionOrderPriority();
      
      if ((dependeeRuleTypeOrder == dependerRuleTypeOrder) && 
    		  (dependeeOrderType == dependerOrderType) &&
    		  (dependeeOrderPrty > dependerOrderPrty)) {
    	  throw new MismatchedAttributeDependencyException(dependeeRule, dependerRule, MismatchedAttributeDependencyException.Type.RULE_ORDER_PRTY);
      }
      if (_isDebug)
      {
    	  log.info("Order prty OK: " + "dependeeRule " + dependeeBaseId + "=" + dependeeOrderPrty 
      		  + " dependerRule " + dependerBaseId + "=" + dependerOrderPrty);
      }
      
      // for each component type both rules have, they must share at least one component value
      Map<String, Set<String>> dependeeCompTypes = getDependeeComponentTypesMap(dependeeRule);
      Map<String, Set<String>> dependerCompTypes = getDependeeComponentTypesMap(dependerRule);
      
      l1:
      for (String dependerCompType : dependerCompTypes.keySet())
      {
    	  Set<String> dependeeCompValues = dependeeCompTypes.get(dependerCompType);
    	  if (dependeeCompValues == null)	// dependee has no component of this type
    	  {
    		  continue;
    	  }
          Set<String> dependerCompValues = dependerCompTypes.get(dependerCompType);
    	  for (String dependerCompValue : dependerCompValues)
    	  {
    		  if (dependeeCompValues.contains(dependerCompValue))
    		  {
    			  continue l1;
    		  }
    	  }
    	  // no component value of the depender exists for the dependee
    	  MismatchedAttributeDependencyException madx = 
    	      new MismatchedAttributeDependencyException(dependeeRule, dependerRule, MismatchedAttributeDependencyException.Type.COMPONENTS_TYPE);
    	  madx.setMismatchedComponentType(dependerCompType);
    	  madx.setDependeeComponentValues(dependeeCompValues);
    	  madx.setDependerComponentValues(dependerCompValues);
    	  throw madx;
      }
  }
  
  
  private Map<Integer, RuleItem> getRulesOfInterestMap(Collection<RuleItem> rulesOfInterest)
  {
	  Map<Integer, RuleItem> rulesOfInterestMap = new HashMap<Integer, RuleItem>();
	  for (RuleItem ruleOfInterest : rulesOfInterest)
	  {
		  rulesOfInterestMap.put(ruleOfInterest.getBaseRuleId(), ruleOfInterest);
	  }
	  return rulesOfInterestMap;
  }
  
  
  private Map<String, Set<String>> getDependeeComponentTypesMap(RuleItem dependeeRule)
  {
      // component values grouped by component type
      Map<String, Set<String>> dependeeCompTypes = new HashMap<String, Set<String>>();
      
      for (Component dependeeComp : dependeeRule.getComponents())
      {
    	  String dependeeCompType = dependeeComp.getComponentType();
    	  Set<String> compValues 	= dependeeCompTypes.get(dependeeCompType);
    	  if (compValues == null)
    	  {
    		  dependeeCompTypes.put(dependeeCompType, compValues = new HashSet<String>());
    	  }
    	  compValues.add(dependeeComp.getComponentValue());
      }
      return dependeeCompTypes;
  }
  
  
  
  private Map<Integer, RuleItem> getRuleItemsForWorkflow(Workflow targetWorkflow) throws ServiceException
  {
      List<Workflow> workflows = new ArrayList();
      String targetState = targetWorkflow.getState();
      if (targetState.equals("Coding"))
      {
    	  workflows.add(Workflow.CODING);
      }
      if (!(targetState.equals("Production")))
      {
    	  workflows.add(Workflow.TESTING);
      }
      workflows.add(Workflow.PRODUCTION);	        
      List<RuleItemListEntry> targetRuleList = getItems(workflows.toArray(new Workflow[0]), null, null, false, null);
      
      List<Integer> ruleIds = new ArrayList<Integer>();
	  for (RuleItemListEntry ruleInTarget : targetRuleList)
	  {
    	  ruleIds.add(ruleInTarget.getId());
      }
        
      List<RuleItem> targetRuleItems = getRuleItems(ruleIds);
      
	  Map<Integer, RuleItem> rulesInTarget = new HashMap<Integer, RuleItem>();
      for (RuleItem ruleInTarget : targetRuleItems)
      {
    	  rulesInTarget.put(ruleInTarget.getBaseRuleId(), ruleInTarget);
      }
      return rulesInTarget;
  }
  
  
  /**
   * {@inheritDoc}
   */
  public void testTargetWorkflowDependencies(RuleItem rule, Workflow targetWorkflow, boolean includeRequested, List missingPriors, List circularPath)
    throws ServiceException
  {
    RuleItemImpl   ruleItem    = (RuleItemImpl)rule;
    Set            ruleDependencies = rule.getRuleDependencies();
    if (ruleDependencies.size() == 0) {
      return;
    }
    
    List ruleList = null;
    
    Integer executionOrder = new Integer(rule.getRuleType().getExecutionOrder());
    Integer ruleId = rule.getId();	// null in some cases

    String multiOrgNodeKey = rule.getMultiOrgNode().getKey().trim();
    
    Map params = new HashMap();
    params.put("ruleTypeExecutionOrder", executionOrder);
    params.put("multiOrgNodeKey"  ,   multiOrgNodeKey.trim());
    params.put("ruleId"			 ,	ruleId		);
    // to pick up rules already for this user during an import
    params.put("user"  ,   rule.getCheckoutUser());

    if (targetWorkflow == Workflow.CODING) {
      Workflow [] workflows = {Workflow.CODING, Workflow.TESTING, Workflow.PRODUCTION};
      params.put("workflows", Arrays.asList(workflows));
      params.put("defaultRuleExecutionPriority", RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);
	  ruleList  = _dao.retrieveList("getRuleDependencyPrior", params);
    }
    else if (targetWorkflow == Workflow.TESTING) {
      Workflow [] workflows = {Workflow.TESTING, Workflow.PRODUCTION};
      params.put("workflows", Arrays.asList(workflows));
      params.put("defaultRuleExecutionPriority", RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);
	  ruleList  = _dao.retrieveList("getRuleDependencyPrior", params);
    }
    else if (targetWorkflow == Workflow.PRODUCTION)
    {
        Workflow [] workflows = {Workflow.PRODUCTION};
        params.put("workflows", Arrays.asList(workflows));
        params.put("defaultRuleExecutionPriority", RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);
  	    ruleList  = _dao.retrieveList("getRuleDependencyPrior", params);
    }
    else
    {
    	// other target workflows are not checked
        return;
    }
      
    DependencyGraph dag = new DependencyGraph(ruleList, 2);
    if (missingPriors != null)
    {
	    List elements = dag.getUnresolvedImmediatePriors(ruleItem.getId());
	    if (elements != null) 
	    {
	    	missingPriors.addAll(elements);	    	
	    }
    }
    
    if (circularPath != null)
    {
	    List elements = dag.testForCircularDependencies(ruleItem.getId());
	    if (elements != null) 
	    {
	      circularPath.addAll(elements);
	    }
    }
 }
  







  public final void setNoteHelper(NoteHelper noteHelper) {
    this.noteHelper = noteHelper;
  }

  
  

  public final NoteHelper getNoteHelper() {
    return noteHelper;
  }
  
  

  public void setRuleDeployedDate(List<RuleItemListEntry> rules)
  {
	  List<Map<String ,Object>> deployedRules = (List<Map<String, Object>>)_dao.retrieveList("getLastDeployedDateForRules", new HashMap());
	    
	  Map deploymentMap = new HashMap();	  
	  Iterator iter = deployedRules.iterator();

	  while (iter.hasNext())
	  {   
          Map deployment = (Map)iter.next();
          deploymentMap.put(deployment.get("ruleId"), deployment.get("lastDeployedDate"));
	  }

	  Iterator iter1 = rules.iterator();
	  while (iter1.hasNext())
	  {
           RuleItemListEntry item = (RuleItemListEntry)iter1.next();
           Date deploymentDate = (Date)deploymentMap.get(item.getId());
           item.setDateDeployed(deploymentDate);
	  }
  }
  
  
  private String display(Collection c)
	{
		return StringUtils.toString(c, "\n");
	}
	private String display(Map m)
	{
		return StringUtils.toString(m, "\n");
	}
  
  
  
    
  class RuleExecutionOrderComparator implements Comparator
  {
    public int compare(Object o1, Object o2)  {
      RuleItemImpl rule1 = (RuleItemImpl)o1;
      RuleItemImpl rule2 = (RuleItemImpl)o2;
      int order1 = rule1.getRuleType().getExecutionOrder();
      int order2 = rule2.getRuleType().getExecutionOrder();

      // first by rule type execution order
      if (order1 > order2) {
        return 1;
      }
      else if (order1 < order2)  {
        return -1;
      }
      
      order1 = rule1.getExecutionOrderType();
      order2 = rule2.getExecutionOrderType();

	  if (order1 > order2) {
	    return 1;        
	  }
	  if (order1 < order2) {
	    return -1;
	  }
	  
      order1 = (rule1.getExecutionOrderPriority() == null?0:rule1.getExecutionOrderPriority().intValue());
      order2 = (rule2.getExecutionOrderPriority() == null?0:rule2.getExecutionOrderPriority().intValue());

      if (order1 > order2) {
          return 1;
      }
      else if (order1 < order2)  {
          return -1;
      }
      order1 = (rule1.getActionExitRules().booleanValue() ? 0 : 1);
      order2 = (rule2.getActionExitRules().booleanValue() ? 0 : 1);

      if (order1 > order2) {
          return 1;
      }
      else if (order1 < order2)  {
          return -1;
      }
      
      // Otherwise sort by base rule id and workflow order for a consistent ordering.
      order1 = rule1.getBaseRuleId();
      order2 = rule2.getBaseRuleId();
      
	  if (order1 > order2) {
	    return 1;        
	  }
	  if (order1 < order2) {
	    return -1;
	  }

      order1 = rule1.getWorkflowOrder();
      order2 = rule2.getWorkflowOrder();
      
	  if (order1 > order2) {
	    return 1;        
	  }
	  if (order1 < order2) {
	    return -1;
	  }
      
      return 0;
    }
  }
   

  /**
   * Helper class for importing and exporting rules.
   */
  class RuleBuilder 
  {
	private static final String RULE_LIST_ELEM    = "RuleList";

    public  static final String RULE_ELEM         = "Rule";
    private static final String RULE_NAME_ELEM    = "name";

    private static final String RULE_ID_ATTR         = "ruleId";
    private static final String RULE_ALERT_REASON_ELEM    = "alertReason";
    private static final String RULE_ALERT_TYPE_ELEM    = "alertType";
    private static final String RULE_BASEID_ATTR         = "baseRuleId";
    private static final String RULE_VERSION_ATTR    = "version";
    private static final String RULE_MULTIORG_ATTR   = "multiOrgKey";
    private static final String RULE_MULTIORG_NAME_ATTR   = "multiOrgName";
    private static final String RULE_CODE_ELEM     = "code";
    private static final String RULE_DESC_ELEM     = "desc";
    private static final String RULE_WORKFLOW_ATTR   = "workflow";
    private static final String RULE_QUEUE_ATTR      = "queue";
    private static final String RULE_TYPE_ATTR       = "type";
    private static final String RULE_COMPONENT_ELEM   = "component";
    private static final String RULE_COMPONENT_FIELD_ATTR    = "componentField";
    private static final String RULE_COMPONENT_VALUE_ATTR    = "componentValue";
    
    // default component used when an imported rule has no components
    private static final String RULE_COMPONENT_DEFAULT_FIELD    = "smh_tran_type";
    private static final String RULE_COMPONENT_DEFAULT_VALUE    = "TRX";

    private static final String RULE_DEPENDENCY_ELEM  = "dependency";
    private static final String RULE_EXECUTION_ORDER_TYPE   = "executionOrderType";
    private static final String RULE_EXECUTION_ORDER_PRIORITY = "executionOrderPriority";

    public static final String MSG_API_VERSION_ATTR  = "messageAPIVersion";
    public static final String RULESTUDIO_VERSION_ATTR  = "applicationVersion";
    public static final String RULES_CATALOG_VERSION_ATTR  = "rulesCatalogVersion";

    // Control characters that are valid XML chars, plus NEL
	/*
	Character Range

	[2]   	Char   ::=   	#x9 | #xA | #xD | [#x20-#xD7FF] | [#xE000-#xFFFD] | [#x10000-#x10FFFF]	
     */
    private static final String XML_SAFE_CNTL_CHARS = "\u0009\r\n" + "\u0085"; 
    		
    
    public static final String RULE_EXPORT_VERSION_ATTR = "ruleExportVersion";
    public static final String RULE_EXPORT_VERSION_DEFAULT_VALUE = "3.0";
    

    Map ruleMap               = new HashMap();
    Map ruleDependencyMap     = new HashMap();
    Map baseRuleMap           = new HashMap();
    Map multiOrgMap		      = new HashMap();
    Map ruleTypeMap           = new HashMap();
    Map<String, List<String>> transactionComponentMap = null;

    private RuleRepositoryService repositoryService;
    private RulesService rulesService;

    /**
     * Look up the services used by the helper.
     */
    RuleBuilder() {
      rulesService = (RulesService)AppRegistryFactory.getAppRegistry().getBean("rulesService");
      repositoryService = (RuleRepositoryService)AppRegistryFactory.getAppRegistry().getBean("ruleRepositoryService");
    }

    /**
     * Import the rules specified in the supplied XML document.
     */
    @SuppressWarnings("unchecked")
    Collection importRules(Document ruleDoc) throws ServiceException 
    {
      MessageResources msgsImport = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");

      // warnings that apply to all imported rules
      Set<String> globalWarnings = new TreeSet<String>();	// alphabetical for consistency
     
      ruleMap               = new HashMap();
      ruleDependencyMap     = new HashMap();
      baseRuleMap           = new HashMap();
      multiOrgMap		    = new HashMap();
      ruleTypeMap           = new HashMap();

      // Get the map of legal rule types
      Collection ruleTypes = rulesService.getRuleTypes();
      Iterator iter = ruleTypes.iterator();
      while (iter.hasNext())       	{
        RuleType ruleType = (RuleType)iter.next();
        ruleTypeMap.put(ruleType.getName(), ruleType);
      }

      Element ruleListElem = ruleDoc.getRootElement();
      List ruleElemList = ruleListElem.elements(RULE_ELEM);
      String migrationRuleImportInd = rulesService.getMigrationRuleImportInd();		// migration
      
      // Determine the rule version - if it's missing, it's 0.
      String ruleExportVersionImported = ruleListElem.attributeValue(RULE_EXPORT_VERSION_ATTR);
      if(ruleExportVersionImported == null || ruleExportVersionImported.equals("")) {
          ruleExportVersionImported = "0";
      }

      // reject the file unless it has the current version, or is a 2.x file and migration import is enabled
      if(!ruleExportVersionImported.equals(RULE_EXPORT_VERSION_DEFAULT_VALUE)
    		  && !(ruleExportVersionImported.equals("0")
    				  && migrationRuleImportInd.equals("1"))) {
            String msg = msgsImport.getMessage("rules.import.invalid.rule.version.txt") 
            + " The rule format version for this software release is " + RULE_EXPORT_VERSION_DEFAULT_VALUE 
            + ", but the imported file has rule format version " + ruleExportVersionImported; 
    	    globalWarnings.add(msg);
    	    log.warn(msg);
      }
      else {
        Iterator iter1 = ruleElemList.iterator();
        while (iter1.hasNext())   {
          Element ruleElem = (Element)iter1.next();
          importRule(ruleElem, ruleExportVersionImported);
        }        
      }
      
      // replace HasRuleFired IDs referring to old rules, and set up their dependencies      
      Pattern pattern = Pattern.compile(
      		"hasRuleFired\\s*\\(\\s*[#]?[a|v|q]?[0]*([0-9]+)\\s*\\)?"		// group 1 is the rule id, assume there are no #L# versions
          	, Pattern.CASE_INSENSITIVE
      );

      Iterator iter1 = ruleMap.keySet().iterator();
      while (iter1.hasNext())
      {
          String exportedRuleId = (String)iter1.next();
          RuleItemImpl rule = (RuleItemImpl)ruleMap.get(exportedRuleId);
          
          String code = rule.getCode();
          if (!StringUtil.isEmptyIgnoreSpace(code))
          {
              Matcher m = pattern.matcher(code);
              List hasFiredList = new ArrayList();
              while (m.find()) {
            	  String group 	 = m.group();
            	  String group1  = m.group(1);
            	  
            	  hasFiredList.add(new String[]{ group, group1 });
              }

              Set dependencies = new HashSet();
              Iterator hasFiredIter = hasFiredList.iterator();
              while (hasFiredIter.hasNext()) {
                String[] hasFiredMatch = (String[])hasFiredIter.next();
                String hasFiredStr       = (String)hasFiredMatch[0];
                
                String hasFiredBaseRuleId = hasFiredMatch[1];
                BaseRuleImpl baseRule          = (BaseRuleImpl)baseRuleMap.get(hasFiredBaseRuleId);

                if(baseRule!=null) {
                  String modifiedHasFiredStr = hasFiredStr.replaceFirst(hasFiredMatch[1], baseRule.getId().toString());
                  
                  // escape the parentheses for use as a regex
                  hasFiredStr = hasFiredStr.replaceAll("\\(", "\\\\(");
                  hasFiredStr = hasFiredStr.replaceAll("\\)", "\\\\)");
                  
                  code = code.replaceFirst(hasFiredStr, modifiedHasFiredStr);
                  dependencies.add("#" + baseRule.getId());
                  
                  if (_isDebug)
                  {
                      log.info("Old baseRuleId=" + exportedRuleId + " has preReq=" + hasFiredBaseRuleId 
                      	+ ", new baseRuleId=" + rule.getBaseRuleId() + " has preReq=" + baseRule.getId());
                  }
                }
              }

              rule.setCode(code);
              rule.setRuleDependenciesFromIds(new ArrayList(dependencies));
          }
      }
      
      // Check and save the imported rules and add them to the return rule list.
      List importedRules = new ArrayList();
      Iterator iter2 = ruleMap.keySet().iterator();
      while (iter2.hasNext())  {
        RuleItemImpl rule = (RuleItemImpl)ruleMap.get(iter2.next());

        // apply the global messages
        rule.getImportMessages().addAll(globalWarnings);
        
        try
        {
            // RuleSyntaxChecker will get the list of used and changed variables
            RuleSyntaxChecker checker = new RuleSyntaxChecker(rule, false);
            checker.setCheckoutUser(rule.getCheckoutUser());
            checker.check();
            
            int errCnt = checker.getErrorCount();
            int wngCnt = checker.getWarningCount();
            if (errCnt > 0 || wngCnt > 0)
            {
            	String msg;
            	if (errCnt > 0 && wngCnt == 0) {
          		    msg = msgsImport.getMessage("rules.import.compile.errors.txt", errCnt);        			
            	}
            	else if (errCnt == 0 && wngCnt > 0)
            	{
          		    msg = msgsImport.getMessage("rules.import.compile.warnings.txt", wngCnt);        			
            	}
            	else {
          		    msg = msgsImport.getMessage("rules.import.compile.errors.warnings.txt", errCnt, wngCnt);
            	}
            	
            	rule.addImportMessage(msg);
            	
            	if (_isDebug)
            	{
    	    		log.info(msg);
    	    		String[] errMsgs = checker.getErrorMessages();
    	    		for (int ii = 0; ii < errMsgs.length; ii++)
    	    		{
    	            	log.info("Syntax error importing rule " + rule.getBaseRuleId() + "." + rule.getVersion() + ": " + errMsgs[ii]);    	    			
    	    		}
            	}
            }
            
			String usedVariableIds    = StringUtils.join(checker.getUsedVariableIds(), " ");
			String changedVariableIds = StringUtils.join(checker.getChangedVariableIds(), " ");
		    rule.setUsedAndChangedVariables(usedVariableIds, changedVariableIds);
            rule.setActionExitRules(checker.hasExitRemainingRules()	? Boolean.TRUE : Boolean.FALSE);
            
            // Set the templates on the imported rules
            rule.setTemplateTexts(checker.getTemplateTexts()); 
            
            // Compute the Transaction types and set them on the rule
            rule.setTransactions(getTransactionsForRule(rule));
            rule.setChecker(checker);
        	saveItem(rule);
        } catch (OptimisticLockException e) 
        {}

        Set<String> importMessages = rule.getImportMessages();
        if (importMessages.size() == 0)
        {
       		importMessages.add(msgsImport.getMessage("rules.import.successful.txt"));        			
        }
        importedRules.add(rule);
      }

      return importedRules;
    }

    /**
     * Import the supplied rule.
     */
    private void importRule(Element ruleElem, String ruleExportVersionImported) throws ServiceException 
    {
    	MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");

    	List<String> warnings  = new ArrayList<String>();
    	
    	Integer impWarnCount  = 0;
    	
        String exportedBaseRuleVersion = ruleElem.attributeValue(RULE_VERSION_ATTR);
        String exportedRuleId     = ruleElem.attributeValue(RULE_ID_ATTR);
        String exportedBaseRuleId = ruleElem.attributeValue(RULE_BASEID_ATTR);
        String ruleTypeName       = ruleElem.attributeValue(RULE_TYPE_ATTR);
        
        // Try and locate a base rule for the rule to be imported
        BaseRule baseRule = (BaseRule)baseRuleMap.get(exportedBaseRuleId);
        if(baseRule == null) {
          baseRule = addBaseRule();

          baseRuleMap.put(exportedBaseRuleId, baseRule);
        }

        Element ruleNameElem = ruleElem.element(RULE_NAME_ELEM);
        String ruleName = ruleNameElem.getText();
          
        if (_multiOrgService.getIsTenantInstall()	// only Authorization rules are imported to a tenant install
        		&& !ruleTypeName.startsWith("Authorization"))
    	{
    	    String msg = msgs.getMessage("rules.import.invalid.rule.type.txt", ruleTypeName);
    	    warnings.add(msg);
    	    if (_isDebug)
    	    {	log.warn(msg + " for rule " + ruleName);		}
	    	
	    	impWarnCount++;
    	    ruleTypeName = "Authorization";
    	}
        
        RuleType ruleType = (RuleType) ruleTypeMap.get(ruleTypeName);

        // Pass the import indicator so no creation note will be added
		String importInd = "1";
		
        // Add the new rule to the baserule
        RuleItemImpl rule = (RuleItemImpl)addRule(baseRule, ruleType, importInd);
        ruleMap.put(exportedRuleId, rule);

        // Set the name on the new rule
        rule.setName(ruleName);

        // Set the description on the new rule
        Element ruleDescElem = ruleElem.element(RULE_DESC_ELEM);
        String ruleDesc = ruleDescElem.getText();
        rule.setDescription(ruleDesc);

        // If it is a Queue or Authorization rule, set the alert reason
        if(ruleTypeName.startsWith("Queue") || ruleTypeName.startsWith("Authorization")) {
          Element ruleAlertReasonElem = ruleElem.element(RULE_ALERT_REASON_ELEM);
          String alertReason = ruleAlertReasonElem.getText();
          rule.setAlertReason(alertReason);

          // lookup the queue based on the name
          String queueName = ruleElem.attributeValue(RULE_QUEUE_ATTR);
          if (!StringUtil.isEmpty(queueName)) {
          	Map queue = rulesService.getQueueByName(queueName.trim());
          	if (queue == null) {
        		String msg = msgs.getMessage("rules.import.unrecog.queue.txt", queueName);
        	    warnings.add(msg);
        	    if (_isDebug)
        	    {	log.warn(msg + " for rule " + ruleName);		}
      	    	
      	    	impWarnCount++;        		
          	}      
          	else {
          		rule.setQueueId(new Integer(queue.get("QUEUE_ID").toString()));
          	}      
          }
          
          // error if queue rule and user neglected to specify a queue
          else if (ruleTypeName.startsWith("Queue") && StringUtil.isEmpty(queueName))
          {
    		String msg = msgs.getMessage("rules.import.no.identified.queue.txt");
    	    warnings.add(msg);
    	    if (_isDebug)
    	    {	log.warn(msg + " for rule " + ruleName);		}
	    	
	    	impWarnCount++;        		
          }
        }

        // Collect the dependencies of the new rule.
        List dependencyElemList = ruleElem.elements(RULE_DEPENDENCY_ELEM);
        List dependencyList = new ArrayList();
        Iterator depIter = dependencyElemList.iterator();
        while (depIter.hasNext())         {	
	          Element dependencyElem = (Element)depIter.next();
	          String dependentRuleId = dependencyElem.attributeValue(RULE_ID_ATTR);
	          dependencyList.add(dependentRuleId);
        }
        if (dependencyList.size() > 0) {
          ruleDependencyMap.put(exportedRuleId, dependencyList);
        }
        
        // Set the Rule Execution Order type
        String ruleExecutionType = ruleElem.attributeValue(RULE_EXECUTION_ORDER_TYPE);
        if (StringUtil.isEmptyIgnoreSpace(ruleExecutionType))
        {
        	// assume main order type
	        rule.setExecutionOrderType(new Integer(0));       
	        
    	    String msg = msgs.getMessage("rules.import.assumed.main.order.txt");
    	    warnings.add(msg);
    	    if (_isDebug)
    	    {	log.warn(msg + " for rule " + ruleName);		}
	    	
	    	impWarnCount++;        		
        }
        else        {
          rule.setExecutionOrderType(new Integer(ruleExecutionType));        	
        }
        
        // Only set the Rule Execution Order Priority for types other than 0 
        // in which case it has no meaning
        if (rule.getExecutionOrderType().intValue() != 0)
        {
          String ruleExecutionOrderPriority = ruleElem.attributeValue(RULE_EXECUTION_ORDER_PRIORITY);
          rule.setExecutionOrderPriority(new Integer(ruleExecutionOrderPriority));
        }
        
        
        
        if (ruleExportVersionImported.equals("0"))		// for any 2.x imported rule 
        {
            processV2XRuleExportVersion(ruleElem, msgs, warnings, rule, ruleName
          	, impWarnCount, exportedBaseRuleId, exportedBaseRuleVersion
          	, ruleTypeName
            );
        	String msg = msgs.getMessage("rules.import.assumed.migrate.old.rules.txt");
      	    warnings.add(msg);
	    	if (_isDebug)
	    	{	log.warn(msg + " for rule " + ruleName);		}
         }
        else
        {
            processV3RuleExportVersion(ruleElem, msgs, warnings, rule, ruleName, ruleTypeName);
        }
        
        rule.getImportMessages().addAll(warnings);
    }



    /**
     * Process import steps for Export file version 3.x
     */
    private void processV3RuleExportVersion(Element ruleElem, MessageResources msgs, List<String> warnings
  		, RuleItemImpl rule, String ruleName, String ruleTypeName) throws ServiceException
    {
        // If it is a Queue or Authorization rule, set the alert type
        if(ruleTypeName.startsWith("Queue") || ruleTypeName.startsWith("Authorization")) {
          Element ruleAlertTypeElem = ruleElem.element( RULE_ALERT_TYPE_ELEM);
          
          String alertType;
          if (ruleAlertTypeElem == null)        
          {        	
        	  alertType = " ";
      		String msg = msgs.getMessage("rules.import.missing.alert.type.txt");
      	    warnings.add(msg);
      	    if (_isDebug)
      	    {	log.warn(msg + " for rule " + ruleName);		}
          }
          else
          {
              alertType = ruleAlertTypeElem.getText();
          }
          
          rule.setAlertTypeCode(alertType);
        }   
        
        // Set the multiOrg from its name
        String multiOrgKeyName  = ruleElem.attributeValue(RULE_MULTIORG_NAME_ATTR);
        if(multiOrgKeyName == null)       {
          multiOrgKeyName = "";
        }
    	String multiOrgDisplayInfo  = multiOrgKeyName.equals("") ? "none" : multiOrgKeyName;
        
        MultiOrgNode node = (MultiOrgNode)multiOrgMap.get(multiOrgKeyName);
        Set<String>  legalMultiOrgNodeKeys = null;
        List<MultiOrgNode> legalMultiOrgNodes = null;
        
        // Try and look up the multiOrg from the name 
        if (node == null) 
        {
	          node = rulesService.getNode(multiOrgKeyName);	                   
	          if (legalMultiOrgNodeKeys == null)
	          {
	              legalMultiOrgNodeKeys = new HashSet<String>();
	              legalMultiOrgNodes = _multiOrgService.getMultiOrgNodeList(MultiOrgService.MultiOrgFilter.TENANT_USER_FILTER);
	              
	        	  for (MultiOrgNode n : legalMultiOrgNodes)
	        	  {
	        		  legalMultiOrgNodeKeys.add(n.getKey().trim());
	        	  }
	          }
	          // if it is not a legal node for this user, set it to the first available one and issue a warning.
	          if (node == null || !legalMultiOrgNodeKeys.contains(node.getKey().trim()))
	          {
	        	  node = legalMultiOrgNodes.get(0);
	        	  String msg = msgs.getMessage("rules.import.bad.multiorg.txt", 
	      	    		  node.getName().trim(), 
	      	    		  multiOrgDisplayInfo.trim());
	      	    warnings.add(msg);
	      	    if (_isDebug)
	      	    {	log.warn(msg + " for rule " + ruleName);		}
	      	    
	          }
	          else
	          {
                  multiOrgMap.put(multiOrgKeyName, node);
	          }
        }
        
        rule.setMultiOrgNodeId(node.getId());
        
         
        // Set the component on the new rule.
        List<Element> componentElemList = ruleElem.elements(RULE_COMPONENT_ELEM);
        List<Component> componentList = new ArrayList<Component>();
        Iterator<Element> it = componentElemList.iterator();
        
        while (it.hasNext())    {	
            Element componentElem = it.next();
        	
          	Component comp = getComponent(componentElem.attributeValue(RULE_COMPONENT_FIELD_ATTR), 
        		 componentElem.attributeValue(RULE_COMPONENT_VALUE_ATTR));
        	  
          	if (comp == null) 
          	{        	        		
          		// don't include this component as it was not found in the database
          		String msg = msgs.getMessage("rules.import.bad.component.txt",
        	    		 componentElem.attributeValue(RULE_COMPONENT_FIELD_ATTR), 
        	    		 componentElem.attributeValue(RULE_COMPONENT_VALUE_ATTR));
        	    warnings.add(msg);
        	    if (_isDebug)
        	    {	log.warn(msg + " for rule " + ruleName);		}
          	}
          	else
          	{
           		componentList.add(comp);
          	}
        }
        
        // default the required Component to TRX if no Components specified.
        if (componentList.size() == 0) 
        {
    		Component comp = getComponent(RULE_COMPONENT_DEFAULT_FIELD, RULE_COMPONENT_DEFAULT_VALUE);
    		componentList.add(comp);
    		
    		String msg = msgs.getMessage("rules.import.assumed.component.txt",
   	      		  RULE_COMPONENT_DEFAULT_FIELD, RULE_COMPONENT_DEFAULT_VALUE);
      	    warnings.add(msg);
      	    if (_isDebug)
      	    {	log.warn(msg + " for rule " + ruleName);		}
        }
              
        // add the requisite components that are missing
        componentList.addAll(getRequisiteComponents(componentList));
        rule.setComponents(componentList);
             
        // Compute the Transaction types and set them on the rule
        rule.setTransactions(getTransactionsForRule(rule));

        // Set the rule code
        Element ruleCodeElem = ruleElem.element(RULE_CODE_ELEM);
        String ruleCode = ruleCodeElem.getText();
        rule.setCode(getFormattedWarnings(warnings, ruleName) + ruleCode);
        
        String importNote = "Imported";
        noteHelper.addNote(rule, null, 1 , getUser(), importNote);
    }

    /**
     * Process import steps for Export file version 2.x
     */
    private void processV2XRuleExportVersion(Element ruleElem, MessageResources msgs, List<String> warnings
    		, RuleItemImpl rule, String ruleName
    		, Integer impWarnCount, String exportedBaseRuleId, String exportedBaseRuleVersion
    		, String ruleTypeName)
    throws ServiceException
    {
        // Set the multiorg 
        String multiOrgNode  = ruleElem.attributeValue(RULE_MULTIORG_ATTR);

        // convert the old node key to the new node name
        String oldMultiOrgNode  = "";   
        String newMultiOrgNode  = "";
        String multiOrgName     = "";  
        String multiOrgKeyName  = "";  
       
        List<Map<String, Object>> multiOrgResults = (List<Map<String, Object>>)_dao.retrieveList("getMigrationMultiOrg", new HashMap());
        for (Map<String, Object> rowMulti : multiOrgResults)   {

          oldMultiOrgNode      = (String)rowMulti.get("OLD_MULTI_ORG_NODE");
          newMultiOrgNode      = (String)rowMulti.get("NEW_MULTI_ORG_NODE");
          multiOrgName         = (String)rowMulti.get("NEW_MULTI_ORG_NAME");
    
          if (multiOrgNode.trim().equals(oldMultiOrgNode.trim())) 
          {
        	multiOrgKeyName= multiOrgName;
     		String msg = msgs.getMessage("rules.import.converted.multiorg.name.txt", 
     				oldMultiOrgNode, newMultiOrgNode, multiOrgName.trim());
            warnings.add(msg);
     	    if (_isDebug)
     	    {	log.warn(msg + " for rule " + ruleName);		}
	    	
	    	impWarnCount++;        		
            
	    	break;
          }
        }
        
        
        if(multiOrgKeyName.equals("")) {  
          if (StringUtil.isEmpty(multiOrgNode)) 
          {
	          // no multi-org in the imported rule: warn with the first org available to the user
	          Set<String>  legalMultiOrgNodeKeys = new HashSet<String>();
	          List<MultiOrgNode> legalMultiOrgNodes = _multiOrgService.getMultiOrgNodeList(MultiOrgService.MultiOrgFilter.TENANT_USER_FILTER);
	          
	          for (MultiOrgNode n : legalMultiOrgNodes)
	          {
	 	         legalMultiOrgNodeKeys.add(n.getKey().trim());
	          }
	          
     	      String msg = msgs.getMessage("rules.import.bad.multiorg.txt", 
   	    		  legalMultiOrgNodes.get(0).toString().trim(),
   	    		  "none");
   	    	  warnings.add(msg);
	    	    if (_isDebug)
	    	    {	log.warn(msg + " for rule " + ruleName);		}
    	    	
    	    	impWarnCount++;        		
	          
          }
          
          MultiOrgNode node = (MultiOrgNode)rulesService.getNodeByKey(multiOrgNode);
          if (node != null) 
          {
        	  multiOrgKeyName = node.getName();
          }
        }
        MultiOrgNode node = (MultiOrgNode)multiOrgMap.get(multiOrgKeyName);

        // Try and look up the multi org by Name
        if (node == null) 
        {
	          node = rulesService.getNode(multiOrgKeyName);	                   
	          
	          // if it is not found, set it to the first available one and issue a warning.
	          if (node == null)
	          {
                  List<MultiOrgNode> multiOrgAccessList = _multiOrgService.getMultiOrgNodeList(MultiOrgService.MultiOrgFilter.TENANT_USER_FILTER);
	        	  
	        	  node = multiOrgAccessList.get(0);
	        	  String multiOrgInfoName = ""; 
	        	  if(multiOrgKeyName.equals("")) {
	        		 	 multiOrgInfoName = multiOrgNode;
	        	  }
	        	  else {
        		 	 multiOrgInfoName = multiOrgKeyName;
	        	  }
	        	  String msg = msgs.getMessage("rules.import.bad.multiorg.txt", 
	      	    		  node.getName().trim(), 
	      	    		  multiOrgInfoName.trim());
	      	      warnings.add(msg);
	      	      if (_isDebug)
	      	      {	log.warn(msg + " for rule " + ruleName);		}
	    	      
	      	      impWarnCount++;
	          }
              multiOrgMap.put(multiOrgKeyName, node);
        }

        rule.setMultiOrgNodeId(node.getId());
         
        // Set the component on the new rule.
        List<Element> componentElemList = ruleElem.elements(RULE_COMPONENT_ELEM);
        List<Component> componentList = new ArrayList<Component>();
        Iterator<Element> it = componentElemList.iterator();
        
        while (it.hasNext())        {	
            Element componentElem = it.next();
        	
          	Component comp = getComponent(componentElem.attributeValue(RULE_COMPONENT_FIELD_ATTR), 
        		 componentElem.attributeValue(RULE_COMPONENT_VALUE_ATTR));
        	  
          	if (comp == null) 
          	{        	        		
          		// don't include this component as it was not found in the database
          		String msg = msgs.getMessage("rules.import.bad.component.txt",
        	    		 componentElem.attributeValue(RULE_COMPONENT_FIELD_ATTR), 
        	    		 componentElem.attributeValue(RULE_COMPONENT_VALUE_ATTR));
        	    warnings.add(msg);
        	    if (_isDebug)
        	    {	log.warn(msg + " for rule " + ruleName);		}
    	    	
    	    	impWarnCount++;        		
          	}
          	else
          	{
           		componentList.add(comp);
          	}
        }
        
        // Only if no component was specified, derive the components from the 2.x tranType attribute
        if (componentList.size() == 0) {
        	// Attempt to create derivative components from imported 2.x Tran Type Acronym attribute.
	        String RULE_TRANTYPE_ACRONYM_ATTR = "tranType";
	        String tranTypeAcronym  = ruleElem.attributeValue(RULE_TRANTYPE_ACRONYM_ATTR);
	        if (tranTypeAcronym.substring(0,1).toUpperCase().equals("C")){
	        	tranTypeAcronym = tranTypeAcronym.substring(0,0) + 'R' + tranTypeAcronym.substring(1);
	        } 

	        if (tranTypeAcronym.substring(0,1).toUpperCase().equals("E")){
	        	tranTypeAcronym = tranTypeAcronym.substring(0,0) + 'D' + tranTypeAcronym.substring(1);
	        }


	        List<Map<String, Object>> tranResults   = (List<Map<String, Object>>)_dao.retrieveList("getMigrationTranID", new HashMap());
	        for (Iterator tranIter = tranResults.iterator(); tranIter.hasNext(); ) {	
	        	Map<String, Object> rowTran = (Map)tranIter.next();
	        	if(rowTran.get("OLD_TRANSACTION_ACRONYM").equals(tranTypeAcronym)) {
					if (ruleTypeName.startsWith("Queue")) {
						String alertType  = (String)rowTran.get("OLD_ALERT_TYPE");
						if(alertType == null)       
					    {
						   alertType = "C"; 
						   String msg = msgs.getMessage("rules.import.missing.alert.type.txt");
						   warnings.add(msg);
						   if (_isDebug)
						   {	log.warn(msg + " for rule " + ruleName);		}

						   impWarnCount++;        		
					   }
			           rule.setAlertTypeCode(alertType);
					}

		            //can be either Bank or Individual
		            String tranValueVarCust = (String)rowTran.get("NEW_SMH_CUST_TYPE");
		            if (!StringUtil.isEmpty(tranValueVarCust))	{
		            	if(tranValueVarCust.contains("B")) {
	        	        	Component componentBank = getComponent("smh_cust_type", "B");
	        	        	componentList.add(componentBank);		            		
		            	}
		            	if(tranValueVarCust.contains("I")) {
	        	        	Component componentInd = getComponent("smh_cust_type", "I");		            	
	        	        	componentList.add(componentInd);		            		
		            	}
		            }

		            String [] tranField = {"smh_tran_type", "smh_acct_type", "smh_authenticate_mtd", 
		            		"smh_channel_type", "smh_activity_type", 
		            		"smh_activity_detail1", "smh_activity_detail2"
		            			};
		            String [] tranValue = {"NEW_SMH_TRAN_TYPE", "NEW_SMH_ACCT_TYPE", "NEW_SMH_AUTHENTICATE_MTD", 
		            		"NEW_SMH_CHANNEL_TYPE", "NEW_SMH_ACTIVITY_TYPE",
		            		"NEW_SMH_ACTIVITY_DETAIL1", "NEW_SMH_ACTIVITY_DETAIL2"
		            			};
		            for (int i=0; i < tranField.length; ++i)  {
		            	String tranValueVar = (String)rowTran.get(tranValue[i]);
		                if (!StringUtil.isEmpty(tranValueVar)) {
		                	
		                	Component comp = getComponent(tranField[i], tranValueVar);
		                    componentList.add(comp);
		                }
		            }
		            
		          // found the matching tran and created the appropriate components
		          break;
	        	}
	        }
        }
	   
        
        // default the required Component to TRX if no Components specified.
        if (componentList.size() == 0) 
        {
    		Component comp = getComponent(RULE_COMPONENT_DEFAULT_FIELD, RULE_COMPONENT_DEFAULT_VALUE);
    		componentList.add(comp);
    		
    		String msg = msgs.getMessage("rules.import.assumed.component.txt",
   	      		  RULE_COMPONENT_DEFAULT_FIELD, RULE_COMPONENT_DEFAULT_VALUE);
      	    warnings.add(msg);
      	    if (_isDebug)
      	    {	log.warn(msg + " for rule " + ruleName);		}
    	    	
	    	    impWarnCount++;        		
        }
              
        rule.setComponents(componentList);
             
        // Compute the Transaction types and set them on the rule
        rule.setTransactions(getTransactionsForRule(rule));

        // Set the rule code
        Element ruleCodeElem = ruleElem.element(RULE_CODE_ELEM);
        String ruleCode = ruleCodeElem.getText();
        
        // Check for field name changes and add appropriate warning message
        String newModifiedCode = ruleCode;
        String fieldOfInterest = "";
        
        // replace double quotes with single quotes
        if(newModifiedCode.contains("\"")) {
            newModifiedCode = newModifiedCode.replaceAll("\"","'");
        }
  
        List<Map<String, Object>> codeResults = (List<Map<String, Object>>)_dao.retrieveList("getMigrationFieldNames", new HashMap());
        for (Map<String, Object> rowCode : codeResults)   {

            String oldFieldName      = (String)rowCode.get("OLD_FIELDNAME");
            oldFieldName = oldFieldName.toLowerCase();
            String newFieldName  = (String)rowCode.get("NEW_FIELDNAME");
            String newAttentionRequired   = (String)rowCode.get("SPECIAL_PROCESSING_IND");
            String newComment   = (String)rowCode.get("FIELD_MAPPING_COMMENTS");

            if( newModifiedCode.toLowerCase().contains(oldFieldName.trim()) )  { 
                
                if (newFieldName != null)   {
                        
                    // looking for the old name as a whole word, replace it with the new name
                	Pattern p = Pattern.compile("\\b" + oldFieldName.trim() + "\\b",
                  		  Pattern.CASE_INSENSITIVE);                
                    Matcher m = p.matcher(newModifiedCode);
                    
                    // count matches if code contains word with oldFieldName
                    Integer countFM = 0;
                    while (m.find()) {
                        ++countFM;
                    }
                	
                    if (countFM > 0) {
                        // replace old fieldname with new fieldname
                        newModifiedCode = m.replaceAll(newFieldName.trim());  
                		String msg = msgs.getMessage("rules.import.converted.field.name.txt", 
                				oldFieldName.trim(), 
                				newFieldName.trim());
                	    if (_isDebug)
                	    {	log.warn(msg + " for rule " + ruleName);		}
                    }
                }           
                // for fields that need special processing, add a warning
                if(newAttentionRequired.equals("1")) { 
                    fieldOfInterest = newFieldName == null ? oldFieldName : newFieldName;
                    String msg2 = msgs.getMessage("rules.import.field.requires.processing.txt", 
                            fieldOfInterest.trim(), 
                            newComment.trim());
                    warnings.add(msg2);
                    if (_isDebug)
                    {   log.warn(msg2 + " (Rule=" + ruleName.trim() + ")");      }
                
                    impWarnCount++;   
                }
            }   

        }
        
        //General Filter of rule code
        if(newModifiedCode.toLowerCase().contains("%declareformat"))  {
            
            //pattern to find all %declareformat() with various number of spaces
            Pattern pD = Pattern.compile("%declareformat[\\s]*[(][\\s]*[a-zA-Z_0-9]*[\\s]*[\\,][\\s]*[a-zA-Z_0-9]*[.][a-zA-Z_0-9]*[\\s]*[)][\\s]*\\;",
                            Pattern.CASE_INSENSITIVE);
            Matcher mD = pD.matcher(newModifiedCode);
            
            //count matches and extract multiple variable names
            Integer countD = 0;
            StringBuffer sb = new StringBuffer(0);
            //temp string used only for warning message
            String varList = " ";
            
            while (mD.find()) {
                ++countD;
                //retrieve matched string and only get 1st part before comma
                String formatVar = newModifiedCode.toLowerCase().substring(mD.start(), mD.end());
                varList = formatVar.substring(formatVar.indexOf("(") + 1, formatVar.indexOf(",")).trim();
                sb = sb.length() == 0 ? sb.append(varList) : sb.append(", \n " + varList);
            }
            
            //if found matched declareFormat macro
            if (countD > 0) {
                //replace with a comment
                newModifiedCode = mD.replaceAll(" /*Import deleted obsolete DeclareFormat macro*/ ");   
                
                String msg3 = msgs.getMessage("rules.import.delete.declareformat.txt", sb);
                //add warning to output message warnings
                warnings.add(msg3);
                //write to server log file
                if (_isDebug)
                {   log.warn(msg3 + " (Rule=" + ruleName.trim() + ")");      }
                
                impWarnCount++;   
            }
        }
        
        // prepend # to %HasRuleFired arguments that lack it
        if ( newModifiedCode.toLowerCase().contains("%hasrulefired") ) {                        
            newModifiedCode = newModifiedCode.replaceAll("(?i)%hasrulefired\\s*\\((?!\\s*#)\\s*","$0#");
        }
        
        // generate the warning messages if found
        rule.setCode(getFormattedWarnings(warnings, ruleName) + newModifiedCode);        
        
        String impNoteMain = "Imported rule " + exportedBaseRuleId + "." + exportedBaseRuleVersion
        	+ " from Release 2 ";
        String impNoteWarning = (impWarnCount.equals(0) ? "" : "with warnings ( WARNINGS = " + impWarnCount + " )");
        String impNoteText = impNoteMain + impNoteWarning;
        
        noteHelper.addNote(rule, null, 1 , getUser(), impNoteText);
    }

    /**
     * Map unformatted warnings to %RUL_WARN macro calls, to be embedded in the SAS code.
     * 
     * @param unformattedWarnings warning messages
     * @param ruleName rule name
     * @return the formatted warnings, or an empty string if there are none
     */
	private String getFormattedWarnings(List<String> unformattedWarnings, String ruleName)
	{
	    String formattedWarnings;

		if (unformattedWarnings.size() == 0)
		{				
	    	formattedWarnings = "";
		}
		else
		{	
			List<String> warnings = new ArrayList<String>();
	        for (Iterator<String> it = unformattedWarnings.iterator(); it.hasNext(); )
	        {
	        	String warning = it.next();
	        	// a single quote must be doubled inside a SAS quoted string
	        	warnings.add("%RUL_WARN('" + warning.replaceAll("'","''") + "');");        	
	        }
	        
	        formattedWarnings = display(warnings) + "\n";
		}
	    return formattedWarnings;
	}    
    
    
    /**
     * Iteratively adds elements representing the specified rules and all rule classifications.
     * @return exported rules as a string
     */
    String exportRules(Collection rulesOfInterest, Workflow lookThruFrom) throws ServiceException, UnsatisfiedDependencyException, CircularDependencyException {
      baseRuleMap           = new HashMap();
      Document document     = DocumentHelper.createDocument();
      
      document.setXMLEncoding("UTF-8");

      Element root = document.addElement(RULE_LIST_ELEM);
      root.addAttribute(MSG_API_VERSION_ATTR, rulesService.getMessageApiVersion());
      root.addAttribute(RULESTUDIO_VERSION_ATTR, this.getClass().getPackage().getImplementationVersion());
      root.addAttribute(RULES_CATALOG_VERSION_ATTR, "3.3.20131111");
      root.addAttribute(MSG_API_VERSION_ATTR, rulesService.getMessageApiVersion());
      root.addAttribute(RULE_EXPORT_VERSION_ATTR, RULE_EXPORT_VERSION_DEFAULT_VALUE);

      List rules = repositoryService.getRulesInExportFamily(rulesOfInterest, lookThruFrom);
      
      // Put them by base rule id in the map for easy lookup later.
      Iterator iter = rules.iterator();
      while (iter.hasNext()) {
          RuleItem rule = (RuleItem)iter.next();
          baseRuleMap.put(rule.getBaseRuleId(), rule);
      }
      
      iter = rules.iterator();
      while (iter.hasNext()) {
        RuleItem rule = (RuleItem)iter.next();
        exportRule(rule, root);
      }

      try {
        OutputFormat format = new OutputFormat();
        format.setEncoding("UTF-8");
        StringWriter stringWriter = new StringWriter();
        XMLWriter writer = new XMLWriter(stringWriter, format);
        writer.write(document);
        writer.close();
        
        return stringWriter.toString();
      }
      catch (IOException e) {
    	throw new ServiceException("Error writing exported rules to a file", e);
      }
    }

    /**
     * Creates an element representing the specified export rule.
     */
    private void exportRule(RuleItem rule, Element parent) throws ServiceException {
      Element ruleElem = parent.addElement(RULE_ELEM);

      ruleElem.addAttribute(RULE_ID_ATTR                , "" + rule.getId());
      ruleElem.addAttribute(RULE_BASEID_ATTR            , "" + rule.getBaseRuleId());
      ruleElem.addAttribute(RULE_VERSION_ATTR           , "" + rule.getVersion());
      ruleElem.addAttribute(RULE_TYPE_ATTR              , rule.getRuleType().getName());

      Element ruleNameElem = ruleElem.addElement(RULE_NAME_ELEM);
      ruleNameElem.add(new FlyweightCDATA(getSafeXmlChars(rule.getName())));

      Element ruleCodeElem = ruleElem.addElement(RULE_CODE_ELEM);
      ruleCodeElem.add(new FlyweightCDATA(getSafeXmlChars(rule.getCode())));
        
      Element ruleDescElem = ruleElem.addElement(RULE_DESC_ELEM);
      ruleDescElem.add(new FlyweightCDATA(getSafeXmlChars(rule.getDescription())));
      ruleElem.addAttribute(RULE_MULTIORG_ATTR          , rule.getMultiOrgNode().getKey().trim());
      ruleElem.addAttribute(RULE_MULTIORG_NAME_ATTR     , rule.getMultiOrgNode().getName());

	  ruleElem.addAttribute(RULE_WORKFLOW_ATTR          , rule.getWorkflow().getState());
      
      // Set the alert reason
      Element ruleAlertReasonElem = ruleElem.addElement(RULE_ALERT_REASON_ELEM);
      ruleAlertReasonElem.add(new FlyweightCDATA(getSafeXmlChars(rule.getAlertReason())));
      
      Element ruleAlertTypeElem = ruleElem.addElement(RULE_ALERT_TYPE_ELEM);
      ruleAlertTypeElem.add(new FlyweightCDATA(rule.getAlertTypeCode()));
      
      // Set all the component elements.
      List<Component> components = rule.getComponents();
      Iterator<Component> it = components.iterator();
      while (it.hasNext()) {
        Component comp = (Component)it.next();
        Element componentElem = ruleElem.addElement(RULE_COMPONENT_ELEM);
        componentElem.addAttribute(RULE_COMPONENT_FIELD_ATTR , comp.getComponentFieldName());
        componentElem.addAttribute(RULE_COMPONENT_VALUE_ATTR , comp.getComponentValue());
      }

      QueueService queueService = (QueueService)AppRegistryFactory.getAppRegistry().getBean("queueService");
      if(rule.getQueueId() != null) {
  		Queue queue = queueService.getQueue(new Long(rule.getQueueId().intValue()));
		// use an empty string, not null, if the queue is not found
		String queueName = (queue != null ? queue.getName() : "");
        ruleElem.addAttribute(RULE_QUEUE_ATTR             , getSafeXmlChars(queueName));
      }
      
      // export the variables used by the rule
      rulesService.exportVariables(ruleElem, rule.getUsedVariables());

      Set dependencies = rule.getRuleDependencies();
      Iterator iter = dependencies.iterator();
      while (iter.hasNext()) {
        RuleDependency dependency = (RuleDependency)iter.next();
        Element dependencyElem = ruleElem.addElement(RULE_DEPENDENCY_ELEM);
        
        // refer to the exported version of the dependency rule
        RuleItem dependencyRule = (RuleItem)baseRuleMap.get(dependency.getBaseRuleId());
        dependencyElem.addAttribute(RULE_ID_ATTR, "" + dependencyRule.getId());
        dependencyElem.addAttribute(RULE_BASEID_ATTR, "" + dependency.getBaseRuleId());
      }
      
      // Export the Rule Execution Order Type setting
      String executionOrderType = rule.getExecutionOrderType().toString();
      ruleElem.addAttribute(RULE_EXECUTION_ORDER_TYPE, executionOrderType);
      
      // Export the Rule priority if it is not of type 0.
      if (rule.getExecutionOrderType().intValue() != 0)
      {
        String executionOrderPriority = rule.getExecutionOrderPriority().toString();
        ruleElem.addAttribute(RULE_EXECUTION_ORDER_PRIORITY, executionOrderPriority);
      }
    }
    
    
    // replaces control characters other than XML_SAFE_CNTL_CHARS with blanks
    private String getSafeXmlChars(String unsafe)
    {
  	  String safe = "";
  	  if (unsafe != null)
  	  {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < unsafe.length(); i++)
            {
          	  char chr = unsafe.charAt(i);
          	  if (XML_SAFE_CNTL_CHARS.indexOf(chr) < 0 
          		  // C0 and C1 control characters (and DEL)
          		  &&  (chr <= (char)31 || chr >= (char)127)
          		  && chr <= (char)159)    	  
          	  {
                    sb.append(" ");
          	  }
          	  else
          	  {
                    sb.append(chr);
          	  }
            }
            safe = sb.toString();
  	  }
        return safe;
    }
  }  

}
