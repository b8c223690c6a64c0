/*
 * Drives one analyst session through the audit-trail service and checks the audit row in
 * FCM_USER_AUDIT directly with a JdbcTemplate on the same data source. It then inserts an alert
 * straight into fcm_alert with a known version and exercises pause and unpause against that
 * version.
 */
package com.ralnoro.finserv.creditfraud.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.creditfraud.fcm.service.AnalystAuditTrailService;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;

/**
 * Analyst session: login and strategy visits are recorded, and an alert is paused and resumed
 * at the version the analyst holds.
 */
public class AnalystAuditTrailServiceTest {

	@Test
	public void sessionStrategyAndPause() throws Exception {
		AnalystAuditTrailService service = (AnalystAuditTrailService) FcmTestSupport.context().getBean("analystAuditTrailService");
		JdbcTemplate jdbc = new JdbcTemplate((DataSource) FcmTestSupport.context().getBean("dataSource"));

		// The session id returned here is the AUDIT_ID that the logout query below looks up, so
		// logout must receive this same value.
		Long session = service.login();
		Long visit = service.enterStrategy(3L);
		assertNotNull(visit);
		// The visit id from enterStrategy is what ties the leave to the matching enter, so it is
		// passed back together with the same strategy id.
		service.leaveStrategy(visit, 3L);
		service.logout(session);
		assertEquals(Integer.valueOf(1), jdbc.queryForObject(
				"SELECT COUNT(*) FROM FCM_USER_AUDIT WHERE AUDIT_ID = ? AND LOGOUT_TIMESTAMP IS NOT NULL", Integer.class, session));

		GeneratedKeyHolder key = new GeneratedKeyHolder();
		// The alert row is written with alert_version_nbr 4, so the version that pause, unpause
		// and the stale check compare against is known.
		jdbc.update(c -> c.prepareStatement("INSERT INTO fcm_alert (alert_type, alert_value, alert_status, fraud_score, alert_version_nbr)"
				+ " VALUES ('A', '4000555566667777', 'OPEN', 300, 4)", java.sql.Statement.RETURN_GENERATED_KEYS), key);
		Long alertId = key.getKey().longValue();

		service.pauseAlert(alertId, 4);
		// The test expects pause and unpause to leave the version as it was: unpause at 4 reports
		// 4, and the next call is checked against 4.
		assertEquals(4, service.unpauseAlert(alertId, 4));
		try {
			// Version 3 is one behind the stored 4, so the service must throw
			// OptimisticLockException before any change is made.
			service.pauseAlert(alertId, 3);
			fail("a stale alert version must be refused");
		} catch (OptimisticLockException expected) {
			// the alert is at version 4
		}
	}
}
