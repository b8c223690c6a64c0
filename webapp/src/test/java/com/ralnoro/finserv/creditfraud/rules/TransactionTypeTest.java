/*
 * Exercises custom transaction types at two levels. The repository service from the shared test
 * context is used to create types, list them per business unit, list the stock types, and read and
 * save a type's actions. TransactionAdminAction's screen methods are called directly with mock
 * requests, after web initialisation and an admin principal. The post helper builds a POST whose
 * session and request carry the same CSRF token. listMapping supplies the listTransactions forward
 * the screen methods return to, and the tests read a new type's id back from the returned path.
 */
package com.ralnoro.finserv.creditfraud.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnoro.finserv.common.ApplicationInitializer;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.rules.service.RuleRepositoryService;
import com.ralnoro.finserv.creditfraud.rules.web.action.TransactionAdminAction;
import com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManagerCFCommonImpl;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtectionAspect;
import com.ralnoro.finserv.creditfraud.webapp.domain.TransactionDefinition;

import java.util.List;
import java.util.Map;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/**
 * Transaction types: a custom transaction type created for a business unit is listed among
 * the unit's custom types (not among the stock types) and gets the rule actions.
 */
public class TransactionTypeTest {

	@Test
	public void customTransactionTypeIsListedForItsBusinessUnitWithActions() throws Exception {
		// These checks use only the repository bean of the shared test context, with no web layer.
		RuleRepositoryService repository = (RuleRepositoryService) RulesTestSupport.context().getBean("ruleRepositoryService");

		// System.nanoTime keeps the description unique, so the list scans can only match the type
		// created here.
		String desc = "Wire " + System.nanoTime();
		TransactionDefinition created = repository.createTransactionType(RulesTestSupport.workingBusinessUnit(), desc);

		// The custom listing is queried with "0" and 0L; the working business unit the type was
		// created in has id 0.
		List<Map<String, Object>> custom = repository.getTransactionList("0", 0L);
		boolean listed = false;
		for (Map<String, Object> row : custom) {
			// Using |= keeps listed true once any row matches, while the loop still visits every
			// row.
			listed |= desc.equals(row.get("desc"));
		}
		assertTrue("custom type listed for its business unit", listed);

		// Queried with nulls, the same call returns the stock types, and none of them may carry
		// the new description.
		for (Map<String, Object> row : repository.getTransactionList(null, null)) {
			assertFalse("not among the stock types", desc.equals(row.get("desc")));
		}
		// A freshly created type must already have at least one action before any are chosen.
		assertFalse(repository.getTransactionActionList(created.getId()).isEmpty());
	}

	/** The transaction type screen (transactionAdmin.do) creates a custom type and deletes it, back to its list each time. */
	@Test
	public void customTransactionTypeIsCreatedAndDeletedFromTheScreen() throws Exception {
		// The screen methods read the registry and the signed-in principal, so both are set up
		// before the action is called.
		ApplicationInitializer.instance().initWeb();
		((AuthorizationManagerCFCommonImpl) AppRegistryFactory.getAppRegistry().getBean("authorizationManager")).createPrincipal("admin");
		RuleRepositoryService repository = (RuleRepositoryService) AppRegistryFactory.getAppRegistry().getBean("ruleRepositoryService");

		// The form is null and post(null) carries no id parameter. The returned path is expected
		// to be the listTransactions forward with treeSelectedTransaction appended.
		String created = new TransactionAdminAction().createTransactionType(listMapping(), null, post(null), new MockHttpServletResponse()).getPath();
		assertTrue(created, created.startsWith("/transactionAdmin.do?method=listTransactions&treeSelectedTransaction="));
		// Example: a path ending "treeSelectedTransaction=42" yields "42"; the text after the last
		// '=' is the new type's id.
		String id = created.substring(created.lastIndexOf('=') + 1);
		// its page saves a description and the components typed in (ids, a blank between): the chosen ones only
		com.ralnoro.finserv.creditfraud.rules.web.form.TransactionDetailForm form = new com.ralnoro.finserv.creditfraud.rules.web.form.TransactionDetailForm();
		form.setId(Integer.valueOf(id));
		form.setDesc("Changed " + id);
		form.setComponentIds("1");
		ActionMapping view = listMapping();
		// The save gets the list mapping plus the view and define forwards, so whichever of them
		// it picks resolves; the test expects the view JSP.
		view.addForwardConfig(new ActionForward("viewTransactionType", "/rules/transactionAdmin/viewTransactionType.jsp", true));
		view.addForwardConfig(new ActionForward("defineTransactionType", "/rules/transactionAdmin/defineTransactionType.jsp", false));
		String saved = new TransactionAdminAction().saveTransactionType(view, form, post(id), new MockHttpServletResponse()).getPath();
		assertTrue(saved, saved.startsWith("/rules/transactionAdmin/viewTransactionType.jsp"));
		// The component ids are read back from the repository, so the check proves they were
		// stored and not just echoed to the page.
		assertEquals("1", repository.getTransactionDefinition(Long.valueOf(id)).getComponentIds());

		String deleted = new TransactionAdminAction().deleteTransactionType(listMapping(), null, post(id), new MockHttpServletResponse()).getPath();
		// The delete must not send the screen back with an errorMessage in its path.
		assertFalse(deleted, deleted.contains("errorMessage"));
		// Row ids are compared as strings because the row map holds them as Object.
		for (Map<String, Object> row : repository.getTransactionList("0", -1L)) {
			assertFalse("deleted type no longer listed", id.equals(String.valueOf(row.get("id"))));
		}
	}

	/**
	 * The session token and the request parameter carry the same value, so the CSRF aspect's
	 * comparison succeeds. The id parameter is added only when one is given.
	 */
	private static MockHttpServletRequest post(String id) {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/transactionAdmin.do");
		MockHttpSession session = new MockHttpSession();
		session.setAttribute(CSRFProtectionAspect.SESSION_TOKEN, "token");
		request.setSession(session);
		request.setParameter(CSRFProtectionAspect.CLIENT_TOKEN_NAME, "token");
		if (id != null) {
			request.setParameter("id", id);
		}
		return request;
	}

	/**
	 * Only the listTransactions forward is defined, with redirect set to true.
	 */
	private static ActionMapping listMapping() {
		ActionMapping mapping = new ActionMapping();
		mapping.addForwardConfig(new ActionForward("listTransactions", "/transactionAdmin.do?method=listTransactions", true));
		return mapping;
	}

	@Test
	public void customTransactionTypeKeepsTheChosenActions() throws Exception {
		RuleRepositoryService repository = (RuleRepositoryService) RulesTestSupport.context().getBean("ruleRepositoryService");
		TransactionDefinition created = repository.createTransactionType(RulesTestSupport.workingBusinessUnit(), "Check " + System.nanoTime());

		// the transaction actions page saves the actions ticked (here the decline action only)
		repository.saveTransactionActions(java.util.Arrays.asList("1"), created.getId());
		assertEquals(java.util.Arrays.asList("Decline"), repository.getTransactionActionList(created.getId()));
	}
}
