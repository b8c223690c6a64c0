/*
 * Tests the incremental loader's reference tables against the application context that
 * FcmTestSupport provides. In the first test, block code rows are added, edited and deleted
 * through IncrementalLoaderService.save, and a mode string on each row picks the operation. Each
 * check re-reads the rows through the private find helper rather than trusting the object in hand.
 * The second test writes country rows with the service and reads them back through
 * ReportingService and plain SQL. The third test drives IncrementalLoaderAction with mock
 * requests, from the tree to the table contents to a saved enumeration value.
 */
package com.ralnoro.finserv.creditfraud.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ralnoro.finserv.creditfraud.fcm.service.IncrementalLoaderService;
import com.ralnoro.finserv.creditfraud.fcm.service.ReportingService;
import com.ralnoro.finserv.creditfraud.fcm.sysmgmt.BlockCode;
import com.ralnoro.finserv.creditfraud.fcm.sysmgmt.CodeDescription;
import com.ralnoro.finserv.creditfraud.fcm.sysmgmt.Column;
import com.ralnoro.finserv.creditfraud.fcm.sysmgmt.IncrementalLoaderModel;
import com.ralnoro.finserv.creditfraud.fcm.sysmgmt.LOVEntry;
import com.ralnoro.finserv.creditfraud.fcm.sysmgmt.Table;
import com.ralnoro.finserv.creditfraud.fcm.web.action.IncrementalLoaderAction;
import com.ralnoro.finserv.creditfraud.fcm.web.form.IncrementalLoaderForm;
import com.ralnoro.finserv.creditfraud.webapp.web.WebTestSupport;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Reference tables: the block code table's columns are described, and a code is added, edited and deleted;
 * a country is kept with its three codes; the enumerations are listed; countries and enumerations open from the loader tree.
 */
public class IncrementalLoaderServiceTest {

	@Test
	public void blockCodeTableIsMaintained() throws Exception {
		// The loader service is looked up under the bean name "updaterService", so the test
		// depends on that wiring name and not on the class name.
		IncrementalLoaderService service = (IncrementalLoaderService) FcmTestSupport.context().getBean("updaterService");
		// Table id 1 is the one whose columns the assertions below describe; get() throws if no
		// definition carries that id.
		Table table = service.getTableDefinitions().stream().filter(t -> t.getId() == 1).findFirst().get();
		IncrementalLoaderModel model = new IncrementalLoaderModel();
		// The column list is built from two sources: the table's columns, looked up by table name,
		// and its column metadata, looked up by the id turned into a string.
		List<Column> columns = model.getTableColumns(model.getColumns(table.getName(), service),
				model.getColumnMetadata(String.valueOf(table.getId()), service));
		assertEquals(3, columns.size());
		assertTrue(columns.get(0).isRequired());
		// The first column is required and at most 8 characters long, which is why the generated
		// code below is kept to eight digits.
		assertEquals(8, columns.get(0).getMaxlength());

		// Taking nanoTime modulo 10^8 leaves at most eight digits, for example 1234567890123 %
		// 100000000 = 67890123, so each run uses a fresh code that still fits the column.
		String code = Long.toString(System.nanoTime() % 100000000L);
		BlockCode block = new BlockCode();
		block.setBlockCode(code);
		block.setBlockLabel("Lost card");
		block.setMode("Add");
		// The mode set on the row, here "Add", tells save whether to insert, update or delete.
		service.save(Collections.singletonList(block), table);

		// The row is read back so that later saves work on what the database returned, not on the
		// object that was built here.
		BlockCode stored = find(service, code);
		stored.setBlockLabel("Stolen card");
		stored.setMode("Edit");
		service.save(Collections.singletonList(stored), table);
		assertEquals("Stolen card", find(service, code).getBlockLabel());

		// This delete reuses the row as it was read before the edit, so it carries stale values.
		stored.setMode("Delete");
		service.save(Collections.singletonList(stored), table);
		// The stale delete is expected to leave the row in place, so find must still return it.
		assertNotNull("a row changed since it was read is not deleted", find(service, code));

		// A fresh read carries the current values, and a delete built on it removes the row.
		BlockCode current = find(service, code);
		current.setMode("Delete");
		service.save(Collections.singletonList(current), table);
		assertNull(find(service, code));
	}

	@Test
	public void countryKeepsItsThreeCodes() throws Exception {
		IncrementalLoaderService service = (IncrementalLoaderService) FcmTestSupport.context().getBean("updaterService");
		ReportingService reports = (ReportingService) FcmTestSupport.context().getBean("reportingService");
		JdbcTemplate jdbc = new JdbcTemplate((DataSource) FcmTestSupport.context().getBean("dataSource"));
		// The same eight-digit scheme gives the country a numeric code unique to this run, and the
		// code also keys the report lookups below.
		String code = Long.toString(System.nanoTime() % 100000000L);
		Table table = new Table();
		// For country rows only the label is set on the Table, so the service picks its handling
		// from the label "country_code".
		table.setLabel("country_code");
		LOVEntry country = new LOVEntry();
		country.setNumericCode(code);
		country.setTwoByteCode("X" + code);
		country.setThreeByteCode("XX" + code);
		country.setLovDesc("Atlantis " + code);
		country.setMode("Add");
		service.save(Collections.singletonList(country), table);
		assertEquals("Atlantis " + code, ((Map<?, ?>) reports.getCountryCodeList(code).get(0)).get("lovDesc"));

		// The Edit carries the description the rows were saved with next to the new one, so the
		// service is given the old value as well as the new.
		country.setPrevLovDesc("Atlantis " + code);
		country.setLovDesc("New Atlantis " + code);
		country.setMode("Edit");
		service.save(Collections.singletonList(country), table);
		assertEquals("New Atlantis " + code, ((Map<?, ?>) reports.getCountryCodeList(code).get(0)).get("lovDesc"));
		// The rename must also reach the three-byte code's row in FCM_LOV, which is found by type
		// 'iso3166_3byte' and the new description and must still hold "XX" + code.
		assertEquals("XX" + code, jdbc.queryForObject("SELECT LOV_CODE FROM FCM_LOV WHERE LOV_TYPE = 'iso3166_3byte' AND LOV_DESC = ?",
				String.class, "New Atlantis " + code));
		// The enumeration types listed by the service are expected to include SMH_ACCT_TYPE, which
		// the third test opens and extends.
		assertTrue(service.getEnumTypes().contains("SMH_ACCT_TYPE"));
	}

	/** The loader tree (incrementalLoader.do) offers the countries and the enumerations; both open with their rows, and a value added on the enumeration page is listed. */
	@Test
	@SuppressWarnings("unchecked")
	public void countriesAndEnumerationsOpenFromTheTree() throws Exception {
		// The action reaches its services through the application registry and checks the current
		// principal, so the web layer is initialised and an "admin" principal created first.
		com.ralnoro.finserv.common.ApplicationInitializer.instance().initWeb();
		((com.ralnoro.finserv.common.security.authorization.AuthorizationManager) com.ralnoro.finserv.common.appregistry.AppRegistryFactory
				.getAppRegistry().getBean("authorizationManager")).createPrincipal("admin");
		// The mapping is built by hand with the two forward names the action looks up; without
		// them, finding the forward would fail.
		ActionMapping mapping = new ActionMapping();
		mapping.addForwardConfig(new ActionForward("treeView", "/fcm/incrementalLoader/treeView.jsp", false));
		mapping.addForwardConfig(new ActionForward("viewTableContents", "/fcm/incrementalLoader/viewTableContents.jsp", false));
		IncrementalLoaderAction action = new IncrementalLoaderAction();
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/incrementalLoader.do");
		// The tree view leaves its table list in the request attribute "updater_tables" rather
		// than on the form.
		action.viewLoaderTree(mapping, new IncrementalLoaderForm(), req, new MockHttpServletResponse());
		List<Table> tables = (List<Table>) req.getAttribute("updater_tables");
		// In the tree, the countries appear under id 2 with their label, and the enumerations
		// under id 3 with the table name FCM_ENUM.
		assertTrue(tables.stream().anyMatch(t -> t.getId() == 2 && "country_code".equals(t.getLabel())));
		assertTrue(tables.stream().anyMatch(t -> t.getId() == 3 && "FCM_ENUM".equals(t.getName())));

		IncrementalLoaderForm form = new IncrementalLoaderForm();
		req = new MockHttpServletRequest("GET", "/incrementalLoader.do");
		// The parameters id and label select which table's contents viewTableContents loads into
		// the form.
		req.setParameter("id", "2");
		req.setParameter("label", "country_code");
		action.viewTableContents(mapping, form, req, new MockHttpServletResponse());
		// The grid is expected to hold the country rows as LOVEntry objects, including numeric
		// code 840 with its description.
		assertTrue(((List<LOVEntry>) form.getGridContents()).stream().anyMatch(c -> "840".equals(c.getNumericCode()) && "United States".equals(c.getLovDesc())));

		req = new MockHttpServletRequest("GET", "/incrementalLoader.do");
		req.setParameter("id", "3");
		req.setParameter("label", "FCM_ENUM");
		// For the enumeration table, the extra parameter "code" names which enumeration type to
		// open.
		req.setParameter("code", "SMH_ACCT_TYPE");
		action.viewTableContents(mapping, new IncrementalLoaderForm(), req, new MockHttpServletResponse());
		// The "P" prefix plus up to six digits makes a segment code unique to this run.
		String code = "P" + System.nanoTime() % 1000000L;
		// The save is a POST from a signed-in request, unlike the GET views above, and it names
		// the grid through "gridId" rather than "id".
		req = WebTestSupport.signedIn(new MockHttpServletRequest("POST", "/incrementalLoader.do"));
		req.setParameter("gridId", "3");
		req.setParameter("label", "FCM_ENUM");
		req.setParameter("code", "SMH_ACCT_TYPE");
		req.setParameter("Mode", "Add");
		// An empty ENUM_ID goes with Mode "Add", so the enumeration row is new and has no id yet.
		req.setParameter("ENUM_ID", "");
		req.setParameter("ENUM_SEGMENT_VARIABLE", "SMH_ACCT_TYPE");
		req.setParameter("ENUM_SEGMENT_CODE", code);
		req.setParameter("ENUM_SEGMENT_DESC", "Prepaid card");
		req.setParameter("ENUM_LOCALE_SELECT", "en_US");
		req.setParameter("ENUM_PARENT_VARIABLE", "");
		req.setParameter("ENUM_PARENT_CODE", "");
		form = new IncrementalLoaderForm();
		// After saving, the action refills the form's grid, so the new value can be checked on the
		// form without another view call.
		action.saveContents(mapping, form, req, new MockHttpServletResponse());
		assertTrue(((List<CodeDescription>) form.getGridContents()).stream().anyMatch(e -> code.equals(e.getEnumSegmentCode()) && "Prepaid card".equals(e.getEnumSegmentDesc())));
	}

	/**
	 * Lists every block code row through the "getBlockCodeData" query with no parameters and
	 * returns the one whose code matches, or null when none does.
	 */
	private static BlockCode find(IncrementalLoaderService service, String code) throws Exception {
		for (Object row : service.getLoaderTransactionFields("getBlockCodeData", new HashMap<String, String>())) {
			if (code.equals(((BlockCode) row).getBlockCode())) {
				return (BlockCode) row;
			}
		}
		// Null here is what the final assertion of the first test relies on to show the delete
		// took effect.
		return null;
	}
}
