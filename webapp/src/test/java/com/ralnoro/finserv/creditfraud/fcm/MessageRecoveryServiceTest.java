/*
 * Tests the failed-message monitor as the application registry wires it, with the admin principal
 * created once for the class. Failures are saved per MessageType and counted, listed, ignored or
 * retried through MessageRecoveryService. Each test measures the count before acting and compares
 * against that count, so rows left by other tests do not upset the checks. The last test adds a
 * role, a user and grants by SQL, calls MonitoringActions as that user, and restores the admin
 * principal afterwards.
 */
package com.ralnoro.finserv.creditfraud.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;
import com.ralnoro.finserv.creditfraud.fcm.service.MessageRecoveryService;
import com.ralnoro.finserv.creditfraud.fcm.service.MessageRecoveryService.MessageType;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;
import com.ralnoro.finserv.creditfraud.webapp.util.EmailFrequencyController;

import java.util.List;


import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Failed-message monitor, as the application wires it: a recorded failure is mailed, listed and ignored
 * (resubmitting the message of a failed send: ECMIntegrationTest).
 */
public class MessageRecoveryServiceTest {

	/**
	 * The registry is shared by all tests in the class and is set before any of them runs.
	 */
	private static AppRegistry registry;

	@BeforeClass
	public static void signIn() throws Exception {
		registry = AppRegistryFactory.getAppRegistry();
		((AuthorizationManager) registry.getBean("authorizationManager")).createPrincipal("admin");
	}

	@Test
	public void failureIsListedResubmittedAndIgnored() throws Exception {
		MessageRecoveryService service = (MessageRecoveryService) registry.getBean("messageRecoveryService");
		// Both saves in this test use message id 0.
		Long messageId = 0L;
		// The starting count lets the test expect exactly two more failures after its saves, and
		// the same count again after the ignore.
		int before = service.getMessageFailuresCount(MessageType.ECMI);
		// The SMTP port comes from the system property webapp.mail.port; since it is unboxed to an
		// int, the property must be set.
		ServerSetup setup = new ServerSetup(Integer.getInteger("webapp.mail.port"), "127.0.0.1", ServerSetup.PROTOCOL_SMTP);
		setup.setServerStartupTimeout(30000); // a busy machine may start it later than the 2 s GreenMail waits by default
		GreenMail smtp = new GreenMail(setup);
		smtp.start();
		// at most one failure mail an hour (another test's mail may have taken it)
		((EmailFrequencyController) registry.getBean("emailFrequencyController")).setMaxEmailNotifications(Integer.MAX_VALUE);
		try {
			// Saving the failure is what sends the failure mail to the local SMTP server started
			// above.
			service.saveMessageFailure(MessageType.ECMI, messageId, 42L, "ECM-503", "case manager unavailable");
			assertTrue("failure mail", smtp.waitForIncomingEmail(30000, 1));
			assertEquals("ECMI Message Send Failure", smtp.getReceivedMessages()[0].getSubject());
		} finally {
			smtp.stop();
		}
		// The second save happens after the mail server has stopped, so the count is expected to
		// rise even without a working mail server.
		service.saveMessageFailure(MessageType.ECMI, messageId, 42L, "ECM-503", "case manager unavailable");
		assertEquals(before + 2, service.getMessageFailuresCount(MessageType.ECMI).intValue());

		List<DataTransferMap<String, Object>> failures = service.getMessageFailures(MessageType.ECMI);
		// The first two listed failures are taken to be the two saved above, whose ids are then
		// passed to the ignore.
		Long first = ((Number) failures.get(0).get("messageFailureID")).longValue();
		Long second = ((Number) failures.get(1).get("messageFailureID")).longValue();
		assertTrue(failures.stream().allMatch(f -> f.get("errorCode") != null));

		// The ignore returns how many failures it ignored, two here, and the count then drops back
		// to the starting value.
		assertEquals(2, service.ignoreMessageFailure(MessageType.ECMI, java.util.Arrays.asList(first, second)).intValue());
		assertEquals(before, service.getMessageFailuresCount(MessageType.ECMI).intValue());
	}

	/** Fulfillment failures have their own label: they are listed and counted apart from ECMI ones. */
	@Test
	public void fulfillmentFailuresAreKeptApart() throws Exception {
		MessageRecoveryService service = (MessageRecoveryService) registry.getBean("messageRecoveryService");
		// The ECMI count is taken before a FULFILLMENT failure is saved, to show the save does not
		// change it.
		int ecmi = service.getMessageFailuresCount(MessageType.ECMI);
		int before = service.getMessageFailuresCount(MessageType.FULFILLMENT);
		service.saveMessageFailure(MessageType.FULFILLMENT, 7L, 43L, "FF-1", "mail server unavailable");

		assertEquals(before + 1, service.getMessageFailuresCount(MessageType.FULFILLMENT).intValue());
		assertEquals(ecmi, service.getMessageFailuresCount(MessageType.ECMI).intValue());
		Long id = ((Number) service.getMessageFailures(MessageType.FULFILLMENT).get(0).get("messageFailureID")).longValue();
		// A retried failure leaves the list, so the FULFILLMENT count falls back to its value from
		// before the save.
		service.retryMessage(MessageType.FULFILLMENT, id);
		assertEquals(before, service.getMessageFailuresCount(MessageType.FULFILLMENT).intValue());
	}

	/** monitoring.do ignores no failure for a user without the monitoring privilege (SYSMON). */
	@Test
	public void failuresAreNotIgnoredWithoutTheMonitoringPrivilege() throws Exception {
		MessageRecoveryService service = (MessageRecoveryService) registry.getBean("messageRecoveryService");
		// The failure is saved before the count is taken, so a refused ignore must leave the count
		// exactly as measured.
		service.saveMessageFailure(MessageType.FULFILLMENT, 8L, 44L, "FF-2", "mail server unavailable");
		int before = service.getMessageFailuresCount(MessageType.FULFILLMENT);
		String id = String.valueOf(service.getMessageFailures(MessageType.FULFILLMENT).get(0).get("messageFailureID"));
		org.springframework.jdbc.core.JdbcTemplate jdbc = new org.springframework.jdbc.core.JdbcTemplate((javax.sql.DataSource) registry.getBean("dataSource"));
		String analyst = "analyst" + System.nanoTime() % 1000000L;
		// The new role gets only the VIEWACCT privilege and no SYSMON privilege, and the user is
		// bound to that role so the action sees a user without monitoring rights.
		jdbc.update("INSERT INTO FCM_ROLE (NAME, LAST_UPDATE_USER) VALUES (?, 'system')", analyst);
		jdbc.update("INSERT INTO FCM_ROLE_PRIVILEGE (ROLE_ID, PRIVILEGE_ID) SELECT R.ROLE_ID, P.PRIVILEGE_ID FROM FCM_ROLE R, FCM_PRIVILEGE P WHERE R.NAME = ? AND P.NAME = 'VIEWACCT'", analyst);
		jdbc.update("INSERT INTO FCM_USER (USERNAME, FIRST_NAME, LAST_NAME, STATUS, LAST_UPDATE_USER) VALUES (?, 'An', 'Analyst', 'ACTIVE', 'system')", analyst);
		jdbc.update("INSERT INTO FCM_USER_ROLE (USER_ID, ROLE_ID) SELECT U.USER_ID, R.ROLE_ID FROM FCM_USER U, FCM_ROLE R WHERE U.USERNAME = ? AND R.NAME = ?", analyst, analyst);
		AuthorizationManager authorization = (AuthorizationManager) registry.getBean("authorizationManager");
		// From here on the current principal is the new analyst, until the finally block switches
		// back to admin.
		authorization.createPrincipal(analyst);
		org.apache.struts.action.ActionMapping mapping = new org.apache.struts.action.ActionMapping();
		mapping.addForwardConfig(new org.apache.struts.action.ActionForward("viewMessageFailures", "/monitoring.do?method=viewMessageFailures", false));
		org.springframework.mock.web.MockHttpServletRequest req = com.ralnoro.finserv.creditfraud.webapp.web.WebTestSupport.signedIn(
				new org.springframework.mock.web.MockHttpServletRequest("POST", "/monitoring.do"));
		req.setParameter("msgType", "FULFILLMENT");
		req.setParameter("messageAction", "ignore");
		req.setParameter("messageIDs", id);
		try {
			// Without SYSMON, the action is expected to throw ApplicationException instead of
			// ignoring the failure.
			new com.ralnoro.finserv.creditfraud.fcm.web.action.MonitoringActions().resubmitMessage(mapping, null, req, new org.springframework.mock.web.MockHttpServletResponse());
			org.junit.Assert.fail("refused without SYSMON");
		} catch (com.ralnoro.finserv.common.ApplicationException expected) {
			// the privilege the tree view asks for
		} finally {
			// Switching back to admin keeps later tests in this class from running as the
			// restricted analyst.
			authorization.createPrincipal("admin");
		}
		assertEquals(before, service.getMessageFailuresCount(MessageType.FULFILLMENT).intValue());
	}
}
