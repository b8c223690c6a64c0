/*
 * Exercises rule deployment against the application's own wiring and database. Tests that deploy
 * point the deployment_location_webapp system property at a temporary folder and put the saved
 * value back in a finally block. One test deploys a Production rule of tenant AA and checks the
 * generated program, the message API file, the build's status and the Deployed note on the rule's
 * versions page. Others check that removing an expired build deletes only its own archive, that a
 * deploy with no expiry set leaves an earlier build undeleted, and that a command closing its
 * output before it exits still returns what it printed.
 */
package com.ralnoro.finserv.creditfraud.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnoro.finserv.common.ApplicationInitializer;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.rules.domain.Build;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleType;
import com.ralnoro.finserv.creditfraud.rules.service.RuleRepositoryService;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManagerCFCommonImpl;

import java.io.File;
import java.nio.file.Files;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Deploy on the application's own wiring: a production rule of tenant AA is generated into
 * the tenant's program in the deployment folder, with the client message API beside it, and the
 * build is recorded as completed.
 */
public class DeployRulesTest {

	@Test
	public void productionRuleIsGeneratedIntoTheDeploymentFolder() throws Exception {
		ApplicationInitializer.instance().initWeb();
		AppRegistry registry = AppRegistryFactory.getAppRegistry();
		((AuthorizationManagerCFCommonImpl) registry.getBean("authorizationManager")).createPrincipal("admin");
		JdbcTemplate jdbc = new JdbcTemplate((DataSource) registry.getBean("dataSource"));
		// Adds node 2 with key AA for tenant 2 only when the row is missing, so the test can run
		// again on the same database.
		jdbc.update("INSERT INTO FCM_MULTI_ORG (MULTI_ORG_ID, PARENT_ID, NODE_KEY, NAME, LABEL, TENANT_MULTI_ORG_ID, LAST_UPDATE_USER) "
				+ "SELECT 2, 1, 'AA', 'RULES', 'Rules', 2, 'test' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM FCM_MULTI_ORG WHERE MULTI_ORG_ID = 2)");
		File folder = Files.createTempDirectory("deploy").toFile();
		// The current value is saved here and restored in the finally block at the end.
		String location = jdbc.queryForObject("SELECT VALUE FROM FCM_SYSTEM_PROPERTY WHERE NAME = 'deployment_location_webapp'", String.class);
		// The deployment folder is a child of the temporary folder: the program is written inside
		// it and MessageAPI ends up beside it, as the checks on the generated files show.
		jdbc.update("UPDATE FCM_SYSTEM_PROPERTY SET VALUE = ? WHERE NAME = 'deployment_location_webapp'", new File(folder, "deployment").getPath());
		try {
			RulesService rules = (RulesService) registry.getBean("rulesService");
			RuleRepositoryService repository = (RuleRepositoryService) registry.getBean("ruleRepositoryService");
			MultiOrgNode node = new MultiOrgNode();
			node.setId(2);
			node.setTenantMultiOrgId(2);
			node.setKey("AA");
			RuleItemImpl rule = new RuleItemImpl();
			// nanoTime keeps the rule name unique across runs.
			rule.setName("Deployed " + System.nanoTime());
			rule.setCode("if amount > 1000 then %Action_Decline;");
			rule.setRuleType(rules.getRuleTypeById(202));
			rule.setTransactionType(repository.getTransactionDefinition(1L));
			rule.setRuleMultiOrgNode(node);
			rule.setMultiOrgNodeId(2);
			repository.createRule(rule);
			// The state is set straight in the table, outside the workflow, so that the deploy
			// below picks the rule up as Production.
			jdbc.update("UPDATE FCM_RULE SET WORKFLOW_STATE = 'Production' WHERE RULE_ID = ?", rule.getId());

			Build build = rules.deploy("AA");

			// The program is named after the tenant key, giving AA.sas inside the deployment
			// folder.
			String program = new String(Files.readAllBytes(new File(folder, "deployment/AA.sas").toPath()), "UTF-8");
			assertTrue(program, program.contains("if amount > 1000 then %Action_Decline;"));
			assertTrue(new File(folder, "MessageAPI/messageAPI.py").isFile());
			assertEquals("Completed", jdbc.queryForObject("SELECT STATUS FROM FCM_BUILD WHERE BUILD_ID = ?", String.class, build.getId()));

			// the versions page of the deployed rule (rules.do?method=getRuleVersions) names the deployment
			org.springframework.mock.web.MockHttpServletRequest versions = new org.springframework.mock.web.MockHttpServletRequest("GET", "/rules.do");
			// Versions are looked up by the base rule id, which links the versions of one rule,
			// not by this version's own id.
			versions.setParameter("baseRuleId", String.valueOf(rule.getBaseRuleId()));
			org.apache.struts.action.ActionMapping mapping = new org.apache.struts.action.ActionMapping();
			mapping.addForwardConfig(new org.apache.struts.action.ActionForward("detail", "/rules/rules/detail.jsp", false));
			// The response is null here; the method leaves its result in the request's notes
			// attribute.
			new com.ralnoro.finserv.creditfraud.rules.web.action.RulesAction().getRuleVersions(mapping, null, versions, null);
			boolean deployed = false;
			for (Object note : (java.util.List<?>) versions.getAttribute("notes")) {
				com.ralnoro.finserv.creditfraud.rules.domain.RuleItemNoteImpl n = (com.ralnoro.finserv.creditfraud.rules.domain.RuleItemNoteImpl) note;
				// The loop ORs over every note; a note counts only with the label Deployed and
				// details naming this build, such as "Deployed in Production with build 57" for
				// build id 57.
				deployed |= "Deployed".equals(n.getSystemCodeLabel()) && ("Deployed in Production with build " + build.getId()).equals(n.getDetails());
			}
			assertTrue(String.valueOf(versions.getAttribute("notes")), deployed);
		} finally {
			jdbc.update("UPDATE FCM_SYSTEM_PROPERTY SET VALUE = ? WHERE NAME = 'deployment_location_webapp'", location);
		}
	}

	/**
	 * Removing an expired build deletes the archived message API files of that build only: those of
	 * a build whose id ends with the same digits stay.
	 */
	@Test
	public void removingAnExpiredBuildKeepsTheArchivesOfOtherBuilds() throws Exception {
		ApplicationInitializer.instance().initWeb();
		AppRegistry registry = AppRegistryFactory.getAppRegistry();
		JdbcTemplate jdbc = new JdbcTemplate((DataSource) registry.getBean("dataSource"));
		jdbc.update("INSERT INTO FCM_BUILD (MULTI_ORG_ID, PACKAGE_NAME, STATUS, CREATE_USER, CREATE_TIMESTAMP, LOCK_VERSION, DELETED_IND) "
				+ "VALUES (1, 'A', 'Completed', 'test', CURRENT_TIMESTAMP, 0, 0)");
		// The highest id is taken as that of the row just inserted.
		Integer buildId = jdbc.queryForObject("SELECT MAX(BUILD_ID) FROM FCM_BUILD", Integer.class);
		File folder = Files.createTempDirectory("deploy").toFile();
		// Both archive folders exist before the removal runs.
		new File(folder, "deployment/Archive").mkdirs();
		File archive = new File(folder, "MessageAPI/Archive");
		archive.mkdirs();
		File expired = new File(archive, "messageAPI_" + buildId + ".xml");
		// Worked case: for build 7 the files are messageAPI_7.xml and messageAPI_17.xml. Both end
		// in "7.xml", so the test requires that only the exact name is removed.
		File other = new File(archive, "messageAPI_1" + buildId + ".xml");
		expired.createNewFile();
		other.createNewFile();

		com.ralnoro.finserv.creditfraud.rules.service.DeploymentBuilder builder = new com.ralnoro.finserv.creditfraud.rules.service.DeploymentBuilder();
		// The builder is created outside the registry, so its DAO is set by hand.
		builder.setDAO((com.ralnoro.finserv.creditfraud.common.persistence.DAO) registry.getBean("rulesDAO"));
		java.util.Map<String, Object> build = new java.util.HashMap<String, Object>();
		build.put("id", buildId);
		build.put("tenantId", "A");
		// Given the deployment folder, the removal reaches the MessageAPI archive beside it, as
		// the file checks below require.
		builder.removeBuildsOlderThan(new File(folder, "deployment").getPath(), java.util.Collections.singletonList(build));

		assertTrue(!expired.exists());
		assertTrue(other.exists());
	}

	/** With no build expiry set, a deploy keeps the tenant's earlier builds. */
	@Test
	public void deployWithoutExpirySettingKeepsEarlierBuilds() throws Exception {
		ApplicationInitializer.instance().initWeb();
		AppRegistry registry = AppRegistryFactory.getAppRegistry();
		((AuthorizationManagerCFCommonImpl) registry.getBean("authorizationManager")).createPrincipal("admin");
		JdbcTemplate jdbc = new JdbcTemplate((DataSource) registry.getBean("dataSource"));
		jdbc.update("INSERT INTO FCM_MULTI_ORG (MULTI_ORG_ID, PARENT_ID, NODE_KEY, NAME, LABEL, TENANT_MULTI_ORG_ID, LAST_UPDATE_USER) "
				+ "SELECT 2, 1, 'AA', 'RULES', 'Rules', 2, 'test' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM FCM_MULTI_ORG WHERE MULTI_ORG_ID = 2)");
		File folder = Files.createTempDirectory("deploy").toFile();
		String location = jdbc.queryForObject("SELECT VALUE FROM FCM_SYSTEM_PROPERTY WHERE NAME = 'deployment_location_webapp'", String.class);
		// The expiry setting is saved as well, for restoring in the finally block.
		String expiry = jdbc.queryForObject("SELECT VALUE FROM FCM_SYSTEM_PROPERTY WHERE NAME = 'deployment_expires_after'", String.class);
		jdbc.update("UPDATE FCM_SYSTEM_PROPERTY SET VALUE = ? WHERE NAME = 'deployment_location_webapp'", new File(folder, "deployment").getPath());
		// A NULL value stands for no build expiry.
		jdbc.update("UPDATE FCM_SYSTEM_PROPERTY SET VALUE = NULL WHERE NAME = 'deployment_expires_after'");
		try {
			RulesService rules = (RulesService) registry.getBean("rulesService");
			Build earlier = rules.deploy("AA");
			// Back-dating the first build by an hour makes it strictly older than the second, so
			// any expiry that applied would select it.
			jdbc.update("UPDATE FCM_BUILD SET CREATE_TIMESTAMP = CURRENT_TIMESTAMP - INTERVAL 1 HOUR WHERE BUILD_ID = ?", earlier.getId());

			rules.deploy("AA");

			// DELETED_IND 0 means the earlier build was kept.
			assertEquals(Integer.valueOf(0), jdbc.queryForObject("SELECT DELETED_IND FROM FCM_BUILD WHERE BUILD_ID = ?", Integer.class, earlier.getId()));
		} finally {
			jdbc.update("UPDATE FCM_SYSTEM_PROPERTY SET VALUE = ? WHERE NAME = 'deployment_location_webapp'", location);
			jdbc.update("UPDATE FCM_SYSTEM_PROPERTY SET VALUE = ? WHERE NAME = 'deployment_expires_after'", expiry);
		}
	}

	/** A deployment command that closes its output just before it exits has succeeded, not been interrupted. */
	@Test
	public void commandClosingItsOutputBeforeItExitsSucceeds() throws Exception {
		ApplicationInitializer.instance().initWeb();
		RulesService rules = (RulesService) AppRegistryFactory.getAppRegistry().getBean("rulesService");
		// The shell prints done, closes stdout and stderr, then sleeps a second before exiting.
		// The call must wait for the exit within the 10000 limit and still return the output read
		// before the close.
		assertEquals("done", rules.runOperatingSystemCommand("sh -c 'echo done; exec >&- 2>&-; sleep 1'", 10000).trim());
	}
}
