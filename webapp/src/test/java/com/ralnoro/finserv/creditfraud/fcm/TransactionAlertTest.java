package com.ralnoro.finserv.creditfraud.fcm;

import static org.junit.Assert.assertEquals;

import com.ralnoro.finserv.creditfraud.fcm.domain.Alert;
import com.ralnoro.finserv.creditfraud.fcm.service.AlertService;
import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Alert from a transaction: an alert on the account of a transaction in the TDR table, in the given
 * queue, with the transaction as its first; asked again, the open alert on the account is returned. The
 * transaction's entities then show the alert. The analyst's reason is kept with the alert.
 */
public class TransactionAlertTest {

	@Test
	public void alertIsCreatedOnTheTransactionAccountOnce() throws Exception {
		AlertService service = (AlertService) FcmTestSupport.context().getBean("alertService");
		JdbcTemplate jdbc = new JdbcTemplate((DataSource) FcmTestSupport.context().getBean("dataSource"));
		long id = System.nanoTime() % 1000000000L;
		String account = "40010" + id;
		jdbc.update("INSERT INTO fcm_queue (queue_id, queue_name, queue_status) VALUES (?, ?, 'ACTIVE')", id, "q" + id);
		jdbc.update("INSERT INTO TDR_CARD (CMX_TRAN_ID, CMX_CREATE_TIMESTAMP, RQO_PROC_UTC_DATETIME, SMH_ACCT_TYPE, SMH_ACTIVITY_TYPE, "
				+ "TCA_CLIENT_AMT, FRAUD_IND, CQF_ENTITY_VALUE_A, AQO_ACCT_NUM) VALUES (?, NOW(6), UTC_TIMESTAMP(), 'CC', 'PU', 99.5, '0', ?, ?)",
				id, account, account);

		Alert alert = service.createAlertFromTransaction(id, "CARD", EntityType.valueOf("A"), id, "Card used abroad");

		assertEquals(account, alert.getEntityID());
		assertEquals("admin", alert.getCheckoutUser());
		assertEquals(Long.valueOf(id), jdbc.queryForObject("SELECT init_cmx_tran_id FROM fcm_alert WHERE alert_id = ?", Long.class, alert.getId()));
		assertEquals(Long.valueOf(id), jdbc.queryForObject("SELECT queue_id FROM fcm_alert WHERE alert_id = ?", Long.class, alert.getId()));
		assertEquals("Card used abroad", alert.getAlertReason());
		assertEquals("Card used abroad", service.getAlert(alert.getId()).getAlertReason());
		assertEquals(alert.getId(), service.createAlertFromTransaction(id, "CARD", EntityType.valueOf("A"), id, null).getId());
		assertEquals(Long.valueOf(alert.getId()), service.getEntityAlertedStatusOnTransaction(id, "CARD").get(0).getAlertID());
		service.uncheckoutAlert(alert.getId());
	}
}
