/*
 * Tests of the REST dispatcher, run without a servlet container. A Spring web context is built
 * once from rest-servlet.xml and wrapped in MockMvc. Before each test the admin principal is
 * signed in, and tests that need data write it straight to the application's database with a
 * JdbcTemplate. The requests then go through the controllers, and their JSON answers or the saved
 * rows are checked. Rule-creating tests call ApplicationInitializer.initWeb themselves, because
 * the class setup does not.
 */
package com.ralnoro.finserv.rest.controller;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.support.XmlWebApplicationContext;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;

/**
 * The REST dispatcher's context (rest-servlet.xml) serving the controllers on the application's
 * database: multi-orgs, system properties and users, and a request for an unknown system property
 * refused with 404.
 */
public class RestApiTest {

    /**
     * Shared by every test. It is built once in startRestDispatcher, so JUnit must run that method
     * before any test.
     */
    private static MockMvc mvc;

    @BeforeClass
    public static void startRestDispatcher() {
        // Rooted at src/main/webapp through a file-system loader, so /WEB-INF paths resolve
        // against the module's directory, which is the working directory of the test run.
        MockServletContext servletContext = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
        XmlWebApplicationContext context = new XmlWebApplicationContext();
        context.setServletContext(servletContext);
        context.setConfigLocation("/WEB-INF/rest-servlet.xml");
        // refresh creates every bean of rest-servlet.xml. A bad bean definition therefore fails
        // the whole class here, before any test runs.
        context.refresh();
        mvc = MockMvcBuilders.webAppContextSetup(context).build();
    }

    /**
     * The requests carry no session, so the controllers act for the principal created here; it is
     * created again before each test.
     */
    @Before
    public void signIn() throws Exception {
        ((AuthorizationManager) AppRegistryFactory.getAppRegistry().getBean("authorizationManager")).createPrincipal("admin");
    }

    @Test
    public void multiOrgsListTheRoot() throws Exception {
        // The first multi-org item is expected to be the root, whose key is A.
        mvc.perform(get("/multiorgs").header("Accept", "application/json"))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.items[0].key").value("A"));
    }

    @Test
    public void systemPropertyByNameAndUnknownOneRefused() throws Exception {
        // The property name goes in a query parameter, not in the path. The same endpoint answers
        // 404 for a name that has no row.
        mvc.perform(get("/systemProperties/systemProperty").param("systemPropertyId", "webapp_product_name").header("Accept", "application/json"))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.value").value("Fraud Management"));
        mvc.perform(get("/systemProperties/systemProperty").param("systemPropertyId", "no_such_property").header("Accept", "application/json"))
            .andExpect(status().isNotFound());
    }

    @Test
    public void userById() throws Exception {
        mvc.perform(get("/users/1").header("Accept", "application/json"))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.name").value("admin"));
    }

    @Test
    public void alertStatusActionIsSaved() throws Exception {
        // Uses the dataSource bean of the application registry, so rows written here are the ones
        // the controllers read.
        org.springframework.jdbc.core.JdbcTemplate jdbc = new org.springframework.jdbc.core.JdbcTemplate(
                (javax.sql.DataSource) AppRegistryFactory.getAppRegistry().getBean("dataSource"));
        // INSERT ... SELECT ... WHERE NOT EXISTS keeps the fixed queue id 990002 from failing on a
        // duplicate key when the test runs again on the same database.
        jdbc.update("INSERT INTO fcm_queue (queue_id, queue_name, queue_priority, queue_status) SELECT 990002, 'IVR save queue', 0, 'ACTIVE' FROM DUAL"
                + " WHERE NOT EXISTS (SELECT 1 FROM fcm_queue WHERE queue_id = 990002)");
        // Links queue 990002 to call result 3, so an alert on that queue can be given that result.
        // Like the queue, it is inserted only once.
        jdbc.update("INSERT INTO fcm_queue_call_result (queue_call_result_id, queue_id, result_id) SELECT 990002, 990002, 3 FROM DUAL"
                + " WHERE NOT EXISTS (SELECT 1 FROM fcm_queue_call_result WHERE queue_call_result_id = 990002)");
        // Each run adds a new alert with the value REST-ACTION. The previous ones stay in the
        // table.
        jdbc.update("INSERT INTO fcm_alert (alert_type, alert_value, alert_version_nbr, alert_status, logical_del_ind, queue_id, multi_org_id, tenant_multi_org_id, create_timestamp)"
                + " VALUES ('A', 'REST-ACTION', 3, 'OPEN', '0', 990002, 1, 1, CURRENT_TIMESTAMP)");
        // MAX picks the alert inserted just above, because earlier runs leave older alerts with
        // the same value.
        long alertId = jdbc.queryForObject("SELECT MAX(alert_id) FROM fcm_alert WHERE alert_value = 'REST-ACTION'", Long.class);
        // The call result is sent by its text. The assertion below expects it saved as result_id
        // 3, the result the queue was linked to.
        mvc.perform(post("/alerts/" + alertId + "/actions/status").header("Accept", "application/json")
                .contentType("application/json").content("{\"callResult\":\"Not fraud\"}"))
            .andExpect(status().isOk());
        // The alert is new in each run, so exactly one action with result 3 shows that the POST
        // saved one row.
        assertEquals(Integer.valueOf(1), jdbc.queryForObject("SELECT COUNT(*) FROM fcm_alert_action WHERE alert_id = ? AND result_id = 3", Integer.class, alertId));
    }

    /** "Fraud confirmed" needs a fraud type (reasonCode) the queue offers: without one the service's message is answered. */
    @Test
    public void fraudConfirmedStatusNeedsAFraudType() throws Exception {
        // The queue, call result, fraud type and alert are made fresh on each run, so the
        // fraud-type rule is tested against a queue that offers exactly one type.
        org.springframework.jdbc.core.JdbcTemplate jdbc = new org.springframework.jdbc.core.JdbcTemplate(
                (javax.sql.DataSource) AppRegistryFactory.getAppRegistry().getBean("dataSource"));
        // Taking the remainder keeps the id within nine digits and makes it differ between runs.
        long queueId = System.nanoTime() % 1000000000L;
        jdbc.update("INSERT INTO fcm_queue (queue_id, queue_name, queue_priority, queue_status) VALUES (?, ?, 0, 'ACTIVE')", queueId, "q" + queueId);
        // The key is the table's current maximum plus one, because no fixed id is used for this
        // row.
        jdbc.update("INSERT INTO fcm_queue_call_result (queue_call_result_id, queue_id, result_id) SELECT MAX(queue_call_result_id) + 1, ?, 2 FROM fcm_queue_call_result", queueId);
        // LS is the only fraud type this queue offers for result 2. The second request below sends
        // it as reasonCode.
        jdbc.update("INSERT INTO FCM_QUEUE_FRAUD_TYPE (QUEUE_ID, RESULT_ID, FRAUD_TYPE_CODE) VALUES (?, 2, 'LS')", queueId);
        jdbc.update("INSERT INTO fcm_alert (alert_type, alert_value, alert_version_nbr, alert_status, logical_del_ind, queue_id, multi_org_id, tenant_multi_org_id, create_timestamp)"
                + " VALUES ('A', 'REST-FRAUD', 0, 'ACTIVE', '0', ?, 1, 1, CURRENT_TIMESTAMP)", queueId);
        // The queue is new, so the alert just inserted is the only alert on it.
        long alertId = jdbc.queryForObject("SELECT MAX(alert_id) FROM fcm_alert WHERE queue_id = ?", Long.class, queueId);
        // Without a reasonCode the service refuses, and its message comes back as a 500 with a
        // message field.
        mvc.perform(post("/alerts/" + alertId + "/actions/status").header("Accept", "application/json")
                .contentType("application/json").content("{\"callResult\":\"Fraud confirmed\"}"))
            .andExpect(status().isInternalServerError())
            .andExpect(jsonPath("$.message").value("Choose a fraud type."));
        mvc.perform(post("/alerts/" + alertId + "/actions/status").header("Accept", "application/json")
                .contentType("application/json").content("{\"callResult\":\"Fraud confirmed\",\"reasonCode\":\"LS\"}"))
            .andExpect(status().isOk());
        // Checks that the reasonCode was stored as the action's fraud_type_code.
        assertEquals("LS", jdbc.queryForObject("SELECT fraud_type_code FROM fcm_alert_action WHERE alert_id = ? AND result_id = 2", String.class, alertId));
    }

    @Test
    public void transactionTypesOfABusinessUnit() throws Exception {
        // Business unit -1 is the one named Default, as RestEndpointGroupsTest checks.
        mvc.perform(get("/businessunits/-1/transactiontypes").header("Accept", "application/json"))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.items[?(@.name == 'CARD')]").exists());
    }

    @Test
    public void fieldTypesOfATransactionTypeGivenByName() throws Exception {
        mvc.perform(get("/businessunits/-1/fieldtypes").param("txnType", "CARD").header("Accept", "application/json"))
            .andExpect(status().isOk());
    }

    @Test
    public void rulesOfABusinessUnit() throws Exception {
        // Rule type 202 on unit -1, inserted only if no rule with this name exists yet. This keeps
        // reruns from adding duplicates.
        new org.springframework.jdbc.core.JdbcTemplate((javax.sql.DataSource) AppRegistryFactory.getAppRegistry().getBean("dataSource")).update(
                "INSERT INTO FCM_RULE (RULE_TYPE_ID, NAME, CODE, BUSINESS_UNIT_ID, CREATE_USER) SELECT 202, 'REST rule of the default unit', 'x = 1;', -1, 'test' FROM DUAL"
                + " WHERE NOT EXISTS (SELECT 1 FROM FCM_RULE WHERE NAME = 'REST rule of the default unit')");
        mvc.perform(get("/businessunits/-1/rules").header("Accept", "application/json"))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.items[?(@.name == 'REST rule of the default unit')]").exists());
    }

    @Test
    public void ruleHistoryOfABusinessUnitAndUnknownUnitRefused() throws Exception {
        // The Accept header carries a charset here. The same path on an unknown unit is answered
        // 403, not 404.
        mvc.perform(get("/businessunits/-1/rules/1/history").header("Accept", "application/json;charset=utf-8"))
            .andExpect(status().isOk());
        mvc.perform(get("/businessunits/424242/rules/1/history").header("Accept", "application/json;charset=utf-8"))
            .andExpect(status().isForbidden());
    }

    /** A rule made over REST on the global root (multi-org node 1), then its code checked. */
    @Test
    public void ruleMadeOnTheGlobalNodeAnswersTheSyntaxErrorsOfTheGivenCode() throws Exception {
        com.ralnoro.finserv.common.ApplicationInitializer.instance().initWeb(); // as AppInitContextListener does at start
        // The name includes nanoTime so each run creates a rule with a new name. The controller
        // answers 201 with the new rule's JSON.
        String made = mvc.perform(post("/businessunits/-1/rules/").header("Accept", "application/json").contentType("application/json")
                .content("{\"name\":\"REST rule " + System.nanoTime() + "\",\"ruleCode\":\"%Action_Decline;\",\"ruleTypeName\":\"Authorization\","
                        + "\"transactionTypeId\":1,\"multiOrgNodeId\":1}"))
            .andExpect(status().isCreated()).andReturn().getResponse().getContentAsString();
        // The id is read from the creation answer and addresses the rule in the validation PUT.
        Object ruleId = com.jayway.jsonpath.JsonPath.read(made, "$.id");
        // The PUT checks the code given in its body, not the rule's saved code. The first message
        // is expected to name the misplaced 'then'.
        mvc.perform(put("/businessunits/-1/rules/" + ruleId + "/ruleValidations").header("Accept", "application/json")
                .contentType("application/json").content("{\"ruleCode\":\"if then else ;;\"}"))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.items[0].message").value(org.hamcrest.CoreMatchers.containsString("'then'")));
    }

    /** A PUT on a rule revision (base rule id and version in the path) updates it and answers 204. */
    @Test
    public void ruleRevisionIsUpdated() throws Exception {
        com.ralnoro.finserv.common.ApplicationInitializer.instance().initWeb();
        String made = mvc.perform(post("/businessunits/-1/rules/").header("Accept", "application/json").contentType("application/json")
                .content("{\"name\":\"Revised rule " + System.nanoTime() + "\",\"ruleCode\":\"%Action_Decline;\",\"ruleTypeName\":\"Authorization\","
                        + "\"transactionTypeId\":1,\"multiOrgNodeId\":1}"))
            .andExpect(status().isCreated()).andReturn().getResponse().getContentAsString();
        Object ruleId = com.jayway.jsonpath.JsonPath.read(made, "$.id");
        // The revision path needs the base rule id and version, which are read from the rule's
        // FCM_RULE row.
        java.util.Map<String, Object> rule = new org.springframework.jdbc.core.JdbcTemplate((javax.sql.DataSource) AppRegistryFactory.getAppRegistry().getBean("dataSource"))
                .queryForMap("SELECT BASE_RULE_ID, VERSION FROM FCM_RULE WHERE RULE_ID = ?", ruleId);
        // The body sends back the lastUpdateNumber from the creation answer, and the update is
        // answered 204 with no body.
        mvc.perform(put("/businessunits/-1/rules/" + rule.get("BASE_RULE_ID") + "/revisions/" + rule.get("VERSION")).header("Accept", "application/json;charset=utf-8")
                .contentType("application/json").content("{\"id\":" + ruleId + ",\"ruleCode\":\"%Action_Decline;\",\"lastUpdateNumber\":" + com.jayway.jsonpath.JsonPath.read(made, "$.lastUpdateNumber") + "}"))
            .andExpect(status().isNoContent());
    }

    /** An Authorization rule on card authorizations (REST) may read the account number and the score: both are fields of its card component's segments. */
    @Test
    public void cardAuthorizationRuleReadsAccountNumberAndScore() throws Exception {
        com.ralnoro.finserv.common.ApplicationInitializer.instance().initWeb();
        // Same create call as the other rule tests, but on multi-org node 2.
        String made = mvc.perform(post("/businessunits/-1/rules/").header("Accept", "application/json").contentType("application/json")
                .content("{\"name\":\"Card rule " + System.nanoTime() + "\",\"ruleCode\":\"%Action_Decline;\",\"ruleTypeName\":\"Authorization\","
                        + "\"transactionTypeId\":1,\"multiOrgNodeId\":2}"))
            .andExpect(status().isCreated()).andReturn().getResponse().getContentAsString();
        Object ruleId = com.jayway.jsonpath.JsonPath.read(made, "$.id");
        // A count of 0 validation messages means both field names in the condition are known to an
        // Authorization rule.
        mvc.perform(put("/businessunits/-1/rules/" + ruleId + "/ruleValidations").header("Accept", "application/json").contentType("application/json")
                .content("{\"ruleCode\":\"if aqo_acct_num = '4000111122223333' and rrr_score_1 > 500 then %Action_Decline;\"}"))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.count").value(0));
    }
}
