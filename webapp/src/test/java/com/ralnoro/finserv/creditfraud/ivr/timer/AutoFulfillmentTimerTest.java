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
 * other server sends fulfilments within the period.
 */
public class AutoFulfillmentTimerTest {

    @Test
    public void scheduledTimerClaimsTheRunAsTheSystemUser() throws Exception {
        JdbcTemplate jdbc = new JdbcTemplate((DataSource) AppRegistryFactory.getAppRegistry().getBean("dataSource"));
        jdbc.update("UPDATE FCM_IVR_TIMER SET LAST_RUN_TIMESTAMP = NULL WHERE TIMER_NAME = 'autoFulfillment'");

        AutoFulfillmentTimerManager manager = (AutoFulfillmentTimerManager) AppRegistryFactory.getAppRegistry().getBean("autoFulfillmentTimerManager");
        assertEquals(Integer.valueOf(30), manager.getPeriod());
        manager.schedule();
        Object lastRun = null;
        for (int i = 0; i < 50 && lastRun == null; i++) {
            Thread.sleep(100);
            lastRun = jdbc.queryForObject("SELECT LAST_RUN_TIMESTAMP FROM FCM_IVR_TIMER WHERE TIMER_NAME = 'autoFulfillment'", Object.class);
        }
        manager.stopTimer();
        assertNotNull("the listener ran and claimed the auto-fulfilment run", lastRun);

        IVRService ivrService = (IVRService) AppRegistryFactory.getAppRegistry().getBean("ivrService");
        assertFalse("within the period no other run may proceed", ivrService.canProceedWithAutoFulfillments(30 * 60000L));
    }
}
