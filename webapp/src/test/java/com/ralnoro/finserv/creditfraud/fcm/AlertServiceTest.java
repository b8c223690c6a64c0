/*
 * Checks out a newly inserted alert as the signed-in user, checks that it is listed among the
 * checked-out alerts, releases it, then closes it.
 */
package com.ralnoro.finserv.creditfraud.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnoro.finserv.creditfraud.fcm.domain.Alert;
import com.ralnoro.finserv.creditfraud.fcm.service.AlertService;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;

/** Working an alert: check out, find it among the analyst's alerts, give it back, close it. */
public class AlertServiceTest {

	@Test
	public void checkoutUncheckoutAndClose() throws Exception {
		AlertService service = (AlertService) FcmTestSupport.context().getBean("alertService");
		JdbcTemplate jdbc = new JdbcTemplate((DataSource) FcmTestSupport.context().getBean("dataSource"));
		GeneratedKeyHolder key = new GeneratedKeyHolder();
		// The alert is inserted without a queue, and RETURN_GENERATED_KEYS hands its new id to the
		// key holder.
		jdbc.update(c -> c.prepareStatement("INSERT INTO fcm_alert (alert_type, alert_value, alert_status, fraud_score, create_timestamp)"
				+ " VALUES ('A', '4000111122223333', 'OPEN', 910, CURRENT_TIMESTAMP)", java.sql.Statement.RETURN_GENERATED_KEYS), key);
		Long alertId = key.getKey().longValue();

		Alert alert = service.checkoutAlert(alertId, false);
		assertEquals("admin", alert.getCheckoutUser());
		assertEquals(910, alert.getFraudScore1());
		// alertId.equals(long) boxes the long into a Long, so the comparison works. An int would
		// box to Integer and never be equal.
		assertTrue(service.getCheckedOutAlerts().stream().anyMatch(a -> alertId.equals(((Number) a.get("alertId")).longValue())));

		service.uncheckoutAlert(alertId);
		assertFalse(service.getCheckedOutAlerts().stream().anyMatch(a -> alertId.equals(((Number) a.get("alertId")).longValue())));

		// The two nulls are passed as they stand, and closeAlert returns true.
		assertTrue(service.closeAlert(service.getAlert(alertId), null, null));
		assertEquals("CLOSED", service.getAlert(alertId).getAlertStatus());
	}
}
