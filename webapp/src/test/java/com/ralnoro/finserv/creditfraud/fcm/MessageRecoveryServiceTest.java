package com.ralnoro.finserv.creditfraud.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;
import com.ralnoro.finserv.creditfraud.fcm.service.MessageRecoveryService;
import com.ralnoro.finserv.creditfraud.fcm.service.MessageRecoveryService.MessageType;

import java.util.Collections;
import java.util.List;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;

/** Failed-message monitor (J18): a recorded failure is listed, resubmitted once, and ignored. */
public class MessageRecoveryServiceTest {

	@Test
	public void failureIsListedResubmittedAndIgnored() throws Exception {
		MessageRecoveryService service = (MessageRecoveryService) FcmTestSupport.context().getBean("messageRecoveryService");
		JdbcTemplate jdbc = new JdbcTemplate((DataSource) FcmTestSupport.context().getBean("dataSource"));
		GeneratedKeyHolder key = new GeneratedKeyHolder();
		jdbc.update(c -> {
			java.sql.PreparedStatement ps = c.prepareStatement(
					"INSERT INTO FCM_ECMI_MESSAGE (ALERT_ID, MESSAGE_TEXT) VALUES (42, '<alert id=\"42\"/>')",
					java.sql.Statement.RETURN_GENERATED_KEYS);
			return ps;
		}, key);
		Long messageId = key.getKey().longValue();

		int before = service.getMessageFailuresCount(MessageType.ECMI);
		service.saveMessageFailure(MessageType.ECMI, messageId, 42L, "ECM-503", "case manager unavailable");
		service.saveMessageFailure(MessageType.ECMI, messageId, 42L, "ECM-503", "case manager unavailable");
		assertEquals(before + 2, service.getMessageFailuresCount(MessageType.ECMI).intValue());

		List<DataTransferMap<String, Object>> failures = service.getMessageFailures(MessageType.ECMI);
		Long first = ((Number) failures.get(0).get("messageFailureID")).longValue();
		Long second = ((Number) failures.get(1).get("messageFailureID")).longValue();
		assertTrue(failures.stream().allMatch(f -> f.get("errorCode") != null));

		service.retryMessage(MessageType.ECMI, first);
		assertEquals(1, service.ignoreMessageFailure(MessageType.ECMI, Collections.singletonList(second)).intValue());
		assertEquals(before, service.getMessageFailuresCount(MessageType.ECMI).intValue());
	}

	/** Fulfillment failures have their own label: they are listed and counted apart from ECMI ones. */
	@Test
	public void fulfillmentFailuresAreKeptApart() throws Exception {
		MessageRecoveryService service = (MessageRecoveryService) FcmTestSupport.context().getBean("messageRecoveryService");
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
