/*
 * Expands a selection of rules with their prerequisites and with the rules that set variables they
 * use, then returns them in execution order with weak dependencies attached. It also imports rules
 * through a helper, saves a rule with all its associated rows, and updates a rule's priority.
 * Before rules leave a workflow it checks whether any other rules depend on them. Saves rely on a
 * no-rows-updated result to detect a stale lock version and report it as an optimistic lock
 * failure. Database work goes through the inherited _dao using named statements, and notes are
 * recorded through noteHelper.
 */
package com.ralnoro.finserv.creditfraud.rules.service;
import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.rules.MismatchedAttributeDependencyException;
import com.ralnoro.finserv.creditfraud.rules.UnsatisfiedDependencyException;
import com.ralnoro.finserv.creditfraud.rules.domain.DependencyGraphInputValues;
import com.ralnoro.finserv.creditfraud.rules.domain.NoteHelper;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleImportStatus;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleType;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleVariableImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.SystemNoteCodes;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;
import com.ralnoro.finserv.creditfraud.rules.expression.ExpressionException;
import com.ralnoro.finserv.creditfraud.webapp.domain.IRule;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.webapp.util.ITypeLiteral;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;

public class RuleRepositoryServiceImpl extends RulesBaseServiceImpl implements RuleRepositoryService {

	private final Log log = LogFactory.getLog(getClass().getName());

	/**
	 * Read once when the instance is created, so a later change to the trace level does not switch
	 * the info-level trace messages below on or off.
	 */
	private final boolean _isDebug = log.isTraceEnabled();

	private NoteHelper noteHelper;

	/**
	 * Returns every rule reachable from the selection through prerequisite links and variable
	 * use-or-set links, ordered for execution. A null or empty selection returns an empty list
	 * without querying.
	 */
	private List<RuleItem> getRulesOfInterestWithCoAndPreReqsInExecutionOrder(
			List selectedRules,
			Workflow lookthruFrom,
			Workflow lookthruTo,
			final String checkoutUser, 
			final Long businessUnitId)
		throws ServiceException {

		if (_isDebug) {
			log.info("getRulesOfInterestWithCoAndPreReqsInExecutionOrder: selectedRuleIds="+StringUtils.join(selectedRules," ")+" lookthruFrom="+lookthruFrom+" lookthruTo="+lookthruTo+" checkoutUser="+checkoutUser);
		}

		final List<RuleItem> orderedRuleItems;

		if (selectedRules == null || selectedRules.size() == 0) {
			orderedRuleItems = new ArrayList<RuleItem>();

		} else {

			// Each element may be a String, a RuleItem, a RuleItemImpl, a RuleItemListEntry or an
			// Integer; "42" becomes 42, and any other type fails the Integer cast.
			List<Integer> selectedRuleIds = new ArrayList<Integer>();
			Iterator it = selectedRules.iterator();
			while (it.hasNext()) {
				Object obj = it.next();
				if (obj instanceof String) {
					selectedRuleIds.add(new Integer((String) obj));
				} else if (obj instanceof RuleItem) {
					selectedRuleIds.add(((RuleItem) obj).getId());
				} else if (obj instanceof RuleItemImpl) {
					selectedRuleIds.add(((RuleItemImpl) obj).getId());
				} else if (obj instanceof RuleItemListEntry) {
					selectedRuleIds.add(((RuleItemListEntry) obj).getId());
				} else {
					selectedRuleIds.add((Integer) obj);
				}
			}

			// Both dependency queries use this map: the look-through orders of the two workflows,
			// the checkout user and the normalised ids.
			Map params = new HashMap();
			params.put("lookthruFrom", new Integer(lookthruFrom.getLookThruOrder()));
			params.put("lookthruTo", new Integer(lookthruTo.getLookThruOrder()));
			params.put("checkoutUser", checkoutUser);
			params.put("selectedRuleIds", selectedRuleIds);

			List<Map<String, Integer>> rulePreList = _dao.getAll("getRulePreReqsForState", params,
					ITypeLiteral.MAP_SI.refClass());

			//Gather pre-reqs
			Map<Integer, Set<Integer>> ruleToPreRules = new HashMap<Integer, Set<Integer>>();
			Iterator it1 = rulePreList.iterator();
			while (it1.hasNext()) {
				Map<String, Object> row = (Map) it1.next();
				Integer ruleId = ((Integer) row.get("RULE_ID")).intValue();
				if (ruleId != null) {
					Integer preRuleId = ((Integer) row.get("PRE_RULE_ID")).intValue();
					if (preRuleId != null) {
						Set<Integer> preRules = ruleToPreRules.get(ruleId);
						if (preRules == null) {
							ruleToPreRules.put(ruleId, preRules = new HashSet<Integer>());
						}
						preRules.add(preRuleId);
					}
				}
			}
			if (_isDebug) {
				log.info("ruleToPreRulesMap: " + StringUtils.join(ruleToPreRules, "\n\t"));
			}

			//Gather var uses/updates
			List<Map<String, Integer>> ruleVarList = _dao.getAll("getRuleVariablesForState", params, ITypeLiteral.MAP_SI.refClass());
			if (_isDebug) {
				log.info("ruleVarList: " + StringUtils.join(ruleVarList, "\n\t"));
			}
			// varToSettingRules only takes rows whose UPDATE_IND marks the rule as setting the
			// variable, while ruleToUsedVars takes every row, so a rule's used set also includes
			// the variables it sets.
			Map<Integer, Set<Integer>> varToSettingRules = new HashMap<Integer, Set<Integer>>();
			Map<Integer, Set<Integer>> ruleToUsedVars = new HashMap<Integer, Set<Integer>>();
			Iterator it2 = ruleVarList.iterator();
			while (it2.hasNext()) {
				Map<String, Integer> row = (Map) it2.next();
				Object fid = row.get("FIELD_ID");
				// FIELD_ID comes back as a Long and is narrowed to int. A null FIELD_ID leaves
				// varId null, and the row is skipped.
				Integer varId = fid != null ? Integer.valueOf(((Long) fid).intValue()) : null;
				Integer ruleId = row.get("RULE_ID").intValue();
				if (ruleId != null && varId != null) {
					if ("1".equals(row.get("UPDATE_IND"))) {
						Set<Integer> settingRules = varToSettingRules.get(varId);
						if (settingRules == null) {
							varToSettingRules.put(varId, settingRules = new HashSet<Integer>());
						}
						settingRules.add(ruleId);
					}
					Set<Integer> setVars = ruleToUsedVars.get(ruleId);
					if (setVars == null) {
						ruleToUsedVars.put(ruleId, setVars = new HashSet<Integer>());
					}
					setVars.add(varId);
				}
			}
			if (_isDebug) {
				log.info("ruleToSetVarsMap: " + StringUtils.join(ruleToUsedVars, "\n\t"));
				log.info("varToSettingRulesMap: " + StringUtils.join(varToSettingRules, "\n\t"));
			}

			//Now trace prereqs and variable dependencies in dependency order
			//  keep track of resolution
			Set<Integer> resolvedRuleIds = new HashSet<Integer>();
			Set<Integer> unresolvedRuleIds = new HashSet<Integer>();
			unresolvedRuleIds.addAll(selectedRuleIds);
			// These counters only feed the trace messages.
			int outerLoop = 0;
			int preLoop = 0;
			int varLoop = 0;
			int ruleLoop = 0;
			while (unresolvedRuleIds.size() > 0) {
				//Get/remove rule id
				Integer ruleId = unresolvedRuleIds.iterator().next();
				unresolvedRuleIds.remove(ruleId);
				resolvedRuleIds.add(ruleId);

				//Resolve dependencies
				Set<Integer> preRuleIds = ruleToPreRules.get(ruleId);
				if (_isDebug) {
					log.info("Unresolved="+unresolvedRuleIds+" resolved="+resolvedRuleIds+" preRuleIds="+preRuleIds);
				}
				if (preRuleIds != null && preRuleIds.size() > 0) {
					Iterator it3 = preRuleIds.iterator();
					while (it3.hasNext()) {
						Integer rid = (Integer) it3.next();
						if (!resolvedRuleIds.contains(rid) && !unresolvedRuleIds.contains(rid)) {
							unresolvedRuleIds.add(rid);
						}
						if (_isDebug) {
							log.info("Outer="+outerLoop+",pre="+preLoop+",var="+varLoop+",rule="+ruleLoop+": "+unresolvedRuleIds+" / "+resolvedRuleIds);
						}
						preLoop++;
					}
				}

				Set<Integer> setVars = ruleToUsedVars.get(ruleId);
				if (setVars != null && setVars.size() > 0) {
					Iterator vit = setVars.iterator();
					while (vit.hasNext()) {
						Object vid = vit.next();
						Set settingRuleIds = varToSettingRules.get(vid);
						if (settingRuleIds != null && settingRuleIds.size() > 0) {
							Iterator rit = settingRuleIds.iterator();
							while (rit.hasNext()) {
								Integer rid = (Integer) rit.next();
								if (!resolvedRuleIds.contains(rid) && !unresolvedRuleIds.contains(rid)) {
									unresolvedRuleIds.add(rid);
								}
								if (_isDebug) {
									log.info("Outer="+outerLoop+",pre="+preLoop+",var="+varLoop+",rule="+ruleLoop+": "+unresolvedRuleIds+" / "+resolvedRuleIds);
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
				log.info("resolvedRuleIds (Outer="+outerLoop+",pre="+preLoop+",var="+varLoop+",rule="+ruleLoop+": "+resolvedRuleIds);
			}

			// The full items for the resolved ids are ordered between lookthruFrom and Production.
			// lookthruTo only affects the two queries above.
			List unorderedRuleItems = getRuleItems(new ArrayList(resolvedRuleIds));
			if (_isDebug) {
				log.info("unorderedRuleItems: \n\t" + StringUtils.join(unorderedRuleItems, "\n\t"));
			}

			//Order these rules so we can weak-link pre-reqs that are not hard pre-reqs
			orderedRuleItems = getRulesOfInterestInExectionOrder(unorderedRuleItems, lookthruFrom, Workflow.PRODUCTION, false, businessUnitId);
			if (_isDebug) {
				log.info("orderedRuleItems: \n\t" + StringUtils.join(orderedRuleItems, "\n\t"));
			}

			//Add the rules setting a used variable as weak dependencies
			Map<Integer, RuleItem> orderRuleItemMap = new HashMap<Integer, RuleItem>();
			for (RuleItem rule: orderedRuleItems) {
				orderRuleItemMap.put(rule.getId(), rule);
			}

			// For each ordered rule, every other rule in the result that sets one of its used
			// variables is added to its weak dependencies. The equality check stops a rule that
			// both uses and sets a variable from depending on itself. add is called once for each
			// shared variable.
			for (RuleItem rule: orderedRuleItems) {
				Integer ruleId = rule.getId();
				Set setVars = ruleToUsedVars.get(ruleId);
				if (setVars != null && setVars.size() > 0) {
					Iterator vit = setVars.iterator();
					while (vit.hasNext()) {
						Object vid = vit.next();
						Set settingRuleIds = varToSettingRules.get(vid);
						if (settingRuleIds != null && settingRuleIds.size() > 0) {
							Iterator rit = settingRuleIds.iterator();
							while (rit.hasNext()) {
								Integer rId = (Integer) rit.next();
								RuleItem settingRule = orderRuleItemMap.get(rId);
								if (settingRule != null && !settingRule.getId().equals(rule.getId())) {
									Collection weakDependencies = rule.getWeakDependencies();
									weakDependencies.add(settingRule);
								}
							}
						}
					}
				}
			}
		}

		return orderedRuleItems;
	}

	/**
	 * A new helper is built per call, wired with this service and its collaborators, and the
	 * import is delegated to it; the locale goes to both the constructor and the import.
	 */
	@Override
	public RuleImportStatus importRules(Document ruleDoc, BusinessUnitItem workingBusinessUnitItem, Locale locale)
			throws ServiceException, OptimisticLockException {

		RuleImportStatus results = null;
		RuleImportExportHelper importer = new RuleImportExportHelper(locale);
		importer.setMultiOrgService(_multiOrgService);
		importer.setAuthorizationManager(_authorizationManager);
		importer.setRulesRepositoryService(this);
		importer.setNoteHelper(noteHelper);
		importer.setConfigurationService(_configurationService);
		results = importer.importRules(ruleDoc, workingBusinessUnitItem, locale);
		return results;
	}

	/**
	 * The new variable is stamped with the current user name from the authorization manager.
	 */
	@Override
	public RuleVariable newRuleVariable(final Integer variableId, final String updateInd, final String userVarInd)
			throws ServiceException {

		return new RuleVariableImpl(variableId, updateInd, userVarInd, _authorizationManager.getUsername());
	}

	/**
	 * Looks up the rule, updates its priority, records a priority-changed note and returns
	 * localized text. Any exception, including an unparsable rule_id, is logged and returns the
	 * error text instead of being thrown. rule_id is parsed for the lookup but passed to the
	 * update as the original string.
	 */
	@Override
	public String updateRulePriority(String priority, String user, String rule_id, boolean doUpdateTimestamp)
			throws ServiceException {

		String response = "";
		try {
			IRule rule = this.getRepositoryRule(new Integer(rule_id));
			Map params = new HashMap();
			params.put("priority", priority);
			params.put("user", user);
			params.put("rule_id", rule_id);
			// The rule's stored last-update timestamp is passed to the statement only when
			// doUpdateTimestamp is false.
			if (!doUpdateTimestamp) {
				params.put("lastTimestamp", rule.getLastUpdateTimestamp());
			}
			_dao.update("updateRulePriority", params);
			// The note is added only after the update statement returns without an exception.
			noteHelper.addNote(rule, new Date(), SystemNoteCodes.PRIORITY_CHANGED.getCode(), user, null);
			response = resourceBundleUtil.getString("rules.ruleAction.ruleRepoService.updatePriority.success.txt");
		} catch (Exception e) {
			response = resourceBundleUtil.getString("rules.ruleAction.ruleRepoService.updatePriority.error.txt");
			log.info(e);
		}
		return response;
	}

	/**
	 * A null user makes the two-argument overload use getUser().
	 */
	@Override
	public RuleItem saveItem(RuleItem item) throws ServiceException, OptimisticLockException {
		return saveItem(item, null);
	}

	/**
	 * Mutates the given item in place and returns that same instance.
	 */
	@Override
	public RuleItem saveItem(RuleItem item, String user) throws ServiceException, OptimisticLockException {

		RuleItem ruleItem = item;

		ruleItem.setLastUpdateTimestamp(new Date());
		// remove '#', '%', '&', '<', '>' and ',' characters
		ruleItem.setName(ruleItem.getName().replaceAll("[#%&<>,]", ""));

		if (user == null)
			ruleItem.setLastUpdateUser(this.getUser());
		else
			ruleItem.setLastUpdateUser(user);

		try {

			// The main row is written first. A NoRecordsUpdatedException from this or any later
			// statement in the try is turned into the optimistic lock exception below.
			this._dao.update("updateRule", ruleItem);

			// The in-memory lock version is raised only after updateRule succeeds, so the
			// association statements see the new value; 4 becomes 5. The short cast wraps 32767 to
			// -32768.
			short lockVersion = (short) (ruleItem.getLockVersion().shortValue() + 1);
			ruleItem.setLockVersion(new Short(lockVersion));

			this._dao.updateAssociations("updateRuleDependencies", ruleItem);
			// clear the rule templates for this rule
			this._dao.deleteMultiple("deleteRuleTemplates", ruleItem);
			this._dao.updateAssociations("updateRuleMultiOrgs", ruleItem);

			acquireRuleSlots(ruleItem);

			this._dao.updateAssociations("updateRuleUsedVariables", ruleItem);
			this._dao.updateMultiple("updateRuleUpdatedVariables", ruleItem);
			this._dao.updateAssociations("updateRuleUsedLookupLists", ruleItem);

			this._dao.updateAssociations("updateRuleUsedActions", ruleItem);

			// An ExpressionException is rethrown as a ServiceException with its localized message.
			// A non-null expression updates the guided-rule rows, and a null expression deletes
			// them.
			String expressionJson;
			try {
				expressionJson = ruleItem.getExpressionJson();
			} catch (ExpressionException e) {
				throw new ServiceException(e.getLocalizedMessage(), e);
			}
			if (expressionJson != null)
				this._dao.updateAssociations("updateGuidedRule", ruleItem);
			// delete the guided rule info
			else {
				this._dao.deleteMultiple("updateGuidedRule_delete", ruleItem);
			}

			// insert the template rows
			List<Map<String, Object>> templates = ((RuleItemImpl) ruleItem).getTemplateRows();
			if (templates != null) {
				for (Map<String, Object> row : templates) {
					String acronym = (String) row.get("TRANSACTION_ACRONYM");
					Integer templateText = (Integer) row.get("TEMPLATE_TEXT");
					Map params = new HashMap();
					params.put("ruleId", ruleItem.getId());
					params.put("transactionAcronym", acronym);
					params.put("templateText", templateText);
					_dao.update("addRuleTemplate", params);
				}
			}
		} catch (NoRecordsUpdatedException dar) {
			// The message names the rule as baseRuleId.version and id.lockVersion. If the failure
			// came after the increment, the lock version shown is the raised one.
			throw new OptimisticLockException(new ResourceEntry(
					"rules.ruleAction.ruleRepoService.cannotSaveRuleLocked.fmt.txt", new String[] {
							ruleItem.getBaseRuleId() + "." + ruleItem.getVersion(),
							ruleItem.getId() + "." + ruleItem.getLockVersion(), }));
		}

		return item;
	}

	/**
	 * Checks that moving the given rules to targetWorkflow leaves no other rule with an
	 * unsatisfied dependency on them. All offending rules and their dependers are collected into
	 * one UnsatisfiedDependencyException.
	 */
	@Override
	public void testSourceWorkflowForUnsatisfiedDependencies(Collection rulesOfInterest, Workflow targetWorkflow)
			throws ServiceException {

		int lookthru_vs_override = 0;
		int[] ruleIds = new int[rulesOfInterest.size()];
		Workflow sourceWorkflow = null;
		RuleType ruleType = null;
		int ii = 0;
		Long businessUnitId = null;

		// First pass: collect the ids and require one source workflow, compared by identity, and
		// one business unit. It keeps the rule type with the highest execution order, so with
		// orders 2 and 5 it keeps 5.
		Iterator it = rulesOfInterest.iterator();
		while (it.hasNext()) {
			RuleItem rule = (RuleItem) it.next();
			ruleIds[ii++] = rule.getId();

			if (sourceWorkflow == null) {
				sourceWorkflow = rule.getWorkflow();
			} else if (rule.getWorkflow() != sourceWorkflow) {
				throw new ServiceException(new ResourceEntry(
						"rules.ruleAction.ruleRepoService.rulesNotInSameWorkflow.txt"));
			}

			if (businessUnitId == null) {
				businessUnitId = rule.getBusinessUnitId();
			} else if (!businessUnitId.equals(rule.getBusinessUnitId())) {
				throw new ServiceException(new ResourceEntry(
						"rules.ruleAction.ruleRepoService.rulesNotInSameBusinessUnit.fmt.txt", new String[] {
								rule.getBaseRuleId() + "." + rule.getVersion(), rule.getBusinessUnitId() + "",
								businessUnitId + "" }));
			}

			RuleType nextRuleType = rule.getRuleType();
			if (ruleType == null || nextRuleType.getExecutionOrder() > ruleType.getExecutionOrder())
				ruleType = nextRuleType;
		}

		// An empty collection leaves businessUnitId null and fails here, before ruleType is
		// dereferenced.
		if (businessUnitId == null) {
			throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleRepoService.rulesNoBusinessUnit.txt"));
		}

		List ruleList = null;

		Map params = new HashMap();
		params.put("ruleTypeExecutionOrder", new Integer(ruleType.getExecutionOrder()));
		params.put("ruleIds", ruleIds);
		params.put("businessUnitId", businessUnitId);

		if (_isDebug) {
			log.info("testSourceWorkflowForUnsatisfiedDependencies: from="+sourceWorkflow.getState()+" to="+(targetWorkflow != null ? targetWorkflow.getState() : null));
		}

		// From Coding, only Testing and Trash targets query Coding, Testing and Production rows;
		// any other target leaves ruleList null. This branch passes 2 to the graph, and the other
		// branches pass 1.
		if (sourceWorkflow == Workflow.CODING) {

			if (targetWorkflow == Workflow.TESTING) {
				Workflow[] workflows = { Workflow.CODING, Workflow.TESTING, Workflow.PRODUCTION };
				params.put("workflows", Arrays.asList(workflows));
				params.put("defaultRuleExecutionPriority", RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);
				ruleList = this._dao.getAll("getRuleDependencyAfter", params, DependencyGraphInputValues.class);

			} else if (targetWorkflow == Workflow.TRASH) {
				Workflow[] workflows = { Workflow.CODING, Workflow.TESTING, Workflow.PRODUCTION };
				params.put("workflows", Arrays.asList(workflows));
				params.put("defaultRuleExecutionPriority", RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);
				ruleList = this._dao.getAll("getRuleDependencyAfter", params, DependencyGraphInputValues.class);
			}

			lookthru_vs_override = 2;

		} else if (sourceWorkflow == Workflow.TESTING) {

			// no dependency check when promoting to Production
			if (targetWorkflow == Workflow.PRODUCTION) {
				// Promotion from Testing to Production skips the check entirely.
				return;
			}

			Workflow[] workflows = { Workflow.TESTING, Workflow.PRODUCTION };
			params.put("workflows", Arrays.asList(workflows));
			params.put("defaultRuleExecutionPriority", RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);
			if (_isDebug) {
				log.info("getRuleDependencyAfter: " + params);
			}
			List<DependencyGraphInputValues> fullRuleList = this._dao.getAll("getRuleDependencyAfter", params,
					DependencyGraphInputValues.class);

			if (_isDebug) {
				log.info("getRuleDependencyAfter:\n" + StringUtils.join(fullRuleList, "\n"));
			}

			// Keeps only the rows whose workflow order equals Testing's look-through order.
			ruleList = new ArrayList();
			for (DependencyGraphInputValues rule : fullRuleList) {
				// keep only the rules in Testing
				if (rule.getWorkflowOrder() == Workflow.TESTING.getLookThruOrder()) {
					ruleList.add(rule);
				}
			}

			lookthru_vs_override = 1;

		} else if (sourceWorkflow == Workflow.PRODUCTION || targetWorkflow == null) {

			Workflow[] workflows = { Workflow.PRODUCTION, Workflow.TESTING };
			params.put("workflows", Arrays.asList(workflows));
			params.put("defaultRuleExecutionPriority", RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);

			if (targetWorkflow == null) {
				// an operational state change is only checked against active rules
				params.put("operationalState", IRule.OperationalState.ACTIVE.getValue());
			}

			ruleList = this._dao.getAll("getRuleDependencyAfter", params, DependencyGraphInputValues.class);

			lookthru_vs_override = 1;
		}

		// Starts null and is created on the first offending rule, so a single throw reports every
		// rule.
		UnsatisfiedDependencyException e = null;

		Iterator it1 = rulesOfInterest.iterator();
		while (it1.hasNext()) {
			RuleItem rule = (RuleItem) it1.next();

			if (_isDebug) {
				log.info("ruleList=" + ruleList + " lookThruVsOverride=" + lookthru_vs_override);
			}

			// The graph is rebuilt for each rule from the same ruleList and override value.
			DependencyGraph depenencyGraph = new DependencyGraph(ruleList, lookthru_vs_override);

			List dependerIds = depenencyGraph.getUnsatisfiedAfters(rule);
			if (dependerIds != null) {
				// a depender may still rely on the Production version of a rule leaving Testing
				if (rule.getWorkflow() == Workflow.TESTING) {
					RuleItem prodBrother = getRepositoryRuleInWorkflow(rule.getBaseRuleId(), Workflow.PRODUCTION);
					if (prodBrother != null) {
						List<RuleItem> dependerRules = getRuleItems(dependerIds);
						dependerIds = new ArrayList<Integer>();
						for (RuleItem dependerRule : dependerRules) {
							try {
								checkForBadDependency(dependerRule, prodBrother);
								// No issue. This is ok.
								if (_isDebug) {
									log.info("Rule "+dependerRule.getBaseRuleId()+"."+dependerRule.getVersion()+" in Testing can depend on "+prodBrother.getBaseRuleId()+"."+prodBrother.getVersion()+" in Production so moving rule "+rule.getBaseRuleId()+"."+rule.getVersion()+" to Coding is not a problem");
								}
							} catch (MismatchedAttributeDependencyException mdx) {
								// Issue. can not depend on this bad rule
								if (_isDebug) {
									log.error("Rule "+dependerRule.getBaseRuleId()+"."+dependerRule.getVersion()+" in Testing may not depend on "+prodBrother.getBaseRuleId()+"."+prodBrother.getVersion()+" in Production: "+mdx.getType());
								}
								dependerIds.add(dependerRule.getId());
							}
						}
					}
				}

				Map unsatisfiedDependencies = new HashMap();
				// Dependers left at this point are added to the exception when a source workflow
				// is known; otherwise they go only into the local map.
				if (dependerIds.size() > 0) {
					if (sourceWorkflow == null) {
						unsatisfiedDependencies.put(rule.getBaseRuleId(), dependerIds);
					} else {
						if (e == null) {
							e = new UnsatisfiedDependencyException();
						}
						e.addRule(rule, dependerIds);
					}
				}
			}
		}

		// Thrown only after every rule of interest has been checked.
		if (e != null) {
			throw e;
		}
	}
}
