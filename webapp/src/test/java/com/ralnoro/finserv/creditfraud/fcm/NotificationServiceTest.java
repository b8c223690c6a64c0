/*
 * Tests that a notification sent to the admin user through GroupService shows up in a poll from a
 * moment before it was sent, and that its text appears among the listed notifications.
 */
package com.ralnoro.finserv.creditfraud.fcm;

import static org.junit.Assert.assertTrue;

import com.ralnoro.finserv.creditfraud.fcm.domain.User;
import com.ralnoro.finserv.creditfraud.fcm.service.GroupService;
import com.ralnoro.finserv.creditfraud.fcm.service.UserAdminService;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

/** Notifications: a notification sent to a user is seen by the user's poll. */
public class NotificationServiceTest {

	@Test
	public void sentNotificationIsPolled() throws Exception {
		GroupService groups = (GroupService) FcmTestSupport.context().getBean("groupService");
		UserAdminService users = (UserAdminService) FcmTestSupport.context().getBean("userAdminService");
		User admin = users.getUser("admin");
		// The poll starts two seconds in the past, so a notification created just after still
		// falls after that time.
		Date before = new Date(System.currentTimeMillis() - 2000);
		String text = "Queue review at noon " + System.nanoTime();

		// The recipients are given as a list of user ids, and here the list holds only admin's id.
		groups.createNotification(text, Arrays.asList(admin.getId()));

		assertTrue(groups.pollNotifications(before));
		assertTrue(groups.getNotifications(1).stream().anyMatch(n -> text.equals(n.get("messageText"))));
	}
}
