/*
 * Two tests of the alert administration service against the database. Each creates two queues with
 * ids derived from the clock and seeds one alert in the first queue. The first test lists the
 * alert, moves it, checks it out, then closes it and checks the status, checkout and CLOSE action
 * rows. The second test marks the listed version as stale and expects close and move to be refused
 * with nothing changed.
 */
package com.ralnoro.finserv.creditfraud.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.creditfraud.fcm.service.AlertAdminService;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/** Alert administration: alerts of a queue are listed, moved to another queue and closed (a closed alert is checked out to nobody). */
public class AlertAdminServiceTest {

	@Test
	public void moveAndCloseAlertsOfAQueue() throws Exception {
		AlertAdminService service = (AlertAdminService) FcmTestSupport.context().getBean("alertAdminService");
		JdbcTemplate jdbc = new JdbcTemplate((DataSource) FcmTestSupport.context().getBean("dataSource"));
		// The remainder keeps ids below one billion, so each run gets fresh queues. For example, a
		// nanoTime of 5123456789012 gives queue 456789012, and the second queue is 456789013.
		long queue = System.nanoTime() % 1000000000L;
		jdbc.update("INSERT INTO fcm_queue (queue_id, queue_name, queue_status) VALUES (?, ?, 'ACTIVE')", queue, "q" + queue);
		jdbc.update("INSERT INTO fcm_queue (queue_id, queue_name, queue_status) VALUES (?, ?, 'ACTIVE')", queue + 1, "q" + (queue + 1));
		jdbc.update("INSERT INTO fcm_alert (alert_type, alert_value, alert_status, queue_id, fraud_score, create_timestamp)"
				+ " VALUES ('A', '4000123412341234', 'OPEN', ?, 870, CURRENT_TIMESTAMP)", queue);

		// The queue is new, so the seeded alert is the only one listed.
		List<Map<String, Object>> alerts = service.getServiceableAlertsWithinQueue(Locale.US, queue, false);
		assertEquals(1, alerts.size());
		Object alertId = alerts.get(0).get("alertId");

		// Moves the listed maps as returned, so the move works from the same selection the listing
		// produced.
		service.moveAlertsToSeparateQueue(alerts, queue + 1);
		((com.ralnoro.finserv.creditfraud.fcm.service.AlertService) FcmTestSupport.context().getBean("alertService")).checkoutAlert(((Number) alertId).longValue(), false);
		assertEquals(0, service.getServiceableAlertsWithinQueue(Locale.US, queue, false).size());
		List<Map<String, Object>> moved = service.getServiceableAlertsWithinQueue(Locale.US, queue + 1, false);
		// alertId stays an Object and is compared with the value of the moved map, so both must
		// come back as the same type.
		assertEquals(alertId, moved.get(0).get("alertId"));

		service.closeAlerts(moved);
		assertEquals(0, service.getServiceableAlertsWithinQueue(Locale.US, queue + 1, false).size());
		// Read straight from the table, since a CLOSED alert no longer shows in the serviceable
		// listing checked at 641.
		assertEquals("CLOSED", jdbc.queryForObject("SELECT alert_status FROM fcm_alert WHERE alert_id = ?", String.class, alertId));
		assertEquals("no longer checked out", Integer.valueOf(0), jdbc.queryForObject("SELECT COUNT(*) FROM FCM_ALERT_CHECKOUT WHERE ALERT_ID = ?", Integer.class, alertId));
		assertEquals(Collections.singletonList("CLOSE"), jdbc.queryForList(
				"SELECT action_type FROM fcm_alert_action WHERE alert_id = ? AND action_type = 'CLOSE'", String.class, alertId));
	}

	@Test
	public void closeOrMoveWithStaleSelectionIsRefused() throws Exception {
		AlertAdminService service = (AlertAdminService) FcmTestSupport.context().getBean("alertAdminService");
		JdbcTemplate jdbc = new JdbcTemplate((DataSource) FcmTestSupport.context().getBean("dataSource"));
		long queue = System.nanoTime() % 1000000000L;
		jdbc.update("INSERT INTO fcm_queue (queue_id, queue_name, queue_status) VALUES (?, ?, 'ACTIVE')", queue, "q" + queue);
		jdbc.update("INSERT INTO fcm_queue (queue_id, queue_name, queue_status) VALUES (?, ?, 'ACTIVE')", queue + 1, "q" + (queue + 1));
		// The version is set to 1 explicitly, so the stale value written below is one behind it.
		jdbc.update("INSERT INTO fcm_alert (alert_type, alert_value, alert_status, queue_id, fraud_score, alert_version_nbr, create_timestamp)"
				+ " VALUES ('A', '4000123412345678', 'ACTIVE', ?, 870, 1, CURRENT_TIMESTAMP)", queue);
		List<Map<String, Object>> stale = service.getServiceableAlertsWithinQueue(Locale.US, queue, false);
		Object alertId = stale.get(0).get("alertId");
		// Writing version 0 into the listed map makes the selection look older than the stored
		// row.
		stale.get(0).put("version", 0);

		try {
			service.closeAlerts(stale);
			fail("a stale selection must be refused");
		} catch (OptimisticLockException expected) {
			// the alert changed since the page listed it
		}
		// The move is tried on the same stale selection after the refused close. This also shows
		// that the refused close left the alert movable and unchanged.
		try {
			service.moveAlertsToSeparateQueue(stale, queue + 1);
			fail("a stale selection must be refused");
		} catch (OptimisticLockException expected) {
			// likewise
		}
		// All three checks confirm that neither refused call wrote anything: the status, the queue
		// and the action rows stay as seeded.
		assertEquals("ACTIVE", jdbc.queryForObject("SELECT alert_status FROM fcm_alert WHERE alert_id = ?", String.class, alertId));
		assertEquals(Long.valueOf(queue), jdbc.queryForObject("SELECT queue_id FROM fcm_alert WHERE alert_id = ?", Long.class, alertId));
		assertEquals(Integer.valueOf(0), jdbc.queryForObject("SELECT COUNT(*) FROM fcm_alert_action WHERE alert_id = ? AND action_type IN ('CLOSE', 'MOVE')", Integer.class, alertId));
	}
}
