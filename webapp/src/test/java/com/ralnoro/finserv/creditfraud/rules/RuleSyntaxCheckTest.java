package com.ralnoro.finserv.creditfraud.rules;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnoro.finserv.common.ApplicationInitializer;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleType;
import com.ralnoro.finserv.creditfraud.rules.service.RuleRepositoryService;
import com.ralnoro.finserv.creditfraud.rules.service.RuleSyntaxChecker;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManagerCFCommonImpl;

import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Rule code syntax check (job R2) on the application's own wiring (app registry of finserv.xml,
 * signed-in user admin): a saved rule whose code does not parse is refused with the parser's error,
 * a rule that parses gets no such error.
 */
public class RuleSyntaxCheckTest {

	private static final String PARSE_ERROR = "invalid or used out of proper order";

	@Test
	public void ruleThatDoesNotParseIsRefusedWithItsError() throws Exception {
		ApplicationInitializer.instance().initWeb();
		AppRegistry registry = AppRegistryFactory.getAppRegistry();
		((AuthorizationManagerCFCommonImpl) registry.getBean("authorizationManager")).createPrincipal("admin");

		// a multi-org node for the rules (id 0 stands for "no node" in a rule)
		new JdbcTemplate((DataSource) registry.getBean("dataSource")).update(
				"INSERT INTO FCM_MULTI_ORG (MULTI_ORG_ID, PARENT_ID, NODE_KEY, NAME, LABEL, TENANT_MULTI_ORG_ID, LAST_UPDATE_USER) "
						+ "SELECT 1, 0, 'AA', 'RULES', 'Rules', 1, 'test' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM FCM_MULTI_ORG WHERE MULTI_ORG_ID = 1)");

		assertFalse(check("x = 1;").toString().contains(PARSE_ERROR));
		List<String> errors = check("x = ;");
		assertTrue(errors.toString(), errors.toString().contains(PARSE_ERROR));
	}

	private List<String> check(String code) throws Exception {
		AppRegistry registry = AppRegistryFactory.getAppRegistry();
		RulesService rules = (RulesService) registry.getBean("rulesService");
		RuleRepositoryService repository = (RuleRepositoryService) registry.getBean("ruleRepositoryService");
		MultiOrgNode node = new MultiOrgNode();
		node.setId(1);
		node.setTenantMultiOrgId(1);
		node.setKey("AA");

		RuleItemImpl rule = new RuleItemImpl();
		rule.setName("Check " + System.nanoTime());
		rule.setCode(code);
		rule.setRuleType(rules.getRuleTypeById(RuleType.RULE_TYPE_VAR_ID));
		rule.setTransactionType(repository.getTransactionDefinition(1L));
		rule.setRuleMultiOrgNode(node);
		rule.setMultiOrgNodeId(1);
		repository.createRule(rule);

		RuleSyntaxChecker checker = new RuleSyntaxChecker(rule, false);
		checker.check();
		return Arrays.asList(checker.getMessages());
	}
}
