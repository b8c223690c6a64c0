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
}
