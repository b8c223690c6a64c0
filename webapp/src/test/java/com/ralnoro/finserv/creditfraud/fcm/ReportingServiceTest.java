/*
 * Tests ReportingService reports and criteria lists, and the PDF written by the reporting action.
 * Each test seeds alerts, queues, rules or transactions by SQL, using nanoTime-based ids or names
 * so its rows can be told from others. It then runs a report by name with a parameter map and
 * picks out its own row with row or count. row fails the test when no row matches, because
 * Optional.get throws NoSuchElementException. pdfText drives ReportingActions.openPDF with mock
 * servlet objects and extracts the text of page 1 with the com.lowagie PDF parser. The tests that
 * go through the web layer first initialise it and create an admin principal.
 */
package com.ralnoro.finserv.creditfraud.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnoro.finserv.creditfraud.fcm.service.ReportingService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/** Reports: the alerts-by-score-band report counts a new alert in its band and hour. */
public class ReportingServiceTest {

	/**
	 * The band is counted before and after one insert, so alerts already in the table do not
	 * affect the result.
	 */
	@Test
	public void scoreBandReportCountsAlertByHour() throws Exception {
		ReportingService service = (ReportingService) FcmTestSupport.context().getBean("reportingService");
		JdbcTemplate jdbc = new JdbcTemplate((DataSource) FcmTestSupport.context().getBean("dataSource"));
		// An empty parameter map runs the report with no criteria.
		long before = count(service.runReport("viewAlertsScoreBand", new HashMap<String, Object>()));

		// A score of 450 falls in the 400-499 band, and the time of half past one in the afternoon
		// falls in the hour that count reads.
		jdbc.update("INSERT INTO fcm_alert (alert_type, alert_value, alert_status, fraud_score, create_timestamp)"
				+ " VALUES ('A', '4000999988887777', 'OPEN', 450, TIMESTAMP '2026-01-02 13:30:00')");

		// Exactly one more, so the report must count the alert once, in that band and hour only.
		assertEquals(before + 1, count(service.runReport("viewAlertsScoreBand", new HashMap<String, Object>())));
	}

	/**
	 * A report run from the criteria page takes its dates in the application's format
	 * (webapp.date.time.format) and its PDF prints amounts in the currency format ($12.99).
	 */
	@Test
	public void transactionsByCountryFromTheCriteriaPageAndAsPdf() throws Exception {
		// The action is called outside a container, so the web layer and an admin principal are
		// set up first.
		com.ralnoro.finserv.common.ApplicationInitializer.instance().initWeb();
		((com.ralnoro.finserv.common.security.authorization.AuthorizationManager) com.ralnoro.finserv.common.appregistry.AppRegistryFactory
				.getAppRegistry().getBean("authorizationManager")).createPrincipal("admin");
		JdbcTemplate jdbc = new JdbcTemplate((DataSource) FcmTestSupport.context().getBean("dataSource"));
		// A fixed large base plus a remainder below one million gives a transaction id unlikely to
		// clash with earlier runs.
		long tranId = 930000000000000L + System.nanoTime() % 1000000L;
		// The amount of 12.99 and country 826 are what the PDF line must show, on the day that the
		// start and end dates below enclose.
		jdbc.update("INSERT INTO TDR_CARD (CMX_TRAN_ID, AQO_ACCT_NUM, TCA_CLIENT_AMT, RQO_PROC_UTC_DATETIME, CMX_CREATE_TIMESTAMP, HCT_TERM_CNTRY_CODE, SMH_MULTI_ORG_NODE_KEY)"
				+ " VALUES (?, '4000999988887777', 12.99, TIMESTAMP '2024-02-03 10:00:00', TIMESTAMP '2024-02-03 10:00:00', '826', 'A')", tranId);
		com.ralnoro.finserv.creditfraud.fcm.web.form.ReportForm form = new com.ralnoro.finserv.creditfraud.fcm.web.form.ReportForm();
		form.setReportType("viewTransByCountry");
		// The comma-separated names tell which criteria this run carries.
		form.setParams("date,activityType,countryCode");
		form.setActivityType("CCPU");
		form.setCountryCode("826");
		// The range runs from midnight to the last second of the transaction's day, in
		// month/day/year order with time.
		form.setStartDate("02/03/2024 00:00:00");
		form.setEndDate("02/03/2024 23:59:59");
		form.setScoreMulti(new String[] { "score1" });
		// Besides returning the PDF text, pdfText runs the report and leaves its results in
		// form.getReportList(), whose first entry holds the rows.
		String text = pdfText(form, java.util.Locale.ENGLISH);
		// Both sides are compared as strings, because the column's value may come back as any
		// numeric type.
		org.junit.Assert.assertTrue("the transaction of that day is reported", ((List<?>) form.getReportList().get(0)).stream()
				.anyMatch(row -> String.valueOf(tranId).equals(String.valueOf(((Map<?, ?>) row).get("CMX_TRAN_ID")))));
		// Passing text as the message prints the extracted page when the check fails. The amount
		// and country must sit side by side on one line.
		org.junit.Assert.assertTrue(text, text.contains("$12.99 826"));
	}

	/** A PDF asked for in Russian keeps the Cyrillic of its data (here a queue's name on the IVR monitor). */
	@Test
	public void pdfInRussianKeepsCyrillicText() throws Exception {
		// Same web setup as the PDF test above, since pdfText goes through the action.
		com.ralnoro.finserv.common.ApplicationInitializer.instance().initWeb();
		((com.ralnoro.finserv.common.security.authorization.AuthorizationManager) com.ralnoro.finserv.common.appregistry.AppRegistryFactory
				.getAppRegistry().getBean("authorizationManager")).createPrincipal("admin");
		JdbcTemplate jdbc = new JdbcTemplate((DataSource) FcmTestSupport.context().getBean("dataSource"));
		long queueId = System.nanoTime() % 1000000000L;
		// The queue id appended to the Cyrillic name keeps the name unique, so the check cannot
		// match a row from an earlier run.
		jdbc.update("INSERT INTO fcm_queue (queue_id, queue_name, queue_status) VALUES (?, ?, 'ACTIVE')", queueId, "Очередь" + queueId);
		jdbc.update("INSERT INTO fcm_alert (alert_type, alert_value, alert_status, queue_id, multi_org_id, create_timestamp) VALUES ('A', 'IVR-PDF', 'OPEN', ?, 1, CURRENT_TIMESTAMP)", queueId);
		// MAX(alert_id) over this queue picks the alert just inserted. The hold row puts it on the
		// IVR monitor.
		jdbc.update("INSERT INTO FCM_IVR_ALERT (ALERT_ID, HOLD_TIMESTAMP) SELECT MAX(alert_id), CURRENT_TIMESTAMP FROM fcm_alert WHERE queue_id = ?", queueId);
		com.ralnoro.finserv.creditfraud.fcm.web.form.ReportForm form = new com.ralnoro.finserv.creditfraud.fcm.web.form.ReportForm();
		form.setReportType("viewIvrAlerts");
		form.setParams("");
		// The Russian locale is the request's preferred locale, so the PDF is produced for ru.
		String text = pdfText(form, new java.util.Locale("ru"));
		assertTrue(text, text.contains("Очередь" + queueId));
	}

	/** The first page of the report's PDF (reporting.do, report 0) as the action writes it, in the locale given. */
	private static String pdfText(com.ralnoro.finserv.creditfraud.fcm.web.form.ReportForm form, java.util.Locale locale) throws Exception {
		// The action is built directly, so its servlet is supplied by hand.
		com.ralnoro.finserv.creditfraud.fcm.web.action.ReportingActions action = new com.ralnoro.finserv.creditfraud.fcm.web.action.ReportingActions();
		// A MockServletContext with a FileSystemResourceLoader resolves resource paths against
		// src/main/webapp, relative to the working directory, so the action can read the real
		// webapp files.
		org.springframework.mock.web.MockServletContext webapp = new org.springframework.mock.web.MockServletContext("src/main/webapp",
				new org.springframework.core.io.FileSystemResourceLoader());
		// The ActionServlet is never initialised by a container, so getServletConfig is overridden
		// to return a mock config bound to that context.
		action.setServlet(new org.apache.struts.action.ActionServlet() {
			@Override
			public javax.servlet.ServletConfig getServletConfig() {
				return new org.springframework.mock.web.MockServletConfig(webapp);
			}
		});
		// The action writes the PDF bytes into this mock response, which pdfText then reads.
		org.springframework.mock.web.MockHttpServletResponse pdf = new org.springframework.mock.web.MockHttpServletResponse();
		org.springframework.mock.web.MockHttpServletRequest request = new org.springframework.mock.web.MockHttpServletRequest(webapp, "GET", "/reporting.do");
		// addPreferredLocale puts the given locale first among the request's locales.
		request.addPreferredLocale(locale);
		// Report number 0 is the first entry of the form's report list.
		request.setParameter("reportNumber", "0");
		// No ActionMapping is passed; openPDF gets the form, the request and the response only.
		action.openPDF(null, form, request, pdf);
		// Page numbers start at 1 in PdfReader, so only the first page's text is returned.
		return new com.lowagie.text.pdf.parser.PdfTextExtractor(new com.lowagie.text.pdf.PdfReader(pdf.getContentAsByteArray())).getTextFromPage(1);
	}

	/** Alerts of band 400-499 created between 13:00 and 14:00. */
	private static long count(List<?> rows) {
		// The first row whose scoreRange is "400-499" decides. With no such row, for example
		// before any alert in that band exists, the count is 0.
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
		// The queue id is below one billion, and it also makes the queue name, by which the row is
		// found, unique.
		long queueId = System.nanoTime() % 1000000000L;
		jdbc.update("INSERT INTO fcm_queue (queue_id, queue_name, queue_status) VALUES (?, ?, 'ACTIVE')", queueId, "ivr" + queueId);
		jdbc.update("INSERT INTO fcm_alert (alert_type, alert_value, alert_status, queue_id, multi_org_id, create_timestamp) VALUES ('A', 'IVR-REPORT', 'OPEN', ?, 1, CURRENT_TIMESTAMP)", queueId);
		// MAX(alert_id) for this queue picks the alert just added, and the hold row marks it as
		// held by the IVR.
		jdbc.update("INSERT INTO FCM_IVR_ALERT (ALERT_ID, HOLD_TIMESTAMP) SELECT MAX(alert_id), CURRENT_TIMESTAMP FROM fcm_alert WHERE queue_id = ?", queueId);

		List<?> rows = service.runReport("viewIvrAlerts", new HashMap<String, Object>());
		// The row is picked by queue name, and get() fails the test if the queue does not appear.
		Map<?, ?> row = (Map<?, ?>) rows.stream().filter(r -> ("ivr" + queueId).equals(((Map<?, ?>) r).get("queue"))).findFirst().get();
		assertEquals(1, ((Number) row.get("num")).intValue());
	}

	/** Rules fired and false positives count the alerts a rule created by their call result. */
	@Test
	public void ruleReportsCountAlertsByOutcome() throws Exception {
		ReportingService service = (ReportingService) FcmTestSupport.context().getBean("reportingService");
		JdbcTemplate jdbc = new JdbcTemplate((DataSource) FcmTestSupport.context().getBean("dataSource"));
		// The rule id stays below one hundred million.
		long rule = System.nanoTime() % 100000000L;
		// Version 1 makes the report's ruleId the base id, a dot and the version. For example,
		// base id 4321 gives "4321.1".
		jdbc.update("INSERT INTO FCM_RULE (BASE_RULE_ID, VERSION, RULE_TYPE_ID, NAME) VALUES (?, 1, 203, 'report rule')", rule);
		// Two closed alerts from the rule, one with call result 2 and one with 3, so the
		// false-positive report must put one alert on each side.
		for (int result : new int[] {2, 3}) {
			jdbc.update("INSERT INTO fcm_alert (alert_type, alert_value, alert_status, base_rule_id, rule_version_nbr, result_id, create_timestamp)"
					+ " VALUES ('A', ?, 'CLOSED', ?, 1, ?, CURRENT_TIMESTAMP)", "RULE-" + rule + "-" + result, rule, result);
		}

		// Only account alerts ("A") are asked for.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("alertTypes", new String[] {"A"});
		Map<?, ?> fired = row(service.runReport("viewRulesFired", params), "ruleId", rule + ".1");
		// Both alerts count as generated by the rule, whatever their outcome.
		assertEquals(2, ((Number) fired.get("alertGenCount")).intValue());
		params.put("alertTypes", new String[] {"A"});
		Map<?, ?> fp = row(service.runReport("viewFalsePositives", params), "ruleId", rule + ".1");
		assertEquals(1, ((Number) fp.get("confFraud")).intValue());
		assertEquals(1, ((Number) fp.get("notConfFraud")).intValue());
	}

	/** Agent time adds an analyst's time in strategies and paused alerts; the agent view lists checked-out alerts. */
	@Test
	public void agentReportsShowAnalystTimeAndCheckouts() throws Exception {
		ReportingService service = (ReportingService) FcmTestSupport.context().getBean("reportingService");
		JdbcTemplate jdbc = new JdbcTemplate((DataSource) FcmTestSupport.context().getBean("dataSource"));
		// The agent name is unique per run, and it is also used as the alert's value, so the
		// checkout can be found by it.
		String agent = "agent" + System.nanoTime() % 100000000L;
		// One hour between entering and leaving the strategy gives 3600 seconds in
		// totalTimeInStrategy.
		jdbc.update("INSERT INTO FCM_USER_STRATEGY_AUDIT (USERNAME, ENTER_TIMESTAMP, LEAVE_TIMESTAMP) VALUES (?, TIMESTAMP '2026-01-05 09:00:00', TIMESTAMP '2026-01-05 10:00:00')", agent);
		jdbc.update("INSERT INTO fcm_alert (alert_type, alert_value, alert_status, create_timestamp) VALUES ('A', ?, 'OPEN', CURRENT_TIMESTAMP)", agent);
		// Five minutes between pause and resume gives 300 seconds in pauseTime.
		jdbc.update("INSERT INTO FCM_ALERT_PAUSE (ALERT_ID, USERNAME, PAUSE_TIMESTAMP, RESUME_TIMESTAMP) SELECT MAX(alert_id), ?,"
				+ " TIMESTAMP '2026-01-05 09:10:00', TIMESTAMP '2026-01-05 09:15:00' FROM fcm_alert WHERE alert_value = ?", agent, agent);
		// The checkout puts the agent's alert on the call control agent view, where its alertValue
		// equals the agent name.
		jdbc.update("INSERT INTO FCM_ALERT_CHECKOUT (ALERT_ID, USERNAME) SELECT MAX(alert_id), ? FROM fcm_alert WHERE alert_value = ?", agent, agent);

		Map<?, ?> time = row(service.runReport("viewAgentTime", new HashMap<String, Object>()), "agent", agent);
		assertEquals(3600, ((Number) time.get("totalTimeInStrategy")).intValue());
		assertEquals(300, ((Number) time.get("pauseTime")).intValue());
		assertEquals(agent, row(service.runReport("viewCallControlAgentView", new HashMap<String, Object>()), "agent", agent).get("alertValue"));
	}

	/** Fraud-type reports count an alert by the fraud type of its action; a block with an until date is a temporary block. */
	@Test
	public void fraudTypeAndTempBlockReportsReadSavedActions() throws Exception {
		ReportingService service = (ReportingService) FcmTestSupport.context().getBean("reportingService");
		JdbcTemplate jdbc = new JdbcTemplate((DataSource) FcmTestSupport.context().getBean("dataSource"));
		// The queue id also makes the queue name, by which the viewFullFP row is found, unique.
		long queueId = System.nanoTime() % 1000000000L;
		jdbc.update("INSERT INTO fcm_queue (queue_id, queue_name, queue_status) VALUES (?, ?, 'ACTIVE')", queueId, "fp" + queueId);
		// Two closed alerts with call results 2 and 3. Each gets one action with block action AD,
		// block code B1 and an until time one day ahead. Only result 2's action carries fraud type
		// CNP; the other's is null.
		for (int result : new int[] {2, 3}) {
			jdbc.update("INSERT INTO fcm_alert (alert_type, alert_value, alert_status, queue_id, result_id, create_timestamp)"
					+ " VALUES ('A', ?, 'CLOSED', ?, ?, CURRENT_TIMESTAMP)", "FP-" + queueId + "-" + result, queueId, result);
			jdbc.update("INSERT INTO fcm_alert_action (alert_id, result_id, fraud_type_code, system_block_action, system_block_code, system_block_until,"
					+ " action_timestamp, create_user) SELECT alert_id, result_id, ?, 'AD', 'B1', CURRENT_TIMESTAMP + INTERVAL 1 DAY, CURRENT_TIMESTAMP, 'fpagent'"
					+ " FROM fcm_alert WHERE alert_value = ?", result == 2 ? "CNP" : null, "FP-" + queueId + "-" + result);
		}

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("alertTypes", new String[] {"A"});
		// For the queue, fraudCount counts only the CNP alert, newAlerts counts both, and with one
		// alert of each outcome the ratio is 1.0.
		Map<?, ?> fp = row(service.runReport("viewFullFP", params), "queue", "fp" + queueId);
		assertEquals("CNP", fp.get("fraudTypeCode"));
		assertEquals(1, ((Number) fp.get("fraudCount")).intValue());
		assertEquals(2, ((Number) fp.get("newAlerts")).intValue());
		assertEquals(1.0, ((Number) fp.get("fpRatio")).doubleValue(), 0.001);
		params.put("alertTypes", new String[] {"A"});
		// row throws when nothing matches, so finding a CNP row is the whole check for these two
		// reports.
		row(service.runReport("viewFPByStrategy", params), "fraudTypeCode", "CNP");
		params.put("alertTypes", new String[] {"A"});
		row(service.runReport("viewFPFraudType", params), "fraudTypeCode", "CNP");
		params.put("alertTypes", new String[] {"A"});
		// The result 2 alert has an until date on its block, so it appears as temporarily blocked
		// with code B1 and "Fraud confirmed" as its last action.
		Map<?, ?> blocked = row(service.runReport("viewTempBlocked", params), "alertValue", "FP-" + queueId + "-2");
		assertEquals("B1", blocked.get("sysBlockCode"));
		assertEquals("Fraud confirmed", blocked.get("lastAction"));
	}

	/** The report criteria list groups, fraud types, block codes and countries; one country is found by its code. */
	@Test
	public void criteriaListsReadTheReferenceTables() throws Exception {
		ReportingService service = (ReportingService) FcmTestSupport.context().getBean("reportingService");
		JdbcTemplate jdbc = new JdbcTemplate((DataSource) FcmTestSupport.context().getBean("dataSource"));
		// The group name is unique per run, so the list must contain this very row.
		String group = "rg" + System.nanoTime() % 100000000L;
		jdbc.update("INSERT INTO FCM_GROUP (NAME, GROUP_CODE, BUSINESS_UNIT_ID) VALUES (?, 'RG', -1)", group);

		row(service.getGroupList(), "groupName", group);
		// The fraud type list is asked for the code CNP only, and its description is checked.
		assertEquals("Card not present", row(service.getFraudTypeList(new String[] {"CNP"}), "lovCode", "CNP").get("lovDesc"));
		// The block code list must hold exactly the rows that are not logically deleted.
		assertEquals(jdbc.queryForObject("SELECT COUNT(*) FROM FCM_BLOCK_CODE WHERE LOGICAL_DEL_IND = 'N'", Integer.class).intValue(),
				service.getBlockCodeList().size());
		// Country 826 is looked up by code, and the first entry must carry its name.
		assertEquals("United Kingdom", ((Map<?, ?>) service.getCountryCodeList("826").get(0)).get("lovDesc"));
	}

	/**
	 * Fraud detection counts an alert confirmed as fraud under the fraud type of its action; the work-unit
	 * summaries run empty (nothing records work units); transactions by country lists a transaction of the chosen country.
	 */
	@Test
	public void fraudDetectionCountsConfirmedFraudByType() throws Exception {
		ReportingService service = (ReportingService) FcmTestSupport.context().getBean("reportingService");
		JdbcTemplate jdbc = new JdbcTemplate((DataSource) FcmTestSupport.context().getBean("dataSource"));
		// The queue id also makes the queue name and the alert value unique, and the checks find
		// rows by them.
		long queueId = System.nanoTime() % 1000000000L;
		jdbc.update("INSERT INTO fcm_queue (queue_id, queue_name, queue_status) VALUES (?, ?, 'ACTIVE')", queueId, "fd" + queueId);
		// Call result 2 with score 700, plus an action below with fraud type LS, gives one
		// confirmed fraud alert of a known type.
		jdbc.update("INSERT INTO fcm_alert (alert_type, alert_value, alert_status, queue_id, result_id, fraud_score, create_timestamp)"
				+ " VALUES ('A', ?, 'CLOSED', ?, 2, 700, CURRENT_TIMESTAMP)", "FD-" + queueId, queueId);
		jdbc.update("INSERT INTO fcm_alert_action (alert_id, result_id, fraud_type_code, action_timestamp, create_user)"
				+ " SELECT alert_id, 2, 'LS', CURRENT_TIMESTAMP, 'fdagent' FROM fcm_alert WHERE alert_value = ?", "FD-" + queueId);

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("alertTypes", new String[] {"A"});
		// The queue's row must show one fraud entity and 700 as its highest score.
		Map<?, ?> byQueue = row(service.runReport("viewStrategyQueueAccount", params), "queue", "fd" + queueId);
		assertEquals(1, ((Number) byQueue.get("fraudEntities")).intValue());
		assertEquals(700, ((Number) byQueue.get("highScore1")).intValue());
		params.put("alertTypes", new String[] {"A"});
		assertEquals("Lost or stolen card", row(service.runReport("viewFraudAccount", params), "fraudEntity", "FD-" + queueId).get("fraudType"));
		// Both work-unit summaries must return no rows for a range covering the seeded alerts.
		for (String report : new String[] {"viewFullWUFSR", "viewWUFSRByStrategy"}) {
			params.put("alertTypes", new String[] {"A"});
			params.put("startDate", "2026-01-01 00:00:00");
			params.put("endDate", "2026-12-31 00:00:00");
			assertEquals(0, service.runReport(report, params).size());
		}
		// transactions by country: the activity's TDR table's country column (getAvailCols) selects the country
		jdbc.update("INSERT INTO TDR_CARD (CMX_TRAN_ID, CMX_CREATE_TIMESTAMP, RQO_PROC_UTC_DATETIME, TCA_CLIENT_AMT, HCT_TERM_CNTRY_CODE, CQF_ENTITY_VALUE_A, SMH_MULTI_ORG_NODE_KEY)"
				+ " VALUES (?, NOW(6), UTC_TIMESTAMP(), 5, '826', ?, 'A')", queueId, "FD-" + queueId);
		// The dates are removed so the work-unit range does not restrict the transaction report.
		params.remove("startDate");
		params.remove("endDate");
		params.put("transactionType", "CCPU");
		// The columns come from getAvailCols for activity CCPU, and the report picks its country
		// column from them.
		params.put("cols", service.getAvailCols("CCPU"));
		params.put("countryCode", "826");
		// maxRows caps how many transactions the report returns.
		params.put("maxRows", 1000);
		Map<?, ?> tran = row(service.runReport("viewTransByCountry", params), "CQF_ENTITY_VALUE_A", "FD-" + queueId);
		assertEquals("826", tran.get("HCT_TERM_CNTRY_CODE"));
		// The report adds the org name for the transaction's node key 'A', which must be GLOBAL.
		assertEquals("GLOBAL", tran.get("SMH_MULTI_ORG_NAME"));
	}

	/**
	 * The criteria of the rules-fired reports list the user's business units, strategies, queues, rules and alert
	 * types by name, call results and merchant countries; the business-unit criterion lists the user's units.
	 */
	@Test
	public void rulesFiredCriteriaListWhatTheUserMaySee() throws Exception {
		ReportingService service = (ReportingService) FcmTestSupport.context().getBean("reportingService");
		JdbcTemplate jdbc = new JdbcTemplate((DataSource) FcmTestSupport.context().getBean("dataSource"));
		// One name is shared by the strategy, queue and rule, so each list can be searched with
		// the same value.
		String name = "rf" + System.nanoTime() % 100000000L;
		jdbc.update("INSERT INTO FCM_STRATEGY (NAME, SERVICE_MODE, STATUS, STRATEGY_TYPE, BUSINESS_UNIT_ID) VALUES (?, 'O', 'ACTIVE', 'OB', -1)", name);
		jdbc.update("INSERT INTO fcm_queue (queue_id, queue_name, queue_status) VALUES (?, ?, 'ACTIVE')", System.nanoTime() % 1000000000L, name);
		jdbc.update("INSERT INTO FCM_RULE (BASE_RULE_ID, VERSION, RULE_TYPE_ID, NAME) VALUES (?, 1, 203, ?)", System.nanoTime() % 100000000L, name);

		// row compares with equals, so the Integer -1 matches only if buID holds an Integer.
		assertEquals("Default", row(service.getBUList(null), "buID", -1).get("buName"));
		row(service.getRH_BUList(null, "viewRulesFired"), "name", "Default");
		row(service.getRH_StrategyList(null, "viewRulesFired"), "name", name);
		// The array passed holds the shared name, and the queue and rule of that name must appear.
		row(service.getRH_QueueList(new String[] {name}, "viewRulesFired"), "name", name);
		row(service.getRH_RuleList(new String[] {name}, "viewRulesFired"), "name", name);
		// Alert type A must be listed with the name "Account".
		assertEquals("Account", row(service.getRH_AlertTypeList(new String[] {"A"}, "viewRulesFired"), "code", "A").get("name"));
		row(service.getRH_MerCountryList(), "code", "826");
		// The result name list is searched with contains, so it must hold "Not fraud" itself, not
		// a map.
		assertTrue(service.getRH_ResultNameList().contains("Not fraud"));
	}

	/**
	 * Returns the first row whose value under key equals value. The match goes through equals, so
	 * the types must agree as well; for example, an Integer does not match a Long of the same
	 * number. get() fails the test when no row matches.
	 */
	private static Map<?, ?> row(List<?> rows, String key, Object value) {
		return (Map<?, ?>) rows.stream().filter(r -> value.equals(((Map<?, ?>) r).get(key))).findFirst().get();
	}
}
