package com.ralnoro.finserv.creditfraud.rules.service;
import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.rules.CircularDependencyException;
import com.ralnoro.finserv.creditfraud.rules.UnsatisfiedDependencyException;
import com.ralnoro.finserv.creditfraud.rules.domain.DependencyGraphInputValues;
import com.ralnoro.finserv.creditfraud.rules.domain.NoteHelper;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleImportStatus;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleType;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.webapp.util.ITypeLiteral;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Document;

/**
 * Service that orders rules for execution, following prerequisite and variable-setting
 * dependencies along a workflow look-through path, and that delegates rule import.
 */
public class RuleRepositoryServiceImpl extends RulesBaseServiceImpl implements RuleRepositoryService {
  private final Logger log = LogManager.getLogger(getClass().getName());
  /**
   * Evaluated once per instance, so later changes to the log level do not turn the trace output on
   * or off. The guarded messages are logged at info level.
   */
  private final boolean _isDebug = log.isTraceEnabled();
  private NoteHelper noteHelper;

	
	//
	//  Handle sorting rules for exection taking into account the execution order hierarchy and dependencies
	//
	
	private List getRulesOfInterestInExectionOrder( Collection rulesOfInterest, Workflow lookthruFrom, Workflow lookthruTo,
																									boolean expandSelection, Long businessUnitId, boolean returnMinimalInfo) throws ServiceException {
		// Empty input gives an empty list, without querying or checking workflows.
		if( rulesOfInterest.size() == 0 ){
			return new ArrayList();
		}
		// Returns the rule from the input set in the appropriate execution order, taking into account weak dependencies.
		// First check for weak dependencies.  If none, sort with the rule execution order comparator.
		int[] ruleIds = new int[rulesOfInterest.size()];
		boolean hasDependencies = false;
		Workflow found = null;
		RuleType ruleType = null;
		int ii = 0;
		for( Iterator it = rulesOfInterest.iterator(); it.hasNext(); ){
			RuleItem rule = (RuleItem) it.next();
			ruleIds[ii++] = rule.getId();
			Set ruleDependencies = rule.getRuleDependencies();
			if( ruleDependencies.size() != 0 ){
				hasDependencies = true;
			}
			// get the current workflow of the rules
			if( found == null ){
				found = rule.getWorkflow();
			}else{
				// Without a look-through start, all rules must share one workflow. With one, mixed
				// workflows are allowed here and resolved along the look-through path.
				if( rule.getWorkflow() != found ){
					if( lookthruFrom == null ){
						// if we are looking thru, we cannot know if it is ok or not, need to check that later
						throw new ServiceException( new ResourceEntry( "rules.ruleAction.ruleRepoService.rulesNotInSameWorkflow.noLookthruFrom.txt" ));
					}
				}
			}

			// find the highest (most restrictive) rule execution order priority for the selected rules.
			RuleType nextRuleType = rule.getRuleType();
			// Keeps the rule type with the largest execution order; its value goes to the
			// dependency query as ruleTypeExecutionOrder.
			if( ruleType == null || nextRuleType.getExecutionOrder() > ruleType.getExecutionOrder() ){
				ruleType = nextRuleType;
			}

		}

		List allRuleIds = new ArrayList();
		for( Iterator it = rulesOfInterest.iterator(); it.hasNext(); ){
			RuleItem rule = (RuleItem) it.next();
			allRuleIds.add( rule.getId());
		}

		// Without weak dependencies, rules are fetched in full and sorted by the comparator.
		// expandSelection, returnMinimalInfo and businessUnitId play no part on this path.
		if( !hasDependencies ){
			// There are no weak dependencies, so fetch the rules and sort them by execution order
			Map params = new HashMap();
			params = new HashMap();
			params.put("ruleIds", allRuleIds);
			List rules = _dao.getAll("getRulesForId",
					params, RuleItem.class);

			Collections.sort(rules, new RuleExecutionOrderComparator());
			return rules;
		}
		if( _isDebug ){
			log.info("HasDependencies: " + allRuleIds );
		}

		// There are weak dependencies that need to be handled. 
		// Get the dependency info of the rules along the look-thru path

		Workflow[] lookthru = null;
		// found is set from the first rule, since the collection is known to be non-empty at this
		// point.
		if( lookthruFrom == null ){
			lookthru = found.getLookThruPath(lookthruTo);
		}else{
			lookthru = lookthruFrom.getLookThruPath(lookthruTo);
		}
		Map params = new HashMap();
		params.put("workflows", Arrays.asList(lookthru));
		params.put("ruleTypeExecutionOrder", new Integer(ruleType.getExecutionOrder()));
    params.put("defaultRuleExecutionPriority", RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY );
    params.put("ruleIds", allRuleIds);
		params.put("businessUnitId", businessUnitId );
	  List ruleList = _dao.getAll("getRuleDependencyInfo", params, DependencyGraphInputValues.class);

		if(_isDebug ){
			log.info("Unordered rules with dependencies: " + display(ruleList) );
		}
	
		
		DependencyGraph dag = new DependencyGraph( ruleList, rulesOfInterest, 2 );

		// First, test for unsatisfied dependency errors, concurrently collect all problems.
		UnsatisfiedDependencyException unsatisfiedDependencyException = new UnsatisfiedDependencyException();
		for( Iterator it = rulesOfInterest.iterator(); it.hasNext(); ){
			RuleItem ruleItem = (RuleItem) it.next();
			List elements = dag.getUnresolvedImmediatePriors( ruleItem.getId() );
			if( elements != null ){
				unsatisfiedDependencyException.addRule( ruleItem, elements );
			}
		}
		if( unsatisfiedDependencyException.hasRules() ){
			throw unsatisfiedDependencyException;
		}

		// Then test for circular dependencies, collecting all problems.
		CircularDependencyException circularDependencyException = new CircularDependencyException();
		for( Iterator it = rulesOfInterest.iterator(); it.hasNext(); ){
			RuleItem ruleItem = (RuleItem) it.next();
			List elements = dag.testForCircularDependencies( ruleItem.getId() );
			if( elements != null ){
				circularDependencyException.addRule( ruleItem, elements );
			}
		}

		if( circularDependencyException.hasRules() ){
			// can only get here for circular dependency errors
			throw circularDependencyException;
		}
		

		// When false, only the ids passed in are returned, in graph order. When true, every rule
		// the graph holds is returned.
		if( !expandSelection ){
			allRuleIds = dag.getOnlyTheseRulesSorted( ruleIds );
		}else{
			allRuleIds = dag.getSorted();
		}

		params = new HashMap();
		params.put("ruleIds", allRuleIds);
		List<RuleItemImpl> rules = null;

		if (returnMinimalInfo) {
			rules = _dao.getAll("getRulesPartial", params, RuleItemImpl.class);	
		}
		else {
			rules = _dao.getAll("getRulesForId", params, RuleItemImpl.class);
		}
		if( _isDebug ){
			log.info("Retrieved unsorted rules: " + StringUtils.join(rules, "\n") );
		}
		// now sort as required.
		List returnedRules = new ArrayList();

		// The fetch query's row order is not relied on; rules are placed by the sorted id list
		// instead. An id with no fetched rule is left out, and each id yields at most one rule.
		for (Iterator order_iter = allRuleIds.iterator(); order_iter.hasNext(); ) {
			Integer ruleID = (Integer)order_iter.next();
			for (Iterator iter = rules.iterator(); iter.hasNext(); ) {
				RuleItemImpl returnable_rule = (RuleItemImpl)iter.next();
				if( returnable_rule.getId().intValue() == ruleID.intValue() ){
					returnedRules.add( returnable_rule );
					break;
				}
			}
		}

		return returnedRules;
	}

	
	//
	// Return rules in execution order, including coordinated and prereq rules.
	//
	
	@Override
	public List<RuleItem> getProdRulesInEstimationExecutionOrder( List<RuleItem> rulesOfInterest, Long businessUnitId ) 
	throws ServiceException{
		// Production rules only: look-through runs from production to production.
		return getRulesOfInterestWithCoAndPreReqsInExecutionOrder( rulesOfInterest, Workflow.PRODUCTION, Workflow.PRODUCTION, null, businessUnitId, false );
	}

	@Override
	public List<RuleItem> getProdRulesInEstimationExecutionOrderMinimalInfo( List<RuleItem> rulesOfInterest, Long businessUnitId ) 
	throws ServiceException{
		return getRulesOfInterestWithCoAndPreReqsInExecutionOrder( rulesOfInterest, Workflow.PRODUCTION, Workflow.PRODUCTION, null, businessUnitId, true );
	}
	
	@Override
	public List<RuleItem> getRulesInEstimationExecutionOrder( List<RuleItem> rulesOfInterest, Long businessUnitId ) 
	throws ServiceException{
		// Look-through runs from testing through production.
		return getRulesOfInterestWithCoAndPreReqsInExecutionOrder( rulesOfInterest, Workflow.TESTING, Workflow.PRODUCTION, null, businessUnitId, false );
	}

	@Override
	public List<RuleItem> getRulesInEstimationExecutionOrderMinimalInfo( List<RuleItem> rulesOfInterest, Long businessUnitId ) 
	throws ServiceException{
		return getRulesOfInterestWithCoAndPreReqsInExecutionOrder( rulesOfInterest, Workflow.TESTING, Workflow.PRODUCTION, null, businessUnitId, true );
	}

	@Override
	public List<RuleItem> getRulesInRuleTestExecutionOrder( String ruleIdStr, Long businessUnitId ) 
	throws ServiceException{
		// The id string must be numeric. The rule is tested from the coding workflow through
		// production, with the current user passed as the checkout user.
		return getRulesOfInterestWithCoAndPreReqsInExecutionOrder( Arrays.asList( new Integer[]{new Integer(ruleIdStr)} ), Workflow.CODING, Workflow.PRODUCTION, getUser(), businessUnitId, false );
	}

	@Override
	public List<RuleItem> getRulesInExportFamily( Collection<RuleItem> rulesOfInterest, Workflow lookThruFrom, Long businessUnitId ) 
	throws ServiceException{
		// rulesOfInterest must actually be a List, or this cast fails.
		return getRulesOfInterestWithCoAndPreReqsInExecutionOrder(
										(List) rulesOfInterest, lookThruFrom, Workflow.PRODUCTION, null, businessUnitId, false );
	}

	@Override
	public List<RuleItem> getRulesInPromotionOrder( Collection rules, Workflow targetWorkflow, Long businessUnitId ) 
	throws ServiceException{
		// Promotion orders only the given rules; prerequisites and variable setters are not pulled
		// in.
		return getRulesOfInterestInExectionOrder( rules, targetWorkflow, Workflow.PRODUCTION, false, businessUnitId, false );
	}


	@Override
	public List<Map<String, Object>> getMultiOrgNodes() throws ServiceException
	{
		List<Map<String, Object>> result = _dao.getAll("getAllMultiOrgNodes", null, ITypeLiteral.MAP_SO.refClass());

		return result;
	}

	//
	// Collect the selected rules with their pre-requisite and variable-setting rules, in execution order.
	//
	
  private List<RuleItem> getRulesOfInterestWithCoAndPreReqsInExecutionOrder( List selectedRules, Workflow lookthruFrom, Workflow lookthruTo, String checkoutUser, Long businessUnitId, boolean returnMinimalInfo ) 
  throws ServiceException{
  	// Get all the pre requisite and coordinated rules for the list of rules.
    if (_isDebug) {
      log.info( "getRulesOfInterestWithCoAndPreReqsInExecutionOrder: selectedRuleIds=" + StringUtils.join( selectedRules, " " ) + " lookthruFrom=" + lookthruFrom + " lookthruTo=" + lookthruTo + " checkoutUser=" + checkoutUser);
    }
  	List<RuleItem> orderedRuleItems;   // we will use the unordered list for sorting, but this is the actual return list.
  	if( selectedRules == null || selectedRules.size() == 0 ){
  		orderedRuleItems = new ArrayList<RuleItem>();
  		return orderedRuleItems;
  	}
  	
  	// Initialize the List of Rule IDs for the rules of interest:
  	List<Integer> selectedRuleIds = new ArrayList<Integer>();
  	// Elements may be numeric Strings, rule objects, list entries or Integers. Any other type
  	// fails the Integer cast, and a non-numeric String throws NumberFormatException.
  	for( Iterator it = selectedRules.iterator(); it.hasNext(); ){
  		Object obj = it.next();
  		if( obj instanceof String ){
  			selectedRuleIds.add( new Integer((String) obj) );
  		}else if( obj instanceof RuleItem){
  			selectedRuleIds.add( ((RuleItem) obj).getId() );
  		}else if( obj instanceof RuleItemImpl){
  			selectedRuleIds.add( ((RuleItemImpl) obj).getId() );
  		}else if( obj instanceof RuleItemListEntry){
  			selectedRuleIds.add( ((RuleItemListEntry) obj).getId() );
  		}else{
  			selectedRuleIds.add( (Integer) obj );
  		}
  	}
  	
  	// For each rule of interest, find all of the pre-requisite rules the rule might depend on.
  	final String querySqlId1 = "getRulePreReqsForState";

    Map params = new HashMap();
    // The queries take the workflows' look-through order numbers, not the workflow objects.
    params.put("lookthruFrom", new Integer(lookthruFrom.getLookThruOrder()) );
    params.put("lookthruTo", new Integer(lookthruTo.getLookThruOrder()) );
    params.put("checkoutUser", checkoutUser );
    params.put("selectedRuleIds", selectedRuleIds);

    List<Map<String, Integer>> rulePreList = _dao.getAll(querySqlId1, params, ITypeLiteral.MAP_SI.refClass());

    // Create a map of rules to their pre-requisite rules
  	Map<Integer,Set<Integer>> ruleToPreRules = new HashMap<Integer,Set<Integer>>();
    for( Iterator it = rulePreList.iterator(); it.hasNext(); ){
    	Map<String, Object> row = (Map<String, Object>) it.next();
    	Integer ruleId = (Integer) row.get("RULE_ID");
			// Rows missing either id cannot form a pair and are skipped.
			if( ruleId == null ){
				continue;
			}
    	Integer preRuleId = (Integer) row.get("PRE_RULE_ID");
			if( preRuleId == null ){
				continue;
			}
    	Set<Integer> preRules = ruleToPreRules.get(ruleId);
   		if( preRules == null ){
   			ruleToPreRules.put( ruleId, preRules = new HashSet<Integer>() );
   		}
   		preRules.add( preRuleId );
    }

		if (_isDebug) {
			log.info("ruleToPreRulesMap: " + StringUtils.join(ruleToPreRules, "\n\t"));
		}

		
		// Find rule variables that are or might be set in the rules of interest, including coordinated rules and pre-req rules.
  	final String querySqlId2 = "getRuleVariablesForState";

    List<Map<String, Integer>> ruleVarList = _dao.getAll(querySqlId2, params, ITypeLiteral.MAP_SI.refClass());

		if (_isDebug) {
	  	log.info("ruleVarList: " + StringUtils.join(ruleVarList, "\n\t") );
		}

    // Create a map of set variables to the rules in which they are set and used
  	Map<Integer,Set<Integer>> varToSettingRules = new HashMap<Integer,Set<Integer>>();
  	Map<Integer,Set<Integer>> ruleToUsedVars = new HashMap<Integer,Set<Integer>>();
  	
    for( Iterator it = ruleVarList.iterator(); it.hasNext(); ){
    	Map<String, Integer> row = (Map<String, Integer>) it.next();
    	Object fid = row.get("FIELD_ID");
    	// FIELD_ID arrives as a Long and is narrowed to int so it matches the keys used in both
    	// variable maps.
    	Integer varId = fid != null ? Integer.valueOf(((Long) fid).intValue()) : null;
    	Integer ruleId = row.get("RULE_ID");
			if( ruleId == null || varId == null ){
				continue;
			}
			// Only rows with UPDATE_IND "1" make a rule a setter of the variable. Every row,
			// setting or not, also records the variable under the rule, so a setter counts as a
			// user of its own variable.
			if( "1".equals( row.get("UPDATE_IND") ) ){
	    	Set<Integer> settingRules = varToSettingRules.get(varId);
	   		if( settingRules == null ){
	   			varToSettingRules.put( varId, settingRules = new HashSet<Integer>() );
	   		}
	   		settingRules.add( ruleId );
			}
			// rules both set and/or use variable setting dependencies
    	Set<Integer> setVars = ruleToUsedVars.get(ruleId);
   		if( setVars == null ){
   			ruleToUsedVars.put( ruleId, setVars = new HashSet<Integer>() );
   		}
   		setVars.add( varId );
    }

		if (_isDebug) {
			log.info("ruleToSetVarsMap: " + StringUtils.join(ruleToUsedVars, "\n\t")  );
			log.info("varToSettingRulesMap: " + StringUtils.join(varToSettingRules, "\n\t") );
		}

		
		// Get the unordered rules that we will need to checkout.
  	Set<Integer> resolvedRuleIds = new HashSet();
  	Set<Integer> unresolvedRuleIds = new HashSet();
  	unresolvedRuleIds.addAll(selectedRuleIds);
  	
  	// These counters only feed the debug log output.
  	int outerLoop=0, preLoop=0, varLoop=0, ruleLoop=0;
  	// Worklist closure over the selected rules: each id moves to resolved before it is expanded
  	// and is queued only if seen in neither set, so cycles among prerequisites or variable setters
  	// still end. Example: selecting 5, where 5 needs 7 and 7 uses a variable set by 9, resolves to
  	// {5, 7, 9}.
  	while( unresolvedRuleIds.size() > 0 ){
  		Integer ruleId = unresolvedRuleIds.iterator().next();  // get the first one that comes up.
  		unresolvedRuleIds.remove(ruleId);
  		resolvedRuleIds.add(ruleId);
  		// Add in all of the pre-req rules
  		Set<Integer> preRuleIds = ruleToPreRules.get(ruleId);
			if( _isDebug ){
				log.info( "Unresolved=" + unresolvedRuleIds + " resolved=" + resolvedRuleIds + " preRuleIds=" + preRuleIds );
			}
  		if( preRuleIds != null && preRuleIds.size() > 0 ){
	  		for( Iterator it = preRuleIds.iterator(); it.hasNext(); ){
	  			Integer rid = (Integer) it.next();
	  			if( !resolvedRuleIds.contains(rid) && !unresolvedRuleIds.contains(rid) ){
	  				unresolvedRuleIds.add( rid );
	  			}
				if( _isDebug ){
					log.info( "Outer=" + outerLoop + ",pre=" + preLoop + ",var=" + varLoop + ",rule=" + ruleLoop + ": " + unresolvedRuleIds + " / " + resolvedRuleIds );
				}
	  			preLoop++;
	    	}
  		}
  		// For each set variable used by the rule, find the setting rules.
  		Set<Integer> setVars = ruleToUsedVars.get(ruleId);
  		if( setVars != null && setVars.size() > 0 ){
	  		for( Iterator vit = setVars.iterator(); vit.hasNext(); ){
	  			Object vid = vit.next();
  				Set settingRuleIds = varToSettingRules.get(vid);
  				if( settingRuleIds != null && settingRuleIds.size() > 0 ){
			  		for( Iterator rit = settingRuleIds.iterator(); rit.hasNext(); ){
			  			Integer rid = (Integer) rit.next();
		  				if( !resolvedRuleIds.contains(rid) && !unresolvedRuleIds.contains(rid) ){
		  						unresolvedRuleIds.add( rid );
		  				}
							if( _isDebug ){
								log.info( "Outer=" + outerLoop + ",pre=" + preLoop + ",var=" + varLoop + ",rule=" + ruleLoop + ": " + unresolvedRuleIds + " / " + resolvedRuleIds );
							}
			  				ruleLoop++;
			    		}
  				}
  				varLoop++;
  			}
  		}
  		outerLoop++;
   	}
		if (_isDebug) {
			log.info("resolvedRuleIds (Outer=" + outerLoop + ",pre=" + preLoop + ",var=" + varLoop + ",rule=" + ruleLoop + ": " + resolvedRuleIds);
		}
  	
		// Re-order the rules by execution order with special handling to make sure that the pre-requisite and write-variable ordering is preserved.
		List unorderedRuleItems = getRuleItems( new ArrayList<Integer>( resolvedRuleIds ));
		if( _isDebug ){
			log.info( "unorderedRuleItems: \n\t" + StringUtils.join(unorderedRuleItems, "\n\t") );
		}
		orderedRuleItems = getRulesOfInterestInExectionOrder( unorderedRuleItems, lookthruFrom, Workflow.PRODUCTION, false, businessUnitId, returnMinimalInfo );
		if( _isDebug ){
			log.info( "orderedRuleItems: \n\t" + StringUtils.join(orderedRuleItems, "\n\t") );
		}
		
		// Declare the setting rules of each rule's used variables as weak dependencies of the rule.
		Map<Integer,RuleItem> orderRuleItemMap = new HashMap<Integer,RuleItem>();
		for( RuleItem rule : orderedRuleItems ){
			orderRuleItemMap.put( rule.getId(), rule );
		}
		for( RuleItem rule : orderedRuleItems ){
			final Integer ruleId = rule.getId();
  		Set<Integer> setVars = ruleToUsedVars.get(ruleId);
  		if( setVars != null && setVars.size() > 0 ){
	  		for( Iterator vit = setVars.iterator(); vit.hasNext(); ){
	  			Object vid = vit.next();
  				Set settingRuleIds = varToSettingRules.get(vid);
  				if( settingRuleIds != null && settingRuleIds.size() > 0 ){
			  		for( Iterator rit = settingRuleIds.iterator(); rit.hasNext(); ){
			  			Integer rId = (Integer) rit.next();
	  					RuleItem settingRule = orderRuleItemMap.get(rId);
	  					if( settingRule != null ){
		  					// A rule that both sets and uses a variable is in its own setter set,
		  					// so it is skipped here to avoid depending on itself.
		  					if( !settingRule.getId().equals(rule.getId()) ){
		  						final Collection weakDependencies = rule.getWeakDependencies();
		  						// This changes the weak dependencies of the returned rule objects,
		  						// so callers see setter rules attached to each user rule. Setters
		  						// missing from the ordered result are never added.
		  						weakDependencies.add( settingRule );
		  					}
	  					}
			    		}
  				}
  			}
  		}
		}
  	return orderedRuleItems;
  }



  

	@Override
	public RuleImportStatus importRules(  Document ruleDoc, BusinessUnitItem workingBusinessUnitItem, Locale locale ) throws ServiceException, OptimisticLockException{

		// Set up the helper that is going to do most of the work
		RuleImportExportHelper importer = new RuleImportExportHelper(locale);
		// The importer gets this service and its collaborators, so it can call back into rule
		// ordering during import.
		importer.setMultiOrgService(_multiOrgService);
		importer.setAuthorizationManager(_authorizationManager);
		importer.setRulesRepositoryService( this );
		importer.setNoteHelper(noteHelper);
		importer.setConfigurationService(_configurationService);
		
		RuleImportStatus results = importer.importRules( ruleDoc,  workingBusinessUnitItem, locale);
		return results;
	}
	

}
