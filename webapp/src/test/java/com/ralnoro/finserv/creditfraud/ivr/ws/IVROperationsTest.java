/*
 * Calls the IVR SOAP endpoints from the IVR servlet context against the shared database. Each test
 * seeds rows with a JdbcTemplate, calls an endpoint, and checks the XML answer by substring or
 * regular expression. signIn runs once before all tests: it creates the admin principal and fills
 * the static fields that newAlert and call depend on. newAlert inserts an open IVR-TEST alert in
 * queue 1 and returns its id. call wraps a request body in a SOAP envelope, invokes the named
 * endpoint bean and returns the response text. No rows are deleted afterwards, so tests either
 * compare against counts read first or look only at the alert ids they created.
 */
package com.ralnoro.finserv.creditfraud.ivr.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.sql.DataSource;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.ws.context.DefaultMessageContext;
import org.springframework.ws.context.MessageContext;
import org.springframework.ws.server.endpoint.MessageEndpoint;
import org.springframework.ws.soap.saaj.SaajSoapMessageFactory;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;

/**
 * The IVR SOAP operations as ivr-servlet.xml wires them, on the application's database (ivrService
 * of finserv.xml, statements of mybatis/ivr, stored procedures of sql/ivr-procedures.sql), signed in
 * as the system user admin.
 */
public class IVROperationsTest {

    private static FileSystemXmlApplicationContext ivr;
    private static JdbcTemplate jdbc;

    @BeforeClass
    public static void signIn() throws Exception {
        ((AuthorizationManager) AppRegistryFactory.getAppRegistry().getBean("authorizationManager")).createPrincipal("admin");
        // The data source is the application's own, so seeded rows are visible to the endpoints.
        jdbc = new JdbcTemplate((DataSource) AppRegistryFactory.getAppRegistry().getBean("dataSource"));
        // The servlet context file is loaded by a path relative to the working directory.
        ivr = new FileSystemXmlApplicationContext("src/main/webapp/WEB-INF/ivr-servlet.xml");
    }

    static long newAlert() {
        jdbc.update("INSERT INTO fcm_alert (alert_type, alert_value, alert_version_nbr, alert_status, logical_del_ind, queue_id, multi_org_id, tenant_multi_org_id, create_timestamp)"
                + " VALUES ('A', 'IVR-TEST', 1, 'OPEN', '0', 1, 1, 1, CURRENT_TIMESTAMP)");
        // MAX picks the newest IVR-TEST alert, which is the one just inserted as long as no other
        // IVR-TEST insert runs at the same time.
        return jdbc.queryForObject("SELECT MAX(alert_id) FROM fcm_alert WHERE alert_value = 'IVR-TEST'", Long.class);
    }

    /**
     * The body must use the ivr prefix, which the envelope binds to the IVR_1_4 namespace.
     */
    static String call(String endpoint, String body) throws Exception {
        SaajSoapMessageFactory factory = new SaajSoapMessageFactory();
        factory.afterPropertiesSet();
        String envelope = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:ivr=\"urn:SASFraudManagement:IVR_1_4\"><soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>";
        MessageContext context = new DefaultMessageContext(
                factory.createWebServiceMessage(new ByteArrayInputStream(envelope.getBytes("UTF-8"))), factory);
        ((MessageEndpoint) ivr.getBean(endpoint)).invoke(context);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        context.getResponse().writeTo(out);
        return out.toString("UTF-8");
    }

    @Test
    public void availableAlertCountCountsOpenAlerts() throws Exception {
        // The count is read first because open alerts left by earlier tests also count.
        long before = count(call("getAvailableAlertCountEndpoint", "<ivr:getAvailableAlertCountRequest/>"));
        newAlert();
        long checkedOut = newAlert();
        jdbc.update("INSERT INTO FCM_ALERT_CHECKOUT (ALERT_ID, USERNAME) VALUES (?, 'someoneelse')", checkedOut);
        // Two alerts are added but one is checked out by another user, so the count rises by one,
        // for example from 7 to 8.
        assertEquals("the new open alert counts, the one an analyst checked out doesn't", before + 1,
                count(call("getAvailableAlertCountEndpoint", "<ivr:getAvailableAlertCountRequest/>")));
    }

    private static long count(String response) {
        // The first alertCount element's digits are taken. The assertTrue fails with the whole
        // response when the element is missing.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("<alertCount>(\\d+)</alertCount>").matcher(response);
        assertTrue(response, m.find());
        return Long.parseLong(m.group(1));
    }

    @Test
    public void availabilityOfAlertsAnswersEachRequestedAlert() throws Exception {
        long open = newAlert();
        long checkedOut = newAlert();
        jdbc.update("INSERT INTO FCM_ALERT_CHECKOUT (ALERT_ID, USERNAME) VALUES (?, 'someoneelse')", checkedOut);
        // The request asks about three alerts: one free, one checked out, and id 999999999, which
        // is expected not to exist.
        String response = call("getAvailabilityOfAlertsEndpoint", "<ivr:getAvailabilityOfAlertsRequest><ivr:alertID>" + open
                + "</ivr:alertID><ivr:alertID>" + checkedOut + "</ivr:alertID><ivr:alertID>999999999</ivr:alertID></ivr:getAvailabilityOfAlertsRequest>");
        // (?s) lets .* span line breaks, and \s* allows whitespace between the id and its
        // available flag.
        assertTrue(response, response.matches("(?s).*<id>" + open + "</id>\\s*<available>true</available>.*"));
        assertTrue(response, response.matches("(?s).*<id>" + checkedOut + "</id>\\s*<available>false</available>.*"));
        assertTrue("an unknown alert is unavailable: " + response, response.matches("(?s).*<id>999999999</id>\\s*<available>false</available>.*"));
    }

    @Test
    public void updateAlertsRecordsTheCallResult() throws Exception {
        long open = newAlert();
        long closed = newAlert();
        // Closing the second alert makes the service refuse to record a call result on it.
        jdbc.update("UPDATE fcm_alert SET alert_status = 'CLOSED' WHERE alert_id = ?", closed);
        String response = call("updateAlertsEndpoint", "<ivr:updateAlertsRequest><ivr:alert><ivr:id>" + open
                + "</ivr:id><ivr:callResult>No answer</ivr:callResult><ivr:memoText>left a message</ivr:memoText></ivr:alert><ivr:alert><ivr:id>" + closed
                + "</ivr:id><ivr:callResult>No answer</ivr:callResult></ivr:alert></ivr:updateAlertsRequest>");
        // The call result text "No answer" is expected to be stored as result_id 1, together with
        // the memo text.
        assertEquals(Integer.valueOf(1), jdbc.queryForObject(
                "SELECT COUNT(*) FROM fcm_alert_action WHERE alert_id = ? AND action_type = 'IVR' AND result_id = 1 AND memo_text = 'left a message'", Integer.class, open));
        // No action row at all may be written for the closed alert.
        assertEquals(Integer.valueOf(0), jdbc.queryForObject("SELECT COUNT(*) FROM fcm_alert_action WHERE alert_id = ?", Integer.class, closed));
        assertTrue(response, response.contains("<id>" + open + "</id>"));
        // The closed alert's id must be followed, somewhere later in the response, by an available
        // flag of false.
        assertTrue("the closed alert is reported unavailable: " + response, response.matches("(?s).*<id>" + closed + "</id>.*<available>false</available>.*"));
    }

    @Test
    public void getAlertsAnswersTheRequestedAlerts() throws Exception {
        long open = newAlert();
        String response = call("getAlertsEndpoint", "<ivr:getAlertsRequest><ivr:alertID>" + open
                + "</ivr:alertID><ivr:alertID>999999999</ivr:alertID></ivr:getAlertsRequest>");
        assertTrue(response, response.matches("(?s).*<alert[^>]*><id>" + open + "</id>.*<entityID>IVR-TEST</entityID>.*"));
        // For the unknown id the check is only that it appears somewhere in the response.
        assertTrue("an unknown alert is reported as an issue: " + response, response.matches("(?s).*999999999.*"));
    }

    @Test
    public void getAlertsAnswersAnAlertOfNoMultiOrgNode() throws Exception {
        long open = newAlert();
        // Clearing multi_org_id checks that an alert without a multi-org node is still answered,
        // with an empty multiOrg element.
        jdbc.update("UPDATE fcm_alert SET multi_org_id = NULL WHERE alert_id = ?", open);
        String response = call("getAlertsEndpoint", "<ivr:getAlertsRequest><ivr:alertID>" + open + "</ivr:alertID></ivr:getAlertsRequest>");
        assertTrue(response, response.matches("(?s).*<alert[^>]*><id>" + open + "</id>.*<multiOrg/>.*"));
    }

    @Test
    public void getNewAlertsHoldsTheAlertsItHandsOut() throws Exception {
        // Clearing all holds keeps alerts held by earlier runs from being skipped or handed out.
        jdbc.update("DELETE FROM FCM_IVR_ALERT");
        // Queue 990001 is created only once, and the NOT EXISTS guard makes the insert a no-op on
        // later runs.
        jdbc.update("INSERT INTO fcm_queue (queue_id, queue_name, queue_priority, queue_status) SELECT 990001, 'IVR test queue', 999, 'ACTIVE' FROM DUAL"
                + " WHERE NOT EXISTS (SELECT 1 FROM fcm_queue WHERE queue_id = 990001)");
        // Alerts left open in this queue by earlier runs are closed, so only the two new ones can
        // be handed out from it.
        jdbc.update("UPDATE fcm_alert SET alert_status = 'CLOSED' WHERE queue_id = 990001");
        long first = newAlert();
        long second = newAlert();
        jdbc.update("UPDATE fcm_alert SET queue_id = 990001 WHERE alert_id IN (?, ?)", first, second);
        // maxAlerts 1 makes each call hand out exactly one alert, and suppressAlertData asks for
        // ids without alert data.
        String request = "<ivr:getNewAlertsRequest><ivr:maxAlerts>1</ivr:maxAlerts><ivr:suppressAlertData>true</ivr:suppressAlertData></ivr:getNewAlertsRequest>";
        String one = call("getNewAlertsEndpoint", request);
        String two = call("getNewAlertsEndpoint", request);
        // The first call is expected to hand out the earlier-created alert.
        assertTrue(one, one.contains("<id>" + first + "</id>"));
        // The second call must skip the alert held by the first call and return the other one.
        assertTrue("the held alert is not handed out again: " + two, two.contains("<id>" + second + "</id>") && !two.contains("<id>" + first + "</id>"));
    }

    @Test
    public void saveAlertsSavesFreeAlertsAndRefusesCheckedOutOnes() throws Exception {
        jdbc.update("INSERT INTO fcm_queue (queue_id, queue_name, queue_priority, queue_status) SELECT 990002, 'IVR save queue', 0, 'ACTIVE' FROM DUAL"
                + " WHERE NOT EXISTS (SELECT 1 FROM fcm_queue WHERE queue_id = 990002)");
        // Call result row 990002 attaches result 3 to queue 990002, so alerts in that queue have a
        // call result they can be saved with.
        jdbc.update("INSERT INTO fcm_queue_call_result (queue_call_result_id, queue_id, result_id) SELECT 990002, 990002, 3 FROM DUAL"
                + " WHERE NOT EXISTS (SELECT 1 FROM fcm_queue_call_result WHERE queue_call_result_id = 990002)");
        long checkedOut = newAlert();
        jdbc.update("UPDATE fcm_alert SET queue_id = 990002 WHERE alert_id = ?", checkedOut);
        jdbc.update("INSERT INTO FCM_ALERT_CHECKOUT (ALERT_ID, USERNAME) VALUES (?, 'someoneelse')", checkedOut);
        // This alert stays in queue 1 and its request element carries no callResult.
        long noCallResult = newAlert();
        long saved = newAlert();
        jdbc.update("UPDATE fcm_alert SET queue_id = 990002 WHERE alert_id = ?", saved);
        String response = call("saveAlertsEndpoint", "<ivr:saveAlertsRequest><ivr:alert><ivr:id>" + checkedOut
                + "</ivr:id><ivr:callResult>Not fraud</ivr:callResult></ivr:alert><ivr:alert><ivr:id>" + noCallResult
                + "</ivr:id></ivr:alert><ivr:alert><ivr:id>" + saved
                + "</ivr:id><ivr:callResult>Not fraud</ivr:callResult></ivr:alert></ivr:saveAlertsRequest>");
        // Only the free alert in queue 990002 gets an action row.
        assertEquals("the free alert's action is saved: " + response, Integer.valueOf(1),
                jdbc.queryForObject("SELECT COUNT(*) FROM fcm_alert_action WHERE alert_id = ?", Integer.class, saved));
        // The whole error element is matched, so its exact wording and element order are part of
        // the expected answer.
        assertTrue(response, response.contains("<alert><id>" + checkedOut + "</id><status>ERROR</status><errorDescription>Alert is no longer available</errorDescription></alert>"));
        assertTrue("a call without call result is refused: " + response, response.contains("<alert><id>" + noCallResult + "</id><status>ERROR</status><errorDescription>Call result is missing</errorDescription>"));
        // The checked-out alert must get no action row, even though its call result was valid for
        // its queue.
        assertEquals(Integer.valueOf(0), jdbc.queryForObject("SELECT COUNT(*) FROM fcm_alert_action WHERE alert_id = ?", Integer.class, checkedOut));
    }

    @Test
    public void sendAutoFulfillmentsAnswersWhenNoAlertIsDue() throws Exception {
        // Removing every auto-fulfilment queue setting leaves no alert due.
        jdbc.update("DELETE FROM FCM_IVR_AUTO_FULFILLMENT");
        String response = call("sendAutoFulfillmentsEndpoint", "<ivr:sendAutoFulfillmentsRequest/>");
        // With nothing due, the answer in the AutoFulfillment_1_1 namespace starts with an empty
        // alerts element and carries no error message.
        assertTrue(response, response.contains("<sendAutoFulfillmentsResponse xmlns=\"urn:SASFraudManagement:AutoFulfillment_1_1\"><alerts/>")
                && !response.contains("errorMessage"));
    }
}
