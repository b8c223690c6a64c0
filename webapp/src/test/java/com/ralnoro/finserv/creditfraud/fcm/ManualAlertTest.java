package com.ralnoro.finserv.creditfraud.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnoro.finserv.creditfraud.fcm.domain.Alert;
import com.ralnoro.finserv.creditfraud.fcm.service.AlertService;
import com.ralnoro.finserv.creditfraud.fcm.service.GroupService;
import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;

/**
 * Manual alert (J2): an analyst raises an alert on an entity in a queue, with a reason, and holds it. An alert the
 * alert server then inserts on the same database with the id its own sequence gave (here that of the manual alert)
 * takes the next free id of the one source instead of failing on a duplicate key.
 */
public class ManualAlertTest {

	@Test
	public void manualAlertIsCreatedInTheQueueAndCheckedOut() throws Exception {
		AlertService service = (AlertService) FcmTestSupport.context().getBean("alertService");
		GroupService groups = (GroupService) FcmTestSupport.context().getBean("groupService");
		JdbcTemplate jdbc = new JdbcTemplate((DataSource) FcmTestSupport.context().getBean("dataSource"));
		long queueId = System.nanoTime() % 1000000000L;
		jdbc.update("INSERT INTO fcm_queue (queue_id, queue_name, queue_status) VALUES (?, ?, 'ACTIVE')", queueId, "q" + queueId);
		String value = "40005" + (System.nanoTime() % 100000000000L);

		Alert alert = service.createManualAlert(EntityType.valueOf("A"), value, null, null, null, null, "GLOBAL",
				groups.getUserGroupCode(), queueId, "Customer called");

		assertEquals(value, alert.getEntityID());
		assertEquals("admin", alert.getCheckoutUser());
		assertEquals("MANUAL", jdbc.queryForObject("SELECT alert_origin FROM fcm_alert WHERE alert_id = ?", String.class, alert.getId()));
		assertEquals(Long.valueOf(queueId), jdbc.queryForObject("SELECT queue_id FROM fcm_alert WHERE alert_id = ?", Long.class, alert.getId()));
		assertEquals("Customer called", alert.getAlertReason());
		GeneratedKeyHolder key = new GeneratedKeyHolder();
		jdbc.update(c -> {
			java.sql.PreparedStatement ps = c.prepareStatement("insert into fcm_alert(alert_id, alert_type, alert_value) values (?, 'A', ?)", new String[] { "alert_id" });
			ps.setLong(1, alert.getId());
			ps.setString(2, value);
			return ps;
		}, key);
		assertTrue(key.getKey().longValue() > alert.getId());
		service.uncheckoutAlert(alert.getId());
	}
}
