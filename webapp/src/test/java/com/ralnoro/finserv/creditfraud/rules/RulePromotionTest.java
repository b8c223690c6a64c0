package com.ralnoro.finserv.creditfraud.rules;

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
import com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManagerCFCommonImpl;

import java.util.Collections;
import java.util.Locale;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Rule workflow (job R1) on the application's own wiring: a rule in Coding whose code checks
 * cleanly is promoted to Testing.
 */
public class RulePromotionTest {

	@Test
	public void codingRuleIsPromotedToTesting() throws Exception {
		ApplicationInitializer.instance().initWeb();
		AppRegistry registry = AppRegistryFactory.getAppRegistry();
		((AuthorizationManagerCFCommonImpl) registry.getBean("authorizationManager")).createPrincipal("admin");
		new JdbcTemplate((DataSource) registry.getBean("dataSource")).update(
				"INSERT INTO FCM_MULTI_ORG (MULTI_ORG_ID, PARENT_ID, NODE_KEY, NAME, LABEL, TENANT_MULTI_ORG_ID, LAST_UPDATE_USER) "
						+ "SELECT 1, 0, 'AA', 'RULES', 'Rules', 1, 'test' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM FCM_MULTI_ORG WHERE MULTI_ORG_ID = 1)");

		RulesService rules = (RulesService) registry.getBean("rulesService");
		RuleRepositoryService repository = (RuleRepositoryService) registry.getBean("ruleRepositoryService");
		RuleWorkflowService workflow = (RuleWorkflowService) registry.getBean("ruleWorkflowService");
		MultiOrgNode node = new MultiOrgNode();
		node.setId(1);
		node.setTenantMultiOrgId(1);
		node.setKey("AA");
		RuleItemImpl rule = new RuleItemImpl();
		String name = "Promote " + System.nanoTime();
		rule.setName(name);
		rule.setCode("%Action_Decline;");
		rule.setRuleType(rules.getRuleTypeById(202));
		rule.setTransactionType(repository.getTransactionDefinition(1L));
		rule.setRuleMultiOrgNode(node);
		rule.setMultiOrgNodeId(1);
		repository.createRule(rule);

		WorkflowChangeRequest request = workflow.getChangeRequest(Workflow.CODING, Workflow.TESTING,
				Collections.enumeration(Collections.singletonList(Locale.US)));
		request.addRule(rule);
		try {
			workflow.processRequest(request, true, Collections.enumeration(Collections.singletonList(Locale.US)), null, "to testing");
		} catch (com.ralnoro.finserv.creditfraud.rules.RuleSyntaxException e) {
			throw new AssertionError(e.getMessage() + ": " + e.getErrorMessages());
		}

		boolean inTesting = false;
		for (Object entry : repository.getItems(new Workflow[] { Workflow.TESTING }, null, null, false, null)) {
			inTesting |= name.equals(((RuleItemListEntry) entry).getName());
		}
		assertTrue("promoted rule listed in Testing", inTesting);
	}
}
