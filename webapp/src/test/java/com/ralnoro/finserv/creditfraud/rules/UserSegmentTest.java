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
 * User variables and segments (job R7): the segments of the tenant are listed with their prefix
 * characters, and one is read back by id.
 */
public class UserSegmentTest {

	@Test
	public void tenantSegmentsAreListedAndReadBackById() throws Exception {
		RulesService rules = (RulesService) RulesTestSupport.context().getBean("rulesService");

		List<UserSegment> segments = rules.getSegmentsForTenants(Arrays.asList(RulesTestSupport.globalNode()), "V");
		assertTrue(segments.size() >= 2);
		UserSegment account = null;
		for (UserSegment segment : segments) {
			if ("UV1".equals(segment.getSegmentAcronym())) {
				account = segment;
			}
		}
		assertEquals("a", account.getSegmentPrefixChar());

		UserSegment byId = rules.getSegment(account.getSegmentId(), "V");
		assertEquals("Account variables", byId.getSegmentDesc());
	}

	@Test
	public void variableDeletedFromItsSegmentIsNoLongerListed() throws Exception {
		RulesService rules = (RulesService) RulesTestSupport.context().getBean("rulesService");
		// the variables list's "New variable" (variables.do?method=addVariable): a variable with a generated name
		String name = ((com.ralnoro.finserv.creditfraud.rules.domain.UserVariable) rules.addVariable("UV1", Integer.valueOf(0), "V", java.util.Locale.US)).getFieldName();

		// the variables list's delete: the ids and update numbers of the ticked variables
		com.ralnoro.finserv.creditfraud.rules.domain.UserVariable added = null;
		for (Object each : rules.getVariables("V", "all", "UV1", Integer.valueOf(0), "segment", null, null)) {
			if (name.equals(((com.ralnoro.finserv.creditfraud.rules.domain.UserVariable) each).getFieldName())) {
				added = (com.ralnoro.finserv.creditfraud.rules.domain.UserVariable) each;
			}
		}
		assertTrue("variable listed in its segment", added != null);
		rules.deleteVariables(new Integer[] { added.getSegmentFieldId() }, new Integer[] { added.getLstUpdtNbr() }, new String[] { name },
				RulesTestSupport.workingBusinessUnit(), "V");

		for (Object each : rules.getVariables("V", "all", "UV1", Integer.valueOf(0), "segment", null, null)) {
			assertFalse("deleted variable listed", name.equals(((com.ralnoro.finserv.creditfraud.rules.domain.UserVariable) each).getFieldName()));
		}
	}

	/** A new segment (variables.do?method=newSegment) opens on the V## template with the prefix characters still free. */
	@Test
	public void newSegmentOpensOnTheTemplate() throws Exception {
		com.ralnoro.finserv.common.ApplicationInitializer.instance().initWeb();
		((com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManagerCFCommonImpl) com.ralnoro.finserv.common.appregistry.AppRegistryFactory
				.getAppRegistry().getBean("authorizationManager")).createPrincipal("admin");
		org.springframework.mock.web.MockHttpServletRequest form = segmentRequest("GET", "newSegment");
		String forward = new com.ralnoro.finserv.creditfraud.rules.web.action.VariablesAction().newSegment(mapping(), null, form, null).getPath();
		assertEquals("/segmentUpdate", forward);
		assertTrue(((UserSegment) form.getAttribute("segmentInfo")).isSegmentTemplate());
		List<?> prefixes = (List<?>) form.getAttribute("availableSegmentPrefixChars");
		assertTrue(prefixes.toString(), prefixes.contains("b"));
	}

	private static org.springframework.mock.web.MockHttpServletRequest segmentRequest(String method, String action) {
		org.springframework.mock.web.MockHttpServletRequest request = com.ralnoro.finserv.creditfraud.webapp.web.WebTestSupport
				.signedIn(new org.springframework.mock.web.MockHttpServletRequest(method, "/variables.do"));
		request.setParameter("method", action);
		request.setParameter("definer", "V");
		request.setParameter("segmorgid", "0");
		return request;
	}

	private static org.apache.struts.action.ActionMapping mapping() {
		org.apache.struts.action.ActionMapping mapping = new org.apache.struts.action.ActionMapping();
		for (String forward : new String[] { "segmentUpdate", "variablesDetail", "listVariables", "segmentsDetail" }) {
			mapping.addForwardConfig(new org.apache.struts.action.ActionForward(forward, "/" + forward, false));
		}
		return mapping;
	}
}
