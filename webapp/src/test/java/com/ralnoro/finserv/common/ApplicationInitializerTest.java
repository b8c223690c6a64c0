package com.ralnoro.finserv.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.Test;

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
}
