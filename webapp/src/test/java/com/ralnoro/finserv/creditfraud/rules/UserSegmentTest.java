/*
 * Covers user variables and segments of definer "V" through two paths: RulesService on the shared
 * test context, and VariablesAction screen methods called directly with mock requests after web
 * initialisation and an admin principal. segmentRequest builds a signed-in request to
 * /variables.do carrying the method, definer V and segmorgid 1; tests override segmorgid when they
 * need it empty. mapping maps each forward name to "/" plus that name, so a test can tell which
 * view was chosen by comparing paths. listedVariable finds a variable by name in segment UV1's
 * list. saveRequest reproduces the hidden fields of the segment page's save form, including the
 * update number.
 */
package com.ralnoro.finserv.creditfraud.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnoro.finserv.creditfraud.rules.domain.UserSegment;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * User variables and segments: the segments of the tenant are listed with their prefix
 * characters, and one is read back by id.
 */
public class UserSegmentTest {

	@Test
	public void tenantSegmentsAreListedAndReadBackById() throws Exception {
		RulesService rules = (RulesService) RulesTestSupport.context().getBean("rulesService");

		// The listing covers only the global root node with definer "V"; at least two segments are
		// expected there.
		List<UserSegment> segments = rules.getSegmentsForTenants(Arrays.asList(RulesTestSupport.globalNode()), "V");
		assertTrue(segments.size() >= 2);
		UserSegment account = null;
		for (UserSegment segment : segments) {
			// The loop keeps the last segment whose acronym is UV1, if there is one.
			if ("UV1".equals(segment.getSegmentAcronym())) {
				account = segment;
			}
		}
		assertEquals("a", account.getSegmentPrefixChar());

		// Reading the segment back by its id with the same definer must return the same segment,
		// checked through its description.
		UserSegment byId = rules.getSegment(account.getSegmentId(), "V");
		assertEquals("Account variables", byId.getSegmentDesc());
	}

	@Test
	public void variableDeletedFromItsSegmentIsNoLongerListed() throws Exception {
		RulesService rules = (RulesService) RulesTestSupport.context().getBean("rulesService");
		// the variables list's "New variable" (variables.do?method=addVariable): a variable with a generated name
		String name = ((com.ralnoro.finserv.creditfraud.rules.domain.UserVariable) rules.addVariable("UV1", Integer.valueOf(1), "V", java.util.Locale.US)).getFieldName();

		// the variables list's delete: the ids and update numbers of the ticked variables
		com.ralnoro.finserv.creditfraud.rules.domain.UserVariable added = listedVariable(rules, name);
		assertTrue("variable listed in its segment", added != null);
		// The three arrays are parallel: index 0 of ids, update numbers and names describes the
		// same variable.
		rules.deleteVariables(new Integer[] { added.getSegmentFieldId() }, new Integer[] { added.getLstUpdtNbr() }, new String[] { name },
				RulesTestSupport.workingBusinessUnit(), "V");

		// These arguments match listedVariable's, so the check reads the same UV1 list the
		// variable was found in.
		for (Object each : rules.getVariables("V", "all", "UV1", Integer.valueOf(1), "segment", null, null)) {
			assertFalse("deleted variable listed", name.equals(((com.ralnoro.finserv.creditfraud.rules.domain.UserVariable) each).getFieldName()));
		}

		// a page still showing the deleted variable saves it: refused as changed meanwhile
		try {
			// added still holds the update number it had before the delete, so the save must throw
			// OptimisticLockException. Any other exception fails the test, and a normal return
			// reaches fail.
			rules.saveVariable(added, "1", "V", java.util.Locale.US);
			org.junit.Assert.fail("deleted variable saved");
		} catch (com.ralnoro.finserv.common.service.OptimisticLockException expected) {
		}
	}

	/**
	 * A new segment (variables.do?method=newSegment) opens on the V## template with the prefix characters still free
	 * and the message fields that may key it; saved with a key field as the page posts it, it is a segment of its
	 * own, changed and then deleted from its page.
	 */
	@Test
	public void newSegmentIsCreatedChangedAndDeletedFromTheScreen() throws Exception {
		com.ralnoro.finserv.common.ApplicationInitializer.instance().initWeb();
		((com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManagerCFCommonImpl) com.ralnoro.finserv.common.appregistry.AppRegistryFactory
				.getAppRegistry().getBean("authorizationManager")).createPrincipal("admin");
		com.ralnoro.finserv.creditfraud.rules.web.action.VariablesAction action = new com.ralnoro.finserv.creditfraud.rules.web.action.VariablesAction();
		org.springframework.mock.web.MockHttpServletRequest page = segmentRequest("GET", "newSegment");
		// newSegment is called with a null form and response. On its segmentUpdate forward it
		// leaves the template, the free prefix characters, the key fields and the business units
		// on the request.
		assertEquals("/segmentUpdate", action.newSegment(mapping(), null, page, null).getPath());
		UserSegment template = (UserSegment) page.getAttribute("segmentInfo");
		assertTrue(template.isSegmentTemplate());
		List<?> prefixes = (List<?>) page.getAttribute("availableSegmentPrefixChars");
		assertTrue(prefixes.toString(), prefixes.contains("b"));
		String key = null;
		for (Object field : (List<?>) page.getAttribute("keyFields")) {
			if (((org.apache.struts.util.LabelValueBean) field).getLabel().startsWith("AQO_ACCT_NUM:")) {
				key = ((org.apache.struts.util.LabelValueBean) field).getValue();
			}
		}
		assertTrue("account number offered as key field", key != null);
		// The first legal business unit's id is posted, as the page would post its first choice.
		String buId = String.valueOf(((List<com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem>) page.getAttribute("legalBusinessUnits")).get(0).getBuId());

		// The template's own id, update number and audit fields fill the hidden fields. The first
		// free prefix character is chosen, and nanoTime keeps the description unique.
		org.springframework.mock.web.MockHttpServletRequest saved = saveRequest(template, "Cards " + System.nanoTime(), (String) prefixes.get(0), key, buId);
		assertEquals("/variablesDetail", action.saveSegment(mapping(), null, saved, null).getPath());
		UserSegment created = (UserSegment) saved.getAttribute("segmentInfo");
		// The saved segment must get an acronym of V followed by digits, for example V12, instead
		// of the template's.
		assertTrue(created.getSegmentAcronym(), created.getSegmentAcronym().matches("V[0-9]+"));
		// The single posted key field id comes back as a one-element list of Integer.
		assertEquals(java.util.Collections.singletonList(Integer.valueOf(key)), created.getSegmentKeyFieldIds());

		// "New variable" on the segment's variables page, then the variable opened from its page: it carries the
		// components of its key field's segment (the card component AUTH)
		org.springframework.mock.web.MockHttpServletRequest add = segmentRequest("POST", "addVariable");
		add.setParameter("segment", created.getSegmentAcronym());
		// The segment parameter points addVariable at the new segment, not at the request's other
		// defaults.
		assertEquals("/variableUpdate", action.addVariable(mapping(), null, add, null).getPath());
		org.springframework.mock.web.MockHttpServletRequest view = segmentRequest("GET", "viewVariable");
		view.setParameter("segment", created.getSegmentAcronym());
		view.setParameter("depth", "segment");
		// The id comes from the variableInfo that addVariable left on its request.
		view.setParameter("variableId", String.valueOf(((com.ralnoro.finserv.creditfraud.rules.domain.UserVariable) add.getAttribute("variableInfo")).getSegmentFieldId()));
		assertEquals("/variableDetail", action.viewVariable(mapping(), null, view, null).getPath());
		List<?> components = ((com.ralnoro.finserv.creditfraud.rules.domain.UserVariable) view.getAttribute("variableInfo")).getComponents();
		// The first component of the opened variable must be AUTH, the card component of the key
		// field's segment.
		assertEquals("AUTH", ((com.ralnoro.finserv.creditfraud.rules.domain.Component) components.get(0)).getComponentValue());
		com.ralnoro.finserv.creditfraud.rules.domain.UserVariable variable = (com.ralnoro.finserv.creditfraud.rules.domain.UserVariable) view.getAttribute("variableInfo");
		RulesService service = (RulesService) RulesTestSupport.context().getBean("rulesService");
		// The added variable is removed through the service again, so the segment no longer holds
		// it when it is changed and deleted.
		service.deleteVariables(new Integer[] { variable.getSegmentFieldId() }, new Integer[] { variable.getLstUpdtNbr() },
				new String[] { variable.getFieldName() }, RulesTestSupport.workingBusinessUnit(), "V");
		// The segment is read again, so the next save posts its current update number and audit
		// fields.
		created = service.getSegment(created.getSegmentId(), "V");

		// The same prefix character and key field are posted again; only the description changes.
		org.springframework.mock.web.MockHttpServletRequest changed = saveRequest(created, "Changed", created.getSegmentPrefixChar(), key, buId);
		assertEquals("/variablesDetail", action.saveSegment(mapping(), null, changed, null).getPath());
		assertEquals("Changed", ((UserSegment) changed.getAttribute("segmentInfo")).getSegmentDesc());

		// The segment returned by this save supplies the update number that the delete must
		// present.
		UserSegment current = (UserSegment) changed.getAttribute("segmentInfo");
		org.springframework.mock.web.MockHttpServletRequest delete = segmentRequest("POST", "deleteSegment");
		delete.setParameter("segmentId", String.valueOf(current.getSegmentId()));
		delete.setParameter("segmentUpNbr", String.valueOf(current.getLstUpdtNbr()));
		delete.setParameter("segment", current.getSegmentAcronym());
		delete.setParameter("depth", "segment");
		String deleted = action.deleteSegment(mapping(), null, delete, null).getPath();
		// A successful delete is recognised by deletedSegment in the returned path.
		assertTrue(deleted, deleted.contains("deletedSegment"));
		RulesService rules = (RulesService) RulesTestSupport.context().getBean("rulesService");
		for (Object segment : rules.getSegmentsForTenants(Arrays.asList(RulesTestSupport.globalNode()), "V")) {
			assertFalse("deleted segment listed", ((UserSegment) segment).getSegmentId() == current.getSegmentId());
		}
	}

	/** A variables list reached without a multi-org id posts segmorgid empty: a variable deleted there is gone and the list is shown again. */
	@Test
	public void variableDeletedFromAListWithoutMultiOrgIdIsNoLongerListed() throws Exception {
		com.ralnoro.finserv.common.ApplicationInitializer.instance().initWeb();
		((com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManagerCFCommonImpl) com.ralnoro.finserv.common.appregistry.AppRegistryFactory
				.getAppRegistry().getBean("authorizationManager")).createPrincipal("admin");
		RulesService rules = (RulesService) RulesTestSupport.context().getBean("rulesService");
		String name = ((com.ralnoro.finserv.creditfraud.rules.domain.UserVariable) rules.addVariable("UV1", Integer.valueOf(1), "V", java.util.Locale.US)).getFieldName();
		com.ralnoro.finserv.creditfraud.rules.domain.UserVariable added = listedVariable(rules, name);

		org.springframework.mock.web.MockHttpServletRequest delete = segmentRequest("POST", "deleteVariables");
		// An empty segmorgid replaces the default "1" that segmentRequest sets.
		delete.setParameter("segmorgid", "");
		delete.setParameter("segment", "UV1");
		delete.setParameter("depth", "segment");
		// idList, nbrList and nameList each carry one value, matching the parallel arrays that the
		// service delete takes.
		delete.setParameter("idList", String.valueOf(added.getSegmentFieldId()));
		delete.setParameter("nbrList", String.valueOf(added.getLstUpdtNbr()));
		delete.setParameter("nameList", name);
		assertEquals("/variablesDetail", new com.ralnoro.finserv.creditfraud.rules.web.action.VariablesAction().deleteVariables(mapping(), null, delete, null).getPath());
		// The variables attribute is the list the action shows again after deleting, and it must
		// not contain the deleted name.
		for (Object each : (List<?>) delete.getAttribute("variables")) {
			assertFalse("deleted variable listed", name.equals(((com.ralnoro.finserv.creditfraud.rules.domain.UserVariable) each).getFieldName()));
		}
	}

	/** The "Edit segment" link of a list reached without a multi-org id (segmorgid empty) opens the segment with the business units to save it under. */
	@Test
	public void segmentOpenedForEditWithoutMultiOrgIdOffersBusinessUnits() throws Exception {
		com.ralnoro.finserv.common.ApplicationInitializer.instance().initWeb();
		((com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManagerCFCommonImpl) com.ralnoro.finserv.common.appregistry.AppRegistryFactory
				.getAppRegistry().getBean("authorizationManager")).createPrincipal("admin");
		org.springframework.mock.web.MockHttpServletRequest edit = segmentRequest("GET", "editSegment");
		// segmorgid is emptied as on a list reached without a multi-org id, and the segment is
		// named by its acronym.
		edit.setParameter("segmorgid", "");
		edit.setParameter("segmentName", "UV1");
		assertEquals("/segmentUpdate", new com.ralnoro.finserv.creditfraud.rules.web.action.VariablesAction().editSegment(mapping(), null, edit, null).getPath());
		assertEquals("UV1", ((UserSegment) edit.getAttribute("segmentInfo")).getSegmentAcronym());
		// Even without a multi-org id, the page must offer at least one business unit to save
		// under.
		assertFalse(((List<?>) edit.getAttribute("legalBusinessUnits")).isEmpty());
	}

	/** The variable of the given name as segment UV1's variables list shows it, or null. */
	private static com.ralnoro.finserv.creditfraud.rules.domain.UserVariable listedVariable(RulesService rules, String name) throws Exception {
		// If several variables carry the name the last one wins, and the result stays null when
		// none does.
		com.ralnoro.finserv.creditfraud.rules.domain.UserVariable listed = null;
		for (Object each : rules.getVariables("V", "all", "UV1", Integer.valueOf(1), "segment", null, null)) {
			if (name.equals(((com.ralnoro.finserv.creditfraud.rules.domain.UserVariable) each).getFieldName())) {
				listed = (com.ralnoro.finserv.creditfraud.rules.domain.UserVariable) each;
			}
		}
		return listed;
	}

	/** The segment page's save form (segmentUpdate.jsp) with the segment's hidden fields. */
	private static org.springframework.mock.web.MockHttpServletRequest saveRequest(UserSegment segment, String desc, String prefix, String keys, String buId) {
		org.springframework.mock.web.MockHttpServletRequest request = segmentRequest("POST", "saveSegment");
		request.setParameter("depth", "segment");
		request.setParameter("segmentId", String.valueOf(segment.getSegmentId()));
		request.setParameter("segmentUpNbr", String.valueOf(segment.getLstUpdtNbr()));
		request.setParameter("createUser", segment.getCreateUser());
		request.setParameter("lstUpdtUser", segment.getLstUpdtUser());
		// The timestamps are posted as UTC milliseconds written as decimal strings.
		request.setParameter("createTimestamp", String.valueOf(segment.getCreateTimestampUtcMillis()));
		request.setParameter("lstUpdtTimestamp", String.valueOf(segment.getLstUpdtTimestampUtcMillis()));
		request.setParameter("segment", segment.getSegmentAcronym());
		request.setParameter("segmentDesc", desc);
		request.setParameter("segmentPrefixChar", prefix);
		request.setParameter("segmentKeyFieldIds", keys);
		request.setParameter("segmentBusinessUnitId", buId);
		return request;
	}

	/**
	 * The request is wrapped by WebTestSupport.signedIn. segmorgid defaults to "1", the id of the
	 * global root node from RulesTestSupport.globalNode.
	 */
	private static org.springframework.mock.web.MockHttpServletRequest segmentRequest(String method, String action) {
		org.springframework.mock.web.MockHttpServletRequest request = com.ralnoro.finserv.creditfraud.webapp.web.WebTestSupport
				.signedIn(new org.springframework.mock.web.MockHttpServletRequest(method, "/variables.do"));
		request.setParameter("method", action);
		request.setParameter("definer", "V");
		request.setParameter("segmorgid", "1");
		return request;
	}

	/**
	 * Each forward is non-redirecting with path "/" plus its name; for example, variablesDetail
	 * maps to /variablesDetail.
	 */
	private static org.apache.struts.action.ActionMapping mapping() {
		org.apache.struts.action.ActionMapping mapping = new org.apache.struts.action.ActionMapping();
		for (String forward : new String[] { "segmentUpdate", "variablesDetail", "listVariables", "segmentsDetail", "variableUpdate", "variableDetail" }) {
			mapping.addForwardConfig(new org.apache.struts.action.ActionForward(forward, "/" + forward, false));
		}
		return mapping;
	}

	/** A variable changed on its page to a 12-byte character field takes two 8-byte places: no other variable of the segment, nor the next new one, overlaps it. */
	@Test
	public void twelveByteCharacterVariableIsOverlappedByNoOther() throws Exception {
		RulesService rules = (RulesService) RulesTestSupport.context().getBean("rulesService");
		com.ralnoro.finserv.creditfraud.rules.domain.UserVariable text = listedVariable(rules,
				((com.ralnoro.finserv.creditfraud.rules.domain.UserVariable) rules.addVariable("UV1", Integer.valueOf(1), "V", java.util.Locale.US)).getFieldName());
		// The variable is turned into a 12-byte Character field and saved. Another variable is
		// then added, so the overlap check also covers one placed after the change.
		text.setVariableType("Character");
		text.setFieldLength(12);
		rules.saveVariable(text, "1", "V", java.util.Locale.US);
		rules.addVariable("UV1", Integer.valueOf(1), "V", java.util.Locale.US);
		// The start position is read from the saved object and used as the lower bound of the
		// 12-byte range.
		int start = text.getFieldStartingPos().intValue();
		for (Object each : rules.getVariables("V", "all", "UV1", Integer.valueOf(1), "segment", null, null)) {
			com.ralnoro.finserv.creditfraud.rules.domain.UserVariable other = (com.ralnoro.finserv.creditfraud.rules.domain.UserVariable) each;
			if (other.getSegmentFieldId() != text.getSegmentFieldId()) {
				int from = other.getFieldStartingPos().intValue();
				// Two ranges are apart when the other one ends at or before start, or begins at or
				// after start + 12. Example with start 16: a variable at 8 of length 8 ends at 16
				// and passes, one at 28 passes, and one at 24 fails.
				assertTrue(other.getFieldName() + " overlaps " + start, from + other.getFieldLength() <= start || from >= start + 12);
			}
		}
	}

	/** A segment deleted meanwhile, deleted again from a page still showing it: the list says it cannot be deleted. */
	@Test
	public void segmentDeletedMeanwhileIsReportedNotDeletable() throws Exception {
		com.ralnoro.finserv.common.ApplicationInitializer.instance().initWeb();
		((com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManagerCFCommonImpl) com.ralnoro.finserv.common.appregistry.AppRegistryFactory
				.getAppRegistry().getBean("authorizationManager")).createPrincipal("admin");
		org.springframework.mock.web.MockHttpServletRequest delete = segmentRequest("POST", "deleteSegment");
		// The id, update number 0 and acronym V98 describe a segment this test never creates.
		// Deleting it must send back a path containing cannotDeleteUserSegment.
		delete.setParameter("segmentId", "987654");
		delete.setParameter("segmentUpNbr", "0");
		delete.setParameter("segment", "V98");
		delete.setParameter("depth", "segment");
		String path = new com.ralnoro.finserv.creditfraud.rules.web.action.VariablesAction().deleteSegment(mapping(), null, delete, null).getPath();
		assertTrue(path, path.contains("cannotDeleteUserSegment"));
	}
}
