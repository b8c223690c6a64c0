/*
 * Exercises RuleRepositoryService and related rule services on stored data: the Coding listing,
 * search and per-user counts, bulk updates, transaction and alert types, fired transactions,
 * notes, printing from the list and dependency graph walks. Some tests take beans from
 * RulesTestSupport.context() and use its global node. Others initialize the web application, sign
 * in admin through the app registry and call RulesAction with mock requests. Rule names carry a
 * System.nanoTime suffix so a lookup by name can only match the rule the test just created. The
 * last test builds a DependencyGraph from rows in memory and calls no service.
 */
package com.ralnoro.finserv.creditfraud.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntryImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;
import com.ralnoro.finserv.creditfraud.rules.service.RuleRepositoryService;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;

import java.util.List;

import org.junit.Test;

/**
 * Rule repository: a rule created in the repository is listed in the Coding state and
 * found by the rule search and counted in the user's rule folder.
 */
public class RuleRepositoryTest {

	/**
	 * Creates one rule and expects to find it in the Coding listing, in a text search and in the
	 * per-user rule counts.
	 */
	@Test
	public void createdRuleIsListedInCodingAndFoundBySearch() throws Exception {
		RuleRepositoryService repository = (RuleRepositoryService) RulesTestSupport.context().getBean("ruleRepositoryService");
		RulesService rules = (RulesService) RulesTestSupport.context().getBean("rulesService");

		String name = "Large amount " + System.nanoTime();
		RuleItemImpl rule = new RuleItemImpl();
		rule.setName(name);
		rule.setDescription("amount over limit");
		rule.setCode("if amount > 1000 then %Action_Decline;");
		rule.setRuleType(rules.getRuleTypeById(202));
		rule.setRuleMultiOrgNode(RulesTestSupport.globalNode());
		repository.createRule(rule);
		// createRule sets the id on the object it was given.
		assertNotNull(rule.getId());

		List<RuleItemListEntry> coding = repository.getItems(new Workflow[] { Workflow.CODING }, null, null, false, null);
		RuleItemListEntry listed = null;
		// Scans every Coding entry; the unique name lets at most one match.
		for (RuleItemListEntry entry : coding) {
			if (name.equals(entry.getName())) {
				listed = entry;
			}
		}
		assertNotNull("created rule listed in Coding", listed);
		assertEquals(rule.getBaseRuleId(), listed.getBaseRuleId());
		// The rule was stored with type 202, which the listing is expected to name
		// "Authorization".
		assertEquals("Authorization", listed.getRuleTypeName());

		MatchConstraints constraints = new MatchConstraints();
		// Searches on a prefix: the first 12 characters of "Large amount 123…" give "Large
		// amount", which other rules may share, so the loop below checks the full name.
		List<RuleItemListEntry> found = repository.getAllRulesMatching(name.substring(0, 12), constraints);
		boolean hit = false;
		for (RuleItemListEntry entry : found) {
			hit |= name.equals(entry.getName());
		}
		assertTrue("rule found by search", hit);

		// the rule folders count each user's rules in Coding, the new rule among them, and all of them
		java.util.Map counts = rules.getRuleCountsByUserForBU(new Workflow[] { Workflow.CODING },
				RulesTestSupport.workingBusinessUnit());
		// admin created the rule, so admin's Coding count is at least 1; the map holds Integer
		// values.
		assertTrue(((Integer) counts.get("admin")).intValue() >= 1);
		int sum = 0;
		for (Object user : counts.keySet()) {
			// Adds every user's count and skips the "all" key; with admin at 3 and one other user
			// at 2, "all" must be 5.
			sum += "all".equals(user) ? 0 : ((Integer) counts.get(user)).intValue();
		}
		assertEquals(Integer.valueOf(sum), counts.get("all"));
	}
	/**
	 * A bulk update (REST PUT of the rules list) that changes one rule's alert reason and resends the
	 * other's operational state unchanged gives back the changed rule once.
	 */
	@Test
	public void bulkUpdateReturnsEachChangedRuleOnce() throws Exception {
		com.ralnoro.finserv.common.ApplicationInitializer.instance().initWeb();
		com.ralnoro.finserv.common.appregistry.AppRegistry registry = com.ralnoro.finserv.common.appregistry.AppRegistryFactory.getAppRegistry();
		((com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManagerCFCommonImpl) registry.getBean("authorizationManager")).createPrincipal("admin");
		RuleRepositoryService repository = (RuleRepositoryService) registry.getBean("ruleRepositoryService");
		RulesService rules = (RulesService) registry.getBean("rulesService");
		RuleItemImpl[] created = new RuleItemImpl[2];
		// Two plain rules in business unit -1, one to change and one to resend unchanged.
		for (int i = 0; i < created.length; i++) {
			created[i] = new RuleItemImpl();
			created[i].setName("Bulk " + i + " " + System.nanoTime());
			created[i].setCode("if amount > 1000 then %Action_Decline;");
			created[i].setRuleType(rules.getRuleTypeById(202));
			created[i].setTransactionType(repository.getTransactionDefinition(1L));
			created[i].setRuleMultiOrgNode(RulesTestSupport.globalNode());
			created[i].setBusinessUnitId(-1L);
			repository.createRule(created[i]);
		}

		// The entry carries only id, lock version and the new alert reason, so only that field
		// differs from the stored rule.
		RuleItemListEntryImpl changed = new RuleItemListEntryImpl();
		changed.setId(created[0].getId());
		changed.setLockVersion(repository.getRepositoryRule(created[0].getId()).getLockVersion());
		changed.setAlertReason("amount over the new limit");
		RuleItemListEntryImpl unchanged = new RuleItemListEntryImpl();
		unchanged.setId(created[1].getId());
		unchanged.setLockVersion(repository.getRepositoryRule(created[1].getId()).getLockVersion());
		// Sends back the operational state the rule already has, so this entry holds no change.
		unchanged.setConfiguredOperationalState(created[1].getConfiguredOperationalState());
		List<RuleItem> modified = repository.updateRules(changed, unchanged);

		// Only the first rule changed, so the result holds exactly one rule, with its id.
		assertEquals(1, modified.size());
		assertEquals(created[0].getId(), modified.get(0).getId());
	}

	/**
	 * Checks that a rule stored with only a transaction type object keeps that type, and reads the
	 * segment an alert type requires.
	 */
	@Test
	public void ruleKeepsItsTransactionTypeAndAlertTypesNameTheirSegment() throws Exception {
		RuleRepositoryService repository = (RuleRepositoryService) RulesTestSupport.context().getBean("ruleRepositoryService");
		RulesService rules = (RulesService) RulesTestSupport.context().getBean("rulesService");

		// an imported rule holds its transaction type as an object (RuleItemImpl.setTransactionType)
		RuleItemImpl rule = new RuleItemImpl();
		rule.setName("Card rule " + System.nanoTime());
		rule.setCode("if amount > 1000 then %Action_Decline;");
		rule.setRuleType(rules.getRuleTypeById(202));
		rule.setRuleMultiOrgNode(RulesTestSupport.globalNode());
		com.ralnoro.finserv.creditfraud.webapp.domain.TransactionDefinition card = new com.ralnoro.finserv.creditfraud.webapp.domain.TransactionDefinition();
		// Only the id is set on the transaction definition; the reload must still report id 1.
		card.setId(1);
		rule.setTransactionType(card);
		repository.createRule(rule);
		// getRepositoryRuleItem reads the rule back from storage instead of from the object that
		// was saved.
		assertEquals(Long.valueOf(1), repository.getRepositoryRuleItem(rule.getId(), false).getTransactionType().getId());

		// the segment an Authorization rule of an alert type needs (rule syntax check of an import)
		assertEquals("AQO", rules.getAlertTypeInfo(java.util.Arrays.asList("A"), null).get("A").getRequiredSegmentAcronym());
	}

	/**
	 * Lists the Estimations view through RulesAction and expects the random-digit field list in
	 * the request.
	 */
	@Test
	public void estimationListOffersTheRandomDigitFields() throws Exception {
		com.ralnoro.finserv.common.ApplicationInitializer.instance().initWeb();
		com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManagerCFCommonImpl authorization = (com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManagerCFCommonImpl)
				com.ralnoro.finserv.common.appregistry.AppRegistryFactory.getAppRegistry().getBean("authorizationManager");
		org.springframework.mock.web.MockHttpServletRequest request = new org.springframework.mock.web.MockHttpServletRequest("GET", "/rules.do");
		// The principal is put into the session under PRINCIPAL, where the action reads the
		// signed-in user.
		request.getSession().setAttribute("PRINCIPAL", authorization.createPrincipal("admin"));
		request.setParameter("method", "listRules");
		request.setParameter("workflow", "Estimations");
		org.apache.struts.action.ActionMapping mapping = new org.apache.struts.action.ActionMapping();
		// Only the detail forward is registered, so listRules has to end on the list page.
		mapping.addForwardConfig(new org.apache.struts.action.ActionForward("detail", "/rules/rules/listRules.jsp", false));

		new com.ralnoro.finserv.creditfraud.rules.web.action.RulesAction().listRules(mapping, null, request,
				new org.springframework.mock.web.MockHttpServletResponse());

		assertTrue(request.getAttribute("randomDigitList") instanceof java.util.List);
	}

	/**
	 * A rule that has just been created has fired on no transaction, so both the field list and
	 * the transaction list are empty.
	 */
	@Test
	public void transactionsARuleFiredOn() throws Exception {
		RuleRepositoryService repository = (RuleRepositoryService) RulesTestSupport.context().getBean("ruleRepositoryService");
		RulesService rules = (RulesService) RulesTestSupport.context().getBean("rulesService");
		RuleItemImpl rule = new RuleItemImpl();
		rule.setName("Fired " + System.nanoTime());
		rule.setCode("if amount > 1000 then %Action_Decline;");
		rule.setRuleType(rules.getRuleTypeById(202));
		rule.setTransactionType(repository.getTransactionDefinition(1L));
		rule.setRuleMultiOrgNode(RulesTestSupport.globalNode());
		repository.createRule(rule);

		// what rules.do?method=showTxnsFired lists: the rule's fields, the columns of its transaction table, its transactions
		assertEquals(java.util.Collections.emptyList(), repository.getListOfFields(String.valueOf(rule.getId()), "true"));
		assertEquals(java.util.Collections.emptyList(), repository.getTxns(String.valueOf(rule.getId()), "1", "7", null, null, null, rules));
	}

	/** A note added to a rule keeps the date it is given, as its history shows. */
	@Test
	public void ruleNoteKeepsItsDate() throws Exception {
		RuleRepositoryService repository = (RuleRepositoryService) RulesTestSupport.context().getBean("ruleRepositoryService");
		RulesService rules = (RulesService) RulesTestSupport.context().getBean("rulesService");
		RuleItemImpl rule = new RuleItemImpl();
		rule.setName("Noted " + System.nanoTime());
		rule.setCode("if amount > 1000 then %Action_Decline;");
		rule.setRuleType(rules.getRuleTypeById(202));
		rule.setRuleMultiOrgNode(RulesTestSupport.globalNode());
		repository.createRule(rule);
		// The date string is parsed in the default time zone; the check below compares epoch
		// milliseconds, so the exact instant has to survive storage.
		java.util.Date date = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-01-15 10:30:00");

		((com.ralnoro.finserv.creditfraud.rules.domain.NoteHelper) RulesTestSupport.context().getBean("noteHelper"))
				.addNote(rule, date, com.ralnoro.finserv.creditfraud.rules.domain.SystemNoteCodes.PRIORITY_CHANGED.getCode(), "admin", "reviewed");

		boolean dated = false;
		// History is read by base rule id and holds notes of any kind; only one with these details
		// and this time counts.
		for (com.ralnoro.finserv.creditfraud.rules.domain.RuleItemNoteImpl note : repository.getRuleHistory(rule.getBaseRuleId(), java.util.Locale.US)) {
			dated |= "reviewed".equals(note.getDetails()) && date.getTime() == note.getCreateTimestamp().getTime();
		}
		assertTrue(dated);
	}

	/** Print of a rule from its list (rules.do?method=printRules): the printable page gets the rule. */
	@Test
	public void ruleIsPrintedFromItsList() throws Exception {
		// Prints one stored rule from the Coding list through RulesAction.printRules.
		com.ralnoro.finserv.common.ApplicationInitializer.instance().initWeb();
		com.ralnoro.finserv.common.appregistry.AppRegistry registry = com.ralnoro.finserv.common.appregistry.AppRegistryFactory.getAppRegistry();
		((com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManagerCFCommonImpl) registry.getBean("authorizationManager")).createPrincipal("admin");
		RuleRepositoryService repository = (RuleRepositoryService) registry.getBean("ruleRepositoryService");
		RuleItemImpl rule = new RuleItemImpl();
		rule.setName("Print " + System.nanoTime());
		rule.setCode("%Action_Decline;");
		rule.setRuleType(((RulesService) registry.getBean("rulesService")).getRuleTypeById(202));
		rule.setTransactionType(repository.getTransactionDefinition(1L));
		rule.setRuleMultiOrgNode(RulesTestSupport.globalNode());
		rule.setBusinessUnitId(-1L);
		repository.createRule(rule);

		// the list page's form posts the ids and lock versions with method=printRules
		org.springframework.mock.web.MockHttpServletRequest request = new org.springframework.mock.web.MockHttpServletRequest("POST", "/rules.do");
		// Id and lock version are sent as the list form sends them, one of each for the single
		// rule.
		request.setParameter("idList", "" + rule.getId());
		request.setParameter("lockVersionList", "" + repository.getRepositoryRule(rule.getId()).getLockVersion());
		request.setParameter("workflow", "Coding");
		org.apache.struts.action.ActionMapping mapping = new org.apache.struts.action.ActionMapping();
		mapping.addForwardConfig(new org.apache.struts.action.ActionForward("printableRules", "/rules/rules/printableRules.jsp", false));
		// listRules is registered as well, so either outcome of printRules resolves to a forward;
		// only the printable page passes.
		mapping.addForwardConfig(new org.apache.struts.action.ActionForward("listRules", "/rules.do?method=listRules", true));
		String forward = new com.ralnoro.finserv.creditfraud.rules.web.action.RulesAction().printRules(mapping, null, request,
				new org.springframework.mock.web.MockHttpServletResponse()).getPath();

		assertEquals(forward, "/rules/rules/printableRules.jsp", forward);
		// One id was posted, so one rule is counted and handed to the page.
		assertEquals(1, request.getAttribute("ruleCount"));
		assertEquals(rule.getName(), ((java.util.List<RuleItemImpl>) request.getAttribute("rules")).get(0).getName());
	}

	/**
	 * Possible priors of a rule whose ancestors hold a cycle that does not pass through the rule
	 * (rule 1 after 2, 2 after 3, 3 after 2): the walk ends, with 2 directly and 3 closely related.
	 */
	@Test(timeout = 10000)
	public void possiblePriorsEndOnACycleAmongTheAncestors() throws Exception {
		// Three rows make the ancestor chain of rule 1 in which 2 and 3 point at each other; the
		// 10-second timeout turns a walk stuck on that cycle into a failure instead of a hang.
		List<com.ralnoro.finserv.creditfraud.rules.domain.DependencyGraphInputValues> rows = java.util.Arrays.asList(
				new com.ralnoro.finserv.creditfraud.rules.domain.DependencyGraphInputValues(1, 1, 2, 0, 0, 0, 0),
				new com.ralnoro.finserv.creditfraud.rules.domain.DependencyGraphInputValues(2, 2, 3, 0, 0, 0, 0),
				new com.ralnoro.finserv.creditfraud.rules.domain.DependencyGraphInputValues(3, 3, 2, 0, 0, 0, 0));
		RuleItemImpl rule = new RuleItemImpl();
		// Only the id is set, so the walk finds the rule's priors from the rows alone.
		rule.setId(1);
		List<Integer> directly = new java.util.ArrayList<Integer>();
		List<Integer> closely = new java.util.ArrayList<Integer>();
		// The last two lists are passed empty and not checked afterwards.
		new com.ralnoro.finserv.creditfraud.rules.service.DependencyGraph(rows, 2).getPossiblePriors(rule, directly, closely,
				new java.util.ArrayList<Integer>(), new java.util.ArrayList<Integer>());

		// Each prior appears once despite the cycle: 2 as direct, 3 as close.
		assertEquals(java.util.Arrays.asList(2), directly);
		assertEquals(java.util.Arrays.asList(3), closely);
	}
}
