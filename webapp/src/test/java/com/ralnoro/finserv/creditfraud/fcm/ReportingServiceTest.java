package com.ralnoro.finserv.creditfraud.fcm;

import static org.junit.Assert.assertEquals;

import com.ralnoro.finserv.creditfraud.fcm.service.ReportingService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/** Reports (J17): the alerts-by-score-band report counts a new alert in its band and hour. */
public class ReportingServiceTest {

	@Test
	public void scoreBandReportCountsAlertByHour() throws Exception {
		ReportingService service = (ReportingService) FcmTestSupport.context().getBean("reportingService");
		JdbcTemplate jdbc = new JdbcTemplate((DataSource) FcmTestSupport.context().getBean("dataSource"));
		long before = count(service.runReport("viewAlertsScoreBand", new HashMap<String, Object>()));

		jdbc.update("INSERT INTO fcm_alert (alert_type, alert_value, alert_status, fraud_score, create_timestamp)"
				+ " VALUES ('A', '4000999988887777', 'OPEN', 450, TIMESTAMP '2026-01-02 13:30:00')");

		assertEquals(before + 1, count(service.runReport("viewAlertsScoreBand", new HashMap<String, Object>())));
	}

	/** Alerts of band 400-499 created between 13:00 and 14:00. */
	private static long count(List<?> rows) {
		for (Object row : rows) {
			Map<?, ?> band = (Map<?, ?>) row;
			if ("400-499".equals(band.get("scoreRange"))) {
				return ((Number) band.get("CNT_INTERVAL14")).longValue();
			}
		}
		return 0;
	}

	/** The IVR monitor counts an alert the voice response unit holds in its queue's row. */
	@Test
	public void ivrMonitorCountsHeldAlertInItsQueue() throws Exception {
		ReportingService service = (ReportingService) FcmTestSupport.context().getBean("reportingService");
		JdbcTemplate jdbc = new JdbcTemplate((DataSource) FcmTestSupport.context().getBean("dataSource"));
		long queueId = System.nanoTime() % 1000000000L;
		jdbc.update("INSERT INTO fcm_queue (queue_id, queue_name, queue_status) VALUES (?, ?, 'ACTIVE')", queueId, "ivr" + queueId);
		jdbc.update("INSERT INTO fcm_alert (alert_type, alert_value, alert_status, queue_id, multi_org_id, create_timestamp) VALUES ('A', 'IVR-REPORT', 'OPEN', ?, 0, CURRENT_TIMESTAMP)", queueId);
		jdbc.update("INSERT INTO FCM_IVR_ALERT (ALERT_ID, HOLD_TIMESTAMP) SELECT MAX(alert_id), CURRENT_TIMESTAMP FROM fcm_alert WHERE queue_id = ?", queueId);

		List<?> rows = service.runReport("viewIvrAlerts", new HashMap<String, Object>());
		Map<?, ?> row = (Map<?, ?>) rows.stream().filter(r -> ("ivr" + queueId).equals(((Map<?, ?>) r).get("queue"))).findFirst().get();
		assertEquals(1, ((Number) row.get("num")).intValue());
	}
}
