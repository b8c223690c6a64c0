package com.ralnoro.finserv.creditfraud.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnoro.finserv.creditfraud.rules.service.RuleRepositoryService;
import com.ralnoro.finserv.creditfraud.webapp.domain.TransactionDefinition;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Transaction types (job R8): a custom transaction type created for a business unit is listed among
 * the unit's custom types (not among the stock types) and gets the rule actions.
 */
public class TransactionTypeTest {

	@Test
	public void customTransactionTypeIsListedForItsBusinessUnitWithActions() throws Exception {
		RuleRepositoryService repository = (RuleRepositoryService) RulesTestSupport.context().getBean("ruleRepositoryService");

		String desc = "Wire " + System.nanoTime();
		TransactionDefinition created = repository.createTransactionType(RulesTestSupport.workingBusinessUnit(), desc);

		List<Map<String, Object>> custom = repository.getTransactionList("0", 0L);
		boolean listed = false;
		for (Map<String, Object> row : custom) {
			listed |= desc.equals(row.get("desc"));
		}
		assertTrue("custom type listed for its business unit", listed);

		for (Map<String, Object> row : repository.getTransactionList(null, null)) {
			assertFalse("not among the stock types", desc.equals(row.get("desc")));
		}
		assertFalse(repository.getTransactionActionList(created.getId()).isEmpty());
	}
	@Test
	public void customTransactionTypeKeepsTheChosenActionsAndIsDeleted() throws Exception {
		RuleRepositoryService repository = (RuleRepositoryService) RulesTestSupport.context().getBean("ruleRepositoryService");
		TransactionDefinition created = repository.createTransactionType(RulesTestSupport.workingBusinessUnit(), "Check " + System.nanoTime());

		// the transaction actions page saves the actions ticked (here the decline action only)
		repository.saveTransactionActions(java.util.Arrays.asList("1"), created.getId());
		assertEquals(java.util.Arrays.asList("Decline"), repository.getTransactionActionList(created.getId()));

		// deleting a type no rule uses (TransactionAdminAction.deleteTransactionType)
		assertEquals(null, repository.deleteTransactionType(created));
		for (Map<String, Object> row : repository.getTransactionList("0", 0L)) {
			assertFalse("deleted type no longer listed", created.getId().longValue() == ((Number) row.get("id")).longValue());
		}
	}
}
