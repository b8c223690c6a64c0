/*
 * Drives the userAdminService bean through role and user maintenance. A role is created and
 * loaded, given two privileges, a description and the admin user, saved, and then read back by
 * role and by privilege. A save with a lowered version must fail with OptimisticLockException. A
 * user is created, checked for its default business-unit list, given names, status and the
 * Administrator role, then saved and reloaded. Renaming that user to an existing username must
 * fail with ServiceException. Every save and delete works on an object freshly returned by getRole
 * or getUser, which carries the version stored at that moment.
 */
package com.ralnoro.finserv.creditfraud.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.creditfraud.fcm.domain.Privilege;
import com.ralnoro.finserv.creditfraud.fcm.domain.Role;
import com.ralnoro.finserv.creditfraud.fcm.domain.User;
import com.ralnoro.finserv.creditfraud.fcm.service.UserAdminService;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Users and roles: a new role gets privileges and a user, and a stale version is refused. */
public class UserAdminServiceTest {

	@Test
	public void roleKeepsPrivilegesAndUsersAndRefusesStaleVersion() throws Exception {
		UserAdminService service = (UserAdminService) FcmTestSupport.context().getBean("userAdminService");
		// The nanoTime suffix gives each run a role name of its own.
		Role role = service.createRole("role-" + System.nanoTime());
		User admin = service.getUser("admin");
		assertNotNull(admin);

		Role loaded = service.getRole(role.getId());
		loaded.setDescription("supervisors");
		// Privilege ids 3 and 19 come from seeded data. The SUPERVISOR check below passes only if
		// one of them grants that privilege.
		loaded.setPrivileges(Arrays.asList(3L, 19L));
		loaded.setAssignedUsers(Arrays.asList(admin.getId()));
		service.saveRole(loaded);

		List<Privilege> privileges = service.getPrivilegesByRole(role.getId());
		assertEquals(2, privileges.size());
		// The match compares user ids, so the admin user must have been assigned through saveRole.
		assertTrue(service.getUsersForPrivilege("SUPERVISOR").stream().anyMatch(u -> u.getId() == admin.getId()));

		Role stale = service.getRole(role.getId());
		// Lowering the version by one makes this copy look older than the stored row, so the save
		// must be rejected.
		stale.setVersion(stale.getVersion() - 1);
		try {
			service.saveRole(stale);
			fail("a stale version must be refused");
		} catch (OptimisticLockException expected) {
			// the row was changed since it was read
		}
		// The role is reloaded before deletion so its version is current.
		service.deleteRole(service.getRole(role.getId()));
	}

	@Test
	public void userIsSavedWithRolesAndNamesStayUnique() throws Exception {
		UserAdminService service = (UserAdminService) FcmTestSupport.context().getBean("userAdminService");
		// The nanoTime suffix keeps the new username unique.
		User user = service.createUser("user-" + System.nanoTime());
		User loaded = service.getUser(user.getId());
		// A newly created user starts with the single business unit -1.
		assertEquals(Arrays.asList(-1L), loaded.getBusinessUnits());
		// the user definition screen offers the alert types
		assertTrue(service.getAlertTypes().stream().anyMatch(t -> "A".equals(t.getType())));

		loaded.setFirstName("Ana");
		loaded.setLastName("Lyst");
		loaded.setStatus("ACTIVE");
		// The Administrator role is looked up by name, so it must exist in the seeded data.
		loaded.setRoles(Arrays.asList(service.getRole("Administrator").getId()));
		service.saveUser(loaded);
		User saved = service.getUser(user.getId());
		assertEquals("Lyst", saved.getLastName());
		assertEquals(1, saved.getRoles().size());

		// "admin" is a username that already exists, as the other test reads it.
		saved.setUsername("admin");
		try {
			service.saveUser(saved);
			fail("a second user of the same name must be refused");
		} catch (com.ralnoro.finserv.common.service.ServiceException expected) {
			// the name is taken
		}
	}
}
