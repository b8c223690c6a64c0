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

import java.util.Collections;
import java.util.List;

import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.TextMessage;
import javax.sql.DataSource;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jms.core.JmsTemplate;

/**
 * Failed-message monitor (J18), as the application wires it: a recorded failure is mailed and listed,
 * resubmitted once (its stored message goes to the ECM queue again), and ignored.
 */
public class MessageRecoveryServiceTest {

	private static AppRegistry registry;

	@BeforeClass
	public static void signIn() throws Exception {
		registry = AppRegistryFactory.getAppRegistry();
		((AuthorizationManager) registry.getBean("authorizationManager")).createPrincipal("admin");
	}

	@Test
	public void failureIsListedResubmittedAndIgnored() throws Exception {
		MessageRecoveryService service = (MessageRecoveryService) registry.getBean("messageRecoveryService");
		JdbcTemplate jdbc = new JdbcTemplate((DataSource) registry.getBean("dataSource"));
		GeneratedKeyHolder key = new GeneratedKeyHolder();
		jdbc.update(c -> {
			java.sql.PreparedStatement ps = c.prepareStatement(
					"INSERT INTO FCM_ECMI_MESSAGE (ALERT_ID, MESSAGE_TEXT) VALUES (42, '<alert id=\"42\"/>')",
					java.sql.Statement.RETURN_GENERATED_KEYS);
			return ps;
		}, key);
		Long messageId = key.getKey().longValue();

		int before = service.getMessageFailuresCount(MessageType.ECMI);
		GreenMail smtp = new GreenMail(new ServerSetup(Integer.getInteger("webapp.mail.port"), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		// at most one failure mail an hour (another test's mail may have taken it)
		((EmailFrequencyController) registry.getBean("emailFrequencyController")).setMaxEmailNotifications(Integer.MAX_VALUE);
		try {
			service.saveMessageFailure(MessageType.ECMI, messageId, 42L, "ECM-503", "case manager unavailable");
			assertTrue("failure mail", smtp.waitForIncomingEmail(5000, 1));
			assertEquals("ECMI Message Send Failure", smtp.getReceivedMessages()[0].getSubject());
		} finally {
			smtp.stop();
		}
		service.saveMessageFailure(MessageType.ECMI, messageId, 42L, "ECM-503", "case manager unavailable");
		assertEquals(before + 2, service.getMessageFailuresCount(MessageType.ECMI).intValue());

		List<DataTransferMap<String, Object>> failures = service.getMessageFailures(MessageType.ECMI);
		Long first = ((Number) failures.get(0).get("messageFailureID")).longValue();
		Long second = ((Number) failures.get(1).get("messageFailureID")).longValue();
		assertTrue(failures.stream().allMatch(f -> f.get("errorCode") != null));

		service.retryMessage(MessageType.ECMI, first);
		JmsTemplate reader = new JmsTemplate((ConnectionFactory) registry.getBean("ecmConnectionFactory"));
		reader.setReceiveTimeout(5000);
		boolean resent = false;
		for (TextMessage m; !resent && (m = (TextMessage) reader.receive((Destination) registry.getBean("ECMISendDest"))) != null;) {
			resent = m.getText().equals("<alert id=\"42\"/>");
		}
		assertTrue("the resubmitted message is on the ECM queue", resent);
		assertEquals(1, service.ignoreMessageFailure(MessageType.ECMI, Collections.singletonList(second)).intValue());
		assertEquals(before, service.getMessageFailuresCount(MessageType.ECMI).intValue());
	}

	/** Fulfillment failures have their own label: they are listed and counted apart from ECMI ones. */
	@Test
	public void fulfillmentFailuresAreKeptApart() throws Exception {
		MessageRecoveryService service = (MessageRecoveryService) registry.getBean("messageRecoveryService");
		int ecmi = service.getMessageFailuresCount(MessageType.ECMI);
		int before = service.getMessageFailuresCount(MessageType.FULFILLMENT);
		service.saveMessageFailure(MessageType.FULFILLMENT, 7L, 43L, "FF-1", "mail server unavailable");

		assertEquals(before + 1, service.getMessageFailuresCount(MessageType.FULFILLMENT).intValue());
		assertEquals(ecmi, service.getMessageFailuresCount(MessageType.ECMI).intValue());
		Long id = ((Number) service.getMessageFailures(MessageType.FULFILLMENT).get(0).get("messageFailureID")).longValue();
		service.retryMessage(MessageType.FULFILLMENT, id);
		assertEquals(before, service.getMessageFailuresCount(MessageType.FULFILLMENT).intValue());
	}
}
