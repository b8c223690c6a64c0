/*
 * Seeds a card transaction, a rule and an alert that points at both, all under ids made unique for
 * this run. It then checks the codeToDescriptionConverter bean three ways: the transaction's fired
 * rules name that rule, the rule's alert reason resolves from its base rule id and version, and
 * the alert is found both as a fraud alert of the transaction and through the alertService bean.
 */
package com.ralnoro.finserv.creditfraud.fcm;

import static org.junit.Assert.assertEquals;

import com.ralnoro.finserv.creditfraud.fcm.service.AlertService;
import com.ralnoro.finserv.creditfraud.fcm.util.CodeToDescriptionConverter;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Pop-ups of a transaction: the rules fired on it (its alert's rule), the rule's alert reason, and
 * the alerts it is in.
 */
public class TransactionRulesFiredTest {

	@Test
	public void rulesFiredAndAlertsOfATransaction() throws Exception {
		CodeToDescriptionConverter converter = (CodeToDescriptionConverter) FcmTestSupport.context().getBean("codeToDescriptionConverter");
		JdbcTemplate jdbc = new JdbcTemplate((DataSource) FcmTestSupport.context().getBean("dataSource"));
		// Taking nanoTime modulo 10^12 keeps the transaction id within 12 digits, so repeated runs
		// are unlikely to clash; for example 5123456789012345 gives 456789012345.
		long id = System.nanoTime() % 1000000000000L;
		// A further modulo 10^9 keeps the rule id below the int range, so 456789012345 gives rule
		// 789012345.
		int rule = (int) (id % 1000000000L);
		// The card value "40011" + id is written again as the alert's value below, which links the
		// alert to the same entity.
		jdbc.update("INSERT INTO TDR_CARD (CMX_TRAN_ID, CMX_CREATE_TIMESTAMP, RQO_PROC_UTC_DATETIME, SMH_ACCT_TYPE, SMH_ACTIVITY_TYPE, "
				+ "FRAUD_IND, CQF_ENTITY_VALUE_A) VALUES (?, NOW(6), UTC_TIMESTAMP(), 'CC', 'PU', '0', ?)", id, "40011" + id);
		// Version 2 here must match rule_version_nbr 2 on the alert and the ".2" suffix of the
		// reason lookup.
		jdbc.update("INSERT INTO FCM_RULE (BASE_RULE_ID, VERSION, RULE_TYPE_ID, NAME, ALERT_REASON, DELETED_IND) VALUES (?, 2, 1, 'Large purchase', 'Over the limit', 1)", rule);
		jdbc.update("INSERT INTO fcm_alert (alert_type, alert_value, alert_status, base_rule_id, rule_version_nbr, init_cmx_tran_id) "
				+ "VALUES ('A', ?, 'OPEN', ?, 2, ?)", "40011" + id, rule, id);
		// The database generates the alert id, so it is read back through the transaction id,
		// which is unique to this run.
		Long alertId = jdbc.queryForObject("SELECT alert_id FROM fcm_alert WHERE init_cmx_tran_id = ?", Long.class, id);

		// Alert type "A" is the type the alert was inserted with.
		List<Map<String, String>> rules = converter.getRulesFired(id, "CARD", "A");
		assertEquals(1, rules.size());
		assertEquals("Large purchase", rules.get(0).get("ruleName"));
		// The lookup key is the base rule id and version joined by a dot, for example
		// "789012345.2".
		assertEquals("Over the limit", converter.getDescription("ruleAlertReason", rule + ".2"));
		List<Map<String, Object>> alerts = converter.getTxnFraudAlerts(Collections.singletonList(alertId));
		assertEquals(alertId, alerts.get(0).get("alertID"));
		// the alert (its page, REST) names the rule that made it
		assertEquals("Large purchase", ((AlertService) FcmTestSupport.context().getBean("alertService")).getAlert(alertId).getRuleName());
	}
}
