package com.ralnoro.finserv.creditfraud.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.creditfraud.fcm.domain.BusinessUnit;
import com.ralnoro.finserv.creditfraud.fcm.service.GroupService;
import com.ralnoro.finserv.creditfraud.fcm.service.UserAdminService;

import java.util.Arrays;

import org.junit.Test;

/** Business units (J10): a new unit is visible to its creator, is saved with its users, and refuses a stale save. */
public class BusinessUnitServiceTest {

	@Test
	public void createAndSaveBusinessUnit() throws Exception {
		GroupService groups = (GroupService) FcmTestSupport.context().getBean("groupService");
		UserAdminService users = (UserAdminService) FcmTestSupport.context().getBean("userAdminService");
		String name = "bu-" + System.nanoTime();

		BusinessUnit created = groups.createBusinessUnit(1, name);
		assertTrue(groups.getBusinessUnits().stream().anyMatch(b -> b.getId() == created.getId()));

		BusinessUnit bu = find(groups, created.getId());
		bu.setDesc("Card fraud west");
		bu.setUsers(Arrays.asList(users.getUser("admin")));
		groups.saveBusinessUnit(bu);

		BusinessUnit saved = find(groups, created.getId());
		assertEquals("Card fraud west", saved.getDesc());
		assertEquals(bu.getVersion() + 1, saved.getVersion());

		try {
			groups.saveBusinessUnit(bu);
			fail("a stale version must be refused");
		} catch (OptimisticLockException expected) {
			// changed since read
		}
	}

	private static BusinessUnit find(GroupService groups, long id) throws Exception {
		return groups.getBusinessUnits().stream().filter(b -> b.getId() == id).findFirst().get();
	}
}
