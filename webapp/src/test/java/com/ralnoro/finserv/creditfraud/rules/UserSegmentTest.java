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
		assertEquals("A", account.getSegmentPrefixChar());

		UserSegment byId = rules.getSegment(account.getSegmentId(), "V");
		assertEquals("Account variables", byId.getSegmentDesc());
	}

	@Test
	public void variableAddedToASegmentIsListedInIt() throws Exception {
		RulesService rules = (RulesService) RulesTestSupport.context().getBean("rulesService");
		UserSegment account = null;
		for (Object segment : rules.getSegmentsForTenants(Arrays.asList(RulesTestSupport.globalNode()), "V")) {
			if ("UV1".equals(((UserSegment) segment).getSegmentAcronym())) {
				account = (UserSegment) segment;
			}
		}
		com.ralnoro.finserv.creditfraud.rules.domain.UserVariable variable = new com.ralnoro.finserv.creditfraud.rules.domain.UserVariable();
		String name = "A" + (System.nanoTime() % 10000000L);
		variable.setFieldName(name);
		variable.setFieldBusinessName("Count " + name);
		variable.setDesc("transactions counted");
		variable.setVariableType("Numeric");
		variable.setFieldLength(8);
		rules.addVariable(account, variable, java.util.Locale.US);

		boolean listed = false;
		for (Object each : rules.getVariables("V", "all", "UV1", Integer.valueOf(0), "segment", null, null)) {
			listed |= name.equals(((com.ralnoro.finserv.creditfraud.rules.domain.UserVariable) each).getFieldName());
		}
		assertTrue("variable listed in its segment", listed);
	}
	@Test
	public void variableDeletedFromItsSegmentIsNoLongerListed() throws Exception {
		RulesService rules = (RulesService) RulesTestSupport.context().getBean("rulesService");
		UserSegment account = null;
		for (Object segment : rules.getSegmentsForTenants(Arrays.asList(RulesTestSupport.globalNode()), "V")) {
			if ("UV1".equals(((UserSegment) segment).getSegmentAcronym())) {
				account = (UserSegment) segment;
			}
		}
		com.ralnoro.finserv.creditfraud.rules.domain.UserVariable variable = new com.ralnoro.finserv.creditfraud.rules.domain.UserVariable();
		String name = "D" + (System.nanoTime() % 10000000L);
		variable.setFieldName(name);
		variable.setFieldBusinessName("Delete " + name);
		variable.setDesc("to be deleted");
		variable.setVariableType("Numeric");
		variable.setFieldLength(8);
		rules.addVariable(account, variable, java.util.Locale.US);

		// the variables list's delete: the ids and update numbers of the ticked variables
		com.ralnoro.finserv.creditfraud.rules.domain.UserVariable added = null;
		for (Object each : rules.getVariables("V", "all", "UV1", Integer.valueOf(0), "segment", null, null)) {
			if (name.equals(((com.ralnoro.finserv.creditfraud.rules.domain.UserVariable) each).getFieldName())) {
				added = (com.ralnoro.finserv.creditfraud.rules.domain.UserVariable) each;
			}
		}
		rules.deleteVariables(new Integer[] { added.getSegmentFieldId() }, new Integer[] { added.getLstUpdtNbr() }, new String[] { name },
				RulesTestSupport.workingBusinessUnit(), "V");

		for (Object each : rules.getVariables("V", "all", "UV1", Integer.valueOf(0), "segment", null, null)) {
			assertFalse("deleted variable listed", name.equals(((com.ralnoro.finserv.creditfraud.rules.domain.UserVariable) each).getFieldName()));
		}
	}
}
