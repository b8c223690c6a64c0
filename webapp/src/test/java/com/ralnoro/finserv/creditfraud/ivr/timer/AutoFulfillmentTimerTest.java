package com.ralnoro.finserv.creditfraud.ivr.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.ivr.service.IVRService;

/**
 * The auto-fulfilment timer as AutoFulfillmentTimerInitializer starts it: the autoFulfillmentTimerManager
 * bean reads its period (minutes) and system user from the system properties and, once scheduled,
 * runs the listener at once as that user; the listener claims the run (FCM_IVR_TIMER) so that no
 * other server sends fulfilments within the period, and sends the fulfilment of each alert due in an
 * auto-fulfilment queue (an FF action marked sent by the queue's method, and its ECM check-in message).
 */
public class AutoFulfillmentTimerTest {

    @Test
    public void scheduledTimerClaimsTheRunAsTheSystemUser() throws Exception {
        JdbcTemplate jdbc = new JdbcTemplate((DataSource) AppRegistryFactory.getAppRegistry().getBean("dataSource"));
        jdbc.update("UPDATE FCM_IVR_TIMER SET LAST_RUN_TIMESTAMP = NULL WHERE TIMER_NAME = 'autoFulfillment'");
        jdbc.update("INSERT INTO FCM_STRATEGY (NAME, SERVICE_MODE, STATUS, STRATEGY_TYPE) SELECT 'FF test strategy', 'M', 'ACTIVE', 'ALR' FROM DUAL"
                + " WHERE NOT EXISTS (SELECT 1 FROM FCM_STRATEGY WHERE NAME = 'FF test strategy')");
        jdbc.update("INSERT INTO fcm_queue (queue_id, queue_name, queue_priority, queue_status) SELECT 990004, 'FF test queue', 0, 'ACTIVE' FROM DUAL"
                + " WHERE NOT EXISTS (SELECT 1 FROM fcm_queue WHERE queue_id = 990004)");
        jdbc.update("INSERT INTO FCM_IVR_AUTO_FULFILLMENT (QUEUE_ID, SERVICE_METHOD) SELECT 990004, 'SMS' FROM DUAL"
                + " WHERE NOT EXISTS (SELECT 1 FROM FCM_IVR_AUTO_FULFILLMENT WHERE QUEUE_ID = 990004)");
        jdbc.update("INSERT INTO fcm_alert (alert_type, alert_value, alert_version_nbr, alert_status, logical_del_ind, queue_id, strategy_id, multi_org_id, tenant_multi_org_id, create_timestamp)"
                + " SELECT 'A', 'FF-TEST', 1, 'OPEN', '0', 990004, STRATEGY_ID, 1, 1, CURRENT_TIMESTAMP FROM FCM_STRATEGY WHERE NAME = 'FF test strategy'");
        long due = jdbc.queryForObject("SELECT MAX(alert_id) FROM fcm_alert WHERE alert_value = 'FF-TEST'", Long.class);

        AutoFulfillmentTimerManager manager = (AutoFulfillmentTimerManager) AppRegistryFactory.getAppRegistry().getBean("autoFulfillmentTimerManager");
        assertEquals(Integer.valueOf(30), manager.getPeriod());
        manager.schedule();
        Object lastRun = null;
        int sent = 0, ecm = 0;
        for (int i = 0; i < 600 && (lastRun == null || sent == 0 || ecm == 0); i++) {
            Thread.sleep(100);
            lastRun = jdbc.queryForObject("SELECT LAST_RUN_TIMESTAMP FROM FCM_IVR_TIMER WHERE TIMER_NAME = 'autoFulfillment'", Object.class);
            sent = jdbc.queryForObject("SELECT COUNT(*) FROM fcm_alert_action WHERE alert_id = ? AND action_type = 'FF' AND sent_sms_ind = '1'", Integer.class, due);
            ecm = jdbc.queryForObject("SELECT COUNT(*) FROM FCM_ECMI_MESSAGE WHERE ALERT_ID = ? AND EVENT_ID = 'AUTOFULFILLMENT'", Integer.class, due);
        }
        manager.stopTimer();
        assertNotNull("the listener ran and claimed the auto-fulfilment run", lastRun);
        assertEquals("the alert due got its fulfilment by SMS", 1, sent);
        assertEquals("and its ECM check-in message", 1, ecm);

        IVRService ivrService = (IVRService) AppRegistryFactory.getAppRegistry().getBean("ivrService");
        assertFalse("within the period no other run may proceed", ivrService.canProceedWithAutoFulfillments(30 * 60000L));
    }
}
