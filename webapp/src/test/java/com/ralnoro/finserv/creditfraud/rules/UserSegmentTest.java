package com.ralnoro.finserv.creditfraud.rules;

import static org.junit.Assert.assertEquals;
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
}
