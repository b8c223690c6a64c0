/*
 * Runs when the web application starts and reads settings through the registry's configuration
 * service. It publishes them as servlet context attributes for the rest of the web tier. It
 * records the build version from the war's manifest, the product name and type, display formats,
 * analyst workstation flags, rules studio column lists, session and linking limits, and a call
 * center type derived from the multi-org hierarchy. It also passes audit masking and logger
 * settings to AuditUtil, and hands the system user and implementation name to the SSL and TAS
 * password helpers. Shutdown does nothing.
 */
package com.ralnoro.finserv.creditfraud.webapp.web;

import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.tas.niohc.TASUserPasswordUtil;
import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;
import com.ralnoro.finserv.creditfraud.webapp.constants.AppConstants;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;
import com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService;
import com.ralnoro.finserv.creditfraud.webapp.util.AuditUtil;
import com.ralnoro.finserv.creditfraud.webapp.util.MQSslSettingUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Manifest;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AppInitContextListener implements ServletContextListener {

    private static final Log log = LogFactory.getLog(AppInitContextListener.class);
    /**
     * Keys under which settings are stored in the servlet context; other code must read them back
     * by these exact strings.
     */
    private static final String SASFCM_PRODUCT_BUILD_ID = "applicationBuildID";
    private static final String SASFCM_PRODUCT_NAME = "productName";
    private static final String SASFCM_PRODUCT_TYPE = "productType";
    private static final String SASFCM_CURRENCY_FORMAT = "currencyFormat";
    private static final String SASFCM_NUMERIC_FORMAT = "numericFormat";
    private static final String SASFCM_DECIMAL_FORMAT = "decimalFormat";
    private static final String SASFCM_SHOW_EMPTY_GRIDS = "showEmptyGrids";
    private static final String SASFCM_SYSTEM_BLOCK_DATE_ENABLE = "enableSystemBlockDate";
    private static final String SASFCM_TRANSACTION_BLOCK_DATE_ENABLE = "enableTransactionBlockDate";
    private static final String SASFCM_TEMPLATE_ENABLE = "enableTemplates";
    private static final String SASFCM_CALL_CENTER_TYPE = "callCenterType";
    private static final String SASFCM_RULE_ENABLE_GUIDED = "ruleEnableGuided";
    private static final String SASFCM_DEFAULT_RELATED_ROWS_COLUMNS = "defaultRelatedRowsColumns";
    private static final String SASFCM_EXPLORE_DEFAULT_RELATED_ROWS_COLUMNS = "exploreDefaultRelatedRowsColumns";
    private static final String SASFCM_EXPLORE_FIELDS = "exploreFields";
    private static final String SASFCM_TRACEABLE_FIELD_LIST = "traceableFieldList";
    private static final String SASFCM_ENABLE_DYMANIC_LOOKUPLIST = "enableDynamicLookupLists";
    

    /**
     * Steps run in sequence and do not all stop on failure: a manifest read error or a
     * ServiceException is printed, and startup continues with that attribute unset or at its
     * default.
     */
    @Override
    public void contextInitialized(ServletContextEvent event) {
        log.debug("Start AppRegistry initialization.");
        AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
        ConfigurationService configService = (ConfigurationService) appRegistry.getBean("configurationService");
        ServletContext servletContext = event.getServletContext();

        log.debug("Loading the product info (id, name, type) ...");
        InputStream manifestURL = servletContext.getResourceAsStream("/META-INF/MANIFEST.MF");
        // If the war has no manifest, the build ID attribute is never set.
        if (manifestURL != null) {
            try {
                Manifest manifest = new Manifest(manifestURL);
                // If Implementation-Version is absent, getValue returns null, and setting a null
                // attribute is treated by the servlet API like removing it.
                String buildID = manifest.getMainAttributes().getValue("Implementation-Version");
                servletContext.setAttribute(SASFCM_PRODUCT_BUILD_ID, buildID);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        servletContext.setAttribute(SASFCM_PRODUCT_NAME, configService.getSystemPropertyValue("webapp.product.name"));
        servletContext.setAttribute(SASFCM_PRODUCT_TYPE, configService.getSystemPropertyValue("webapp.product.type"));

        log.debug("Loading the settings of data format ...");
        servletContext.setAttribute("dateFormat", configService.getSystemPropertyValue("webapp.date.format"));
        servletContext.setAttribute("timeFormat", configService.getSystemPropertyValue("webapp.time.format"));
        servletContext.setAttribute("dateTimeFormat", configService.getSystemPropertyValue("webapp.date.time.format"));
        servletContext.setAttribute(SASFCM_CURRENCY_FORMAT, configService.getSystemPropertyValue("webapp.currency.format"));
        servletContext.setAttribute(SASFCM_NUMERIC_FORMAT, configService.getSystemPropertyValue("webapp.numeric.format"));
        servletContext.setAttribute(SASFCM_DECIMAL_FORMAT, configService.getSystemPropertyValue("webapp.decimal.format"));

        log.debug("Loading the settings of Analyst Workstation ...");
        // All four workstation flags come from one lookup of the AnalystWorkstation property group
        // and are read back as booleans.
        DataTransferMap<String, String> config = configService.getSystemPropertyValuesByType("AnalystWorkstation");
        servletContext.setAttribute(SASFCM_SYSTEM_BLOCK_DATE_ENABLE, config.getBoolean("analyst.alert.systemBlockEnableDateTime"));
        servletContext.setAttribute(SASFCM_TRANSACTION_BLOCK_DATE_ENABLE, config.getBoolean("analyst.alert.transactionBlockEnableDateTime"));
        servletContext.setAttribute(SASFCM_TEMPLATE_ENABLE, config.getBoolean("analyst.alert.enableTemplateSelection"));
        servletContext.setAttribute(SASFCM_SHOW_EMPTY_GRIDS, config.getBoolean("analyst.showEmptyGrids"));

        log.debug("Loading the settings of Rules Studio ...");
        servletContext.setAttribute(SASFCM_RULE_ENABLE_GUIDED, configService.getSystemPropertyValueAsBoolean("rule_enable_guided", false));
        // Column lists are upper-cased, and every run of carriage returns, line feeds or tabs
        // becomes one space, e.g. "acct_id\r\n\tcard_no" becomes "ACCT_ID CARD_NO"; spaces already
        // present are left as they are.
        servletContext.setAttribute(SASFCM_DEFAULT_RELATED_ROWS_COLUMNS, (configService.getSystemPropertyValue("default_related_rows_columns", "")).toUpperCase().replaceAll("(\\r|\\n|\\r\\n|\\t)+", " "));
        servletContext.setAttribute(SASFCM_EXPLORE_DEFAULT_RELATED_ROWS_COLUMNS, (configService.getSystemPropertyValue("explore_default_related_rows_columns", "")).toUpperCase().replaceAll("(\\r|\\n|\\r\\n|\\t)+", " "));
        String exploreFields = (configService.getSystemPropertyValue("explore_fields", "")).toUpperCase().replaceAll("(\\r|\\n|\\r\\n|\\t)+", " ");
        servletContext.setAttribute(SASFCM_EXPLORE_FIELDS, exploreFields );
        // Dynamic lookup lists are the inverse of webapp.enableXAMS, so with the default false
        // they are enabled.
        servletContext.setAttribute(SASFCM_ENABLE_DYMANIC_LOOKUPLIST, !configService.getSystemPropertyValueAsBoolean("webapp.enableXAMS", false));

        log.debug("Creating traceable fields list ...");
        // The traceable list is the explore fields split on single spaces; with no explore fields
        // the attribute is not set at all, and two adjacent spaces would yield an empty entry.
        if(exploreFields!=null && !exploreFields.isEmpty()){
        	// Copied into an ArrayList because the list from Arrays.asList is fixed-size; the copy
        	// can grow or shrink.
        	List<String> traceableFieldList = new ArrayList<String>(Arrays.asList(exploreFields.split(" ")));
        	servletContext.setAttribute(SASFCM_TRACEABLE_FIELD_LIST, traceableFieldList);
        }
        
        log.debug("Loading the settings of Audit Log ...");
        String pattern = configService.getSystemPropertyValue("webapp.audit.idMasking.pattern");
        String replacement = configService.getSystemPropertyValue("webapp.audit.idMasking.replacement");
        AuditUtil.initMaskingSetting(pattern, replacement);
        String settings = configService.getSystemPropertyValue("webapp.audit.loggers");
        AuditUtil.configLoggers(settings);

        log.debug("Loading the settings of analyst session ...");
        Double analystSessionTimeout = configService.getSystemPropertyValueAsDouble("analyst.sessionTimeoutInMinutes", 0.0);
        // The timeout is configured in minutes and stored in seconds: 30 becomes 1800.0, and the
        // default 0.0 stays 0.0.
        servletContext.setAttribute("analystSessionTimeout", analystSessionTimeout * 60.0);
        // AppConstants.SASFCM_DEFAULT_MAX_LINKED_ENTITIES is used as the default.
        servletContext.setAttribute("maxLinkedEntities", configService.getSystemPropertyValueAsInteger("analyst.maxLinkedEntities", AppConstants.SASFCM_DEFAULT_MAX_LINKED_ENTITIES));

        log.debug("Loading the setting of call center ...");
        // Starts as "P" and keeps that value if the hierarchy lookup throws ServiceException.
        String callCenterType = "P";
        try {
            // The tenant level defaults to 1; at that level a root key "A" (length 1) keeps "P",
            // while a key that is blank after trimming (length 0) switches to "T".
            Integer tenantLevel = configService.getSystemPropertyValueAsInteger("tenant_multi_org_level", 1);
            MultiOrgService multiOrgService = (MultiOrgService) appRegistry.getBean("multiorgService");
            // The type switches to "T" when the hierarchy root key is shorter than the tenant level
            if (multiOrgService.getMultiOrgHierarchyRoot().getKey().trim().length() < tenantLevel) {
                callCenterType = "T";
            }
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        servletContext.setAttribute(SASFCM_CALL_CENTER_TYPE, callCenterType);

        log.debug("Loading the settings of ssl ...");
        String fmsysuser = configService.getSystemPropertyValue("webapp.systemUser");
        String implName = configService.getSystemPropertyValue("implementation_name");
        // Both helpers receive the servlet context together with the same implementation name and
        // system user read just above.
        MQSslSettingUtil.setSslSetingsWithOmr(servletContext, implName, fmsysuser);
        TASUserPasswordUtil.setTASUserPassword(servletContext, implName, fmsysuser);
        
        log.debug("End AppRegistry initialization.");
    }

    /**
     * Nothing set during startup is removed or released here.
     */
    @Override
    public void contextDestroyed(ServletContextEvent event) {
    }

}
