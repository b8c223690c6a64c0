/*
 * On deployment, reads settings through the registry's configuration service and publishes display
 * formats, feature flags and derived values as servlet context attributes, so they are visible
 * across the whole web application. It also reads the build version from the deployed manifest,
 * sets up audit masking and audit loggers in AuditUtil, chooses the call center type from the
 * multi-org hierarchy, and finally hands the context to MQSslSettingUtil. All work happens in
 * contextInitialized; contextDestroyed does nothing, so the attributes stay until the context
 * ends.
 */
package com.ralnoro.finserv.creditfraud.webapp.web;

import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;
import com.ralnoro.finserv.creditfraud.webapp.constants.AppConstants;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;
import com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService;
import com.ralnoro.finserv.creditfraud.webapp.util.AuditUtil;
import com.ralnoro.finserv.creditfraud.webapp.util.MQSslSettingUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.jar.Manifest;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p/>
 * Initialize an application context for the application
 */
public class AppInitContextListener implements ServletContextListener {

    private static final Log log = LogFactory.getLog(AppInitContextListener.class);

    /**
     * Attribute keys under which values are published; changing one changes the key every reader
     * of the servlet context must use.
     */
    private static final String SASFCM_PRODUCT_BUILD_ID = "applicationBuildID";
    private static final String SASFCM_PRODUCT_NAME = "productName";
    private static final String SASFCM_PRODUCT_TYPE = "productType";
    private static final String SASFCM_CURRENCY_FORMAT = "currencyFormat";
    private static final String SASFCM_NUMERIC_FORMAT = "numericFormat";
    private static final String SASFCM_SHOW_EMPTY_GRIDS = "showEmptyGrids";
    private static final String SASFCM_SYSTEM_BLOCK_DATE_ENABLE = "enableSystemBlockDate";
    private static final String SASFCM_TRANSACTION_BLOCK_DATE_ENABLE = "enableTransactionBlockDate";
    private static final String SASFCM_TEMPLATE_ENABLE = "enableTemplates";
    private static final String SASFCM_ENABLE_AWS_POPOUT = "enableAnalystWorkstationPopout";
    private static final String SASFCM_CALL_CENTER_TYPE = "callCenterType";


    /**
     * Called when application is deployed
     * <p/>
     * A Servlet Context starts from initialization to destroyed and it exists as long as the Web Application is Running.
     * It will have global/context-level visibility, meaning the context variables can be accessed across the application.
     * We can use Servlet context for tracking shared data for a web application including global documents, images, other global data
     *
     * @param event
     */
    public void contextInitialized(ServletContextEvent event) {

        if (log.isDebugEnabled()) {
            log.debug("Initializing AppRegistry");
        }
        // The configuration service is fetched first because every later step reads its values
        // through it.
        AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
        ConfigurationService configService = (ConfigurationService) appRegistry.getBean("configurationService");
        ServletContext servletContext = event.getServletContext();

        // set ApplicationBuild ID to servlet context
        InputStream manifestURL = servletContext.getResourceAsStream("/META-INF/MANIFEST.MF");
        // getResourceAsStream returns null when no manifest is packaged; then no build ID
        // attribute is set, and a read failure is only printed, so startup continues either way.
        if(null != manifestURL) {
            try {
                Manifest m = new Manifest(manifestURL);
                java.util.jar.Attributes attributes = m.getMainAttributes();
                // When the manifest has no Implementation-Version this is null, and setting a null
                // attribute value removes the attribute under the servlet specification.
                String buildID = attributes.getValue("Implementation-Version");
                servletContext.setAttribute(SASFCM_PRODUCT_BUILD_ID, buildID);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // set product name and product type in servlet context
        servletContext.setAttribute(SASFCM_PRODUCT_NAME, configService.getSystemPropertyValue("webapp.product.name"));
        servletContext.setAttribute(SASFCM_PRODUCT_TYPE, configService.getSystemPropertyValue("webapp.product.type"));
        servletContext.setAttribute("dateFormat", configService.getSystemPropertyValue("webapp.date.format"));
        servletContext.setAttribute("timeFormat", configService.getSystemPropertyValue("webapp.time.format"));
        servletContext.setAttribute("dateTimeFormat", configService.getSystemPropertyValue("webapp.date.time.format"));
        servletContext.setAttribute(SASFCM_CURRENCY_FORMAT, configService.getSystemPropertyValue("webapp.currency.format"));
        servletContext.setAttribute(SASFCM_NUMERIC_FORMAT, configService.getSystemPropertyValue("webapp.numeric.format"));

        // One call loads the "AnalystWorkstation" property group, from which four keys are turned
        // into Boolean flags.
        DataTransferMap<String, String> config = configService.getSystemPropertyValuesByType("AnalystWorkstation");
        servletContext.setAttribute(SASFCM_SYSTEM_BLOCK_DATE_ENABLE, config.getBoolean("analyst.alert.systemBlockEnableDateTime"));
        servletContext.setAttribute(SASFCM_TRANSACTION_BLOCK_DATE_ENABLE, config.getBoolean("analyst.alert.transactionBlockEnableDateTime"));
        servletContext.setAttribute(SASFCM_TEMPLATE_ENABLE, config.getBoolean("analyst.alert.enableTemplateSelection"));
        servletContext.setAttribute(SASFCM_SHOW_EMPTY_GRIDS, config.getBoolean("analyst.showEmptyGrids"));

        String pattern = configService.getSystemPropertyValue("webapp.audit.idMasking.pattern");
        String replacement = configService.getSystemPropertyValue("webapp.audit.idMasking.replacement");
        // Pattern and replacement are passed to AuditUtil unchanged.
        AuditUtil.initMaskingSetting(pattern,replacement);

        String settings = configService.getSystemPropertyValue("webapp.audit.loggers");
        AuditUtil.configLoggers(settings);

        // Configured in minutes with a default of 0.0 and published in seconds: a value of 30
        // becomes 1800.0, and an unset value stays 0.0.
        Double analystSessionTimeout = configService.getSystemPropertyValueAsDouble("analyst.sessionTimeoutInMinutes", 0.0);
        servletContext.setAttribute("analystSessionTimeout", analystSessionTimeout * 60);

        // Falls back to the AppConstants default when the property is absent.
        Integer maxLinkedEntities = configService.getSystemPropertyValueAsInteger("analyst.maxLinkedEntities", AppConstants.SASFCM_DEFAULT_MAX_LINKED_ENTITIES);
        servletContext.setAttribute("maxLinkedEntities", maxLinkedEntities);

        Boolean enableAnalystWorkstationPopout = configService.getSystemPropertyValueAsBoolean("analyst.enableAnalystWorkstationPopout", false);
        servletContext.setAttribute(SASFCM_ENABLE_AWS_POPOUT, enableAnalystWorkstationPopout);

        // default to plain customer call center
        String ccType = "P";

        // tenant call center when the hierarchy root key is shorter than the tenant multi-org level
        try {
            // Example: with a root key of "A" (trimmed length 1), a level of 2 gives 1 < 2 and
            // type "T", while the default level 1 gives 1 < 1 false and keeps "P". A
            // ServiceException leaves the type at "P".
            Integer tenantMultiOrgLevel = configService.getSystemPropertyValueAsInteger("tenant_multi_org_level", 1);
            MultiOrgService multiOrgService = (MultiOrgService) appRegistry.getBean("multiorgService");
            if(multiOrgService.getMultiOrgHierarchyRoot().getKey().trim().length() < tenantMultiOrgLevel) {
                ccType = "T";
            }
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        // Set after the try block, so the attribute is published even when the hierarchy lookup
        // failed.
        servletContext.setAttribute(SASFCM_CALL_CENTER_TYPE,ccType);

        String fmsysuser = configService.getSystemPropertyValue("webapp.systemUser");
        String implName = configService.getSystemPropertyValue("implementation_name");
        // Runs last and receives the servlet context together with the implementation name and the
        // system user.
        MQSslSettingUtil.setSslSetingsWithOmr(servletContext, implName, fmsysuser);
    }

    /**
     * Called when application is undeployed
     *
     * @param event
     */
    @Override
    public void contextDestroyed(ServletContextEvent event) {

    }
}
