package com.ralnoro.finserv.rest.controller;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.support.XmlWebApplicationContext;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;

/**
 * The REST dispatcher's context (rest-servlet.xml) serving the controllers on the application's
 * database: multi-orgs, system properties and users, and a request for an unknown system property
 * refused with 404.
 */
public class RestApiTest {

    private static MockMvc mvc;

    @BeforeClass
    public static void startRestDispatcher() {
        MockServletContext servletContext = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
        XmlWebApplicationContext context = new XmlWebApplicationContext();
        context.setServletContext(servletContext);
        context.setConfigLocation("/WEB-INF/rest-servlet.xml");
        context.refresh();
        mvc = MockMvcBuilders.webAppContextSetup(context).build();
    }

    @Before
    public void signIn() throws Exception {
        ((AuthorizationManager) AppRegistryFactory.getAppRegistry().getBean("authorizationManager")).createPrincipal("admin");
    }

    @Test
    public void multiOrgsListTheRoot() throws Exception {
        mvc.perform(get("/multiorgs").header("Accept", "application/json"))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.items[0].key").value("A"));
    }

    @Test
    public void systemPropertyByNameAndUnknownOneRefused() throws Exception {
        mvc.perform(get("/systemProperties/systemProperty").param("systemPropertyId", "webapp_product_name").header("Accept", "application/json"))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.value").value("Fraud Management"));
        mvc.perform(get("/systemProperties/systemProperty").param("systemPropertyId", "no_such_property").header("Accept", "application/json"))
            .andExpect(status().isNotFound());
    }

    @Test
    public void userById() throws Exception {
        mvc.perform(get("/users/1").header("Accept", "application/json"))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.name").value("admin"));
    }

    @Test
    public void transactionTypesOfABusinessUnit() throws Exception {
        new org.springframework.jdbc.core.JdbcTemplate((javax.sql.DataSource) AppRegistryFactory.getAppRegistry().getBean("dataSource")).update(
                "INSERT INTO FCM_BU_TRANSACTION_TYPE (BUSINESS_UNIT_ID, TRANSACTION_TYPE, LAST_UPDATE_USER) SELECT 1, 'CARD', 'test' FROM DUAL"
                + " WHERE NOT EXISTS (SELECT 1 FROM FCM_BU_TRANSACTION_TYPE WHERE BUSINESS_UNIT_ID = 1 AND TRANSACTION_TYPE = 'CARD')");
        mvc.perform(get("/businessunits/1/transactiontypes").header("Accept", "application/json"))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.items[?(@.name == 'CARD')]").exists());
    }
}
