/*
 * Runs rule workflow transitions on the fully initialized application, either through
 * RuleWorkflowService change requests or by posting to RulesAction.processStateTransition with
 * mock objects. Each test first calls initWeb and signs in admin with createPrincipal, so the
 * registry beans run for a signed-in user, and then stores a fresh rule in Coding. The helper
 * createRuleOfAA builds and stores such a rule, and transition posts one state change for one rule
 * and returns the redirect path. Promotion to Production also needs a second user with the
 * reviewer role and a GreenMail SMTP server that catches the approval mail.
 */
package com.ralnoro.finserv.creditfraud.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnoro.finserv.common.ApplicationInitializer;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleType;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;
import com.ralnoro.finserv.creditfraud.rules.domain.WorkflowChangeRequest;
import com.ralnoro.finserv.creditfraud.rules.service.RuleRepositoryService;
import com.ralnoro.finserv.creditfraud.rules.service.RuleWorkflowService;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.fcm.domain.User;
import com.ralnoro.finserv.creditfraud.fcm.service.UserAdminService;
import com.ralnoro.finserv.creditfraud.rules.web.action.RulesAction;
import com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManagerCFCommonImpl;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtectionAspect;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/**
 * Rule workflow on the application's own wiring: a rule in Coding whose code checks
 * cleanly is promoted to Testing.
 */
public class RulePromotionTest {

	/**
	 * Moves a lone rule from Coding to Testing through the workflow service, then looks for it by
	 * name in the Testing listing.
	 */
	@Test
	public void codingRuleIsPromotedToTesting() throws Exception {
		// Initializes the web wiring before the registry is read, so getAppRegistry returns the
		// configured beans.
		ApplicationInitializer.instance().initWeb();
		AppRegistry registry = AppRegistryFactory.getAppRegistry();
		((AuthorizationManagerCFCommonImpl) registry.getBean("authorizationManager")).createPrincipal("admin");

		RulesService rules = (RulesService) registry.getBean("rulesService");
		RuleRepositoryService repository = (RuleRepositoryService) registry.getBean("ruleRepositoryService");
		RuleWorkflowService workflow = (RuleWorkflowService) registry.getBean("ruleWorkflowService");
		// Same id, tenant id and key as createRuleOfAA uses, so rules from both paths sit on the
		// same node; change them together.
		MultiOrgNode node = new MultiOrgNode();
		node.setId(2);
		node.setTenantMultiOrgId(2);
		node.setKey("AA");
		RuleItemImpl rule = new RuleItemImpl();
		// The nanoTime suffix makes the name unique on a shared database, so the name match at the
		// end can only hit this rule.
		String name = "Promote " + System.nanoTime();
		rule.setName(name);
		// Code with just the decline action, which has to pass the syntax check; a
		// RuleSyntaxException from processRequest fails the test.
		rule.setCode("%Action_Decline;");
		rule.setRuleType(rules.getRuleTypeById(202));
		rule.setTransactionType(repository.getTransactionDefinition(1L));
		rule.setRuleMultiOrgNode(node);
		rule.setMultiOrgNodeId(2);
		// createRule stores the rule in Coding and sets the id and base rule id that later calls
		// read from this object.
		repository.createRule(rule);

		// Only rules added to this Coding-to-Testing request move; the US locale is passed for the
		// service's messages.
		WorkflowChangeRequest request = workflow.getChangeRequest(Workflow.CODING, Workflow.TESTING,
				Collections.enumeration(Collections.singletonList(Locale.US)));
		request.addRule(rule);
		try {
			workflow.processRequest(request, true, Collections.enumeration(Collections.singletonList(Locale.US)), null, "to testing");
		} catch (com.ralnoro.finserv.creditfraud.rules.RuleSyntaxException e) {
			// Rethrown as an AssertionError that carries the checker's error messages, so a
			// failing run shows why the code was refused.
			throw new AssertionError(e.getMessage() + ": " + e.getErrorMessages());
		}

		boolean inTesting = false;
		for (Object entry : repository.getItems(new Workflow[] { Workflow.TESTING }, null, null, false, null)) {
			// ORs a match over every Testing entry instead of stopping at the first; one entry
			// with the unique name is enough.
			inTesting |= name.equals(((RuleItemListEntry) entry).getName());
		}
		assertTrue("promoted rule listed in Testing", inTesting);
	}

	/**
	 * A rule on another rule's firing (%HasRuleFired) is refused Testing while that rule stays in Coding,
	 * and moves there together with it.
	 */
	@Test
	public void ruleOnAnotherRulesFiringIsPromotedWithIt() throws Exception {
		ApplicationInitializer.instance().initWeb();
		AppRegistry registry = AppRegistryFactory.getAppRegistry();
		((AuthorizationManagerCFCommonImpl) registry.getBean("authorizationManager")).createPrincipal("admin");
		RulesService rules = (RulesService) registry.getBean("rulesService");
		RuleRepositoryService repository = (RuleRepositoryService) registry.getBean("ruleRepositoryService");
		RuleWorkflowService workflow = (RuleWorkflowService) registry.getBean("ruleWorkflowService");
		// both in the working business unit, whose rules the check and the promotion read
		Long bu = ((AuthorizationManagerCFCommonImpl) registry.getBean("authorizationManager")).getWorkingBusinessUnitItem().getBuId();
		// The prior rule is created first because its base rule id goes into the dependent rule's
		// code as %HasRuleFired(#id).
		RuleItemImpl prior = createRuleOfAA(repository, rules, "Prior " + System.nanoTime(), "%Action_Decline;", bu);
		RuleItemImpl rule = createRuleOfAA(repository, rules, "Dependent " + System.nanoTime(),
				"if %HasRuleFired(#" + prior.getBaseRuleId() + ") then %Action_Decline;", bu);

		WorkflowChangeRequest request = workflow.getChangeRequest(Workflow.CODING, Workflow.TESTING, Collections.enumeration(Collections.singletonList(Locale.US)));
		request.addRule(rule);
		try {
			workflow.processRequest(request, true, Collections.enumeration(Collections.singletonList(Locale.US)), null, "alone");
			// Reached only if the lone promotion went through; an AssertionError is not a
			// ServiceException, so the catch below lets it through.
			throw new AssertionError("promoted without the rule it depends on");
		} catch (com.ralnoro.finserv.common.service.ServiceException e) {
			// The message has to end with the prior rule's base rule id; for base id 57 it would
			// end "it needs the rules 57".
			assertTrue(e.getLocalizedMessage(), e.getLocalizedMessage().endsWith("it needs the rules " + prior.getBaseRuleId()));
		}
		// A new request is built, because the refused one is not reused.
		request = workflow.getChangeRequest(Workflow.CODING, Workflow.TESTING, Collections.enumeration(Collections.singletonList(Locale.US)));
		request.addRule(rule);
		// The prior rule is read back from the repository rather than taken from the local object,
		// so the request holds it as it is stored.
		request.addRule(repository.getRepositoryRule(prior.getId()));
		workflow.processRequest(request, true, Collections.enumeration(Collections.singletonList(Locale.US)), null, "together");
		assertEquals("Testing", repository.getRepositoryRule(rule.getId()).getWorkflow().getState());
		assertEquals("Testing", repository.getRepositoryRule(prior.getId()).getWorkflow().getState());
	}

	/**
	 * Promotion to Production through the rules screen: the author asks a reviewer for approval
	 * (mail to the SMTP server) and a second user with the "Rule reviewer" role (APRULE) promotes the rule.
	 */
	@Test
	public void reviewerPromotesRequestedRuleToProduction() throws Exception {
		ApplicationInitializer.instance().initWeb();
		AppRegistry registry = AppRegistryFactory.getAppRegistry();
		AuthorizationManagerCFCommonImpl auth = (AuthorizationManagerCFCommonImpl) registry.getBean("authorizationManager");
		auth.createPrincipal("admin");
		UserAdminService users = (UserAdminService) registry.getBean("userAdminService");
		// createUser's result supplies only the id; getUser loads the full user that is then
		// edited and saved.
		User reviewer = users.getUser(users.createUser("reviewer-" + System.nanoTime()).getId());
		reviewer.setStatus("ACTIVE");
		reviewer.setRoles(Arrays.asList(users.getRole("Rule reviewer").getId()));
		reviewer.setMultiOrgs(Arrays.asList(1));
		// Saving makes the reviewer active, with the Rule reviewer role and multi-org 1, so that
		// user can promote later on.
		users.saveUser(reviewer);

		RulesService rules = (RulesService) registry.getBean("rulesService");
		RuleRepositoryService repository = (RuleRepositoryService) registry.getBean("ruleRepositoryService");
		String name = "Reviewed " + System.nanoTime();
		// The three-argument helper puts the rule in business unit -1.
		RuleItemImpl rule = createRuleOfAA(repository, rules, name);

		// Host and port come from the system properties webapp.mail.host and webapp.mail.port, so
		// the server listens where the application sends its mail.
		ServerSetup setup = new ServerSetup(Integer.getInteger("webapp.mail.port"), System.getProperty("webapp.mail.host"), ServerSetup.PROTOCOL_SMTP);
		setup.setServerStartupTimeout(30000); // a busy machine may start it later than the 2 s GreenMail waits by default
		GreenMail smtp = new GreenMail(setup);
		// Started before the transitions so the approval mail sent by the second one is caught.
		smtp.start();
		try {
			transition(repository, rule, "Coding", "Testing", null);
			// A Testing-to-Testing post with an address asks the reviewer for approval without
			// moving the rule.
			transition(repository, rule, "Testing", "Testing", "reviewer@localhost");
			// the request naming the rule (a background task's failure mail may come in too)
			for (int i = 0; i < 300 && Arrays.stream(smtp.getReceivedMessages()).noneMatch(m -> GreenMailUtil.getBody(m).contains(name)); i++) {
				// Polls every 100 ms for at most 300 rounds, about 30 seconds, until a mail body
				// holds the unique rule name; other mails are ignored.
				Thread.sleep(100);
			}
			assertTrue("approval request mailed", Arrays.stream(smtp.getReceivedMessages()).anyMatch(m -> GreenMailUtil.getBody(m).contains(name)));
		} finally {
			// Stopped in finally so the port is freed even when the mail assertion fails.
			smtp.stop();
		}
		// The Production transition runs as the reviewer; admin is signed in again afterwards for
		// the checks and for the Trash move.
		auth.createPrincipal(reviewer.getUsername());
		String redirect = transition(repository, rule, "Testing", "Production", null);
		auth.createPrincipal("admin");
		// The redirect path is the assertion message, so a failure shows where the action sent the
		// user.
		assertEquals(redirect, "Production", repository.getRepositoryRule(rule.getId()).getWorkflow().getState());
		// leaving production (a holder of DWARULE, without a deletion request)
		redirect = transition(repository, rule, "Production", "Trash", null);
		assertEquals(redirect, "Trash", repository.getRepositoryRule(rule.getId()).getWorkflow().getState());
	}

	/** A card rule of node AA (id 2) in the default business unit, created in Coding. */
	static RuleItemImpl createRuleOfAA(RuleRepositoryService repository, RulesService rules, String name) throws Exception {
		// Uses the decline-only code and business unit -1.
		return createRuleOfAA(repository, rules, name, "%Action_Decline;", -1L);
	}

	/**
	 * Builds the rule, stores it in Coding and returns the same object, whose id and base rule id
	 * createRule has set.
	 */
	static RuleItemImpl createRuleOfAA(RuleRepositoryService repository, RulesService rules, String name, String code, Long businessUnitId) throws Exception {
		RuleItemImpl rule = new RuleItemImpl();
		rule.setName(name);
		rule.setCode(code);
		rule.setRuleType(rules.getRuleTypeById(202));
		rule.setTransactionType(repository.getTransactionDefinition(1L));
		MultiOrgNode node = new MultiOrgNode();
		node.setId(2);
		node.setTenantMultiOrgId(2);
		node.setKey("AA");
		rule.setRuleMultiOrgNode(node);
		rule.setMultiOrgNodeId(2);
		// The business unit decides which unit's rules hold this rule; the dependency test passes
		// the working unit here.
		rule.setBusinessUnitId(businessUnitId);
		repository.createRule(rule);
		return rule;
	}

	/** POSTs a workflow change of the rule list (rules.do?method=processStateTransition) with the session token. */
	static String transition(RuleRepositoryService repository, RuleItemImpl rule, String from, String to, String email)
			throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/rules.do");
		MockHttpSession session = new MockHttpSession();
		// The same value goes into the session and into the request parameter, so the post carries
		// a matching token.
		session.setAttribute(CSRFProtectionAspect.SESSION_TOKEN, "token");
		request.setSession(session);
		request.setParameter(CSRFProtectionAspect.CLIENT_TOKEN_NAME, "token");
		request.setParameter("method", "processStateTransition");
		request.setParameter("idList", String.valueOf(rule.getId()));
		// The lock version is read from the stored rule on each call, so back-to-back transitions
		// of one rule each send its current value.
		request.setParameter("lockVersionList", String.valueOf(repository.getRepositoryRule(rule.getId()).getLockVersion()));
		request.setParameter("workflow", from);
		request.setParameter("destWorkflow", to);
		// Only an approval request sends addresses and notes; plain transitions leave both
		// parameters out.
		if (email != null) {
			request.setParameter("emailList", email);
			request.setParameter("userNotes", "please review");
		}
		ActionMapping mapping = new ActionMapping();
		// listRules is the only forward registered, as a redirect; the action is called with a
		// null form and callers compare the path it returns.
		mapping.addForwardConfig(new ActionForward("listRules", "/rules.do?method=listRules", true));
		return new RulesAction().processStateTransition(mapping, null, request, new MockHttpServletResponse()).getPath();
	}
}
