/*
 * Checks that queues made for a strategy take default settings and a link to every call result,
 * that the queue page lists sort fields and SIC codes, that saving a queue rewrites its call
 * result settings, and that call results are configured through the queue service. Each test gets
 * its beans and a JdbcTemplate from the Spring context FcmTestSupport supplies. It seeds rows by
 * plain SQL, then checks the outcome through the services and by direct SQL counts. A strategy
 * must be inserted and then read back by name before a queue can be made for it, because the
 * insert returns no id.
 */
package com.ralnoro.finserv.creditfraud.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnoro.finserv.creditfraud.fcm.domain.Queue;
import com.ralnoro.finserv.creditfraud.fcm.domain.Strategy;
import com.ralnoro.finserv.creditfraud.fcm.service.QueueService;
import com.ralnoro.finserv.creditfraud.fcm.service.StrategyService;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/** Queues: a new queue of a strategy takes the default queue settings and every call result. */
public class QueueServiceTest {

	/**
	 * Checks that a new queue carries its strategy's id, status ACTIVE, sort order DESC, a name
	 * built from the given one, and one link row per call result.
	 */
	@Test
	public void createQueueTakesDefaults() throws Exception {
		QueueService queues = (QueueService) FcmTestSupport.context().getBean("queueService");
		StrategyService strategies = (StrategyService) FcmTestSupport.context().getBean("strategyService");
		JdbcTemplate jdbc = new JdbcTemplate((DataSource) FcmTestSupport.context().getBean("dataSource"));
		// The nanoTime suffix keeps the strategy name distinct between tests and repeated runs
		// that share the database.
		String name = "strategy-" + System.nanoTime();
		// BUSINESS_UNIT_ID -1 is the unit that ReportingServiceTest lists with the name "Default".
		jdbc.update("INSERT INTO FCM_STRATEGY (NAME, SERVICE_MODE, STATUS, STRATEGY_TYPE, PRIORITY, BUSINESS_UNIT_ID)"
				+ " VALUES (?, 'P', 'ACTIVE', 'OUT', 50, -1)", name);
		// Reading the strategy back by its name is the only way the test learns the id the
		// database gave it.
		Strategy strategy = strategies.getStrategy(name);

		Queue queue = queues.createQueue(strategy, "New queue");

		assertEquals(Long.valueOf(strategy.getId()), queue.getStrategyId());
		assertEquals("ACTIVE", queue.getStatus());
		assertEquals("DESC", queue.getSortOrder());
		// Only the prefix is checked, so whatever the service appends inside the parentheses may
		// vary.
		assertTrue(queue.getName().startsWith("New queue ("));
		// The check compares two counts, not fixed numbers, so it holds whatever call results
		// other tests have added. For example, five rows in fcm_call_result must give five rows
		// for this queue.
		assertEquals(jdbc.queryForObject("SELECT COUNT(*) FROM fcm_call_result", Integer.class),
				jdbc.queryForObject("SELECT COUNT(*) FROM fcm_queue_call_result WHERE queue_id = ?", Integer.class, queue.getId()));
	}

	/** The queue page (modifyQueue.action) offers the alert fields to order by and the SIC codes. */
	@Test
	@SuppressWarnings("unchecked")
	public void queuePageOffersSortFieldsAndSicCodes() throws Exception {
		// The controller is called outside a container, so the web layer is initialised and an
		// admin principal is created first.
		com.ralnoro.finserv.common.ApplicationInitializer.instance().initWeb();
		((com.ralnoro.finserv.common.security.authorization.AuthorizationManager) com.ralnoro.finserv.common.appregistry.AppRegistryFactory
				.getAppRegistry().getBean("authorizationManager")).createPrincipal("admin");
		QueueService queues = (QueueService) FcmTestSupport.context().getBean("queueService");
		JdbcTemplate jdbc = new JdbcTemplate((DataSource) FcmTestSupport.context().getBean("dataSource"));
		String name = "strategy-" + System.nanoTime();
		jdbc.update("INSERT INTO FCM_STRATEGY (NAME, SERVICE_MODE, STATUS, STRATEGY_TYPE, PRIORITY, BUSINESS_UNIT_ID)"
				+ " VALUES (?, 'P', 'ACTIVE', 'OUT', 50, -1)", name);
		Queue queue = queues.createQueue(((StrategyService) FcmTestSupport.context().getBean("strategyService")).getStrategy(name), "Sorted queue");
		// Only the queue id is passed, as the page would pass it.
		org.springframework.mock.web.MockHttpServletRequest req = new org.springframework.mock.web.MockHttpServletRequest("GET", "/modifyQueue.action");
		req.setParameter("id", String.valueOf(queue.getId()));
		// modify returns the view name and leaves the lists it offers as request attributes.
		assertEquals("fcmQueueDefinition", new com.ralnoro.finserv.creditfraud.fcm.web.controller.QueueActions().modify(req, new org.springframework.mock.web.MockHttpServletResponse()));
		// Each attribute is a list of maps keyed by "code". One known entry in each list is enough
		// to show the list was filled.
		assertTrue(((java.util.List<java.util.Map<String, String>>) req.getAttribute("alertSortFields")).stream().anyMatch(f -> "fraud_score".equals(f.get("code"))));
		assertTrue(((java.util.List<java.util.Map<String, String>>) req.getAttribute("SICCodes")).stream().anyMatch(c -> "5411".equals(c.get("code"))));
	}

	/** Saving a queue rewrites the settings of its call results; a queue offering none is refused. */
	@Test
	public void saveQueueKeepsCallResultSettings() throws Exception {
		QueueService queues = (QueueService) FcmTestSupport.context().getBean("queueService");
		StrategyService strategies = (StrategyService) FcmTestSupport.context().getBean("strategyService");
		JdbcTemplate jdbc = new JdbcTemplate((DataSource) FcmTestSupport.context().getBean("dataSource"));
		String name = "strategy-" + System.nanoTime();
		jdbc.update("INSERT INTO FCM_STRATEGY (NAME, SERVICE_MODE, STATUS, STRATEGY_TYPE, PRIORITY, BUSINESS_UNIT_ID)"
				+ " VALUES (?, 'P', 'ACTIVE', 'OUT', 50, -1)", name);
		// The queue is read again by id, so its settings come from the database rather than from
		// the object createQueue returned.
		Queue queue = queues.getQueue(Long.valueOf(queues.createQueue(strategies.getStrategy(name), "Saved queue").getId()));

		// The second entry is taken by index, so the loaded list must hold at least two settings
		// in a stable order.
		com.ralnoro.finserv.creditfraud.fcm.domain.ResultSetting fraud = queue.getCallResultSettings().get(1);
		fraud.setAmountEnabled(true);
		fraud.setAmount(Double.valueOf(100));
		fraud.setFraudTypes(java.util.Arrays.asList("LS"));
		// A new mutable list with only this one setting replaces the others, so the save must drop
		// every other setting of the queue.
		queue.setCallResultSettings(new java.util.ArrayList<>(java.util.Arrays.asList(fraud)));
		queues.saveQueue(queue);

		// The reload shows what was stored: a single setting with amount 100 and fraud types
		// ["LS"].
		Queue saved = queues.getQueue(Long.valueOf(queue.getId()));
		assertEquals(1, saved.getCallResultSettings().size());
		assertEquals(Double.valueOf(100), saved.getCallResultSettings().get(0).getAmount());
		assertEquals(java.util.Arrays.asList("LS"), saved.getCallResultSettings().get(0).getFraudTypes());

		// A queue with an empty settings list must make saveQueue throw ServiceException. fail is
		// reached only if the save is accepted.
		saved.setCallResultSettings(new java.util.ArrayList<>());
		try {
			queues.saveQueue(saved);
			org.junit.Assert.fail("a queue offering no call result must be refused");
		} catch (com.ralnoro.finserv.common.service.ServiceException expected) {
			// fcm.sq.qService.validateState.msg8.txt
		}
	}

	/** Call result configuration: a new call result gets its settings for new queues; one in use cannot be deleted. */
	@Test
	public void newCallResultKeepsItsSettingsAndUsedOneIsNotDeleted() throws Exception {
		QueueService queues = (QueueService) FcmTestSupport.context().getBean("queueService");
		JdbcTemplate jdbc = new JdbcTemplate((DataSource) FcmTestSupport.context().getBean("dataSource"));
		// A fresh call result gets a unique name, type UNKNOWN and an auto-close value of 3.
		com.ralnoro.finserv.creditfraud.fcm.domain.ResultSetting added = new com.ralnoro.finserv.creditfraud.fcm.domain.ResultSetting();
		added.setCallResult("Callback " + System.nanoTime());
		added.setType("UNKNOWN");
		added.setAutoClose(Integer.valueOf(3));
		// The first list holds call results to add or save and the second holds ids to delete,
		// empty here. added.getId() is read later, so the save sets the id on the object passed
		// in.
		queues.saveCallResults(java.util.Arrays.asList(added), new java.util.ArrayList<Integer>());
		// Default settings for new queues sit under queue_id -1. The join goes from the call
		// result's name to that default row, and its auto_close must be 3.
		assertEquals(Integer.valueOf(3), jdbc.queryForObject("SELECT D.auto_close FROM fcm_call_result R JOIN fcm_queue_call_result D"
				+ " ON D.queue_id = -1 AND D.result_id = R.result_id WHERE R.result_name = ?", Integer.class, added.getCallResult()));

		// A link row under a made-up queue id below one billion is enough to mark the call result
		// as offered by a queue.
		long queueId = System.nanoTime() % 1000000000L;
		// queue_call_result_id is set to one more than the current maximum in the same statement
		// that adds the row.
		jdbc.update("INSERT INTO fcm_queue_call_result (queue_call_result_id, queue_id, result_id) SELECT MAX(queue_call_result_id) + 1, ?, ? FROM fcm_queue_call_result",
				queueId, added.getId());
		try {
			// Asking to delete the id of a call result that a queue offers must throw
			// ServiceException, not delete it.
			queues.saveCallResults(new java.util.ArrayList<>(), java.util.Arrays.asList(added.getId()));
			org.junit.Assert.fail("a call result a queue offers must not be deleted");
		} catch (com.ralnoro.finserv.common.service.ServiceException expected) {
			// fcm.sq.qService.saveCallResults.validateDeleteCallResults.fmt.txt
		}
	}
}
