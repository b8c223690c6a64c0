/*
 * Inserts card transactions straight into TDR_CARD for a fresh account and reads them back through
 * the transaction service. It checks per-activity counts on the Default grid template, the
 * look-back and history summary, the row order for one activity, and that a fraud marking is
 * written back. The second test links a strategy, an alert, a field, an analyst list and a
 * transaction through direct inserts. It then checks that the list reaches the activity data, and
 * removes the field rows it added even when an assertion fails.
 */
package com.ralnoro.finserv.creditfraud.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ralnoro.finserv.creditfraud.fcm.domain.Alert;
import com.ralnoro.finserv.creditfraud.fcm.domain.AnalystList;
import com.ralnoro.finserv.creditfraud.fcm.domain.TransactionData;
import com.ralnoro.finserv.creditfraud.fcm.service.AlertService;
import com.ralnoro.finserv.creditfraud.fcm.service.TransactionMarkingParams;
import com.ralnoro.finserv.creditfraud.fcm.service.TransactionParams;
import com.ralnoro.finserv.creditfraud.fcm.service.TransactionService;
import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Entity transactions: the transactions of an account in the TDR table, counted by activity on
 * the default grid and listed for one activity, summed for all activities; a transaction is marked fraud.
 */
public class EntityTransactionsTest {

	@Test
	public void transactionsAreListedByActivityAndMarked() throws Exception {
		TransactionService service = (TransactionService) FcmTestSupport.context().getBean("transactionService");
		JdbcTemplate jdbc = new JdbcTemplate((DataSource) FcmTestSupport.context().getBean("dataSource"));
		// Taking nanoTime modulo 10^12 keeps the transaction id to at most twelve digits. Prefixed
		// with 40007, it also gives an account number that no other run shares.
		long id = System.nanoTime() % 1000000000000L;
		String account = "40007" + id;
		// The second parameter sets how many days before now each row was processed, measured in
		// UTC.
		String insert = "INSERT INTO TDR_CARD (CMX_TRAN_ID, CMX_CREATE_TIMESTAMP, RQO_PROC_UTC_DATETIME, SMH_ACCT_TYPE, SMH_ACTIVITY_TYPE, "
				+ "TCA_CLIENT_AMT, HCT_TERM_CITY, FRAUD_IND, CQF_ENTITY_VALUE_A) VALUES (?, NOW(6), UTC_TIMESTAMP() - INTERVAL ? DAY, 'CC', ?, ?, 'LONDON', '0', ?)";
		// Two PU rows and one WD row, all with account type CC, are expected to group into the
		// acronyms CCPU with 2 rows and CCWD with 1 row.
		jdbc.update(insert, id, 1, "PU", 25.5, account);
		jdbc.update(insert, id + 1, 2, "PU", 12, account);
		jdbc.update(insert, id + 2, 3, "WD", 60, account);
		Long grid = jdbc.queryForObject("SELECT GRID_TEMPLATE_ID FROM FCM_GRID_TEMPLATE WHERE NAME = 'Default'", Long.class);

		TransactionParams params = new TransactionParams();
		params.setEntityID(account);
		params.setEntityType(EntityType.valueOf("A"));
		params.setGridTemplateID(grid);
		// Collectors.toMap throws IllegalStateException on a repeated acronym, so the test also
		// expects each acronym to appear once.
		Map<String, Integer> counts = service.getTransactionData(params, true).stream()
				.collect(Collectors.toMap(TransactionData::getAcronym, TransactionData::getRowCount));
		assertEquals(Integer.valueOf(3), counts.get("ALL"));
		assertEquals(Integer.valueOf(2), counts.get("CCPU"));
		assertEquals(Integer.valueOf(1), counts.get("CCWD"));
		// the all-activity summary (timeWindow=ALL): all three in the look-back window, none before it
		params.setActivityAcronym("ALL");
		params.setTransactionTimeWindow(TransactionData.TransactionTimeWindow.ALL);
		TransactionData all = service.getTransactionActivityData(params);
		// The rows are 1 to 3 days old, so the test expects all of them inside the look-back
		// window and none before it.
		assertEquals(3, all.getLookBackRowCount());
		assertEquals(0, all.getHistoryRowCount());
		// The window is reset to LOOKBACK so that the per-activity query below does not use the
		// ALL summary.
		params.setTransactionTimeWindow(TransactionData.TransactionTimeWindow.LOOKBACK);

		params.setActivityAcronym("CCPU");
		List<Map<String, Object>> rows = service.getTransactionActivityData(params).getDataValues();
		// The test expects the newer purchase, from one day back (id), before the older one from
		// two days back (id + 1).
		assertEquals(Long.valueOf(id), rows.get(0).get("TRANSACTION_ID"));
		assertEquals(Long.valueOf(id + 1), rows.get(1).get("TRANSACTION_ID"));

		// Marks transaction id + 1 in the CARD table as fraud (true), with the table name taken
		// from the service.
		service.saveAnalystMarkings(Collections.singletonList(new TransactionMarkingParams(String.valueOf(id + 1), "CARD", true,
				EntityType.valueOf("A"), 0L, 0, service.getTransactionTableName("CARD"), "admin", null)));
		// FRAUD_IND was inserted as '0' and must read '1' after the marking.
		assertEquals("1", jdbc.queryForObject("SELECT FRAUD_IND FROM TDR_CARD WHERE CMX_TRAN_ID = ?", String.class, id + 1));
	}

	/**
	 * Analyst lists on the grid: a checked-out alert carries its strategy's grid template, and an analyst
	 * list of the strategy whose field is a grid field of the activity comes with the activity's transactions.
	 */
	@Test
	public void analystListsOfTheStrategyShowOnItsGrid() throws Exception {
		TransactionService service = (TransactionService) FcmTestSupport.context().getBean("transactionService");
		AlertService alerts = (AlertService) FcmTestSupport.context().getBean("alertService");
		JdbcTemplate jdbc = new JdbcTemplate((DataSource) FcmTestSupport.context().getBean("dataSource"));
		// This smaller modulo keeps the id short enough for the derived field id 900000 + id %
		// 100000 and for the 40008-prefixed account.
		long id = System.nanoTime() % 100000000L;
		Long grid = jdbc.queryForObject("SELECT GRID_TEMPLATE_ID FROM FCM_GRID_TEMPLATE WHERE NAME = 'Default'", Long.class);
		// The strategy is given the Default grid template, which the checked-out alert is then
		// expected to carry.
		jdbc.update("INSERT INTO FCM_STRATEGY (NAME, SERVICE_MODE, STATUS, STRATEGY_TYPE, PRIORITY, BUSINESS_UNIT_ID, GRID_TEMPLATE_ID)"
				+ " VALUES (?, 'P', 'ACTIVE', 'OUT', 50, -1, ?)", "grid-" + id, grid);
		Long strategyId = jdbc.queryForObject("SELECT STRATEGY_ID FROM FCM_STRATEGY WHERE NAME = ?", Long.class, "grid-" + id);
		jdbc.update("INSERT INTO fcm_alert (alert_type, alert_value, alert_status, strategy_id, create_timestamp) VALUES ('A', ?, 'OPEN', ?, CURRENT_TIMESTAMP)",
				"40008" + id, strategyId);
		// MAX picks the alert just inserted, in case an earlier alert has the same value.
		Long alertId = jdbc.queryForObject("SELECT MAX(alert_id) FROM fcm_alert WHERE alert_value = ?", Long.class, "40008" + id);
		jdbc.update("INSERT INTO fcm_field_definition (FIELD_ID, SEGMENT_ID, FIELD_NAME, FIELD_LENGTH, FIELD_STARTING_POS) VALUES (?, 0, 'HCT_TERM_CITY', 30, 0)", 900000 + id % 100000);
		// The list is of type ANALYST and ACTIVE, and its typed column names HCT_TERM_CITY, the
		// same field defined just above.
		jdbc.update("INSERT INTO FCM_LOOKUP_LIST_DEFINITION (NAME, TYPED_COLUMNS, LIST_TYPE, STATUS) VALUES (?, '$30.HCT_TERM_CITY', 'ANALYST', 'ACTIVE')", "cities" + id);
		Long listId = jdbc.queryForObject("SELECT LOOKUP_LIST_ID FROM FCM_LOOKUP_LIST_DEFINITION WHERE NAME = ?", Long.class, "cities" + id);
		jdbc.update("INSERT INTO FCM_LOOKUP_LIST_FIELD (HOTLIST_ID, FIELD_ID) VALUES (?, ?)", listId, 900000 + id % 100000);
		// Linking the list to the strategy is what makes getLiveAnalystLists return it for this
		// strategy.
		jdbc.update("INSERT INTO FCM_STRATEGY_ANALYST_LIST (STRATEGY_ID, ANALYST_LIST_ID) VALUES (?, ?)", strategyId, listId);
		// One purchase row gives the CCPU activity data to which the lists are attached.
		jdbc.update("INSERT INTO TDR_CARD (CMX_TRAN_ID, CMX_CREATE_TIMESTAMP, RQO_PROC_UTC_DATETIME, SMH_ACCT_TYPE, SMH_ACTIVITY_TYPE, "
				+ "TCA_CLIENT_AMT, HCT_TERM_CITY, FRAUD_IND, CQF_ENTITY_VALUE_A) VALUES (?, NOW(6), UTC_TIMESTAMP(), 'CC', 'PU', 5, 'OSLO', '0', ?)", id, "40008" + id);

		// The finally block removes the field rows even when an assertion fails, so a later run
		// does not see a stray field definition.
		try {
			Alert alert = alerts.checkoutAlert(alertId, false);
			assertEquals(grid, alert.getStrategyGridTemplateId());
			List<AnalystList> lists = service.getLiveAnalystLists(strategyId, null);
			TransactionParams params = new TransactionParams();
			params.setEntityID("40008" + id);
			params.setEntityType(EntityType.valueOf("A"));
			params.setGridTemplateID(alert.getStrategyGridTemplateId());
			params.setActivityAcronym("CCPU");
			// The lists passed in are matched against the activity's grid fields, and the ones
			// that match end up in getAnalystLists.
			TransactionData data = service.getTransactionActivityData(params, lists);
			assertFalse(data.getAnalystLists().isEmpty());
			assertEquals("cities" + id, data.getAnalystLists().values().iterator().next().getName());
			// The alert is released after the checks; this step is skipped when an assertion fails
			// first.
			alerts.uncheckoutAlert(alertId);
		} finally {
			// the field stands for a message-API field only in this test (a deployment reads every field definition)
			jdbc.update("DELETE FROM FCM_LOOKUP_LIST_FIELD WHERE FIELD_ID = ?", 900000 + id % 100000);
			// The link row is removed before the field definition it refers to.
			jdbc.update("DELETE FROM fcm_field_definition WHERE FIELD_ID = ?", 900000 + id % 100000);
		}
	}
}
