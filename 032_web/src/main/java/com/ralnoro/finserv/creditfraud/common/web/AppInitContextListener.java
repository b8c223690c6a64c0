/*
 * Runs once when the container starts the web application and publishes settings as servlet
 * context attributes for the web tier to read. It fetches a ConfigurationService bean from the
 * AppRegistry, reads the build id from the application's manifest, then copies product, format and
 * analyst workstation settings into attributes. It also hands the audit id masking pattern and
 * replacement to AuditUtil. Nothing is released on shutdown.
 */
package com.ralnoro.finserv.creditfraud.common.web;

import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.common.constants.AppConstants;
import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;
import com.ralnoro.finserv.creditfraud.common.service.ConfigurationService;
import com.ralnoro.finserv.creditfraud.common.util.AuditUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.jar.Manifest;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is responsible for application startup. It obtains the application registry and
 * loads configuration values into servlet context attributes for the web tier.
 */
public class AppInitContextListener implements ServletContextListener {

    private static final Log log = LogFactory.getLog (AppInitContextListener.class);

    // Servlet attributes for web tier
    private static final String SASFCM_PRODUCT_BUILD_ID   = "applicationBuildID";
    /**
     * Readers of the servlet context look these values up by these exact strings, so renaming one
     * changes what they find.
     */
    private static final String SASFCM_PRODUCT_NAME       = "productName";
    private static final String SASFCM_PRODUCT_TYPE       = "productType";
    private static final String SASFCM_CURRENCY_FORMAT    = "currencyFormat";
    private static final String SASFCM_NUMERIC_FORMAT     = "numericFormat";
    private static final String SASFCM_SHOW_EMPTY_GRIDS   = "showEmptyGrids";
    private static final String SASFCM_SYSTEM_BLOCK_DATE_ENABLE      = "enableSystemBlockDate";
    private static final String SASFCM_TRANSACTION_BLOCK_DATE_ENABLE = "enableTransactionBlockDate";
    private static final String SASFCM_TEMPLATE_ENABLE    = "enableTemplates";
    private static final String SASFCM_ENABLE_AWS_POPOUT = "enableAnalystWorkstationPopout";

    /**
     * Called on application/container startup. Obtains the AppRegistry and stores the
     * build id and configuration values as servlet context attributes.
     *
     * @param event
     */
    @Override
    public void contextInitialized (ServletContextEvent event) {

        if (log.isDebugEnabled()) log.debug ("Initializing AppRegistry");

        // Every value below comes through this one ConfigurationService bean, fetched by name from
        // the registry and cast.
        AppRegistry        appRegistry      = AppRegistryFactory.getAppRegistry();
        ConfigurationService configService    = (ConfigurationService) appRegistry.getBean ("configurationService");

        // Create and load servlet attributes
        ServletContext      servletContext = event.getServletContext();

        // store the application build id
        InputStream manifestURL = servletContext
                .getResourceAsStream("/META-INF/MANIFEST.MF");

        // When the manifest resource is absent, no build id attribute is set and startup carries
        // on.
        if (manifestURL != null) {
            try {
                Manifest m = new Manifest(manifestURL);
                // With no Implementation-Version entry buildID is null, and under the Servlet API
                // setting a null value acts like removing the attribute.
                String buildID = m.getMainAttributes().getValue ("Implementation-Version");
                servletContext.setAttribute(SASFCM_PRODUCT_BUILD_ID, buildID);
            } catch (IOException e) {
                // A read failure only prints the stack trace; the remaining attributes are still
                // loaded.
                e.printStackTrace();
            }
        }

        // Set the app registry DB properties to be used globally throughout web app
        servletContext.setAttribute(SASFCM_PRODUCT_NAME, configService.getSystemPropertyValue("webapp.product.name"));
        servletContext.setAttribute(SASFCM_PRODUCT_TYPE, configService.getSystemPropertyValue("webapp.product.type"));
        // These three format attributes use literal names rather than the constants declared
        // above.
        servletContext.setAttribute("dateFormat", configService.getSystemPropertyValue("webapp.date.format"));
        servletContext.setAttribute("timeFormat", configService.getSystemPropertyValue("webapp.time.format"));
        servletContext.setAttribute("dateTimeFormat", configService.getSystemPropertyValue("webapp.date.time.format"));
        servletContext.setAttribute(SASFCM_CURRENCY_FORMAT, configService.getSystemPropertyValue("webapp.currency.format"));
        servletContext.setAttribute(SASFCM_NUMERIC_FORMAT, configService.getSystemPropertyValue("webapp.numeric.format"));

        // Set analyst workstation properties
        DataTransferMap<String, String> config = configService.getSystemPropertyValuesByType("AnalystWorkstation");

        // All four flags come from the single map of AnalystWorkstation-typed properties fetched
        // above, not from separate property lookups.
        servletContext.setAttribute(SASFCM_SYSTEM_BLOCK_DATE_ENABLE,      config.getBoolean("analyst.alert.systemBlockEnableDateTime"));
        servletContext.setAttribute(SASFCM_TRANSACTION_BLOCK_DATE_ENABLE, config.getBoolean("analyst.alert.transactionBlockEnableDateTime"));
        servletContext.setAttribute(SASFCM_TEMPLATE_ENABLE,               config.getBoolean("analyst.alert.enableTemplateSelection"));
        servletContext.setAttribute(SASFCM_SHOW_EMPTY_GRIDS,              config.getBoolean("analyst.showEmptyGrids"));

        // Load values in the audit utility
        String auditIdMaskPattern = configService.getSystemPropertyValue("webapp.audit.idMasking.pattern");
        String auditIdMaskReplace = configService.getSystemPropertyValue("webapp.audit.idMasking.replacement");
        // The masking settings go into AuditUtil's static state here, before the container serves
        // any request.
        AuditUtil.initMaskingSetting(auditIdMaskPattern, auditIdMaskReplace);

        // Set the analyst session timeout in seconds
        Double analystSessionTimeout = configService.getSystemPropertyValueAsDouble("analyst.sessionTimeoutInMinutes", 0.0);
        // The value is configured in minutes but published in seconds, with 0.0 passed as the
        // lookup's fallback. For example, 30 minutes becomes 30.0 * 60.0 = 1800.0, stored as a
        // Double.
        servletContext.setAttribute("analystSessionTimeout", (analystSessionTimeout * 60.0));

        // AppConstants supplies the fallback limit that is handed to the lookup.
        servletContext.setAttribute("maxLinkedEntities", configService.getSystemPropertyValueAsInteger("analyst.maxLinkedEntities", AppConstants.SASFCM_DEFAULT_MAX_LINKED_ENTITIES));
        // False is passed as the fallback, and this flag comes from a single typed lookup rather
        // than from the AnalystWorkstation map.
        Boolean enableAnalystWorkstationPopout = configService.getSystemPropertyValueAsBoolean("analyst.enableAnalystWorkstationPopout", false);
        servletContext.setAttribute(SASFCM_ENABLE_AWS_POPOUT, enableAnalystWorkstationPopout);
    }

    /**
     * Nothing to release on shutdown.
     */
    @Override
    public void contextDestroyed (ServletContextEvent event) {
    }
}
