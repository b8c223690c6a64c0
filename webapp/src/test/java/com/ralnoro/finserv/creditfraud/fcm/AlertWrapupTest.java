package com.ralnoro.finserv.creditfraud.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnoro.finserv.creditfraud.fcm.domain.Action;
import com.ralnoro.finserv.creditfraud.fcm.domain.Alert;
import com.ralnoro.finserv.creditfraud.fcm.service.AlertService;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;

/**
 * Wrapping up an alert, also after a pause: the analyst's action is recorded, the alert's version and
 * service count go up and the checkout ends; saving again on the old version is refused.
 */
public class AlertWrapupTest {

	@Test
	public void wrapupRecordsActionAndReleasesCheckout() throws Exception {
		AlertService service = (AlertService) FcmTestSupport.context().getBean("alertService");
		JdbcTemplate jdbc = new JdbcTemplate((DataSource) FcmTestSupport.context().getBean("dataSource"));
		GeneratedKeyHolder key = new GeneratedKeyHolder();
		long queueId = System.nanoTime() % 1000000000L;
		jdbc.update("INSERT INTO fcm_queue (queue_id, queue_name, queue_status) VALUES (?, ?, 'ACTIVE')", queueId, "q" + queueId);
		jdbc.update(c -> {
			java.sql.PreparedStatement ps = c.prepareStatement("INSERT INTO fcm_alert (alert_type, alert_value, alert_status, queue_id, fraud_score, create_timestamp)"
					+ " VALUES ('A', '4000121212121212', 'OPEN', ?, 640, CURRENT_TIMESTAMP)", java.sql.Statement.RETURN_GENERATED_KEYS);
			ps.setLong(1, queueId);
			return ps;
		}, key);
		Long alertId = key.getKey().longValue();
		Alert alert = service.checkoutAlert(alertId, false);
		// paused and resumed as alert.do?method=pause / unpause do: the alert stays checked out at its version
		com.ralnoro.finserv.creditfraud.fcm.service.AnalystAuditTrailService audit =
				(com.ralnoro.finserv.creditfraud.fcm.service.AnalystAuditTrailService) FcmTestSupport.context().getBean("analystAuditTrailService");
		audit.pauseAlert(alertId, alert.getVersion());
		alert.setVersion(audit.unpauseAlert(alertId, alert.getVersion()));

		Action action = new Action();
		action.setAlertID(alertId);
		action.setAlertVersion(alert.getVersion());
		action.setCallResult("No answer");
		action.setServiceMethod("INB");
		action.setAlertQueue(alert.getQueue());
		action.setAlertType(alert.getAlertType());
		action.setUserGroupCode(((com.ralnoro.finserv.creditfraud.fcm.service.GroupService) FcmTestSupport.context().getBean("groupService")).getUserGroupCode());
		service.saveAction(action, alert, false);

		assertEquals(Integer.valueOf(1), jdbc.queryForObject("SELECT alert_service_cnt FROM fcm_alert WHERE alert_id = ?", Integer.class, alertId));
		assertEquals(Integer.valueOf(1), jdbc.queryForObject("SELECT COUNT(*) FROM fcm_alert_action WHERE alert_id = ? AND action_type = 'INB'", Integer.class, alertId));
		assertEquals(Integer.valueOf(0), jdbc.queryForObject("SELECT COUNT(*) FROM FCM_ALERT_CHECKOUT WHERE ALERT_ID = ?", Integer.class, alertId));

		try {
			service.saveAction(action, alert, false);
			org.junit.Assert.fail("a second save on the old version must be refused");
		} catch (com.ralnoro.finserv.common.service.OptimisticLockException expected) {
			// the alert changed since it was read
		}
	}

	/**
	 * A fraud result keeps the fraud type, the memo and the (unchanged) system block of the action; the
	 * alert's first transaction (as the alert server records it: activity PU) is marked as fraud; the alert's
	 * history shows the memo.
	 */
	@Test
	public void fraudResultKeepsFraudTypeAndMemo() throws Exception {
		// the fraud marking reads the type model of the application's registry: started here, not inside the save, where
		// its start-up scripts (DDL on fcm_alert) would wait forever for the save's own open transaction
		com.ralnoro.finserv.common.ApplicationInitializer.instance().initWeb();
		AlertService service = (AlertService) FcmTestSupport.context().getBean("alertService");
		JdbcTemplate jdbc = new JdbcTemplate((DataSource) FcmTestSupport.context().getBean("dataSource"));
		long queueId = System.nanoTime() % 1000000000L;
		jdbc.update("INSERT INTO fcm_queue (queue_id, queue_name, queue_status) VALUES (?, ?, 'ACTIVE')", queueId, "q" + queueId);
		jdbc.update("INSERT INTO fcm_queue_call_result (queue_call_result_id, queue_id, result_id) SELECT COALESCE(MAX(queue_call_result_id), 0) + 1, ?, 2 FROM fcm_queue_call_result", queueId);
		jdbc.update("INSERT INTO FCM_QUEUE_FRAUD_TYPE (QUEUE_ID, RESULT_ID, FRAUD_TYPE_CODE) VALUES (?, 2, 'LS')", queueId);
		long tranId = 940000000000000L + queueId;
		jdbc.update("INSERT INTO TDR_CARD (CMX_TRAN_ID, AQO_ACCT_NUM, CMX_CREATE_TIMESTAMP, FRAUD_IND) VALUES (?, '4000121212121213', CURRENT_TIMESTAMP, '0')", tranId);
		jdbc.update("INSERT INTO fcm_alert (alert_type, alert_value, alert_status, queue_id, fraud_score, create_timestamp, init_cmx_tran_id, init_smh_activity_type)"
				+ " VALUES ('A', '4000121212121213', 'OPEN', ?, 700, CURRENT_TIMESTAMP, ?, 'PU')", queueId, tranId);
		Long alertId = jdbc.queryForObject("SELECT MAX(alert_id) FROM fcm_alert WHERE queue_id = ?", Long.class, queueId);
		Alert alert = service.checkoutAlert(alertId, false);

		Action action = new Action();
		action.setAlertID(alertId);
		action.setAlertVersion(alert.getVersion());
		action.setCallResult("Fraud confirmed");
		action.setFraudType("LS");
		action.setMemoText("card reported stolen");
		action.setServiceMethod("INB");
		action.setAlertQueue(alert.getQueue());
		action.setAlertType(alert.getAlertType());
		action.setUserGroupCode(((com.ralnoro.finserv.creditfraud.fcm.service.GroupService) FcmTestSupport.context().getBean("groupService")).getUserGroupCode());
		service.saveAction(action, alert, false);

		assertEquals("LS|card reported stolen|NC", jdbc.queryForObject("SELECT CONCAT(fraud_type_code, '|', memo_text, '|', system_block_action)"
				+ " FROM fcm_alert_action WHERE alert_id = ? AND result_id = 2", String.class, alertId));
		assertEquals("1", jdbc.queryForObject("SELECT FRAUD_IND FROM TDR_CARD WHERE CMX_TRAN_ID = ?", String.class, tranId));

		// the alert's history opens the memo of the action (getActionMemoContents.action)
		org.springframework.mock.web.MockHttpServletRequest req = new org.springframework.mock.web.MockHttpServletRequest("POST", "/getActionMemoContents.action");
		req.setParameter("actionIds", String.valueOf(jdbc.queryForObject("SELECT alert_action_id FROM fcm_alert_action WHERE alert_id = ? AND result_id = 2", Long.class, alertId)));
		new com.ralnoro.finserv.creditfraud.fcm.web.controller.AlertActions().getActionMemoContents(req, new org.springframework.mock.web.MockHttpServletResponse());
		assertTrue(String.valueOf(req.getAttribute("errorMessage")), String.valueOf(req.getAttribute("results_JSON")).contains("card reported stolen"));
	}
}
