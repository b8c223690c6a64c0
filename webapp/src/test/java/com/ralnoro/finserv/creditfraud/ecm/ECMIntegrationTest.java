package com.ralnoro.finserv.creditfraud.ecm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.TextMessage;
import javax.sql.DataSource;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jms.core.JmsTemplate;

import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;
import com.ralnoro.finserv.creditfraud.fcm.service.AlertService;

/**
 * ECM integration as finserv-ecm.xml wires it: checking out an alert through the application's
 * alertService sends the alert's ECMI XML to the queue ECMISendDest and records it.
 */
public class ECMIntegrationTest {

    private static AppRegistry registry;
    private static JdbcTemplate jdbc;

    @BeforeClass
    public static void signIn() throws Exception {
        registry = AppRegistryFactory.getAppRegistry();
        ((AuthorizationManager) registry.getBean("authorizationManager")).createPrincipal("admin");
        jdbc = new JdbcTemplate((DataSource) registry.getBean("dataSource"));
    }

    @Test
    public void checkoutSendsTheAlertToECM() throws Exception {
        jdbc.update("INSERT INTO FCM_STRATEGY (NAME, SERVICE_MODE, STATUS, STRATEGY_TYPE) SELECT 'ECM test strategy', 'M', 'ACTIVE', 'ALR' FROM DUAL"
                + " WHERE NOT EXISTS (SELECT 1 FROM FCM_STRATEGY WHERE NAME = 'ECM test strategy')");
        jdbc.update("INSERT INTO fcm_queue (queue_id, queue_name, queue_priority) SELECT 990003, 'ECM test queue', 999 FROM DUAL"
                + " WHERE NOT EXISTS (SELECT 1 FROM fcm_queue WHERE queue_id = 990003)");
        jdbc.update("INSERT INTO fcm_alert (alert_type, alert_value, alert_version_nbr, alert_status, logical_del_ind, queue_id, strategy_id, multi_org_id, tenant_multi_org_id, create_timestamp)"
                + " SELECT 'A', 'ECM-TEST', 1, 'OPEN', '0', 990003, STRATEGY_ID, 0, 0, CURRENT_TIMESTAMP FROM FCM_STRATEGY WHERE NAME = 'ECM test strategy'");
        long alertId = jdbc.queryForObject("SELECT MAX(alert_id) FROM fcm_alert WHERE alert_value = 'ECM-TEST'", Long.class);

        ((AlertService) registry.getBean("alertService")).checkoutAlert(alertId, false);

        JmsTemplate reader = new JmsTemplate((ConnectionFactory) registry.getBean("ecmConnectionFactory"));
        reader.setReceiveTimeout(5000);
        String xml = null;
        for (TextMessage m; xml == null && (m = (TextMessage) reader.receive((Destination) registry.getBean("ECMISendDest"))) != null;) {
            if (m.getText().contains("ECM-TEST") && m.getText().contains(">" + alertId + "<")) {
                xml = m.getText();
            }
        }
        assertNotNull("the alert's message is on the ECM queue", xml);
        assertTrue(xml, xml.contains("CHECKOUT.ALL") && xml.contains("ECM test strategy"));
        assertEquals(Integer.valueOf(1), jdbc.queryForObject("SELECT COUNT(*) FROM FCM_ECMI_MESSAGE WHERE ALERT_ID = ?", Integer.class, alertId));
    }
}
