/*
 * Each test drives the application's registry beans directly, then checks the ECM queue and the
 * FCM_ECMI_MESSAGE table for the result. signIn runs once and sets the shared registry and JDBC
 * template. newAlert seeds a strategy, queue 990003 and a fresh alert in SQL. receive reads the
 * ECMISendDest queue until a message naming that alert appears. Each test uses its own
 * alert_value, so the only rows the tests share are the seeded strategy, the queue and the
 * call-result mapping.
 */
package com.ralnoro.finserv.creditfraud.ecm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;

import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.TextMessage;
import javax.servlet.ServletContextEvent;
import javax.sql.DataSource;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jms.connection.SingleConnectionFactory;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;

import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;
import com.ralnoro.finserv.creditfraud.fcm.domain.Action;
import com.ralnoro.finserv.creditfraud.fcm.domain.Alert;
import com.ralnoro.finserv.creditfraud.fcm.service.AlertService;
import com.ralnoro.finserv.creditfraud.fcm.service.GroupService;
import com.ralnoro.finserv.creditfraud.fcm.service.MessageRecoveryService;
import com.ralnoro.finserv.creditfraud.ivr.domain.IVRAction;
import com.ralnoro.finserv.creditfraud.ivr.service.IVRAlertsUpdateResult;
import com.ralnoro.finserv.creditfraud.ivr.service.IVRService;
import com.ralnoro.finserv.creditfraud.webapp.web.AppInitContextListener;
import com.ralnoro.finserv.creditfraud.webapp.web.WebTestSupport;

/**
 * ECM integration as finserv-ecm.xml wires it: checking out an alert through the application's
 * alertService, or saving an action on it (IVR SaveAlerts), sends the alert's ECMI XML to the queue
 * ECMISendDest and records it.
 */
public class ECMIntegrationTest {

    private static AppRegistry registry;
    private static JdbcTemplate jdbc;

    @BeforeClass
    public static void signIn() throws Exception {
        // The registry has to be fetched first, because both the principal and the JDBC template
        // come from its beans.
        registry = AppRegistryFactory.getAppRegistry();
        ((AuthorizationManager) registry.getBean("authorizationManager")).createPrincipal("admin");
        // Tests and helpers use this template to seed rows and read results outside the services
        // under test.
        jdbc = new JdbcTemplate((DataSource) registry.getBean("dataSource"));
    }

    private static long newAlert(String value) {
        // The INSERT ... SELECT ... WHERE NOT EXISTS makes the seeding repeatable. A second run
        // finds the strategy named 'ECM test strategy' and inserts nothing, and queue 990003 is
        // handled the same way.
        jdbc.update("INSERT INTO FCM_STRATEGY (NAME, SERVICE_MODE, STATUS, STRATEGY_TYPE) SELECT 'ECM test strategy', 'M', 'ACTIVE', 'ALR' FROM DUAL"
                + " WHERE NOT EXISTS (SELECT 1 FROM FCM_STRATEGY WHERE NAME = 'ECM test strategy')");
        jdbc.update("INSERT INTO fcm_queue (queue_id, queue_name, queue_priority, queue_status) SELECT 990003, 'ECM test queue', 999, 'ACTIVE' FROM DUAL"
                + " WHERE NOT EXISTS (SELECT 1 FROM fcm_queue WHERE queue_id = 990003)");
        // The alert takes STRATEGY_ID from the seeded strategy through the SELECT, so if no such
        // strategy row existed, no alert row would be inserted. The alert starts OPEN at version 1
        // in queue 990003.
        jdbc.update("INSERT INTO fcm_alert (alert_type, alert_value, alert_version_nbr, alert_status, logical_del_ind, queue_id, strategy_id, multi_org_id, tenant_multi_org_id, create_timestamp)"
                + " SELECT 'A', ?, 1, 'OPEN', '0', 990003, STRATEGY_ID, 1, 1, CURRENT_TIMESTAMP FROM FCM_STRATEGY WHERE NAME = 'ECM test strategy'", value);
        // Earlier runs leave alerts with the same value behind, so MAX(alert_id) picks the row
        // inserted by the current call.
        return jdbc.queryForObject("SELECT MAX(alert_id) FROM fcm_alert WHERE alert_value = ?", Long.class, value);
    }

    /** The first message on the ECM queue about the alert (waits up to 60 s for it: a check-in's is sent by a background task). */
    private static String receive(long alertId) throws Exception {
        // The reader uses the same ecmConnectionFactory bean the application sends through, so it
        // reads the queue the application wrote to.
        JmsTemplate reader = new JmsTemplate((ConnectionFactory) registry.getBean("ecmConnectionFactory"));
        // Each receive blocks at most 1000 ms and returns null on timeout. This lets the loop
        // re-check its deadline about once a second.
        reader.setReceiveTimeout(1000);
        // The loop ends 60000 ms after it starts. Messages for other alerts that it reads along
        // the way are consumed and not put back.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end;) {
            TextMessage m = (TextMessage) reader.receive((Destination) registry.getBean("ECMISendDest"));
            // The closing </id> keeps ids from matching by prefix. For alert 12, a message holding
            // <alert><id>123</id> does not contain <alert><id>12</id>, so it is skipped.
            if (m != null && m.getText().contains("<alert><id>" + alertId + "</id>")) {
                return m.getText();
            }
        }
        // A null result means no matching message arrived within the 60 s, and the callers assert
        // on it.
        return null;
    }

    @Test
    public void checkoutSendsTheAlertToECM() throws Exception {
        long alertId = newAlert("ECM-TEST");

        ((AlertService) registry.getBean("alertService")).checkoutAlert(alertId, false);

        String xml = receive(alertId);
        assertNotNull("the alert's message is on the ECM queue", xml);
        assertTrue(xml, xml.contains("CHECKOUT.ALL") && xml.contains("ECM test strategy"));
        // The alert is new to this test, so exactly one recorded message is expected for the
        // checkout.
        assertEquals(Integer.valueOf(1), jdbc.queryForObject("SELECT COUNT(*) FROM FCM_ECMI_MESSAGE WHERE ALERT_ID = ?", Integer.class, alertId));
    }

    @Test
    public void savedActionSendsTheAlertWithItsCallResult() throws Exception {
        long alertId = newAlert("ECM-CHECKIN");
        // With an aggregate and no GROUP BY, the SELECT yields one row, and HAVING NOT EXISTS
        // drops it when queue 990003 already maps result 3. The new id is MAX + 1.
        jdbc.update("INSERT INTO fcm_queue_call_result (queue_call_result_id, queue_id, result_id) SELECT MAX(queue_call_result_id) + 1, 990003, 3"
                + " FROM fcm_queue_call_result HAVING NOT EXISTS (SELECT 1 FROM fcm_queue_call_result WHERE queue_id = 990003 AND result_id = 3)");

        IVRAction action = new IVRAction();
        action.setAlertID(alertId);
        action.setCallResult("Not fraud");
        // saveAlerts takes a list and reports errors per action. The assertion message is built
        // from the exception recorded under this action's request identity.
        IVRAlertsUpdateResult result = ((IVRService) registry.getBean("ivrService")).saveAlerts(Collections.singletonList(action));
        assertFalse(String.valueOf(result.getException(action.getRequestIdentity())), result.hasExceptions());

        String xml = receive(alertId);
        assertNotNull("the check-in message is on the ECM queue", xml);
        // the task reloads the alert on its own connection, maybe before the IVR save commits (<version>, <lastCallResult>
        // of before or after it); the event and the saved action it is handed are in every message
        assertTrue(xml, xml.contains("<event>Not fraud</event>"));
        // (?s) lets .* cross line breaks in the XML. The expected alertActionID is the highest
        // action id for this alert, which is the one the IVR save just added.
        assertTrue("the message names the saved action and its call result: " + xml, xml.matches("(?s).*<alertAction>.*<alertActionID>"
                + jdbc.queryForObject("SELECT MAX(alert_action_id) FROM fcm_alert_action WHERE alert_id = ?", Long.class, alertId)
                + "</alertActionID>.*<callResult>Not fraud</callResult>.*</alertAction>.*"));
    }

    /** An action whose save is refused (the alert changed since it was read) is not checked in to ECM. */
    @Test
    public void refusedActionIsNotCheckedIn() throws Exception {
        long alertId = newAlert("ECM-REFUSED");
        jdbc.update("INSERT INTO fcm_queue_call_result (queue_call_result_id, queue_id, result_id) SELECT MAX(queue_call_result_id) + 1, 990003, 3"
                + " FROM fcm_queue_call_result HAVING NOT EXISTS (SELECT 1 FROM fcm_queue_call_result WHERE queue_id = 990003 AND result_id = 3)");
        AlertService alerts = (AlertService) registry.getBean("alertService");
        // The checkout returns the alert at its current version. The stale action below is built
        // from that version.
        Alert alert = alerts.checkoutAlert(alertId, false);
        Action action = new Action();
        action.setAlertID(alertId);
        // One less than the stored version, so saveAction sees the alert as changed since it was
        // read.
        action.setAlertVersion(alert.getVersion() - 1);
        action.setCallResult("Not fraud");
        action.setServiceMethod("INB");
        action.setAlertQueue(alert.getQueue());
        action.setAlertType(alert.getAlertType());
        action.setUserGroupCode(((GroupService) registry.getBean("groupService")).getUserGroupCode());
        try {
            alerts.saveAction(action, alert, false);
            fail("the save on the old version is refused");
        } catch (OptimisticLockException expected) {
        }
        // Releases the checkout taken at 519 before the IVR save runs for the same alert.
        alerts.uncheckoutAlert(alertId);

        IVRAction saved = new IVRAction();
        saved.setAlertID(alertId);
        saved.setCallResult("Not fraud");
        // This is the save that should lead to a check-in. The refused one above should not.
        assertFalse(((IVRService) registry.getBean("ivrService")).saveAlerts(Collections.singletonList(saved)).hasExceptions());
        String checkins = "SELECT COUNT(*) FROM FCM_ECMI_MESSAGE WHERE ALERT_ID = ? AND EVENT_ID = 'Not fraud'";
        // Polls up to 300 times with 200 ms sleeps, about 60 s in all, until the first check-in
        // row for the alert appears.
        for (int i = 0; i < 300 && jdbc.queryForObject(checkins, Integer.class, alertId) == 0; i++) {
            Thread.sleep(200);
        }
        // The extra 2 s gives a second row time to appear before counting, since check-ins are
        // written by a background task.
        Thread.sleep(2000);
        assertEquals("only the saved action is checked in", Integer.valueOf(1), jdbc.queryForObject(checkins, Integer.class, alertId));
    }

    /** An alert as the alert server raises it, in a queue of no strategy, reaches ECM on checkout (no strategy name). */
    @Test
    public void alertWithoutStrategyIsSentToECM() throws Exception {
        long alertId = newAlert("ECM-AGS");
        // The strategy is cleared after the insert, because newAlert needs the strategy in order
        // to insert the alert at all.
        jdbc.update("UPDATE fcm_alert SET strategy_id = NULL WHERE alert_id = ?", alertId);

        AlertService alerts = (AlertService) registry.getBean("alertService");
        alerts.checkoutAlert(alertId, false);
        alerts.uncheckoutAlert(alertId);

        String xml = receive(alertId);
        assertNotNull("the alert's message is on the ECM queue", xml);
        // With no strategy on the alert, the message must carry no strategyName element.
        assertTrue(xml, xml.contains("CHECKOUT.ALL") && !xml.contains("strategyName"));
    }

    /**
     * A checkout message ECM could not take (its broker unreachable) is listed as failed; resubmitted from
     * monitoring.do it goes to ECM: the message recorded for that checkout.
     */
    @Test
    public void failedMessageIsResubmittedFromTheMonitoringPage() throws Exception {
        long alertId = newAlert("ECM-RESUBMIT");
        SingleConnectionFactory jms = (SingleConnectionFactory) registry.getBean("ecmConnectionFactory");
        // The target factory sits behind the SingleConnectionFactory, so changing its broker URL
        // affects the connection the application shares.
        ActiveMQConnectionFactory target = (ActiveMQConnectionFactory) jms.getTargetConnectionFactory();
        String url = target.getBrokerURL();
        MessageRecoveryService failures = (MessageRecoveryService) registry.getBean("messageRecoveryService");
        Long failure = null;
        // Points the target at an unreachable port, and resetConnection drops the cached
        // connection so the next send opens one with that URL.
        target.setBrokerURL("tcp://127.0.0.1:1");
        jms.resetConnection();
        try {
            ((AlertService) registry.getBean("alertService")).checkoutAlert(alertId, false);
            ((AlertService) registry.getBean("alertService")).uncheckoutAlert(alertId);
            // Polls up to 50 times with 200 ms between tries, about 10 s, because the failure is
            // recorded after the send fails. The sleep is done in the for loop's update step.
            for (int i = 0; i < 50 && failure == null; i++, Thread.sleep(200)) {
                // Failure rows are maps whose numeric fields are read through Number.longValue.
                // The filter keeps this alert and returns its messageFailureID, or null if there
                // is none yet.
                failure = failures.getMessageFailures(MessageRecoveryService.MessageType.ECMI).stream().filter(f -> ((Number) f.get("alertID")).longValue() == alertId)
                        .map(f -> ((Number) f.get("messageFailureID")).longValue()).findFirst().orElse(null);
            }
        } finally {
            // Restored in finally, so the resubmit below and later tests reach the real broker
            // even if the checkout throws.
            target.setBrokerURL(url);
            jms.resetConnection();
        }
        assertNotNull("the failure is listed", failure);

        MockServletContext servletContext = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
        // Runs the application's context listener on a servlet context rooted at src/main/webapp
        // before Struts handles the request.
        new AppInitContextListener().contextInitialized(new ServletContextEvent(servletContext));
        MockHttpServletResponse page = new MockHttpServletResponse();
        // Sends monitoring.do as a signed-in user, with method resubmitMessage for ECMI failures
        // and the single failure id found above.
        WebTestSupport.struts(servletContext).service(WebTestSupport.signedIn(new MockHttpSession(servletContext), "/monitoring.do", "method", "resubmitMessage",
                "msgType", "ECMI", "messageAction", "resubmit", "messageIDs", String.valueOf(failure)), page);
        // On success the redirect URL carries the success message key.
        assertTrue(page.getRedirectedUrl(), page.getRedirectedUrl().contains("fcm.ECMI.failures.resubmit.success.txt"));
        // The message read from the queue must be the one stored for the checkout. queryForObject
        // expects exactly one stored row for this alert.
        assertEquals(jdbc.queryForObject("SELECT MESSAGE_TEXT FROM FCM_ECMI_MESSAGE WHERE ALERT_ID = ?", String.class, alertId), receive(alertId));
    }
}
