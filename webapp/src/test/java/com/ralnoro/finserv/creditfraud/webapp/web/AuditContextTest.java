package com.ralnoro.finserv.creditfraud.webapp.web;

import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.support.XmlWebApplicationContext;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;

/**
 * The audit aspect of the Spring MVC pages (spring-servlet.xml): an audited request is logged to the
 * audit trail with the signed-in user, the address and the audited action.
 */
public class AuditContextTest {

    @Test
    public void auditedPageIsLoggedWithTheUserAndAction() throws Exception {
        List<LogEvent> audited = new CopyOnWriteArrayList<>();
        AbstractAppender capture = new AbstractAppender("capture", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                audited.add(event.toImmutable());
            }
        };
        capture.start();
        LoggerContext logging = (LoggerContext) LogManager.getContext(false);
        logging.getConfiguration().getLoggerConfig("Audit").addAppender(capture, null, null);
        logging.updateLoggers();

        XmlWebApplicationContext context = new XmlWebApplicationContext();
        context.setServletContext(new MockServletContext("src/main/webapp", new FileSystemResourceLoader()));
        context.setConfigLocation("/WEB-INF/spring-servlet.xml");
        context.refresh();
        MockMvc mvc = MockMvcBuilders.webAppContextSetup(context).build();
        ((AuthorizationManager) AppRegistryFactory.getAppRegistry().getBean("authorizationManager")).createPrincipal("admin");

        mvc.perform(get("/viewCallResultsConfig.action")).andExpect(status().isOk());

        assertTrue(audited.toString(), audited.stream().anyMatch(e -> "VIEW".equals(e.getContextData().getValue("action"))
                && "admin".equals(e.getContextData().getValue("username"))
                && e.getContextData().getValue("ipAddress") != null));
    }
}
