package com.ralnoro.finserv.rest.controller;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.Collections;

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
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupList;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupListColumn;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupListImpl;
import com.ralnoro.finserv.creditfraud.rules.service.LookupListService;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtectionAspect;

/**
 * The REST endpoint groups on data made here, each with one refused request: alerts, alert types,
 * analyst and lookup lists, business units, deployments, expression actions, field types, queues,
 * reports, analyst markings, estimations and users.
 */
public class RestEndpointGroupsTest {

    private static MockMvc mvc;
    private static JdbcTemplate jdbc;

    @BeforeClass
    public static void startRestDispatcher() {
        MockServletContext servletContext = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
        XmlWebApplicationContext context = new XmlWebApplicationContext();
        context.setServletContext(servletContext);
        context.setConfigLocation("/WEB-INF/rest-servlet.xml");
        context.refresh();
        mvc = MockMvcBuilders.webAppContextSetup(context).build();
        ApplicationInitializer.instance().initWeb(); // as AppInitContextListener does at start
        jdbc = new JdbcTemplate((javax.sql.DataSource) AppRegistryFactory.getAppRegistry().getBean("dataSource"));
    }

    @Before
    public void signIn() throws Exception {
        ((AuthorizationManager) AppRegistryFactory.getAppRegistry().getBean("authorizationManager")).createPrincipal("admin");
    }

    /** a signed-in session holding a CSRF token (requests without the token header are refused) */
    private static MockHttpSession sessionWithToken() throws Exception {
        MockHttpSession session = new MockHttpSession();
        session.setAttribute(CSRFProtectionAspect.SESSION_TOKEN, "token");
        session.setAttribute("PRINCIPAL", ((AuthorizationManager) AppRegistryFactory.getAppRegistry().getBean("authorizationManager")).createPrincipal("admin"));
        return session;
    }

    private static long newQueue(String name) {
        jdbc.update("INSERT INTO fcm_queue (queue_id, queue_name, queue_priority) SELECT COALESCE(MAX(queue_id), 0) + 1, ?, 0 FROM fcm_queue", name);
        return jdbc.queryForObject("SELECT MAX(queue_id) FROM fcm_queue WHERE queue_name = ?", Long.class, name);
    }

    @Test
    public void alertCreatedIsReadAndHeldAndOneWithoutQueueRefused() throws Exception {
        long queueId = newQueue("REST alerts " + System.nanoTime());
        String body = mvc.perform(post("/alerts").header("Accept", "application/json").contentType("application/json")
                .content("{\"queueId\":" + queueId + ",\"type\":\"A\",\"entityID\":\"REST-NEW\",\"multiOrgName\":\"A\"}"))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.queueId").value((int) queueId))
            .andReturn().getResponse().getContentAsString();
        Number alertId = com.jayway.jsonpath.JsonPath.read(body, "$.id");
        mvc.perform(get("/alerts/" + alertId).header("Accept", "application/json"))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.entityID").value("REST-NEW"));
        mvc.perform(get("/alerts/held").param("limit", "1000").header("Accept", "application/json"))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.items[?(@.id == " + alertId + ")]").exists());
        mvc.perform(post("/alerts").header("Accept", "application/json").contentType("application/json")
                .content("{\"type\":\"A\",\"entityID\":\"REST-NEW\",\"multiOrgName\":\"A\"}"))
            .andExpect(status().isBadRequest())
            .andExpect(jsonPath("$.errorCode").value(257));
    }

    @Test
    public void noteOnAnAlertAndCloseAndNoteWithoutMemoRefused() throws Exception {
        long queueId = newQueue("REST close " + System.nanoTime());
        jdbc.update("INSERT INTO fcm_alert (alert_type, alert_value, alert_version_nbr, alert_status, logical_del_ind, queue_id, multi_org_id, tenant_multi_org_id, create_timestamp)"
                + " VALUES ('A', 'REST-CLOSE', 0, 'ACTIVE', '0', ?, 0, 0, CURRENT_TIMESTAMP)", queueId);
        long alertId = jdbc.queryForObject("SELECT MAX(alert_id) FROM fcm_alert WHERE queue_id = ?", Long.class, queueId);
        mvc.perform(post("/alerts/" + alertId + "/actions/note").header("Accept", "application/json")
                .contentType("application/json").content("{\"memoText\":\"called the customer\"}"))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$").value(true));
        mvc.perform(put("/alerts/" + alertId + "/state/close").header("Accept", "application/json").contentType("application/json").content("{}"))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$").value(true));
        org.junit.Assert.assertEquals("CLOSED", jdbc.queryForObject("SELECT alert_status FROM fcm_alert WHERE alert_id = ?", String.class, alertId));
        org.junit.Assert.assertEquals(java.util.Arrays.asList("called the customer", "Alert closed."), jdbc.queryForList(
                "SELECT memo_text FROM fcm_alert_action WHERE alert_id = ? ORDER BY alert_action_id", String.class, alertId));
        mvc.perform(post("/alerts/" + alertId + "/actions/note").header("Accept", "application/json")
                .contentType("application/json").content("{}"))
            .andExpect(status().isBadRequest())
            .andExpect(jsonPath("$.errorCode").value(260));
    }

    @Test
    public void alertTypesListTheAccountType() throws Exception {
        mvc.perform(get("/alerttypes").header("Accept", "application/json"))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.items[?(@.code == 'A')]").exists());
    }

    @Test
    public void analystAndLookupListsByIdAndUnknownListRefused() throws Exception {
        LookupListService service = (LookupListService) AppRegistryFactory.getAppRegistry().getBean("lookupListService");
        LookupListImpl list = new LookupListImpl();
        list.setName("REST" + (System.nanoTime() % 100000000L));
        list.setDesc("REST list");
        list.setType(LookupList.LookupListType.ANALYST);
        LookupListColumn key = new LookupListColumn();
        key.setName("ACCOUNT_ID");
        key.setUsage(LookupListColumn.LookupListColumnUsage.KEY);
        key.setFieldId(1);
        list.setColumns(Collections.singletonList(key));
        service.createLookupListDefinition(list);
        LookupList stored = service.getLookupLists(list.getName(), null, LookupList.LookupListQueryType.ALL, false, null, null).get(0);
        service.activateLookuplist(stored);

        mvc.perform(get("/analystlists/" + stored.getId()).header("Accept", "application/json"))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.name").value(list.getName()));
        mvc.perform(get("/businessunits/-1/lookuplists").header("Accept", "application/json"))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.items[?(@.name == '" + list.getName() + "')]").exists());
        mvc.perform(get("/analystlists/NO_SUCH_LIST/contents").header("Accept", "application/json"))
            .andExpect(status().isNotFound());
    }

    @Test
    public void businessUnitByIdAndUnknownUnitRefused() throws Exception {
        mvc.perform(get("/businessunits/-1").header("Accept", "application/json"))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.name").value("Default"));
        mvc.perform(get("/businessunits/999999").header("Accept", "application/json"))
            .andExpect(status().isNotFound());
    }

    @Test
    public void deploymentByIdAndUnknownDeploymentRefused() throws Exception {
        jdbc.update("INSERT INTO FCM_BUILD (MULTI_ORG_ID, PACKAGE_NAME, STATUS, CREATE_USER) VALUES (0, 'A', 'REST', 'test')");
        int buildId = jdbc.queryForObject("SELECT MAX(BUILD_ID) FROM FCM_BUILD WHERE STATUS = 'REST'", Integer.class);
        mvc.perform(get("/deployments/" + buildId).header("Accept", "application/json"))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.status").value("REST"));
        mvc.perform(get("/deployments/999999").header("Accept", "application/json"))
            .andExpect(status().isNotFound());
    }

    @Test
    public void expressionActionsOfATransactionTypeAndRequestWithoutTypeRefused() throws Exception {
        jdbc.update("DELETE FROM FCM_TRANSACTION_ACTION WHERE TRANSACTION_TYPE_ID = 990001");
        jdbc.update("INSERT INTO FCM_TRANSACTION_ACTION (TRANSACTION_TYPE_ID, BUSINESS_UNIT_ID, ACTION_ID) SELECT 990001, -1, ACTION_ID FROM FCM_ACTION");
        mvc.perform(get("/actions").param("businessUnit", "-1").param("transactionType", "990001").header("Accept", "application/json"))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.items[?(@.name == 'Decline')].sasMacro").value("%Action_Decline;"));
        mvc.perform(get("/actions").param("businessUnit", "-1").header("Accept", "application/json"))
            .andExpect(status().isBadRequest());
    }

    @Test
    public void fieldTypesOfABusinessUnitAndUnknownTransactionTypeRefused() throws Exception {
        mvc.perform(get("/businessunits/-1/fieldtypes").header("Accept", "application/json"))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.items[?(@.name == 'rqo_tran_amt')]").exists());
        mvc.perform(get("/businessunits/-1/fieldtypes").param("txnType", "NOSUCH").header("Accept", "application/json"))
            .andExpect(status().isBadRequest());
    }

    @Test
    public void queuesAndReportsAndUnknownReportRefused() throws Exception {
        String name = "REST queue " + System.nanoTime();
        newQueue(name);
        mvc.perform(get("/queues").header("Accept", "application/json"))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.items[?(@.name == '" + name + "')]").exists());
        mvc.perform(get("/reports/userCount").header("Accept", "application/json"))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.items[0].userCount").exists());
        mvc.perform(get("/reports/noSuchReport").header("Accept", "application/json"))
            .andExpect(status().isNotFound());
    }

    @Test
    public void analystMarkingsAndEstimationsRefuseASessionRequestWithoutCsrfToken() throws Exception {
        mvc.perform(put("/transactions/analystMarkings").header("Accept", "application/json").contentType("application/json").content("[]"))
            .andExpect(status().isNoContent());
        mvc.perform(put("/transactions/analystMarkings").session(sessionWithToken()).header("Accept", "application/json")
                .contentType("application/json").content("[]"))
            .andExpect(status().isForbidden());
        mvc.perform(get("/businessunits/-1/estimations").session(sessionWithToken()).header("Accept", "application/json"))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.name").value("estimations"));
        mvc.perform(get("/businessunits/-1/estimations/maxFiredTransactionsSettings").header("Accept", "application/json"))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.defaultCount").value(1000));
        mvc.perform(delete("/businessunits/-1/estimations/").session(sessionWithToken()).header("Accept", "application/json")
                .contentType("application/json").content("[]"))
            .andExpect(status().isForbidden());
    }

    @Test
    public void userWithANonNumericIdRefused() throws Exception {
        mvc.perform(get("/users/abc").header("Accept", "application/json"))
            .andExpect(status().isBadRequest());
    }
}
