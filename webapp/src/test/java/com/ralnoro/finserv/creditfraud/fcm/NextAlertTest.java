/*
 * Tests that getNextAlert checks out the free alerts of a strategy's queues, highest fraud score
 * first. The strategy, its queue and two open alerts are inserted by SQL. Two calls then return
 * the alert scored 900 and then the one scored 500, and both are released afterwards.
 */
package com.ralnoro.finserv.creditfraud.fcm;

import static org.junit.Assert.assertEquals;

import com.ralnoro.finserv.creditfraud.fcm.domain.Alert;
import com.ralnoro.finserv.creditfraud.fcm.service.AlertService;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/** Next alert of a strategy: the highest-scored free alert of the strategy's queues is checked out. */
public class NextAlertTest {

	@Test
	public void nextAlertIsTheHighestScoredFreeOne() throws Exception {
		AlertService service = (AlertService) FcmTestSupport.context().getBean("alertService");
		JdbcTemplate jdbc = new JdbcTemplate((DataSource) FcmTestSupport.context().getBean("dataSource"));
		String name = "strategy-" + System.nanoTime();
		jdbc.update("INSERT INTO FCM_STRATEGY (NAME, SERVICE_MODE, STATUS, STRATEGY_TYPE, PRIORITY, BUSINESS_UNIT_ID)"
				+ " VALUES (?, 'P', 'ACTIVE', 'OUT', 50, -1)", name);
		// The strategy id is generated by the database, so it is read back by the unique name.
		Long strategyId = jdbc.queryForObject("SELECT STRATEGY_ID FROM FCM_STRATEGY WHERE NAME = ?", Long.class, name);
		// The queue id is taken modulo 10^9 so that each run gets its own queue and strategy, and
		// the alerts seen are only this test's two.
		long queueId = System.nanoTime() % 1000000000L;
		jdbc.update("INSERT INTO fcm_queue (queue_id, queue_name, queue_status, strategy_id) VALUES (?, ?, 'ACTIVE', ?)", queueId, "q" + queueId, strategyId);
		// Both alerts are OPEN in the same queue and differ only in score and value: 500 for the
		// first and 900 for the second.
		jdbc.update("INSERT INTO fcm_alert (alert_type, alert_value, alert_status, queue_id, fraud_score, create_timestamp)"
				+ " VALUES ('A', '4000313131313131', 'OPEN', ?, 500, CURRENT_TIMESTAMP)", queueId);
		jdbc.update("INSERT INTO fcm_alert (alert_type, alert_value, alert_status, queue_id, fraud_score, create_timestamp)"
				+ " VALUES ('A', '4000424242424242', 'OPEN', ?, 900, CURRENT_TIMESTAMP)", queueId);

		Alert first = service.getNextAlert(strategyId);
		assertEquals("4000424242424242", first.getEntityID());
		assertEquals("admin", first.getCheckoutUser());
		// The alert scored 900 is now checked out, so the second call passes it over and takes the
		// 500 one.
		Alert second = service.getNextAlert(strategyId);
		assertEquals("4000313131313131", second.getEntityID());

		// Both checkouts are released so that later tests see the alerts free.
		service.uncheckoutAlert(first.getId());
		service.uncheckoutAlert(second.getId());
	}
}
