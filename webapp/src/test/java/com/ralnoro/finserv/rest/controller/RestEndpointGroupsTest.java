/*
 * Tests the REST controller groups one by one. Each test makes its own rows through a shared
 * JdbcTemplate, calls the endpoints through a MockMvc built once, and ends with a request that
 * must be refused. The class setup also runs initWeb and empties the engine_JMX_serverList
 * property, and the teardown writes the old value back. Before each test the admin principal is
 * signed in. Requests without a session act for that principal. Sessions from sessionWithToken are
 * used only where the CSRF check must refuse. Two tests point the analysis-server client at a
 * local HTTP server for the length of their requests.
 */
package com.ralnoro.finserv.rest.controller;

import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.support.XmlWebApplicationContext;

import com.ralnoro.finserv.common.ApplicationInitializer;
import com.ralnoro.finserv.common.analysis.ClientConfig;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtectionAspect;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The REST endpoint groups on data made here, each with one refused request: alerts (create, get,
 * held, note, close), alert types, analyst and lookup lists, business units, deployments,
 * expression actions, field types, queues, reports, analyst markings, estimations and users.
 */
public class RestEndpointGroupsTest {

    /**
     * Built once in startRestDispatcher and shared by all tests.
     */
    private static MockMvc mvc;
    /**
     * On the same dataSource bean the controllers use, so fixtures written with it are visible to
     * the endpoints.
     */
    private static JdbcTemplate jdbc;

    @BeforeClass
    public static void startRestDispatcher() {
        MockServletContext servletContext = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
        XmlWebApplicationContext context = new XmlWebApplicationContext();
        context.setServletContext(servletContext);
        context.setConfigLocation("/WEB-INF/rest-servlet.xml");
        context.refresh();
        mvc = MockMvcBuilders.webAppContextSetup(context).build();
        // Run once for the class, so each test can create or read rules without calling it again.
        ApplicationInitializer.instance().initWeb(); // as AppInitContextListener does at start
        jdbc = new JdbcTemplate((javax.sql.DataSource) AppRegistryFactory.getAppRegistry().getBean("dataSource"));
        // no scoring engine runs here: none is listed to be told of lookup-list changes
        engines = jdbc.queryForObject("SELECT VALUE FROM FCM_SYSTEM_PROPERTY WHERE NAME = 'engine_JMX_serverList'", String.class);
        // Runs after the old value is saved in engines, so listEnginesAgain can write it back.
        jdbc.update("UPDATE FCM_SYSTEM_PROPERTY SET VALUE = NULL WHERE NAME = 'engine_JMX_serverList'");
    }

    /**
     * Holds the property's value from before the class ran, which may be null. Only
     * listEnginesAgain reads it.
     */
    private static String engines;

    @org.junit.AfterClass
    public static void listEnginesAgain() {
        // Writes the saved list back, so other test classes on the same database see the property
        // as it was.
        jdbc.update("UPDATE FCM_SYSTEM_PROPERTY SET VALUE = ? WHERE NAME = 'engine_JMX_serverList'", engines);
    }

    /**
     * Runs before each test. Requests sent without a session act for this principal.
     */
    @Before
    public void signIn() throws Exception {
        ((AuthorizationManager) AppRegistryFactory.getAppRegistry().getBean("authorizationManager")).createPrincipal("admin");
    }

    /** a signed-in session holding a CSRF token (requests without the token header are refused) */
    private static MockHttpSession sessionWithToken() throws Exception {
        // The session token is a fixed value. The requests that use this session send no __sfmrt
        // parameter, so the CSRF check answers 403.
        MockHttpSession session = new MockHttpSession();
        session.setAttribute(CSRFProtectionAspect.SESSION_TOKEN, "token");
        // Also puts a signed-in principal in the session, so the 403 comes from the token check.
        session.setAttribute("PRINCIPAL", ((AuthorizationManager) AppRegistryFactory.getAppRegistry().getBean("authorizationManager")).createPrincipal("admin"));
        return session;
    }

    private static long newQueue(String name) {
        // The new id is the table's largest plus one, and 1 when the table is empty. Every caller
        // adds nanoTime to the name, so the name finds exactly this row.
        jdbc.update("INSERT INTO fcm_queue (queue_id, queue_name, queue_priority, queue_status) SELECT COALESCE(MAX(queue_id), 0) + 1, ?, 0, 'ACTIVE' FROM fcm_queue", name);
        // Reads the id back by name, because the insert does not return the computed key.
        return jdbc.queryForObject("SELECT MAX(queue_id) FROM fcm_queue WHERE queue_name = ?", Long.class, name);
    }

    @Test
    public void alertCreatedIsReadAndHeldAndOneWithoutQueueRefused() throws Exception {
        long queueId = newQueue("REST alerts " + System.nanoTime());
        // Creation is answered 200, not 201. The answer echoes the queue id as an int, hence the
        // cast.
        String body = mvc.perform(post("/alerts").header("Accept", "application/json").contentType("application/json")
                .content("{\"queueId\":" + queueId + ",\"type\":\"A\",\"entityID\":\"REST-NEW\",\"multiOrgName\":\"A\"}"))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.queueId").value((int) queueId))
            .andReturn().getResponse().getContentAsString();
        // Read as Number because JsonPath may give Integer or Long depending on the size of the
        // value.
        Number alertId = com.jayway.jsonpath.JsonPath.read(body, "$.id");
        mvc.perform(get("/alerts/" + alertId).header("Accept", "application/json"))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.entityID").value("REST-NEW"));
        // A limit of 1000 is meant to keep the new alert inside the single page read here.
        mvc.perform(get("/alerts/held").param("limit", "1000").header("Accept", "application/json"))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.items[?(@.id == " + alertId + ")]").exists());
        // Closing answers the JSON literal true.
        mvc.perform(put("/alerts/" + alertId + "/state/close").header("Accept", "application/json").contentType("application/json").content("{}"))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$").value(true));
        // Without queueId the create is refused with 400 and error code 257.
        mvc.perform(post("/alerts").header("Accept", "application/json").contentType("application/json")
                .content("{\"type\":\"A\",\"entityID\":\"REST-NEW\",\"multiOrgName\":\"A\"}"))
            .andExpect(status().isBadRequest())
            .andExpect(jsonPath("$.errorCode").value(257));
        // An unknown id is answered 404 with error code 512, and closing it is also answered 404.
        mvc.perform(get("/alerts/999999999").header("Accept", "application/json"))
            .andExpect(status().isNotFound())
            .andExpect(jsonPath("$.errorCode").value(512));
        mvc.perform(put("/alerts/999999999/state/close").header("Accept", "application/json").contentType("application/json").content("{}"))
            .andExpect(status().isNotFound());
    }

    @Test
    public void noteOnAnAlertAndCloseAndNoteWithoutMemoRefused() throws Exception {
        long queueId = newQueue("REST close " + System.nanoTime());
        // The entity value includes the queue id, so the lookup by entity below finds only this
        // alert.
        jdbc.update("INSERT INTO fcm_alert (alert_type, alert_value, alert_version_nbr, alert_status, logical_del_ind, queue_id, multi_org_id, tenant_multi_org_id, create_timestamp)"
                + " VALUES ('A', ?, 0, 'ACTIVE', '0', ?, 1, 1, CURRENT_TIMESTAMP)", "REST-CLOSE-" + queueId, queueId);
        long alertId = jdbc.queryForObject("SELECT MAX(alert_id) FROM fcm_alert WHERE queue_id = ?", Long.class, queueId);
        // The alert was inserted with multi_org_id 1. Here it is looked up under the multi-org
        // name GLOBAL.
        mvc.perform(get("/alerts/specifiedEntity").param("type", "A").param("entityID", "REST-CLOSE-" + queueId).param("multiOrgName", "GLOBAL")
                .header("Accept", "application/json"))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.id").value((int) alertId));
        // The note is stored as an alert action whose memo_text is the body's memoText.
        mvc.perform(post("/alerts/" + alertId + "/actions/note").header("Accept", "application/json")
                .contentType("application/json").content("{\"memoText\":\"called the customer\"}"))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$").value(true));
        mvc.perform(put("/alerts/" + alertId + "/state/close").header("Accept", "application/json").contentType("application/json").content("{}"))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$").value(true));
        // Closing sets alert_status to CLOSED.
        org.junit.Assert.assertEquals("CLOSED", jdbc.queryForObject("SELECT alert_status FROM fcm_alert WHERE alert_id = ?", String.class, alertId));
        // Ordered by action id: the note comes first, then the action that closing adds with the
        // memo Alert closed.
        org.junit.Assert.assertEquals(java.util.Arrays.asList("called the customer", "Alert closed."), jdbc.queryForList(
                "SELECT memo_text FROM fcm_alert_action WHERE alert_id = ? ORDER BY alert_action_id", String.class, alertId));
        // A note body without memoText is answered 400 with error code 260.
        mvc.perform(post("/alerts/" + alertId + "/actions/note").header("Accept", "application/json")
                .contentType("application/json").content("{}"))
            .andExpect(status().isBadRequest())
            .andExpect(jsonPath("$.errorCode").value(260));
    }

    @Test
    public void alertTypesListTheAccountTypeAndNonNumericTransactionIdRefused() throws Exception {
        // Without parameters, the list is expected to include the account type, code A.
        mvc.perform(get("/alerttypes").header("Accept", "application/json"))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.items[?(@.code == 'A')]").exists());
        // A transactionId that is not a number is refused with 400 before any lookup.
        mvc.perform(get("/alerttypes").param("transactionId", "abc").header("Accept", "application/json"))
            .andExpect(status().isBadRequest());
    }

    @Test
    public void alertTypesListedForATransactionAcronymThatNoTransactionTypeHas() throws Exception {
        // An acronym that matches no transaction type is still answered 200.
        mvc.perform(get("/alerttypes").param("transactionAcronym", "NOSUCH").header("Accept", "application/json"))
            .andExpect(status().isOk());
    }

    /** an active analyst list of the default business unit whose contents are kept in the database */
    private static long newDatabaseList(String name) {
        // INDS is the lower-cased name plus .sor. ACCOUNT_ID, named in TYPED_COLUMNS, is the JSON
        // key that the contents requests send and read.
        jdbc.update("INSERT INTO FCM_LOOKUP_LIST_DEFINITION (NAME, DESCRIPTION, INDS, TYPED_COLUMNS, LIST_TYPE, STATUS, BUSINESS_UNIT_ID, CREATE_USER)"
                + " VALUES (?, 'REST list', ?, '$16.ACCOUNT_ID', 'ANALYST', 'ACTIVE', -1, 'test')", name, name.toLowerCase() + ".sor");
        // The name is unique per run, so this returns the one row just inserted.
        return jdbc.queryForObject("SELECT LOOKUP_LIST_ID FROM FCM_LOOKUP_LIST_DEFINITION WHERE NAME = ?", Long.class, name);
    }

    @Test
    public void lookupListContentsAddedAndDeletedAndUnknownListRefused() throws Exception {
        // The remainder keeps the name short: at most RESTL plus seven digits.
        String name = "RESTL" + (System.nanoTime() % 10000000L);
        long listId = newDatabaseList(name);
        String contents = "/businessunits/-1/lookuplists/" + listId + "/contents";
        // The new list must appear among the unit's lookup list prompts.
        String prompts = mvc.perform(get("/businessunits/-1/lookupListPrompts").header("Accept", "application/json"))
            .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        org.junit.Assert.assertTrue(prompts, prompts.contains(name));
        // Here the business unit segment holds a rule type name, Authorization, and the answer
        // maps each function name to its attributes.
        mvc.perform(get("/businessunits/Authorization/recognizedFunctions").header("Accept", "application/json;charset=utf-8"))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.ABS.TYPE").value("num"));
        // Adding a row answers 204. The following GET reads it back as the first item.
        mvc.perform(post(contents).header("Accept", "application/json").contentType("application/json").content("{\"ACCOUNT_ID\":\"4000123412341234\"}"))
            .andExpect(status().isNoContent());
        mvc.perform(get(contents).header("Accept", "application/json"))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.items[0].ACCOUNT_ID").value("4000123412341234"));
        // DELETE takes the same JSON body as the POST and removes the matching row, after which
        // the count is 0.
        mvc.perform(delete(contents).header("Accept", "application/json").contentType("application/json").content("{\"ACCOUNT_ID\":\"4000123412341234\"}"))
            .andExpect(status().isNoContent());
        mvc.perform(get(contents).header("Accept", "application/json"))
            .andExpect(jsonPath("$.count").value(0));
        // An unknown list id through this controller is answered 500 with error code 3.
        mvc.perform(get("/businessunits/-1/lookuplists/999999").header("Accept", "application/json"))
            .andExpect(status().isInternalServerError())
            .andExpect(jsonPath("$.errorCode").value(3));
    }

    @Test
    public void analystListContentsChangeOnlyOnceDeployedAndUnknownListRefused() throws Exception {
        String name = "RESTA" + (System.nanoTime() % 10000000L);
        long listId = newDatabaseList(name);
        // The analyst list controller finds the list by id here, but by name in the contents path
        // below.
        mvc.perform(get("/analystlists/" + listId).header("Accept", "application/json"))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.name").value(name));
        String contents = "/analystlists/" + name + "/contents";
        // The list is not yet used by any rule in a build, so adding contents is refused.
        mvc.perform(post(contents).header("Accept", "application/json").contentType("application/json").content("{\"ACCOUNT_ID\":\"4000123412341234\"}"))
            .andExpect(status().isInternalServerError()); // not yet deployed
        // Makes the list count as deployed. A rule uses the list, and a build holds that rule.
        jdbc.update("INSERT INTO FCM_RULE (RULE_TYPE_ID, NAME, CODE, BUSINESS_UNIT_ID, CREATE_USER) VALUES (202, ?, 'x = 1;', -1, 'test')", name);
        long ruleId = jdbc.queryForObject("SELECT MAX(RULE_ID) FROM FCM_RULE WHERE NAME = ?", Long.class, name);
        jdbc.update("INSERT INTO FCM_RULE_USED_LOOKUP_LIST (RULE_ID, LOOKUP_LIST_ID) VALUES (?, ?)", ruleId, listId);
        // STATUS is set to the list name only so the next statement can find this build's id.
        jdbc.update("INSERT INTO FCM_BUILD (MULTI_ORG_ID, PACKAGE_NAME, STATUS, CREATE_USER) VALUES (1, 'A', ?, 'test')", name);
        // MAX(BUILD_ID) among builds tagged with this name is the build inserted just above.
        jdbc.update("INSERT INTO FCM_BUILD_ITEM (BUILD_ID, RULE_ID) SELECT MAX(BUILD_ID), ? FROM FCM_BUILD WHERE STATUS = ?", ruleId, name);
        // With the rule in a build, the same POST now succeeds with 204.
        mvc.perform(post(contents).header("Accept", "application/json").contentType("application/json").content("{\"ACCOUNT_ID\":\"4000123412341234\"}"))
            .andExpect(status().isNoContent());
        mvc.perform(get(contents).header("Accept", "application/json"))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.items[0].ACCOUNT_ID").value("4000123412341234"));
        // An unknown list name through this controller is answered 404, not the 500 of the
        // business unit controller.
        mvc.perform(get("/analystlists/NO_SUCH_LIST/contents").header("Accept", "application/json"))
            .andExpect(status().isNotFound());
    }

    /** a list of more than ten rows: its contents, read through either controller, hold and count every row */
    @Test
    public void listContentsHoldEveryRow() throws Exception {
        String name = "RESTC" + (System.nanoTime() % 10000000L);
        // The list is created and addressed by id for writing. It is read below under its name as
        // well.
        String contents = "/businessunits/-1/lookuplists/" + newDatabaseList(name) + "/contents";
        // i runs from 10 to 20, which gives 11 rows. The two-digit suffix keeps every account id
        // 16 characters long.
        for (int i = 10; i < 21; i++) {
            mvc.perform(post(contents).header("Accept", "application/json").contentType("application/json").content("{\"ACCOUNT_ID\":\"40001111222233" + i + "\"}"))
                .andExpect(status().isNoContent());
        }
        // Each controller must report count 11 and return 11 items, so neither cuts the list
        // short.
        for (String path : new String[] {contents, "/analystlists/" + name + "/contents"}) {
            mvc.perform(get(path).header("Accept", "application/json"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.count").value(11))
                .andExpect(jsonPath("$.items.length()").value(11));
        }
    }

    @Test
    public void businessUnitByIdAndUnknownUnitRefused() throws Exception {
        // Business unit -1 is named Default.
        mvc.perform(get("/businessunits/-1").header("Accept", "application/json"))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.name").value("Default"));
        mvc.perform(get("/businessunits/999999").header("Accept", "application/json"))
            .andExpect(status().isNotFound());
    }

    @Test
    public void deploymentCreatedIsReadAndUnknownDeploymentRefused() throws Exception {
        // A POST on /deployments/1 creates a build and answers 201 with its id.
        String body = mvc.perform(post("/deployments/1").header("Accept", "application/json"))
            .andExpect(status().isCreated())
            .andReturn().getResponse().getContentAsString();
        Number buildId = com.jayway.jsonpath.JsonPath.read(body, "$.id");
        // The new build is expected to read as Completed.
        mvc.perform(get("/deployments/" + buildId).header("Accept", "application/json"))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.status").value("Completed"));
        mvc.perform(get("/deployments/999999").header("Accept", "application/json"))
            .andExpect(status().isNotFound());
    }

    @Test
    public void expressionActionsOfATransactionTypeAndRequestWithoutTypeRefused() throws Exception {
        // Deleting first lets the insert below run again on a database that already holds these
        // rows.
        jdbc.update("DELETE FROM FCM_TRANSACTION_ACTION WHERE TRANSACTION_TYPE_ID = 990001");
        // Links every action in FCM_ACTION to transaction type 990001 on unit -1, so Decline and
        // Create alert are both among those listed.
        jdbc.update("INSERT INTO FCM_TRANSACTION_ACTION (TRANSACTION_TYPE_ID, BUSINESS_UNIT_ID, ACTION_ID) SELECT 990001, -1, ACTION_ID FROM FCM_ACTION");
        // Each item carries its macro text and a flag that marks the alert-creating action.
        mvc.perform(get("/actions").param("businessUnit", "-1").param("transactionType", "990001").header("Accept", "application/json"))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.items[?(@.name == 'Decline')].sasMacro").value("%Action_Decline;"))
            .andExpect(jsonPath("$.items[?(@.name == 'Create alert')].alertAction").value(true));
        // Without transactionType the request is refused with 400.
        mvc.perform(get("/actions").param("businessUnit", "-1").header("Accept", "application/json"))
            .andExpect(status().isBadRequest());
    }

    @Test
    public void fieldTypesOfABusinessUnitAndUnknownTransactionTypeRefused() throws Exception {
        // Without txnType the unit's field types are listed. With an unknown txnType the request
        // is answered 400.
        mvc.perform(get("/businessunits/-1/fieldtypes").header("Accept", "application/json"))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.items[?(@.name == 'rqo_tran_amt')]").exists());
        mvc.perform(get("/businessunits/-1/fieldtypes").param("txnType", "NOSUCH").header("Accept", "application/json"))
            .andExpect(status().isBadRequest());
    }

    @Test
    public void queuesAndReportsAndUnknownReportRefused() throws Exception {
        String name = "REST queue " + System.nanoTime();
        // The queue name includes nanoTime, so exactly this queue is looked for in the list.
        newQueue(name);
        mvc.perform(get("/queues").header("Accept", "application/json"))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.items[?(@.name == '" + name + "')]").exists());
        // A known report name answers rows that carry a userCount field. An unknown name is
        // answered 404.
        mvc.perform(get("/reports/userCount").header("Accept", "application/json"))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.items[0].userCount").exists());
        mvc.perform(get("/reports/noSuchReport").header("Accept", "application/json"))
            .andExpect(status().isNotFound());
    }

    @Test
    public void analystMarkingsAndEstimationsRefuseASessionRequestWithoutCsrfToken() throws Exception {
        // The remainder keeps the transaction id within nine digits and makes it differ between
        // runs.
        long tranId = System.nanoTime() % 1000000000L;
        // FRAUD_IND starts as 0 so that the marking below changes it.
        jdbc.update("INSERT INTO TDR_CARD (CMX_TRAN_ID, CMX_CREATE_TIMESTAMP, RQO_PROC_UTC_DATETIME, FRAUD_IND) VALUES (?, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, '0')", tranId);
        // Without a session there is no CSRF check, and the marking sets FRAUD_IND to 1.
        mvc.perform(put("/transactions/analystMarkings").header("Accept", "application/json").contentType("application/json")
                .content("[{\"id\":\"" + tranId + "\",\"type\":\"CARD\",\"fraudMarking\":true}]"))
            .andExpect(status().isNoContent());
        org.junit.Assert.assertEquals("1", jdbc.queryForObject("SELECT FRAUD_IND FROM TDR_CARD WHERE CMX_TRAN_ID = ?", String.class, tranId));
        // Even an empty list is refused with 403 when the session holds a token that the request
        // does not send.
        mvc.perform(put("/transactions/analystMarkings").session(sessionWithToken()).header("Accept", "application/json")
                .contentType("application/json").content("[]"))
            .andExpect(status().isForbidden());
        // without a session, as a request signed in with Basic authentication: the user is the signed-in principal
        mvc.perform(get("/businessunits/-1/estimations").header("Accept", "application/json"))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.name").value("estimations"));
        // Expects the default of 1000 for the unit's maximum fired transactions setting.
        mvc.perform(get("/businessunits/-1/estimations/maxFiredTransactionsSettings").header("Accept", "application/json"))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.defaultCount").value(1000));
        // Deleting estimations is refused the same way as markings when the session token is not
        // sent.
        mvc.perform(delete("/businessunits/-1/estimations/").session(sessionWithToken()).header("Accept", "application/json")
                .contentType("application/json").content("[]"))
            .andExpect(status().isForbidden());
    }

    @Test
    public void fraudAsksTheAnalysisServerForTheBooleanQueryAndTheFraudIndicator() throws Exception {
        // The handler runs on the server's own thread, so the query it sees is passed back through
        // an AtomicReference.
        AtomicReference<String> asked = new AtomicReference<>();
        // Answers every request with the two-byte body {}, and the length given matches those
        // bytes.
        withAnalysisServer(exchange -> {
            asked.set(exchange.getRequestURI().getQuery());
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        }, () -> mvc.perform(get("/transactions/fraud").param("name", "1").param("q", "SMH_ACCT_TYPE:CC OR SMH_ACCT_TYPE:DC").header("Accept", "application/json"))
                .andExpect(status().isOk()));
        // The q parameter is expected to carry the caller's query followed by a fraud-indicator
        // clause. The trailing & shows that further parameters follow.
        assertTrue(asked.get(), asked.get().startsWith("q=SMH_ACCT_TYPE:CC OR SMH_ACCT_TYPE:DC AND  +FRAUD_IND:1&"));
    }

    /** runs the requests with the application asking a stand-in analysis server that answers with the handler */
    private static void withAnalysisServer(HttpHandler handler, Callable<?> requests) throws Exception {
        // Port 0 lets the system choose a free port on the loopback address. The chosen port is
        // read back below.
        HttpServer tas = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tas.createContext("/", handler);
        tas.start();
        // The list of the tasClientConfig bean is changed in place, not replaced, so the bean the
        // application uses is the one that points at the local server.
        List<URL> urls = ((ClientConfig) AppRegistryFactory.getAppRegistry().getBean("tasClientConfig")).getURLs();
        // A copy taken before clearing, so the finally block can put the configured URLs back.
        List<URL> configured = new ArrayList<>(urls);
        urls.clear();
        urls.add(new URL("http://127.0.0.1:" + tas.getAddress().getPort()));
        try {
            requests.call();
        } finally {
            urls.clear();
            urls.addAll(configured);
            tas.stop(0);
        }
    }

    @Test
    public void searchAnswersThePageThatStartAsks() throws Exception {
        long tranId = System.nanoTime() % 1000000000L;
        StringBuilder items = new StringBuilder();
        // Three transactions with consecutive ids. The answer below lists them in that order,
        // under the key *:* with match 3.
        for (long id = tranId; id < tranId + 3; id++) {
            jdbc.update("INSERT INTO TDR_CARD (CMX_TRAN_ID, CMX_CREATE_TIMESTAMP, RQO_PROC_UTC_DATETIME) VALUES (?, '2026-01-02 03:04:05', '2026-01-02 03:04:05')", id);
            items.append(items.length() == 0 ? "" : ",").append("{\"CMX_TRAN_ID\":\"" + id + "\",\"RQO_PROC_UTC_DATETIME\":\"2026-01-02 03:04:05.00\"}");
        }
        // The answer is built once, and the handler sends its exact byte length.
        byte[] answer = ("{\"*:*\":{\"items\":[" + items + "],\"match\":3}}").getBytes(StandardCharsets.UTF_8);
        // The start of 2 is counted from 0, so with a limit of 1 the page is the third item,
        // tranId + 2.
        withAnalysisServer(exchange -> {
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        }, () -> mvc.perform(get("/transactions/search").param("name", "1").param("fields", "CMX_TRAN_ID").param("start", "2").param("limit", "1")
                    .header("Accept", "application/json"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.items.length()").value(1))
                .andExpect(jsonPath("$.items[0].CMX_TRAN_ID").value((int) (tranId + 2))));
    }

    @Test
    public void unknownUserIsNullAndNonNumericIdRefused() throws Exception {
        // An unknown user id answers 200 with the body null, not 404. An id that is not a number
        // is answered 400.
        mvc.perform(get("/users/999999").header("Accept", "application/json"))
            .andExpect(status().isOk())
            .andExpect(org.springframework.test.web.servlet.result.MockMvcResultMatchers.content().string("null"));
        mvc.perform(get("/users/abc").header("Accept", "application/json"))
            .andExpect(status().isBadRequest());
    }
}
