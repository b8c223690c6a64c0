/*
 * Runs once when the web application starts and publishes configuration to every page and
 * component as servlet-context attributes. It takes the configuration service from the application
 * registry and reads the build version from the WAR manifest. It then copies product, format,
 * Analyst Workstation, Rules Studio and audit settings from system properties into context
 * attributes. Next it derives a call-center type by comparing the multi-org root key with the
 * configured tenant level. Last, it hands the system user and implementation name to three
 * utilities that set up SSL and credential settings on the context. Shutdown does nothing.
 */
package com.ralnoro.finserv.creditfraud.webapp.web;

import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.tas.niohc.TASUserPasswordUtil;
import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;
import com.ralnoro.finserv.creditfraud.webapp.constants.AppConstants;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;
import com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService;
import com.ralnoro.finserv.creditfraud.webapp.util.AuditUtil;
import com.ralnoro.finserv.creditfraud.webapp.util.MQSslSettingUtil;
import com.ralnoro.finserv.creditfraud.webapp.util.OseJmxPasswordUtil;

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

/**
 * Context listener for application.
 * <p>
 * It is used to load the application settings.
 */
public class AppInitContextListener implements ServletContextListener{

    private static final Log log = LogFactory.getLog(AppInitContextListener.class);
    
    /**
     * The attribute name of "applicationBuildID".
     */
    private static final String SASFCM_PRODUCT_BUILD_ID = "applicationBuildID";
    
    /**
     * The attribute name of "productName".
     */
    private static final String SASFCM_PRODUCT_NAME = "productName";
    
    /**
     * The attribute name of "productType".
     */
    private static final String SASFCM_PRODUCT_TYPE = "productType";
    
    /**
     * The attribute name of "currencyFormat".
     */
    private static final String SASFCM_CURRENCY_FORMAT = "currencyFormat";
    
    /**
     * The attribute name of "numericFormat".
     */
    private static final String SASFCM_NUMERIC_FORMAT = "numericFormat";
    
    /**
     * The attribute name of "decimalFormat".
     */
    private static final String SASFCM_DECIMAL_FORMAT = "decimalFormat";
    
    /**
     * The attribute name of the boolean setting "showEmptyGrids".
     */
    private static final String SASFCM_SHOW_EMPTY_GRIDS = "showEmptyGrids";
    
    /**
     * The attribute name of "enableSystemBlockDate"
     */
    private static final String SASFCM_SYSTEM_BLOCK_DATE_ENABLE = "enableSystemBlockDate";
    
    /**
     * The attribute name of "enableTransactionBlockDate"
     */
    private static final String SASFCM_TRANSACTION_BLOCK_DATE_ENABLE = "enableTransactionBlockDate";
    
    /**
     * The attribute name of "enableTemplates"
     */
    private static final String SASFCM_TEMPLATE_ENABLE = "enableTemplates";
    
    /**
     * The attribute name of "callCenterType"
     */
    private static final String SASFCM_CALL_CENTER_TYPE = "callCenterType";
    
    /**
     * The attribute name of "ruleEnableGuided"
     */
    public static final String SASFCM_RULE_ENABLE_GUIDED = "ruleEnableGuided";
    
    /**
     * The attribute name of "defaultRelatedRowsColumns"
     */
    private static final String SASFCM_DEFAULT_RELATED_ROWS_COLUMNS = "defaultRelatedRowsColumns";
    
    /**
     * The attribute name of "exploreDefaultRelatedRowsColumns"
     */
    private static final String SASFCM_EXPLORE_DEFAULT_RELATED_ROWS_COLUMNS = "exploreDefaultRelatedRowsColumns";
    
    /**
     * The attribute name of "exploreFields"
     */
    private static final String SASFCM_EXPLORE_FIELDS = "exploreFields";
    
    /**
     * The attribute name of "traceableFieldList"
     */
    private static final String SASFCM_TRACEABLE_FIELD_LIST = "traceableFieldList";
    
    /**
     * The attribute name of "enableDynamicLookupLists"
     */
    private static final String SASFCM_ENABLE_DYMANIC_LOOKUPLIST = "enableDynamicLookupLists";
    
    /**
     * Only the call-center step catches exceptions. A failure in any other step stops all the
     * steps after it, so the remaining attributes are not set.
     */
    @Override
    public void contextInitialized(ServletContextEvent event) {
        
    	log.debug("Start AppRegistry initialization.");
    	
        AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
        // Looked up by bean name. The cast throws ClassCastException if the registry holds another
        // type under that name. This one service instance answers every later property lookup in
        // this method.
        ConfigurationService configService = (ConfigurationService) appRegistry.getBean("configurationService");
        ServletContext servletContext = event.getServletContext();
        
        // Load the product info to application
        log.debug("Loading the product info (id, name, type) ...");
        // getResourceAsStream returns null when the manifest is absent. In that case the build-ID
        // attribute is never set.
        InputStream manifestStream = servletContext.getResourceAsStream("/META-INF/MANIFEST.MF");
        if (manifestStream != null) {
            try {
                Manifest manifest = new Manifest(manifestStream);
                // getValue returns null when the manifest has no Implementation-Version. Passing
                // null to setAttribute acts like removeAttribute.
                String buildID = manifest.getMainAttributes().getValue("Implementation-Version");
                servletContext.setAttribute(SASFCM_PRODUCT_BUILD_ID, buildID);
            } catch (IOException e) {
                // A read error is only printed. Startup goes on without a build ID.
                e.printStackTrace();
            }
        }
        servletContext.setAttribute(SASFCM_PRODUCT_NAME, configService.getSystemPropertyValue("webapp.product.name"));
        servletContext.setAttribute(SASFCM_PRODUCT_TYPE, configService.getSystemPropertyValue("webapp.product.type"));
        
        // Load the data format setting to application
        log.debug("Loading the settings of data format ...");
        // These three attributes use literal names instead of class constants, so pages must use
        // exactly these strings.
        servletContext.setAttribute("dateFormat", configService.getSystemPropertyValue("webapp.date.format"));
        servletContext.setAttribute("timeFormat", configService.getSystemPropertyValue("webapp.time.format"));
        servletContext.setAttribute("dateTimeFormat", configService.getSystemPropertyValue("webapp.date.time.format"));
        servletContext.setAttribute(SASFCM_CURRENCY_FORMAT, configService.getSystemPropertyValue("webapp.currency.format"));
        servletContext.setAttribute(SASFCM_NUMERIC_FORMAT, configService.getSystemPropertyValue("webapp.numeric.format"));
        servletContext.setAttribute(SASFCM_DECIMAL_FORMAT, configService.getSystemPropertyValue("webapp.decimal.format"));
        
        // Load the settings of Analyst Workstation to application
        log.debug("Loading the settings of Analyst Workstation ...");

        
        // All AnalystWorkstation-type properties are fetched in one call. The four flags below are
        // read from this single map.
        DataTransferMap<String, String> config = configService.getSystemPropertyValuesByType("AnalystWorkstation");
        servletContext.setAttribute(SASFCM_SYSTEM_BLOCK_DATE_ENABLE,
			   config.getBoolean("analyst.alert.systemBlockEnableDateTime"));
        
        servletContext.setAttribute(SASFCM_TRANSACTION_BLOCK_DATE_ENABLE,
			   config.getBoolean("analyst.alert.transactionBlockEnableDateTime"));
        
        servletContext.setAttribute(SASFCM_TEMPLATE_ENABLE,
    			   config.getBoolean("analyst.alert.enableTemplateSelection"));
       
        servletContext.setAttribute(SASFCM_SHOW_EMPTY_GRIDS,
    			   config.getBoolean("analyst.showEmptyGrids"));
 
        // Load the settings of Rules Studio to application
        log.debug("Loading the settings of Rules Studio ...");
        // Defaults to false when the property is not defined.
        servletContext.setAttribute(SASFCM_RULE_ENABLE_GUIDED,configService.getSystemPropertyValueAsBoolean("rule_enable_guided", false));
        // Values are upper-cased and each run of CR, LF or tab becomes one space. For example,
        // "acct_id\r\n\tcard_no" becomes "ACCT_ID CARD_NO". Runs of ordinary spaces are left as
        // they are.
        servletContext.setAttribute(SASFCM_DEFAULT_RELATED_ROWS_COLUMNS,configService.getSystemPropertyValue("default_related_rows_columns","").toUpperCase().replaceAll("(\\r|\\n|\\r\\n|\\t)+", " "));
        servletContext.setAttribute(SASFCM_EXPLORE_DEFAULT_RELATED_ROWS_COLUMNS, configService.getSystemPropertyValue("explore_default_related_rows_columns","").toUpperCase().replaceAll("(\\r|\\n|\\r\\n|\\t)+", " "));
        // Kept in a local variable because the traceable field list below is built from the same
        // normalized string.
        String exploreFields = configService.getSystemPropertyValue("explore_fields","").toUpperCase().replaceAll("(\\r|\\n|\\r\\n|\\t)+", " "); 
        servletContext.setAttribute(SASFCM_EXPLORE_FIELDS, exploreFields);
        // The flag is inverted. With webapp.enableXAMS absent, it defaults to false, so dynamic
        // lookup lists are enabled (true).
        servletContext.setAttribute(SASFCM_ENABLE_DYMANIC_LOOKUPLIST, !configService.getSystemPropertyValueAsBoolean("webapp.enableXAMS", false));
        
        // Create traceable field list
        log.debug("Creating traceable fields list ...");
        // When explore_fields is empty, no traceable list attribute is set at all, so readers must
        // handle its absence.
        if (exploreFields != null && !exploreFields.isEmpty()) {
            // Splitting "ACCT_ID CARD_NO" gives two entries. A double space yields an empty entry
            // between them, while trailing empties are dropped. The ArrayList copy makes the list
            // resizable, unlike the fixed-size Arrays.asList view.
            List<String> traceableFieldList = new ArrayList<String>(Arrays.asList(exploreFields.split(" ")));
            servletContext.setAttribute(SASFCM_TRACEABLE_FIELD_LIST, traceableFieldList);
        }
        
        // Load the settings of Audit Log to application
        log.debug("Loading the settings of Audit Log ...");
        String pattern = configService.getSystemPropertyValue("webapp.audit.idMasking.pattern");
        String replacement = configService.getSystemPropertyValue("webapp.audit.idMasking.replacement");
        // Pattern and replacement are passed through exactly as read, with no null or validity
        // check here.
        AuditUtil.initMaskingSetting(pattern, replacement);
        String settings = configService.getSystemPropertyValue("webapp.audit.loggers");
        AuditUtil.configLoggers(settings);
        // Falls back to AppConstants.SASFCM_DEFAULT_MAX_LINKED_ENTITIES when the property is
        // missing.
        servletContext.setAttribute("maxLinkedEntities", configService.getSystemPropertyValueAsInteger("analyst.maxLinkedEntities", AppConstants.SASFCM_DEFAULT_MAX_LINKED_ENTITIES));
        
        // Load the settings of call center to application
        log.debug("Loading the setting of call center ...");
        // "P" stays in place when the root or its key is null, when the key is long enough, or
        // when any step in the try block throws.
        String callCenterType = "P";
        try {
            //get defined tenant level from config
            Integer tenantLevel = configService.getSystemPropertyValueAsInteger("tenant_multi_org_level", 1);

            //get the root node of the multi org hierarchy and
            // determine type of orgckey assigned to top org node
            MultiOrgService multiOrgService = (MultiOrgService) appRegistry.getBean("multiorgService");
            // The root is expected to have no parent and to be its own tenant, as the error
            // message below states.
            MultiOrgNode root = multiOrgService.getMultiOrgHierarchyRoot();

            if (root != null && root.getKey() != null) {
                // The key is trimmed before its length is compared. With tenantLevel 3, key " AB "
                // trims to "AB", length 2 < 3, giving "T". Key "ABC" has length 3 and stays "P".
                // With the default level 1, only a blank key gives "T".
                if (root.getKey().trim().length() < tenantLevel) {
                    callCenterType = "T";
                }
            } else {
                log.error("Multi-org root node defintion issue. Check multi-org hierarchy, especially" + " "
                        + "root node's key, parent id (null) and tenant id (self).");
            }
        } catch (Exception e) {
            // This catch covers the property read, the bean lookup and cast, and the hierarchy
            // load. The error is logged and also printed, and startup continues with the current
            // type.
            log.error("Determining call center type failed, due to issue(s) in multi-org hierarchy definition.", e);
        	e.printStackTrace();
        }
        servletContext.setAttribute(SASFCM_CALL_CENTER_TYPE, callCenterType);
        
        // Load the settings of ssl to application
        log.debug("Loading the settings of ssl ...");
        // Neither value is checked for null before being passed on.
        String fmsysuser = configService.getSystemPropertyValue("webapp.systemUser");
        String implName = configService.getSystemPropertyValue("implementation_name");
        // Each of these three utilities receives the servlet context, so they can publish their
        // own settings there. They run in this order after all attributes above have been set.
        MQSslSettingUtil.setSslSettingsWithOmr(servletContext, implName, fmsysuser);
        TASUserPasswordUtil.setTASUserPassword(servletContext, implName, fmsysuser);
        OseJmxPasswordUtil.setOseJmxPassword(servletContext, implName, fmsysuser);

    	log.debug("End AppRegistry initialization.");
    }
    
    /**
     * Nothing is released here. Attributes set above live only as long as the servlet context.
     */
    public void contextDestroyed(ServletContextEvent event) {}

}
