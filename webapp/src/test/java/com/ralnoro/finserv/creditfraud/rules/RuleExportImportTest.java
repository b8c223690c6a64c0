package com.ralnoro.finserv.creditfraud.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnoro.finserv.common.ApplicationInitializer;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleImportResult;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleImportStatus;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleType;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;
import com.ralnoro.finserv.creditfraud.rules.service.RuleRepositoryService;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManagerCFCommonImpl;

import java.util.Arrays;
import java.util.Locale;

import org.dom4j.DocumentHelper;
import org.junit.Test;

/**
 * Rule export and import on the application's own wiring: a saved rule is exported to XML
 * carrying its name and code, and importing that XML creates a rule of the same name (a variable of a
 * missing segment is reported and left out, a queue of unknown name does not stop it).
 */
public class RuleExportImportTest {

	private AuthorizationManagerCFCommonImpl auth;
	private RuleRepositoryService repository;

	/** A variable rule "x = 1;" of tenant AA saved under the given name, as admin. */
	private RuleItemImpl savedRule(String name) throws Exception {
		ApplicationInitializer.instance().initWeb();
		AppRegistry registry = AppRegistryFactory.getAppRegistry();
		auth = (AuthorizationManagerCFCommonImpl) registry.getBean("authorizationManager");
		auth.createPrincipal("admin");
		RulesService rules = (RulesService) registry.getBean("rulesService");
		repository = (RuleRepositoryService) registry.getBean("ruleRepositoryService");
		MultiOrgNode node = new MultiOrgNode();
		node.setId(2);
		node.setTenantMultiOrgId(2);
		node.setKey("AA");
		RuleItemImpl rule = new RuleItemImpl();
		rule.setName(name);
		rule.setCode("x = 1;");
		rule.setRuleType(rules.getRuleTypeById(RuleType.RULE_TYPE_VAR_ID));
		rule.setTransactionType(repository.getTransactionDefinition(1L));
		rule.setRuleMultiOrgNode(node);
		rule.setMultiOrgNodeId(2);
		rule.setBusinessUnitId(-1L);
		repository.createRule(rule);
		return rule;
	}

	@Test
	public void exportedRuleImportsAgain() throws Exception {
		String name = "Export " + System.nanoTime();
		RuleItemImpl rule = savedRule(name);

		String xml = repository.exportRules(Arrays.asList((RuleItem) rule), Workflow.CODING, 0L);
		assertTrue(xml, xml.contains(name));
		assertTrue(xml, xml.contains("x = 1;"));
		assertTrue("transaction type components", xml.contains("componentField=\"smh_tran_type\" componentValue=\"AUTH\""));

		// with a numeric variable of a segment (prefix z) the tenant lacks: the variable is not imported, and says why
		org.dom4j.Document document = DocumentHelper.parseText(xml);
		document.getRootElement().addElement("VariableList").addElement("Variable").addAttribute("FieldBusinessName", "Uz_COUNT")
				.addAttribute("FieldName", "z_count").addAttribute("VariableType", "Numeric").addAttribute("FieldLength", "8");
		// a queue no queue has the name of: the rule takes the first queue or none (getQueueByName of the rules mappers)
		((org.dom4j.Element) document.selectSingleNode("//Rule")).addAttribute("queue", "No queue " + name);
		RuleImportStatus status = repository.importRules(document, auth.getWorkingBusinessUnitItem(), Locale.US);
		assertEquals("[No user segment with prefix z: the variable was not imported]",
				String.valueOf(status.getVariableImportedResults().get(0).getMessages()));
		assertEquals(1, status.getRuleImportedResults().size());
		RuleImportResult result = status.getRuleImportedResults().get(0);
		assertEquals(name, result.getName());
		assertTrue("imported as a new rule", result.getBaseRuleId() > 0 && result.getBaseRuleId() != rule.getBaseRuleId().intValue());
		assertEquals("imported with its transaction type", Integer.valueOf(1), ((com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntryImpl)
				repository.getRepositoryRule(Integer.valueOf(result.getBaseRuleId()), Integer.valueOf(1))).getTransactionTypeId());
	}

	@Test
	public void hasRuleFiredReferencesAreEachRewrittenOnce() throws Exception {
		RuleItemImpl rule = savedRule("Fired " + System.nanoTime());
		org.dom4j.Document document = DocumentHelper.parseText(repository.exportRules(Arrays.asList((RuleItem) rule), Workflow.CODING, 0L));

		// the import gives the referenced rules 7 and n the new ids n and n + 1: the second new id is the first's old one
		int n = repository.addBaseRule().getId() + 1;
		((org.dom4j.Element) document.selectSingleNode("//Rule/code")).setText("if hasRuleFired(#7) and hasRuleFired(#" + n + ") then x = 1;");
		RuleImportStatus status = repository.importRules(document, auth.getWorkingBusinessUnitItem(), Locale.US);
		Integer ruleId = ((com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntryImpl) repository.getRepositoryRule(
				Integer.valueOf(status.getRuleImportedResults().get(0).getBaseRuleId()), Integer.valueOf(1))).getId();
		String code = repository.getRepositoryRule(ruleId).getCode();
		assertTrue(code, code.contains("hasRuleFired(#" + n + ") and hasRuleFired(#" + (n + 1) + ")"));
	}
}
