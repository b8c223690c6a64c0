/*
 * Checks what the deployment preview and the build list report for tenant AA's rules, using the
 * application's initialized registry and database. The first test creates a Production rule and
 * sees it listed as an addition. It then records a build holding it directly in FCM_BUILD and
 * FCM_BUILD_ITEM, and checks that the rule is no longer an addition, that the build shows in the
 * build list and in the REST details, and that the execution-order list carries a deployed date.
 * Moving the rule to Trash then makes it a deactivation. The second test promotes a rule through
 * RulePromotionTest's helpers, compares the Struts and Spring previews, and checks the view names
 * of the Spring deployment pages.
 */
package com.ralnoro.finserv.creditfraud.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnoro.finserv.common.ApplicationInitializer;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.rules.domain.DeploymentPackage;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleType;
import com.ralnoro.finserv.creditfraud.rules.service.RuleRepositoryService;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManagerCFCommonImpl;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Deployments on the application's own wiring: a production rule not yet deployed is
 * listed as an addition of its tenant's next deployment; once a build holds it, it is no longer an
 * addition and the build is in the deployment list.
 */
public class DeploymentListTest {

	@Test
	public void productionRuleIsAnAdditionUntilDeployed() throws Exception {
		ApplicationInitializer.instance().initWeb();
		AppRegistry registry = AppRegistryFactory.getAppRegistry();
		((AuthorizationManagerCFCommonImpl) registry.getBean("authorizationManager")).createPrincipal("admin");
		JdbcTemplate jdbc = new JdbcTemplate((DataSource) registry.getBean("dataSource"));

		RulesService rules = (RulesService) registry.getBean("rulesService");
		RuleRepositoryService repository = (RuleRepositoryService) registry.getBean("ruleRepositoryService");
		MultiOrgNode node = new MultiOrgNode();
		node.setId(2);
		node.setTenantMultiOrgId(2);
		node.setKey("AA");
		RuleItemImpl rule = new RuleItemImpl();
		// nanoTime keeps each run's rule distinct, so earlier runs' rules on the same database do
		// not match its base rule id.
		rule.setName("Deploy " + System.nanoTime());
		rule.setCode("x = 1;");
		rule.setRuleType(rules.getRuleTypeById(RuleType.RULE_TYPE_VAR_ID));
		rule.setTransactionType(repository.getTransactionDefinition(1L));
		rule.setRuleMultiOrgNode(node);
		rule.setMultiOrgNodeId(2);
		repository.createRule(rule);
		// Production is set in the table directly, skipping the workflow, so the preview treats
		// the rule as deployable.
		jdbc.update("UPDATE FCM_RULE SET WORKFLOW_STATE = 'Production' WHERE RULE_ID = ?", rule.getId());

		// A Production rule that no build holds yet shows among the additions.
		assertTrue(contains(rules.getDeploymentInfo(node, null), rule.getBaseRuleId()));

		// The build is recorded by hand for org 2 and package AA, without running a deploy.
		jdbc.update("INSERT INTO FCM_BUILD (MULTI_ORG_ID, PACKAGE_NAME, STATUS, CREATE_USER) VALUES (2, 'AA', 'Deployed', 'admin')");
		Integer buildId = jdbc.queryForObject("SELECT MAX(BUILD_ID) FROM FCM_BUILD", Integer.class);
		// Copies every current Production rule of org 2 into the build, not just this one, so the
		// tenant's other rules do not show up as additions either.
		jdbc.update("INSERT INTO FCM_BUILD_ITEM (BUILD_ID, RULE_ID, RULE_STATE) "
				+ "SELECT ?, RULE_ID, WORKFLOW_STATE FROM FCM_RULE WHERE DELETED_IND = 0 AND WORKFLOW_STATE = 'Production' AND MULTI_ORG_ID = 2", buildId);

		assertFalse(contains(rules.getDeploymentInfo(node, null), rule.getBaseRuleId()));
		boolean listed = false;
		for (Object build : rules.getDeploymentBuilds()) {
			// Each build comes back as a map keyed by buildId; |= keeps the result true once any
			// entry matches.
			listed |= buildId.equals(((Map<?, ?>) build).get("buildId"));
		}
		assertTrue("build " + buildId + " listed", listed);

		// GET deployments/{id} (REST): the build lists the rules it holds
		com.ralnoro.finserv.creditfraud.rules.domain.BuildImpl details = new com.ralnoro.finserv.rest.controller.DeploymentsController()
				.getDeploymentDetails(buildId, new org.springframework.mock.web.MockHttpServletRequest()).getBody();
		// The row count is the number of items the REST details must list.
		Integer items = jdbc.queryForObject("SELECT COUNT(*) FROM FCM_BUILD_ITEM WHERE BUILD_ID = ?", Integer.class, buildId);
		assertEquals(items.intValue(), details.getBuildContents().size());
		// Index items - 1 is the last entry; the test expects its new rule there, among every rule
		// the build copied.
		assertEquals(rule.getId(), ((com.ralnoro.finserv.creditfraud.rules.domain.BuildItem) details.getBuildContents().get(items - 1)).getRuleId());
		// The JSON that Jackson writes for the body must carry the rule id as the ruleId property.
		assertTrue(new com.fasterxml.jackson.databind.ObjectMapper().writeValueAsString(details).contains("\"ruleId\":" + rule.getId()));

		// the preview shows when the build deployed the rule; the deployed rule moved to the trash is a deactivation
		List<RuleItemListEntry> production = new java.util.ArrayList<RuleItemListEntry>();
		// The method fills the given list in place for tenant key AA; the other arguments are
		// passed as null.
		repository.getRuleListEntriesInExecutionOrder(production, null, "AA", null);
		java.util.Date deployed = null;
		for (RuleItemListEntry entry : production) {
			// Only the entry with this rule's id replaces the date; every other entry keeps the
			// value found so far.
			deployed = rule.getId().equals(entry.getId()) ? entry.getDateDeployed() : deployed;
		}
		assertTrue("deployed date shown", deployed != null);
		// In Trash while a build still holds it, the rule moves from the additions to the
		// deactivations.
		jdbc.update("UPDATE FCM_RULE SET WORKFLOW_STATE = 'Trash' WHERE RULE_ID = ?", rule.getId());
		assertTrue(baseRuleIds(rules.getDeploymentInfo(node, null).getDeactivated()).contains(rule.getBaseRuleId()));
	}

	/**
	 * Takes Object because request attributes are untyped; each element is cast to
	 * RuleItemListEntry.
	 */
	private static List<Integer> baseRuleIds(Object rules) {
		List<Integer> ids = new java.util.ArrayList<Integer>();
		for (Object rule : (List<?>) rules) {
			ids.add(((RuleItemListEntry) rule).getBaseRuleId());
		}
		return ids;
	}

	/**
	 * Scans the additions in order and compares boxed ids with equals rather than by reference.
	 */
	private static boolean contains(DeploymentPackage deployment, Integer baseRuleId) {
		List<RuleItemListEntry> additions = deployment.getAdditions();
		for (RuleItemListEntry entry : additions) {
			if (baseRuleId.equals(entry.getBaseRuleId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The deployment preview of the console (console.do?method=showDeployment) names the tenant's package, and the
	 * deployment pages of the Spring controller answer on listDeployments.action and showDeployment.action.
	 */
	@Test
	public void deploymentIsPreviewedOnTheConsoleAndTheSpringPages() throws Exception {
		ApplicationInitializer.instance().initWeb();
		((AuthorizationManagerCFCommonImpl) AppRegistryFactory.getAppRegistry().getBean("authorizationManager")).createPrincipal("admin");
		// a rule of AA moved Coding, Testing, Production on the rules screen
		RuleRepositoryService repository = (RuleRepositoryService) AppRegistryFactory.getAppRegistry().getBean("ruleRepositoryService");
		RuleItemImpl rule = RulePromotionTest.createRuleOfAA(repository, (RulesService) AppRegistryFactory.getAppRegistry().getBean("rulesService"),
				"Preview " + System.nanoTime());
		RulePromotionTest.transition(repository, rule, "Coding", "Testing", null);
		String promoted = RulePromotionTest.transition(repository, rule, "Testing", "Production", null);
		assertEquals(promoted, "Production", repository.getRepositoryRule(rule.getId()).getWorkflow().getState());
		MockHttpServletRequest preview = new MockHttpServletRequest("GET", "/console.do");
		preview.setParameter("deployableTarget", "0");
		preview.setParameter("multiOrgNodeKey", "AA");
		ActionMapping mapping = new ActionMapping();
		mapping.addForwardConfig(new ActionForward("showDeployment", "/rules/console/showDeployment.jsp", false));
		new com.ralnoro.finserv.creditfraud.rules.web.action.ConsoleAction().showDeployment(mapping, null, preview, new MockHttpServletResponse());
		// The displayed target label is only checked for containing an opening parenthesis.
		assertTrue(String.valueOf(preview.getAttribute("deployableTargetToDisplay")),
				String.valueOf(preview.getAttribute("deployableTargetToDisplay")).contains("("));

		// the Spring preview (showConsoleDeployment.action) lists the Production rules the Struts preview lists
		MockHttpServletRequest spring = MockMvcBuilders.standaloneSetup(new com.ralnoro.finserv.creditfraud.rules.web.controller.ConsoleActions()).build()
				.perform(org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get("/showConsoleDeployment.action").param("multiOrgNodeKey", "AA"))
				.andReturn().getRequest();
		List<Integer> listed = baseRuleIds(preview.getAttribute("deployableProductionRules"));
		// The promoted rule must show in the Struts preview's Production list.
		assertTrue(listed.toString(), listed.contains(rule.getBaseRuleId()));
		// The Spring preview must list the same base rule ids, in the same order.
		assertEquals(listed, baseRuleIds(spring.getAttribute("deployableProductionRules")));

		// Only the returned view names are checked for the two deployment pages.
		MockMvc mvc = MockMvcBuilders.standaloneSetup(new com.ralnoro.finserv.creditfraud.rules.web.controller.DeploymentActions()).build();
		mvc.perform(org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get("/listDeployments.action"))
				.andExpect(org.springframework.test.web.servlet.result.MockMvcResultMatchers.view().name("consoleOverviewLayout"));
		mvc.perform(org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get("/showDeployment.action")
				.param("deployableTarget", "OSE").param("multiOrgNodeKey", "AA"))
				.andExpect(org.springframework.test.web.servlet.result.MockMvcResultMatchers.view().name("consoleDeploymentDetailLayout"));
	}
}
