package com.ralnoro.finserv.creditfraud.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnoro.finserv.creditfraud.fcm.domain.Queue;
import com.ralnoro.finserv.creditfraud.fcm.domain.Strategy;
import com.ralnoro.finserv.creditfraud.fcm.service.StrategyService;

import java.util.Collections;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/** Strategies (J7): a strategy takes over a queue when saved, and is re-ranked. */
public class StrategyServiceTest {

	@Test
	public void saveAssignsQueueAndRankChangesPriority() throws Exception {
		StrategyService service = (StrategyService) FcmTestSupport.context().getBean("strategyService");
		JdbcTemplate jdbc = new JdbcTemplate((DataSource) FcmTestSupport.context().getBean("dataSource"));
		String name = "strategy-" + System.nanoTime();
		long queueId = System.nanoTime() % 1000000000L;
		jdbc.update("INSERT INTO fcm_queue (queue_id, queue_name, queue_status) VALUES (?, ?, 'ACTIVE')", queueId, "q" + queueId);
		jdbc.update("INSERT INTO FCM_STRATEGY (NAME, SERVICE_MODE, STATUS, STRATEGY_TYPE, PRIORITY, BUSINESS_UNIT_ID)"
				+ " VALUES (?, 'P', 'ACTIVE', 'OUT', 50, -1)", name);

		Strategy strategy = service.getStrategy(name);
		Queue queue = new Queue();
		queue.setId(queueId);
		strategy.setQueues(new java.util.ArrayList<Queue>(Collections.singletonList(queue)));
		strategy.setDescription("Card-not-present alerts");
		service.saveStrategy(strategy);

		assertEquals(Long.valueOf(strategy.getId()),
				jdbc.queryForObject("SELECT strategy_id FROM fcm_queue WHERE queue_id = ?", Long.class, queueId));
		Strategy saved = service.getStrategy(strategy.getId());
		assertEquals(1, saved.getQueues().size());
		assertEquals("Card-not-present alerts", saved.getDescription());
		assertTrue(service.getStrategyList().stream().anyMatch(s -> s.getId() == strategy.getId()));

		saved.setPriority(7);
		service.saveStrategyPriorities(Collections.singletonList(saved));
		assertEquals(7, service.getStrategy(strategy.getId()).getPriority());
	}
}
