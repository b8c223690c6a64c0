/*
 * Checks that audited requests reach the "Audit" logger with the user, the action and the client
 * address in the event's context data. The requests go through both the Spring MVC servlet and the
 * Struts actions. It also checks that AuditUtil.configLoggers changes loggers already handed out.
 * auditTrail attaches a capturing appender and returns the list it fills. Each request test
 * creates the admin principal before sending its request, so the audit names a known user.
 */
package com.ralnoro.finserv.creditfraud.webapp.web;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.ServletContextEvent;
import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.support.XmlWebApplicationContext;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;
import com.ralnoro.finserv.creditfraud.webapp.util.AuditUtil;

/**
 * The audit aspect of the Spring MVC pages (spring-servlet.xml) and of the Struts actions (*.do): an
 * audited request is logged to the audit trail with the signed-in user, the address and the audited action.
 */
public class AuditContextTest {

    /** The events of the audit trail's loggers from now on. */
    private static List<LogEvent> auditTrail() {
        // A copy-on-write list lets logging threads append while the test later streams over it.
        List<LogEvent> audited = new CopyOnWriteArrayList<>();
        // The nanoTime suffix keeps each capture's name distinct when several tests attach one in
        // the same run.
        AbstractAppender capture = new AbstractAppender("capture" + System.nanoTime(), null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                // The event is copied with toImmutable because Log4j may reuse a mutable event
                // after append returns.
                audited.add(event.toImmutable());
            }
        };
        // The appender must be started before use, or Log4j will not deliver events to it.
        capture.start();
        LoggerContext logging = (LoggerContext) LogManager.getContext(false);
        logging.getConfiguration().getLoggerConfig("Audit").addAppender(capture, null, null);
        // updateLoggers makes loggers already in use pick up the added appender; events logged
        // before this call are not captured.
        logging.updateLoggers();
        return audited;
    }

    @Test
    public void auditedPageIsLoggedWithTheUserAndAction() throws Exception {
        List<LogEvent> audited = auditTrail();

        XmlWebApplicationContext context = new XmlWebApplicationContext();
        context.setServletContext(new MockServletContext("src/main/webapp", new FileSystemResourceLoader()));
        context.setConfigLocation("/WEB-INF/spring-servlet.xml");
        context.refresh();
        // MockMvc dispatches through the refreshed context without a running server.
        MockMvc mvc = MockMvcBuilders.webAppContextSetup(context).build();
        ((AuthorizationManager) AppRegistryFactory.getAppRegistry().getBean("authorizationManager")).createPrincipal("admin");

        mvc.perform(get("/viewCallResultsConfig.action")).andExpect(status().isOk());

        // The captured events are the failure message. The address is only required to be present,
        // since MockMvc supplies its own.
        assertTrue(audited.toString(), audited.stream().anyMatch(e -> "VIEW".equals(e.getContextData().getValue("action"))
                && "admin".equals(e.getContextData().getValue("username"))
                && e.getContextData().getValue("ipAddress") != null));
    }

    @Test
    public void auditedStrutsActionIsLoggedWithTheUserAndAction() throws Exception {
        MockServletContext servletContext = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
        // The listener initializes the application on this servlet context before beans are
        // fetched from the registry.
        new AppInitContextListener().contextInitialized(new ServletContextEvent(servletContext));
        ((AuthorizationManager) AppRegistryFactory.getAppRegistry().getBean("authorizationManager")).createPrincipal("admin");
        // The Administrator role's id is read from the database so the request names a role that
        // exists.
        Long roleId = new JdbcTemplate((DataSource) AppRegistryFactory.getAppRegistry().getBean("dataSource"))
                .queryForObject("SELECT ROLE_ID FROM FCM_ROLE WHERE NAME = 'Administrator'", Long.class);

        // Capture starts only after start-up, so the list holds the events of this request.
        List<LogEvent> audited = auditTrail();
        MockHttpServletRequest view = new MockHttpServletRequest(servletContext, "GET", "/fraud/userAdmin.do");
        view.setContextPath("/fraud");
        // The context and servlet paths are set separately so Struts can map /userAdmin.do.
        view.setServletPath("/userAdmin.do");
        view.addParameter("method", "modifyRole");
        view.addParameter("roleId", String.valueOf(roleId));
        WebTestSupport.struts(servletContext).service(view, new MockHttpServletResponse());

        assertTrue(audited.toString(), audited.stream().anyMatch(e -> e.getMessage().getFormattedMessage().startsWith("Viewed role")
                && "VIEW".equals(e.getContextData().getValue("action"))
                && "admin".equals(e.getContextData().getValue("username"))
                && "127.0.0.1".equals(e.getContextData().getValue("ipAddress"))));
    }

    /** An audit logger setting (webapp_audit_loggers) turns off an audit logger that is already in use. */
    @Test
    public void auditLoggerSettingTakesEffectOnLoggersInUse() {
        org.apache.logging.log4j.Logger logger = LogManager.getLogger("Audit.SettingTest");
        // The logger is fetched, and shown enabled, before the setting is applied.
        assertTrue(logger.isInfoEnabled());

        AuditUtil.configLoggers("Audit.SettingTest=OFF");

        // Even error is disabled after OFF, which shows the already-fetched logger took the new
        // level.
        assertFalse(logger.isErrorEnabled());
    }
}
