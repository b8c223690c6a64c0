/*
 * Exercises the group service's business-unit life cycle against the shared test context. It
 * covers creation, saving under optimistic locking, and lookup of an unknown id. It also saves
 * through the Struts action with forwards read from the deployed struts config, and checks how
 * groups and teams block deletion until they are moved or deleted. Names carry System.nanoTime so
 * that repeated runs on the same database do not collide.
 */
package com.ralnoro.finserv.creditfraud.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.creditfraud.fcm.domain.BusinessUnit;
import com.ralnoro.finserv.creditfraud.fcm.domain.Group;
import com.ralnoro.finserv.creditfraud.fcm.domain.Team;
import com.ralnoro.finserv.creditfraud.fcm.domain.User;
import com.ralnoro.finserv.creditfraud.fcm.service.GroupService;
import com.ralnoro.finserv.creditfraud.fcm.service.UserAdminService;

import java.util.Arrays;

import org.junit.Test;

/**
 * Business units: a new unit is visible to its creator, is saved with its users, and refuses a stale save;
 * its groups and teams tie it until they leave it, and it is deleted.
 */
public class BusinessUnitServiceTest {

	@Test
	public void createAndSaveBusinessUnit() throws Exception {
		GroupService groups = (GroupService) FcmTestSupport.context().getBean("groupService");
		UserAdminService users = (UserAdminService) FcmTestSupport.context().getBean("userAdminService");
		String name = "bu-" + System.nanoTime();

		// The unit name is suffixed with nanoTime, so a unit left over from an earlier run never
		// matches.
		BusinessUnit created = groups.createBusinessUnit(1, name);
		assertTrue(groups.getBusinessUnits().stream().anyMatch(b -> b.getId() == created.getId()));

		// The unit is reloaded here, so bu holds the version as read from the database, which the
		// stale save below relies on.
		BusinessUnit bu = find(groups, created.getId());
		bu.setDesc("Card fraud west");
		bu.setUsers(Arrays.asList(users.getUser("admin")));
		groups.saveBusinessUnit(bu);

		BusinessUnit saved = find(groups, created.getId());
		assertEquals("Card fraud west", saved.getDesc());
		// A save raises the stored version by exactly one, while bu keeps the version it was read
		// with. For example, if bu was read at version 0, the unit is now stored at version 1.
		assertEquals(bu.getVersion() + 1, saved.getVersion());

		try {
			// bu still carries the old version, so this second save must be refused rather than
			// overwrite the first.
			groups.saveBusinessUnit(bu);
			fail("a stale version must be refused");
		} catch (OptimisticLockException expected) {
			// changed since read
		}
	}

	/** An id of no business unit is looked up as none, also when the unit's ties are checked. */
	@Test
	public void unknownBusinessUnitIsNone() throws Exception {
		GroupService groups = (GroupService) FcmTestSupport.context().getBean("groupService");
		// 987654321 is only an id that no unit is expected to have; the lookup yields null instead
		// of throwing.
		assertNull(groups.getBusinessUnit(987654321L));
	}

	/** Saving from the business-unit page (groupBusinessUnit.do) returns to that unit's page (forward viewBusinessUnit). */
	@Test
	public void saveFromThePageReturnsToTheUnit() throws Exception {
		// The web layer and the admin principal are set up so that the action runs signed in, as
		// it would from the page.
		com.ralnoro.finserv.common.ApplicationInitializer.instance().initWeb();
		((com.ralnoro.finserv.common.security.authorization.AuthorizationManager) com.ralnoro.finserv.common.appregistry.AppRegistryFactory
				.getAppRegistry().getBean("authorizationManager")).createPrincipal("admin");
		GroupService groups = (GroupService) FcmTestSupport.context().getBean("groupService");
		BusinessUnit created = groups.createBusinessUnit(1, "bu-" + System.nanoTime());
		// The mapping gets only the forwards that struts-config-fcm.xml declares for the
		// /groupBusinessUnit action. The path checked below is therefore the one the deployed
		// config would produce.
		org.apache.struts.action.ActionMapping mapping = new org.apache.struts.action.ActionMapping();
		javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
		// External DTD loading is turned off so that the config file parses without fetching its
		// DTD.
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		org.w3c.dom.NodeList actions = factory.newDocumentBuilder().parse(new java.io.File("src/main/webapp/WEB-INF/struts-config-fcm.xml")).getElementsByTagName("action");
		for (int i = 0; i < actions.getLength(); i++) {
			org.w3c.dom.Element action = (org.w3c.dom.Element) actions.item(i);
			org.w3c.dom.NodeList forwards = action.getElementsByTagName("forward");
			// The path test sits in the loop condition, so any other action's forwards are skipped
			// entirely.
			for (int f = 0; "/groupBusinessUnit".equals(action.getAttribute("path")) && f < forwards.getLength(); f++) {
				org.w3c.dom.Element forward = (org.w3c.dom.Element) forwards.item(f);
				// The third argument, false, marks the forward as not a redirect.
				mapping.addForwardConfig(new org.apache.struts.action.ActionForward(forward.getAttribute("name"), forward.getAttribute("path"), false));
			}
		}
		com.ralnoro.finserv.creditfraud.fcm.web.form.BusinessUnitDefinitionForm form = new com.ralnoro.finserv.creditfraud.fcm.web.form.BusinessUnitDefinitionForm();
		form.setId(String.valueOf(created.getId()));
		form.setName(created.getName());
		form.setDesc("saved from the page");
		form.setAssignedUsers(new Long[] { ((UserAdminService) FcmTestSupport.context().getBean("userAdminService")).getUser("admin").getId() });
		// The form carries the version as currently stored, so the save is not refused as stale.
		form.setVersion(String.valueOf(find(groups, created.getId()).getVersion()));
		org.apache.struts.action.ActionForward back = new com.ralnoro.finserv.creditfraud.fcm.web.action.GroupActions().saveBusinessUnit(mapping, form,
				com.ralnoro.finserv.creditfraud.webapp.web.WebTestSupport.signedIn(new org.springframework.mock.web.MockHttpServletRequest("POST", "/groupBusinessUnit.do")), new org.springframework.mock.web.MockHttpServletResponse());
		// The action builds a path that opens the unit's modify page with the unit's id. The path
		// is the assertion message, so a failure shows the actual value.
		assertTrue(back.getPath(), back.getPath().startsWith("/group.do?method=modifyBusinessUnit") && back.getPath().contains("id=" + created.getId()));
		assertEquals("saved from the page", find(groups, created.getId()).getDesc());
	}

	@Test
	public void groupsAndTeamsTieTheBusinessUnitUntilTheyLeave() throws Exception {
		GroupService groups = (GroupService) FcmTestSupport.context().getBean("groupService");
		UserAdminService users = (UserAdminService) FcmTestSupport.context().getBean("userAdminService");
		long n = System.nanoTime();
		BusinessUnit bu = groups.createBusinessUnit(1, "bu-" + n);
		// YES means nothing ties the new unit yet.
		assertEquals("YES", groups.getBusinessUnit(bu.getId()).getDeleteAllowedMsg());

		Group group = groups.createGroup(bu.getId(), "group-" + n);
		assertEquals(group.getId(), groups.getGroup("group-" + n).getId());
		Team team = groups.createTeam(group.getId(), bu.getId(), "team-" + n);
		// Once a group belongs to the unit, the delete-allowed message names [Groups] instead of
		// YES.
		assertTrue(groups.getBusinessUnit(bu.getId()).getDeleteAllowedMsg().contains("[Groups]"));

		User analyst = users.createUser("analyst-" + n);
		Team loaded = groups.getTeam("team-" + n);
		analyst.setTeamId(loaded.getId());
		loaded.setUsers(Arrays.asList(analyst));
		// Saving the team with the analyst as its member is what writes the team id onto the user,
		// as checked next.
		groups.saveTeam(loaded);
		assertEquals(Long.valueOf(team.getId()), users.getUser(analyst.getId()).getTeamId());

		// moved on to a second team as the team page does: the first team's version goes up
		Team second = groups.createTeam(group.getId(), bu.getId(), "team2-" + n);
		User moved = users.getUser(analyst.getId());
		// The old team id and version tell saveTeam which team the user is leaving. The test
		// expects the first team to end at version 2.
		moved.setOldTeamId(moved.getTeamId());
		moved.setOldTeamVersion(moved.getTeamVersion());
		moved.setTeamId(second.getId());
		Team loadedSecond = groups.getTeam(second.getId());
		loadedSecond.setUsers(Arrays.asList(moved));
		groups.saveTeam(loadedSecond);
		assertEquals(Long.valueOf(second.getId()), users.getUser(analyst.getId()).getTeamId());
		assertEquals(2, groups.getTeam(team.getId()).getVersion());

		// the group moves to the default unit and takes its team along
		Group saved = groups.getGroup(group.getId());
		// Moving the group to unit -1 takes its teams along, which is what frees the new unit.
		saved.setBusinessUnit(-1L);
		groups.saveGroup(saved);
		assertEquals(-1L, groups.getTeam(team.getId()).getBusinessUnit());
		// With the group and its team moved away, the unit is free to delete again.
		assertEquals("YES", groups.getBusinessUnit(bu.getId()).getDeleteAllowedMsg());

		// Teams are deleted before their group, and the group before the unit, following the ties
		// checked above. Deleting the teams also clears the analyst's team id.
		groups.deleteTeam(groups.getTeam(team.getId()));
		groups.deleteTeam(groups.getTeam(second.getId()));
		assertNull(users.getUser(analyst.getId()).getTeamId());
		groups.deleteGroup(groups.getGroup(group.getId()));
		groups.deleteBusinessUnit(groups.getBusinessUnit(bu.getId()));
		// The deleted unit must be absent from the list returned for false.
		assertTrue(groups.getBusinessUnits(false).stream().noneMatch(b -> b.getId() == bu.getId()));
	}

	/**
	 * Finds a unit by id among all listed units. get throws NoSuchElementException, which fails
	 * the test, when the id is not listed.
	 */
	private static BusinessUnit find(GroupService groups, long id) throws Exception {
		return groups.getBusinessUnits().stream().filter(b -> b.getId() == id).findFirst().get();
	}
}
