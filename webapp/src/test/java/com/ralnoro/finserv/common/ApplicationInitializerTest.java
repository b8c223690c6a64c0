package com.ralnoro.finserv.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;

/**
 * The standalone start (ApplicationInitializer, init.json): the data sources, the mail session and
 * the IVR executors are bound in JNDI, the configured user is logged in and the type model is loaded
 * (MariaDB at 127.0.0.1:3306, root).
 */
public class ApplicationInitializerTest {

    @Test
    public void standaloneStartBindsResourcesAndLogsIn() throws Exception {
        ApplicationInitializer initializer = ApplicationInitializer.instance().init();

        DataSource sordb = InitialContext.doLookup("java:comp/env/jdbc/sordb");
        assertTrue(sordb.getConnection().isValid(2));
        assertNotNull(InitialContext.doLookup("java:comp/env/mail/Session"));
        assertNotNull(InitialContext.doLookup("java:comp/env/concurrent/ivrTaskManager"));

        AuthorizationManager authorizationManager = initializer.getBean("authorizationManager", AuthorizationManager.class);
        assertEquals("admin", authorizationManager.getUsername());
        assertNotNull(initializer.getTypeModel());
    }

    @Test
    public void boundWorkManagerRunsTasks() throws Exception {
        ApplicationInitializer.instance().init();

        ThreadPoolTaskExecutor workManager = InitialContext.doLookup("java:comp/env/concurrent/ivrWorkManager");
        Future<String> task = workManager.submit(() -> "done");
        assertEquals("done", task.get(10, TimeUnit.SECONDS));
    }
}
