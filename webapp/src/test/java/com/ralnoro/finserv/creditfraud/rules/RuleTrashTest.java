/*
 * Checks that a rule in the Coding workflow state ends up in Trash, by two routes. The first calls
 * the workflow service's trash transition on beans of the shared test context. The second drives
 * the optimistic-check state update that the rule list uses, on the application registry after web
 * initialisation with an admin principal. Both tests first create a uniquely named rule. They then
 * use the listed helper, which scans one state's items for that name, to see where the rule
 * landed.
 */
package com.ralnoro.finserv.creditfraud.rules;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;
import com.ralnoro.finserv.creditfraud.rules.service.RuleRepositoryService;
import com.ralnoro.finserv.creditfraud.rules.service.RuleWorkflowService;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;

import org.junit.Test;

/**
 * Rule workflow: a rule in Coding moved to the trash leaves the Coding list and is listed
 * in the Trash state.
 */
public class RuleTrashTest {

	/**
	 * This route takes its beans from RulesTestSupport.context(), so it needs no web
	 * initialisation and no signed-in principal.
	 */
	@Test
	public void trashedRuleMovesFromCodingToTrash() throws Exception {
		RuleRepositoryService repository = (RuleRepositoryService) RulesTestSupport.context().getBean("ruleRepositoryService");
		RulesService rules = (RulesService) RulesTestSupport.context().getBean("rulesService");
		RuleWorkflowService workflow = (RuleWorkflowService) RulesTestSupport.context().getBean("ruleWorkflowService");

		// System.nanoTime makes the name unique for each run, so rules left in the database by
		// earlier runs cannot decide the name checks.
		String name = "Trash me " + System.nanoTime();
		RuleItemImpl rule = new RuleItemImpl();
		rule.setName(name);
		rule.setCode("if amount > 1000 then %Action_Decline;");
		rule.setRuleType(rules.getRuleTypeById(202));
		rule.setRuleMultiOrgNode(RulesTestSupport.globalNode());
		repository.createRule(rule);
		// Checking Coding before the transition means the later assertFalse proves the rule left
		// Coding, not that it was never listed there.
		assertTrue(listed(repository, Workflow.CODING, name));

		workflow.updateStateToTrash(rule, null);

		// Both listings are checked so a rule that is merely copied into Trash while staying in
		// Coding still fails.
		assertFalse(listed(repository, Workflow.CODING, name));
		assertTrue(listed(repository, Workflow.TRASH, name));
	}

	@Test
	public void ruleMovedToTrashAsTheRuleListRequestsIt() throws Exception {
		// This route fetches its beans from the application registry, so the web layer is
		// initialised and an admin principal is created before any bean is read.
		com.ralnoro.finserv.common.ApplicationInitializer.instance().initWeb();
		com.ralnoro.finserv.common.appregistry.AppRegistry registry = com.ralnoro.finserv.common.appregistry.AppRegistryFactory.getAppRegistry();
		((com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManagerCFCommonImpl) registry.getBean("authorizationManager")).createPrincipal("admin");
		RuleRepositoryService repository = (RuleRepositoryService) registry.getBean("ruleRepositoryService");
		RulesService rules = (RulesService) registry.getBean("rulesService");
		RuleWorkflowService workflow = (RuleWorkflowService) registry.getBean("ruleWorkflowService");

		String name = "Trash me too " + System.nanoTime();
		RuleItemImpl rule = new RuleItemImpl();
		rule.setName(name);
		rule.setCode("if amount > 1000 then %Action_Decline;");
		rule.setRuleType(rules.getRuleTypeById(202));
		rule.setRuleMultiOrgNode(RulesTestSupport.globalNode());
		repository.createRule(rule);

		// RulesAction.processStateTransition: the rule ids of the list, from Coding to Trash (other
		// versions already in the trash are archived)
		java.util.Map<Integer, Short> ids = new java.util.HashMap<Integer, Short>();
		// The map holds only the new rule's id, with a null value, so the transition is asked to
		// move that one rule.
		ids.put(rule.getId(), null);
		com.ralnoro.finserv.creditfraud.rules.domain.WorkflowDetail details = new com.ralnoro.finserv.creditfraud.rules.domain.WorkflowDetail();
		// Source and destination are the state values of the Workflow constants, giving a
		// Coding-to-Trash move for every id in the map.
		details.setSource(Workflow.CODING.getState());
		details.setDestination(Workflow.TRASH.getState());
		// The locales are passed as an Enumeration, the form in which request locales arrive, with
		// Locale.US as the only element.
		workflow.updateStateWithOptimisticCheck(ids, details, java.util.Collections.enumeration(java.util.Arrays.asList(java.util.Locale.US)), 0L, null);

		assertTrue(listed(repository, Workflow.TRASH, name));
	}

	/**
	 * Returns true at the first entry of the given state whose name matches, and false after
	 * scanning them all. getItems is asked for that single state, with null or false for its other
	 * arguments. Each entry is cast to RuleItemListEntry. Example: a Trash listing holding "Trash
	 * me 123" gives true for that name and false for any other.
	 */
	private static boolean listed(RuleRepositoryService repository, Workflow state, String name) throws Exception {
		for (Object entry : repository.getItems(new Workflow[] { state }, null, null, false, null)) {
			if (name.equals(((RuleItemListEntry) entry).getName())) {
				return true;
			}
		}
		return false;
	}
}
