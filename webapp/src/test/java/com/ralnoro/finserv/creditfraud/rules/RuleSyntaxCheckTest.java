package com.ralnoro.finserv.creditfraud.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnoro.finserv.common.ApplicationInitializer;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupList;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupListColumn;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupListImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleType;
import com.ralnoro.finserv.creditfraud.rules.service.RuleRepositoryService;
import com.ralnoro.finserv.creditfraud.rules.service.LookupListService;
import com.ralnoro.finserv.creditfraud.rules.service.RuleSyntaxChecker;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManagerCFCommonImpl;

import java.util.Arrays;
import java.util.List;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Rule code syntax check on the application's own wiring (app registry of finserv.xml,
 * signed-in user admin): a saved rule whose code does not parse is refused with the parser's error,
 * a rule that parses gets no such error.
 */
public class RuleSyntaxCheckTest {

	private static final String PARSE_ERROR = "invalid or used out of proper order";

	@Test
	public void ruleThatDoesNotParseIsRefusedWithItsError() throws Exception {
		ApplicationInitializer.instance().initWeb();
		AppRegistry registry = AppRegistryFactory.getAppRegistry();
		((AuthorizationManagerCFCommonImpl) registry.getBean("authorizationManager")).createPrincipal("admin");

		assertFalse(check("x = 1;").toString().contains(PARSE_ERROR));
		List<String> errors = check("x = ;");
		assertTrue(errors.toString(), errors.toString().contains(PARSE_ERROR));
	}

	/** A range of array elements whose names do not end in _<number> is reported with both names. */
	@Test
	public void arrayRangeWithoutNumberedNamesIsReported() throws Exception {
		ApplicationInitializer.instance().initWeb();
		((AuthorizationManagerCFCommonImpl) AppRegistryFactory.getAppRegistry().getBean("authorizationManager")).createPrincipal("admin");

		List<String> errors = check("%declarearray(&rule.bal, bal_a - bal_b);");
		assertTrue(errors.toString(), errors.toString().contains("do not both end with an underscore followed by an integer: bal_a - bal_b"));
	}

	/** A product whose right operand carries a unary minus is valid code and checks cleanly. */
	@Test
	public void productWithNegatedOperandChecksCleanly() throws Exception {
		ApplicationInitializer.instance().initWeb();
		((AuthorizationManagerCFCommonImpl) AppRegistryFactory.getAppRegistry().getBean("authorizationManager")).createPrincipal("admin");

		List<String> errors = check("x = 2 * -1;");
		assertFalse(errors.toString(), errors.toString().contains(PARSE_ERROR));
	}

	/**
	 * Macros of the rule language other than the actions (FCM_MACRO_DEFINITION): an Authorization rule testing an
	 * active lookup list with the code the rule editor offers for it, and one testing a variable rule's firing,
	 * check cleanly; a misspelt macro is still refused.
	 */
	@Test
	public void lookupListAndRuleFiredMacrosCheckCleanly() throws Exception {
		ApplicationInitializer.instance().initWeb();
		AppRegistry registry = AppRegistryFactory.getAppRegistry();
		((AuthorizationManagerCFCommonImpl) registry.getBean("authorizationManager")).createPrincipal("admin");
		LookupListService lists = (LookupListService) registry.getBean("lookupListService");
		LookupListImpl list = new LookupListImpl();
		list.setName("HOT" + (System.nanoTime() % 100000000L));
		list.setDesc("hot cards");
		list.setType(LookupList.LookupListType.ANALYST);
		LookupListColumn key = new LookupListColumn();
		key.setName("AQO_ACCT_NUM");
		key.setUsage(LookupListColumn.LookupListColumnUsage.KEY);
		list.setColumns(new java.util.ArrayList<LookupListColumn>(List.of(key)));
		lists.createLookupListDefinition(list);
		lists.activateLookuplist(lists.getLookupLists(list.getName(), null, LookupList.LookupListQueryType.ALL, false, null, null).get(0));

		String decline = " then %Action_Decline;";
		assertEquals(List.of(), check("if %ListContains(" + list.getName() + ",aqo_acct_num)" + decline, RuleType.RULE_TYPE_AUTH_ID));
		check("x = 1;");
		assertEquals(List.of(), check("if %HasRuleFired(#" + lastRule.getBaseRuleId() + ")" + decline, RuleType.RULE_TYPE_AUTH_ID));
		assertFalse(check("if %ListContain(" + list.getName() + ",aqo_acct_num)" + decline, RuleType.RULE_TYPE_AUTH_ID).isEmpty());
	}

	private RuleItemImpl lastRule;

	/**
	 * Rule test (ruleTester.do): a rule that checks cleanly is run through the user context of the
	 * request (CommonLogonFilter) up to the compute workspace, which the stand-in cannot reach.
	 */
	@Test
	public void ruleTestRunsUpToTheComputeWorkspace() throws Exception {
		ApplicationInitializer.instance().initWeb();
		((AuthorizationManagerCFCommonImpl) AppRegistryFactory.getAppRegistry().getBean("authorizationManager")).createPrincipal("admin");
		assertFalse(check("x = 1;").toString().contains(PARSE_ERROR));

		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/ruleTester.do");
		request.getSession().setAttribute("username", "admin");
		String[][] parameters = { { "ruleId", "" + lastRule.getId() }, { "baseRuleId", "" + lastRule.getBaseRuleId() },
				{ "transactionId", "1" }, { "version", "1" }, { "ruleTypeId", "202" }, { "multiOrgId", "2" },
				{ "executionOrderType", "0" }, { "executionOrderPriority", "0" }, { "obsCount", "10" }, { "samplePercent", "100" },
				{ "earlyDate", "Earliest" }, { "lateDate", "Latest" }, { "sasCode", "%Action_Decline;" } };
		for (String[] parameter : parameters) {
			request.setParameter(parameter[0], parameter[1]);
		}
		ActionMapping mapping = new ActionMapping();
		mapping.addForwardConfig(new ActionForward("success", "/rules/ruleTester/success.jsp", false));
		mapping.addForwardConfig(new ActionForward("showLog", "/rules/ruleTester/showLog.jsp", false));
		com.ralnoro.finserv.common.security.authentication.http.CommonLogonFilter logon = new com.ralnoro.finserv.common.security.authentication.http.CommonLogonFilter();
		logon.setUserSessionFactory(new com.ralnoro.svcs.authentication.helper.UserSessionFactory());
		System.setProperty("platform.local.user", "admin");
		new MockFilterChain(new javax.servlet.http.HttpServlet() {
			@Override
			protected void service(javax.servlet.http.HttpServletRequest req, javax.servlet.http.HttpServletResponse res) {
				try {
					new com.ralnoro.finserv.creditfraud.rules.web.action.RuleTesterAction().execute(mapping, null, req, res);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		}, logon).doFilter(request, new MockHttpServletResponse());
		String log = String.valueOf(request.getAttribute("sasLog"));
		// the workspace logon of the request's user (the compute server stand-in refuses it)
		assertTrue(log, log.contains("workspace server failed: admin"));
	}

	/**
	 * Estimate (ruleEstimates.do?method=createEstimate) of a rule that checks cleanly, run through the user
	 * context of the request (CommonLogonFilter) up to the compute server, which the stand-in cannot reach.
	 */
	@Test
	public void estimateRunsUpToTheComputeWorkspace() throws Exception {
		ApplicationInitializer.instance().initWeb();
		((AuthorizationManagerCFCommonImpl) AppRegistryFactory.getAppRegistry().getBean("authorizationManager")).createPrincipal("admin");
		assertFalse(check("x = 1;").toString().contains(PARSE_ERROR));

		MockHttpServletRequest request = com.ralnoro.finserv.creditfraud.webapp.web.WebTestSupport.signedIn(new MockHttpServletRequest("POST", "/ruleEstimates.do"));
		request.getSession().setAttribute("username", "admin");
		request.setParameter("idList", lastRule.getId() + "," + lastRule.getLockVersion());
		request.setParameter("estimateName", "Estimate " + System.nanoTime());
		ActionMapping mapping = new ActionMapping();
		mapping.addForwardConfig(new ActionForward("listRules", "/ruleEstimates.do?method=listRules", true));
		mapping.addForwardConfig(new ActionForward("listEstimates", "/ruleEstimates.do?method=listRuleEstimates", true));
		com.ralnoro.finserv.common.security.authentication.http.CommonLogonFilter logon = new com.ralnoro.finserv.common.security.authentication.http.CommonLogonFilter();
		logon.setUserSessionFactory(new com.ralnoro.svcs.authentication.helper.UserSessionFactory());
		System.setProperty("platform.local.user", "admin");
		String[] redirect = new String[1];
		for (int post = 0; post < 2; post++) {
		new MockFilterChain(new javax.servlet.http.HttpServlet() {
			@Override
			protected void service(javax.servlet.http.HttpServletRequest req, javax.servlet.http.HttpServletResponse res) {
				try {
					redirect[0] = new com.ralnoro.finserv.creditfraud.rules.web.action.RuleEstimatesAction().createEstimate(mapping, null, req, res).getPath();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		}, logon).doFilter(request, new MockHttpServletResponse());
		// no transactions of the period: the estimate is confirmed to run the slow path (the parameters kept in the session)
		assertTrue(redirect[0], post > 0 || redirect[0].contains("errorMessage=Transactions+not+found"));
		request.setParameter("confirmedSlowPath", "true");
		}
		// the database login found through the request's user context (metadata server stand-in, -Domr.stub.logins),
		// the estimate ends at the workspace logon of the request's user (the compute server stand-in refuses it)
		assertTrue(redirect[0], redirect[0].contains("workspace+server+failed%3A+admin"));
	}

	/**
	 * Timing of an estimate (RRM_STATS rows as EstimationTimeMetrics.SELECT_TABLE_SQL gives them: rule
	 * 10264 version 3 as "10264_3", values in seconds): the rules activity is the rules' time in ms.
	 */
	@Test
	public void estimateTimingCountsTheRuleRows() throws Exception {
		javax.sql.rowset.CachedRowSet rows = javax.sql.rowset.RowSetProvider.newFactory().createCachedRowSet();
		javax.sql.rowset.RowSetMetaDataImpl meta = new javax.sql.rowset.RowSetMetaDataImpl();
		meta.setColumnCount(5);
		for (int i = 1; i <= 5; i++) {
			meta.setColumnType(i, i == 3 ? java.sql.Types.DOUBLE : java.sql.Types.VARCHAR);
		}
		rows.setMetaData(meta);
		Object[][] data = { { "Rules", "10264_3", 0.03, "Large amount", "Production" }, { "Other", "Read", 0.09, " ", " " } };
		for (Object[] row : data) {
			rows.moveToInsertRow();
			for (int i = 0; i < row.length; i++) {
				rows.updateObject(i + 1, row[i]);
			}
			rows.insertRow();
			rows.moveToCurrentRow();
		}
		rows.beforeFirst();

		com.ralnoro.finserv.creditfraud.rules.domain.EstimationTimeMetrics metrics = new com.ralnoro.finserv.creditfraud.rules.domain.EstimationTimeMetrics(rows);
		assertEquals(10264, metrics.ruleMetrics.get(0).rule.getBaseRuleId().intValue());
		com.ralnoro.finserv.creditfraud.rules.domain.EstimationTimeMetrics.TimeMetric rules = metrics.activityMetrics.get(metrics.activityMetrics.size() - 1);
		assertEquals("Rules", rules.activity);
		assertEquals(30.0, rules.averageElapsedTime, 0.001);
		assertEquals(25.0, rules.percent, 0.001);
	}

	private List<String> check(String code) throws Exception {
		return check(code, RuleType.RULE_TYPE_VAR_ID);
	}

	private List<String> check(String code, Integer ruleTypeId) throws Exception {
		AppRegistry registry = AppRegistryFactory.getAppRegistry();
		RulesService rules = (RulesService) registry.getBean("rulesService");
		RuleRepositoryService repository = (RuleRepositoryService) registry.getBean("ruleRepositoryService");
		MultiOrgNode node = new MultiOrgNode();
		node.setId(2);
		node.setTenantMultiOrgId(2);
		node.setKey("AA");

		RuleItemImpl rule = new RuleItemImpl();
		rule.setName("Check " + System.nanoTime());
		rule.setCode(code);
		rule.setRuleType(rules.getRuleTypeById(ruleTypeId));
		rule.setTransactionType(repository.getTransactionDefinition(1L));
		rule.setRuleMultiOrgNode(node);
		rule.setMultiOrgNodeId(2);
		repository.createRule(rule);
		lastRule = rule;

		RuleSyntaxChecker checker = new RuleSyntaxChecker(rule, false);
		checker.check();
		return Arrays.asList(checker.getMessages());
	}

	/** A data column of an active lookup list named in %Action_Debug is a known variable, as it is in an expression. */
	@Test
	public void listValueInDebugActionIsRecognized() throws Exception {
		ApplicationInitializer.instance().initWeb();
		AppRegistry registry = AppRegistryFactory.getAppRegistry();
		((AuthorizationManagerCFCommonImpl) registry.getBean("authorizationManager")).createPrincipal("admin");
		LookupListService lists = (LookupListService) registry.getBean("lookupListService");
		LookupListImpl list = new LookupListImpl();
		String name = "LIM" + (System.nanoTime() % 100000000L);
		list.setName(name);
		list.setDesc("limits");
		list.setType(LookupList.LookupListType.ANALYST);
		LookupListColumn key = new LookupListColumn();
		key.setName("AQO_ACCT_NUM");
		key.setUsage(LookupListColumn.LookupListColumnUsage.KEY);
		LookupListColumn limit = new LookupListColumn();
		limit.setName(name);
		limit.setUsage(LookupListColumn.LookupListColumnUsage.DATA);
		limit.setDataType(LookupListColumn.LookupListColumnDataType.NUMERIC);
		list.setColumns(new java.util.ArrayList<LookupListColumn>(List.of(key, limit)));
		lists.createLookupListDefinition(list);
		lists.activateLookuplist(lists.getLookupLists(list.getName(), null, LookupList.LookupListQueryType.ALL, false, null, null).get(0));

		List<String> errors = check("%Action_Debug(&listvalue." + name + ");", RuleType.RULE_TYPE_AUTH_ID);
		assertFalse(errors.toString(), errors.toString().contains("variable &LISTVALUE." + name + " is unrecognized"));
	}
}
