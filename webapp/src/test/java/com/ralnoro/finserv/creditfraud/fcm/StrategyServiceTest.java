/*
 * Tests StrategyService and the strategy copy action against the Spring context and data source
 * from FcmTestSupport. Each test inserts its strategy, queue, field or list by SQL under a
 * nanoTime-based name or id. It reads the row back through the service, changes or uses it, and
 * checks the result through the service or by direct SQL. The first test saves a queue link before
 * it saves the priority. The copy test initialises the web layer, creates an admin principal and
 * sets up a CSRF token before calling the controller.
 */
package com.ralnoro.finserv.creditfraud.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnoro.finserv.creditfraud.fcm.domain.Queue;
import com.ralnoro.finserv.creditfraud.fcm.domain.Strategy;
import com.ralnoro.finserv.creditfraud.fcm.service.StrategyService;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupListImpl;

import java.util.Collections;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Strategies: a strategy takes over a queue when saved, and is re-ranked; its edit page offers the analyst
 * lists with the grid templates that show their key field.
 */
public class StrategyServiceTest {

	@Test
	public void saveAssignsQueueAndRankChangesPriority() throws Exception {
		StrategyService service = (StrategyService) FcmTestSupport.context().getBean("strategyService");
		JdbcTemplate jdbc = new JdbcTemplate((DataSource) FcmTestSupport.context().getBean("dataSource"));
		String name = "strategy-" + System.nanoTime();
		// The queue id is below one billion and also makes the queue name unique.
		long queueId = System.nanoTime() % 1000000000L;
		jdbc.update("INSERT INTO fcm_queue (queue_id, queue_name, queue_status) VALUES (?, ?, 'ACTIVE')", queueId, "q" + queueId);
		jdbc.update("INSERT INTO FCM_STRATEGY (NAME, SERVICE_MODE, STATUS, STRATEGY_TYPE, PRIORITY, BUSINESS_UNIT_ID)"
				+ " VALUES (?, 'P', 'ACTIVE', 'OUT', 50, -1)", name);

		Strategy strategy = service.getStrategy(name);
		// The Queue carries only its id. Saving the strategy must link that existing queue by
		// writing the strategy's id into fcm_queue.strategy_id.
		Queue queue = new Queue();
		queue.setId(queueId);
		// A mutable ArrayList, not the fixed singleton list, is set as the strategy's queues.
		strategy.setQueues(new java.util.ArrayList<Queue>(Collections.singletonList(queue)));
		strategy.setDescription("Card-not-present alerts");
		service.saveStrategy(strategy);

		assertEquals(Long.valueOf(strategy.getId()),
				jdbc.queryForObject("SELECT strategy_id FROM fcm_queue WHERE queue_id = ?", Long.class, queueId));
		// Reading back by id rather than by name checks the overload used after the save.
		Strategy saved = service.getStrategy(strategy.getId());
		assertEquals(1, saved.getQueues().size());
		assertEquals("Card-not-present alerts", saved.getDescription());
		// Strategy ids are compared with ==, which holds for primitive ids.
		assertTrue(service.getStrategyList().stream().anyMatch(s -> s.getId() == strategy.getId()));

		// The priority moves from the 50 of the insert to 7.
		saved.setPriority(7);
		service.saveStrategyPriorities(Collections.singletonList(saved));
		assertEquals(7, service.getStrategy(strategy.getId()).getPriority());
	}

	@Test
	public void editOffersAnalystListsWithTheGridsOfTheirKeyField() throws Exception {
		StrategyService service = (StrategyService) FcmTestSupport.context().getBean("strategyService");
		JdbcTemplate jdbc = new JdbcTemplate((DataSource) FcmTestSupport.context().getBean("dataSource"));
		// The field id derived below stays between 800000 and 899999, and the list name is unique
		// per run.
		long id = System.nanoTime() % 100000000L;
		jdbc.update("INSERT INTO fcm_field_definition (FIELD_ID, SEGMENT_ID, FIELD_NAME, FIELD_LENGTH, FIELD_STARTING_POS) VALUES (?, 0, 'HCT_TERM_CITY', 30, 0)", 800000 + id % 100000);
		// The list has type ANALYST, and its typed column names HCT_TERM_CITY, the field defined
		// above.
		jdbc.update("INSERT INTO FCM_LOOKUP_LIST_DEFINITION (NAME, TYPED_COLUMNS, LIST_TYPE, STATUS) VALUES (?, '$30.HCT_TERM_CITY', 'ANALYST', 'ACTIVE')", "towns" + id);
		// The finally block removes the field definition even when a check fails.
		try {
			// get() fails the test if the new list is not among the analyst lists.
			LookupListImpl list = service.getAnalystLists(0L).stream().filter(l -> ("towns" + id).equals(l.getName())).findFirst().get();
			assertEquals("HCT_TERM_CITY", list.getAnalystColumn().getName());
			// The field name is passed in lower case with surrounding spaces, so the lookup must
			// trim it and ignore case to find the field inserted above.
			list.getAnalystColumn().setFieldId(service.getKeyFieldIdForAnalyst(" hct_term_city "));
			Long defaultGrid = jdbc.queryForObject("SELECT GRID_TEMPLATE_ID FROM FCM_GRID_TEMPLATE WHERE NAME = 'Default'", Long.class);
			// The Default grid must be listed together with the key field's name, compared without
			// regard to case.
			assertTrue(service.getGridTemplatesForAnalyst(Collections.singletonList(list)).stream()
					.anyMatch(g -> defaultGrid.equals(g.get("gridId")) && "HCT_TERM_CITY".equalsIgnoreCase((String) g.get("fieldName"))));
			// Block codes must be exactly the rows that are not logically deleted.
			assertEquals(jdbc.queryForObject("SELECT COUNT(*) FROM FCM_BLOCK_CODE WHERE LOGICAL_DEL_IND = 'N'", Integer.class).intValue(),
					service.getBlockCodes().size());
		} finally {
			jdbc.update("DELETE FROM fcm_field_definition WHERE FIELD_ID = ?", 800000 + id % 100000);
		}
	}

	/** Copying a strategy from the overview (copyStrategy.action) works without having opened a strategy in the session. */
	@Test
	public void copyFromOverviewNeedsNoOpenedStrategy() throws Exception {
		// The controller is called outside a container, so the web layer and an admin principal
		// are set up first.
		com.ralnoro.finserv.common.ApplicationInitializer.instance().initWeb();
		((com.ralnoro.finserv.common.security.authorization.AuthorizationManager) com.ralnoro.finserv.common.appregistry.AppRegistryFactory
				.getAppRegistry().getBean("authorizationManager")).createPrincipal("admin");
		StrategyService service = (StrategyService) FcmTestSupport.context().getBean("strategyService");
		JdbcTemplate jdbc = new JdbcTemplate((DataSource) FcmTestSupport.context().getBean("dataSource"));
		String name = "strategy-" + System.nanoTime();
		jdbc.update("INSERT INTO FCM_STRATEGY (NAME, SERVICE_MODE, STATUS, STRATEGY_TYPE, PRIORITY, BUSINESS_UNIT_ID)"
				+ " VALUES (?, 'P', 'ACTIVE', 'OUT', 50, -1)", name);
		Strategy strategy = service.getStrategy(name);

		// The POST carries the same token in the session and in the request parameter that
		// CSRFProtectionAspect names.
		org.springframework.mock.web.MockHttpServletRequest req = new org.springframework.mock.web.MockHttpServletRequest("POST", "/copyStrategy.action");
		req.getSession().setAttribute(com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtectionAspect.SESSION_TOKEN, "token");
		req.setParameter(com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtectionAspect.CLIENT_TOKEN_NAME, "token");
		// Only the id is given, and no strategy is stored in the session before the copy.
		req.setParameter("id", String.valueOf(strategy.getId()));
		new com.ralnoro.finserv.creditfraud.fcm.web.controller.StrategyActions().copy(req, new org.springframework.mock.web.MockHttpServletResponse());

		// The copy is read from the session attribute sa_strategy. It must have its own id and a
		// name containing the original's.
		Strategy copy = (Strategy) req.getSession().getAttribute("sa_strategy");
		assertTrue(copy.getId() != strategy.getId());
		assertTrue(copy.getName().contains(name));
	}
}
