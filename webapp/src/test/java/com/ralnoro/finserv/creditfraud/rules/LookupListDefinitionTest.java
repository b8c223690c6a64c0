/*
 * Drives the lookup-list service and the list pages' Struts action against the application's
 * wiring. Each test builds a list name from System.nanoTime, creates a definition, and reads it
 * back by name through getLookupLists. The first two tests take their definition from newList. The
 * entry test blanks the engine_JMX_serverList system property while it runs and restores it in a
 * finally block. The page test first initialises the web layer and an admin principal, and sends
 * every mock request through the request helper.
 */
package com.ralnoro.finserv.creditfraud.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnoro.finserv.creditfraud.rules.domain.LookupList;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupListColumn;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupListImpl;
import com.ralnoro.finserv.creditfraud.rules.service.LookupListService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Lookup lists: a list defined with a key column is stored with its columns, read back by
 * name, activated and deactivated; defining a second list of that name is refused.
 */
public class LookupListDefinitionTest {

	@Test
	public void definedListIsReadBackAndItsNameIsNotReused() throws Exception {
		// The service comes from the RulesTestSupport context, the same wiring that later supplies
		// the dataSource bean.
		LookupListService service = (LookupListService) RulesTestSupport.context().getBean("lookupListService");

		// The remainder keeps at most eight digits, e.g. a nanoTime ending in 123456789 gives
		// "HOT23456789", so a rerun on the same database is unlikely to meet the name check of the
		// duplicate create.
		String name = "HOT" + (System.nanoTime() % 100000000L);
		service.createLookupListDefinition(newList(name));

		// ALL selects the list whatever its state; the other filter arguments stay null or false
		// in every call of this file.
		List<LookupList> found = service.getLookupLists(name, null, LookupList.LookupListQueryType.ALL, false, null, null);
		assertEquals(1, found.size());
		assertEquals("hot accounts", found.get(0).getDesc());
		// The single KEY column built by newList comes back as the first column.
		assertEquals("ACCOUNT_ID", found.get(0).getColumns().get(0).getName());

		// Activation is checked by querying with ACTIVE; after deactivation the same name must be
		// found by an INACTIVE query.
		service.activateLookuplist(found.get(0));
		LookupList active = service.getLookupLists(name, null, LookupList.LookupListQueryType.ACTIVE, false, null, null).get(0);
		assertEquals(LookupList.LookupListState.ACTIVE, active.getState());
		service.deactivateLookuplist(active);
		assertEquals(1, service.getLookupLists(name, null, LookupList.LookupListQueryType.INACTIVE, false, null, null).size());

		// The AssertionError is not a DuplicateLookupListNameException, so the catch lets it
		// through and the test fails when the duplicate is accepted; the refusal must carry the
		// list name as its message.
		try {
			service.createLookupListDefinition(newList(name));
			throw new AssertionError("a second list of the same name was accepted");
		} catch (DuplicateLookupListNameException expected) {
			assertEquals(name, expected.getMessage());
		}
	}

	/**
	 * Returns a new unsaved definition on each call: desc "hot accounts", type ANALYST, and one
	 * KEY column ACCOUNT_ID with field id 1, held in a mutable ArrayList so a caller can adjust
	 * the column before creating the list.
	 */
	private LookupList newList(String name) {
		LookupListImpl list = new LookupListImpl();
		list.setName(name);
		list.setDesc("hot accounts");
		list.setType(LookupList.LookupListType.ANALYST);
		LookupListColumn key = new LookupListColumn();
		key.setName("ACCOUNT_ID");
		key.setUsage(LookupListColumn.LookupListColumnUsage.KEY);
		key.setFieldId(1);
		List<LookupListColumn> columns = new ArrayList<LookupListColumn>();
		columns.add(key);
		list.setColumns(columns);
		return list;
	}

	/**
	 * Stores one entry keyed by an account number, checks it in the contents table and through
	 * both existsInLookupListContent overloads, then deletes it.
	 */
	@Test
	public void entryAddedToAListIsStoredAndDeletedAgain() throws Exception {
		LookupListService service = (LookupListService) RulesTestSupport.context().getBean("lookupListService");
		String name = "HOT" + (System.nanoTime() % 100000000L);
		LookupList list = newList(name);
		// The width is set before the create so the read-back shows whether the definition kept
		// it.
		list.getColumns().get(0).setByteSize(16);
		service.createLookupListDefinition(list);
		LookupList stored = service.getLookupLists(name, null, LookupList.LookupListQueryType.ALL, false, null, null).get(0);
		// the list keeps its key width (16) although its contents are no data set of the database
		assertEquals(16, stored.getColumns().get(0).getByteSize());
		// An entry maps column names to values; the key column ACCOUNT_ID is its only field.
		java.util.Map<String, String> entry = new java.util.HashMap<String, String>();
		entry.put("ACCOUNT_ID", "4000123412341234");

		org.springframework.jdbc.core.JdbcTemplate jdbc = new org.springframework.jdbc.core.JdbcTemplate(
				(javax.sql.DataSource) RulesTestSupport.context().getBean("dataSource"));
		// no scoring engine runs here: none is listed to be told of the change (engine_JMX_serverList)
		String engines = jdbc.queryForObject("SELECT VALUE FROM FCM_SYSTEM_PROPERTY WHERE NAME = 'engine_JMX_serverList'", String.class);
		// The value read just above is written back in the finally block, whether or not the
		// assertions between pass.
		jdbc.update("UPDATE FCM_SYSTEM_PROPERTY SET VALUE = NULL WHERE NAME = 'engine_JMX_serverList'");
		try {
			service.addLookupListContent(stored, entry);
			// TRIM makes the comparison ignore surrounding blanks in the stored ENTRY_DATA.
			assertEquals("4000123412341234", jdbc.queryForObject(
					"SELECT TRIM(ENTRY_DATA) FROM FCM_LOOKUP_LIST_CONTENTS WHERE HOTLIST_ID = ?", String.class, stored.getId()));
			// the entity view's on-list checks: a transaction with the entry's key, the entity on its analyst lists
			java.util.Map<String, String> tran = java.util.Map.of("ACCOUNT_ID", "4000123412341234", "cmx_tran_id", "T1");
			// The list-id overload returns the cmx_tran_id of each transaction whose key is on the
			// list, here only T1.
			assertEquals(List.of("T1"), service.existsInLookupListContent(stored.getId(), List.of(tran)));
			// The overload taking list ids returns one row per list holding the entry; the first
			// row's "name" is this list's name.
			assertEquals(name, service.existsInLookupListContent(List.of(stored.getId()), entry).get(0).get("name"));

			// After the delete no content row remains for the list's id.
			service.deleteLookupListContent(stored, entry);
			assertEquals(Integer.valueOf(0), jdbc.queryForObject(
					"SELECT COUNT(*) FROM FCM_LOOKUP_LIST_CONTENTS WHERE HOTLIST_ID = ?", Integer.class, stored.getId()));
		} finally {
			jdbc.update("UPDATE FCM_SYSTEM_PROPERTY SET VALUE = ? WHERE NAME = 'engine_JMX_serverList'", engines);
		}
	}

	/**
	 * The list pages (lookupLists.do): an analyst list made on its page with the account number as key takes the
	 * field's character type and width; the new-list page's upload (uploadNewLookupListContentsFile, the form as
	 * rendered: the file in part fileToUpload) puts the file into the lists' folder OSE/<id>/ and shows its contents.
	 */
	@Test
	public void analystListAndContentsFileAreMadeOnThePages() throws Exception {
		// initWeb and the admin principal must exist before any LookupListsAction method runs.
		com.ralnoro.finserv.common.ApplicationInitializer.instance().initWeb();
		((com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManagerCFCommonImpl) com.ralnoro.finserv.common.appregistry.AppRegistryFactory
				.getAppRegistry().getBean("authorizationManager")).createPrincipal("admin");
		com.ralnoro.finserv.creditfraud.rules.web.action.LookupListsAction action = new com.ralnoro.finserv.creditfraud.rules.web.action.LookupListsAction();
		org.apache.struts.action.ActionMapping mapping = new org.apache.struts.action.ActionMapping();
		// Each named forward maps to "/" plus its name without redirect; showLookupListContents is
		// a redirect whose path the upload's result is read from.
		for (String forward : new String[] { "lookupListCreate", "lookupListsDetail", "lookupListContents" }) {
			mapping.addForwardConfig(new org.apache.struts.action.ActionForward(forward, "/" + forward, false));
		}
		mapping.addForwardConfig(new org.apache.struts.action.ActionForward("showLookupListContents", "/lookupLists.do?method=showLookupListContents", true));

		// With listType ANALYST, newLookupList puts a "segments" attribute on the request: a map
		// whose values are maps from a field key to a field name.
		org.springframework.mock.web.MockHttpServletRequest page = request("GET", "newLookupList");
		page.setParameter("listType", "ANALYST");
		action.newLookupList(mapping, null, page, null);
		// Every segment is scanned and the key of the field named aqo_acct_num is kept; a later
		// match overwrites an earlier one, and the key stays null when none is found.
		String key = null;
		for (Object fields : ((java.util.Map<?, ?>) page.getAttribute("segments")).values()) {
			for (java.util.Map.Entry<?, ?> field : ((java.util.Map<?, ?>) fields).entrySet()) {
				key = "aqo_acct_num".equals(field.getValue()) ? String.valueOf(field.getKey()) : key;
			}
		}
		String name = "ACCT" + (System.nanoTime() % 100000000L);
		org.springframework.mock.web.MockHttpServletRequest create = request("POST", "createLookupList");
		// The form posts a whole list (contentOrList "list") whose key column is the field key
		// found above, with 0 expire days.
		for (String[] parameter : new String[][] { { "listType", "ANALYST" }, { "contentOrList", "list" }, { "name", name }, { "desc", "accounts" },
				{ "analystKeyColumn", key }, { "analystExpireDays", "0" } }) {
			create.setParameter(parameter[0], parameter[1]);
		}
		action.createLookupList(mapping, null, create, new org.springframework.mock.web.MockHttpServletResponse());
		LookupListService service = (LookupListService) RulesTestSupport.context().getBean("lookupListService");
		LookupListColumn column = service.getLookupLists(name, null, LookupList.LookupListQueryType.ALL, false, null, null).get(0).getColumns().get(0);
		assertEquals(LookupListColumn.LookupListColumnDataType.CHARACTER, column.getDataType());
		// CHARACTER and width 19 are asserted as taken from the account-number field, not set by
		// the form.
		assertEquals(19, column.getByteSize());

		String file = name.toLowerCase() + ".csv";
		org.springframework.mock.web.MockHttpServletRequest upload = request("POST", "uploadNewLookupListContentsFile");
		// A hand-built multipart body with boundary XyZ: one part fileToUpload holding a header
		// line aqo_acct_num and one account number.
		upload.setContentType("multipart/form-data; boundary=XyZ");
		upload.setContent(("--XyZ\r\nContent-Disposition: form-data; name=\"fileToUpload\"; filename=\"" + file + "\"\r\nContent-Type: text/csv\r\n\r\n"
				+ "aqo_acct_num\r\n4000111122223333\r\n--XyZ--\r\n").getBytes("UTF-8"));
		// The forward's path must name the uploaded file in its inds parameter.
		String shown = action.uploadNewLookupListContentsFile(mapping, null, upload, null).getPath();
		assertTrue(shown, shown.contains("inds=" + file));
		assertTrue(new java.io.File(service.getLookupListLocationWeb() + file).isFile());
	}

	/**
	 * Builds a request to /lookupLists.do, passed through WebTestSupport.signedIn, whose method
	 * parameter names the action method to dispatch to.
	 */
	private static org.springframework.mock.web.MockHttpServletRequest request(String method, String action) {
		org.springframework.mock.web.MockHttpServletRequest request = com.ralnoro.finserv.creditfraud.webapp.web.WebTestSupport
				.signedIn(new org.springframework.mock.web.MockHttpServletRequest(method, "/lookupLists.do"));
		request.setParameter("method", action);
		return request;
	}
}
