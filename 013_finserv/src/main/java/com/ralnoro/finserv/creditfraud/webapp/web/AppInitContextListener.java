/*
 * Reads configuration from the registry's configuration service and from the web application's
 * manifest when the application starts, and publishes the values as servlet context attributes
 * under the key constants declared below. contextInitialized does all the work in one pass, and
 * contextDestroyed does nothing. Along the way it sets up audit masking and audit loggers, decides
 * the call center type from the multi-org hierarchy, and hands the system user to the MQ SSL and
 * TAS password helpers. Order matters in one place: the traceable field list is built by reading
 * the explore fields attribute back from the context, so it must come after that attribute is set.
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

/**
 * AppInitContextListener is the context loader listener.  It obtains the
 * AppRegistry and publishes configuration values as servlet context attributes.
 */
public class AppInitContextListener implements ServletContextListener {

	/**
	 * Used here only for the single debug message at startup.
	 */
	private static final Log log = LogFactory.getLog(AppInitContextListener.class);
	
    // SASFCM additions
    private static final String SASFCM_PRODUCT_BUILD_ID = "applicationBuildID";	
	/**
	 * Context attribute keys; each one is used in a setAttribute call in contextInitialized,
	 * though the traceable field list key is set only when explore fields are present.
	 */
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
	private static final String SASFCM_RULE_ENABLE_GUIDED ="ruleEnableGuided";
	private static final String SASFCM_DEFAULT_RELATED_ROWS_COLUMNS = "defaultRelatedRowsColumns";   // column names
	private static final String SASFCM_EXPLORE_DEFAULT_RELATED_ROWS_COLUMNS = "exploreDefaultRelatedRowsColumns";   // column names 
	private static final String SASFCM_EXPLORE_FIELDS ="exploreFields";
	private static final String SASFCM_TRACEABLE_FIELD_LIST = "traceableFieldList";
	private static final String SASFCM_ENABLE_DYMANIC_LOOKUPLIST = "enableDynamicLookupLists";
    
    @Override
    /**
     * Notification that the web application initialization process is
     * starting. All ServletContextListeners are notified of context
     * initialization before any Filters or Servlets in the web
     * application are initialized.
     */
    public void contextInitialized(ServletContextEvent event) {
    	if(log.isDebugEnabled()){
    		log.debug("Initializing AppRegistry");
    	}
		// The registry comes first because both the configuration service and, later, the
		// multi-org service are fetched from it as beans.
		AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
		ConfigurationService configService = (ConfigurationService)appRegistry.getBean("configurationService");
		// SASFCM additions for application build ID.  Reads Implementation-Version from
		// /META-INF/MANIFEST.MF of the web application, if present.
		ServletContext servletContext = event.getServletContext();
		// When the manifest is missing, no build ID attribute is set. If Implementation-Version is
		// absent, setAttribute gets null, which the servlet API treats as removing the attribute.
		InputStream manifestURL = servletContext.getResourceAsStream("/META-INF/MANIFEST.MF");
		if (manifestURL != null) {
		    try {
		        Manifest m = new Manifest(manifestURL);
		        String buildID = m.getMainAttributes().getValue("Implementation-Version");
		        servletContext.setAttribute(SASFCM_PRODUCT_BUILD_ID, buildID);
		    } catch (IOException e) {
		         // A read failure is only printed, and startup carries on without a build ID.
		         e.printStackTrace();
		    }
		}


    	// SASFCM code to add in a couple of extra system properties for display
		servletContext.setAttribute(SASFCM_PRODUCT_NAME, configService.getSystemPropertyValue("webapp.product.name"));
		servletContext.setAttribute(SASFCM_PRODUCT_TYPE, configService.getSystemPropertyValue("webapp.product.type"));
		servletContext.setAttribute("dateFormat", configService.getSystemPropertyValue("webapp.date.format"));
		servletContext.setAttribute("timeFormat", configService.getSystemPropertyValue("webapp.time.format"));
		servletContext.setAttribute("dateTimeFormat", configService.getSystemPropertyValue("webapp.date.time.format"));
		servletContext.setAttribute(SASFCM_CURRENCY_FORMAT, configService.getSystemPropertyValue("webapp.currency.format"));
	    servletContext.setAttribute(SASFCM_NUMERIC_FORMAT, configService.getSystemPropertyValue("webapp.numeric.format"));
        servletContext.setAttribute(SASFCM_DECIMAL_FORMAT, configService.getSystemPropertyValue("webapp.decimal.format"));
		// These four flags come from the properties of type AnalystWorkstation, not from single
		// property lookups like the values above.
		DataTransferMap<String, String> config = configService.getSystemPropertyValuesByType("AnalystWorkstation");
		servletContext.setAttribute(SASFCM_SYSTEM_BLOCK_DATE_ENABLE,config.getBoolean("analyst.alert.systemBlockEnableDateTime"));
		servletContext.setAttribute(SASFCM_TRANSACTION_BLOCK_DATE_ENABLE,config.getBoolean("analyst.alert.transactionBlockEnableDateTime"));
		servletContext.setAttribute(SASFCM_TEMPLATE_ENABLE,config.getBoolean("analyst.alert.enableTemplateSelection"));
		servletContext.setAttribute(SASFCM_SHOW_EMPTY_GRIDS,config.getBoolean("analyst.showEmptyGrids"));
		// Defaults to FALSE when the property is not configured.
		servletContext.setAttribute(SASFCM_RULE_ENABLE_GUIDED,configService.getSystemPropertyValueAsBoolean("rule_enable_guided", Boolean.FALSE));
		// Upper-cases the list and turns each run of CR, LF or tab into one space, so
		// "acct_id\r\ncard_no" becomes "ACCT_ID CARD_NO". Plain spaces are not collapsed, and the
		// default "" stays "".
		servletContext.setAttribute(SASFCM_DEFAULT_RELATED_ROWS_COLUMNS,configService.getSystemPropertyValue("default_related_rows_columns", "").toUpperCase().replaceAll("(\\r|\\n|\\r\\n|\\t)+", " "));
    	// <optional grids (explore and investigate)>
		servletContext.setAttribute(SASFCM_EXPLORE_DEFAULT_RELATED_ROWS_COLUMNS,configService.getSystemPropertyValue("explore_default_related_rows_columns", "").toUpperCase().replaceAll("(\\r|\\n|\\r\\n|\\t)+", " ")); 
    	// </ optional grids (explore and investigate)>
    	// traceable fields are configurable.
		servletContext.setAttribute(SASFCM_EXPLORE_FIELDS,configService.getSystemPropertyValue("explore_fields", "").toUpperCase().replaceAll("(\\r|\\n|\\r\\n|\\t)+", " "));
        // The value is inverted: enabling webapp.enableXAMS turns dynamic lookup lists off, and
        // the FALSE default leaves them on.
        servletContext.setAttribute(SASFCM_ENABLE_DYMANIC_LOOKUPLIST,!(configService.getSystemPropertyValueAsBoolean("webapp.enableXAMS", Boolean.FALSE)));    	
        // split out the traceable fields for stateless ui
        String traceableFields = (String)servletContext.getAttribute(SASFCM_EXPLORE_FIELDS);
        if (traceableFields != null && !traceableFields.isEmpty()) {
           // Splits on a single space, so doubled spaces produce empty entries ("A  B" gives A,
           // "", B). The result is copied into an ArrayList so the list can be changed. An empty
           // value leaves the attribute unset.
           List<String> traceableFieldList = new ArrayList<String>(Arrays.asList(traceableFields.split(" ")));
           servletContext.setAttribute(SASFCM_TRACEABLE_FIELD_LIST, traceableFieldList);
        }
    	// <mask table and field names in audit trail log>
        String pattern = configService.getSystemPropertyValue("webapp.audit.idMasking.pattern");
        String replacement = configService.getSystemPropertyValue("webapp.audit.idMasking.replacement");
    	// Pattern and replacement are passed as read, including null when either property is not
    	// configured.
    	AuditUtil.initMaskingSetting(pattern, replacement);
    	// </mask table and field names in audit trail log> 
    	
    	// <%audit methods controlled by config>
    	String settings = configService.getSystemPropertyValue("webapp.audit.loggers");
    	// The raw loggers setting string is handed to AuditUtil to parse.
    	AuditUtil.configLoggers(settings);
		// </%audit methods controlled by config>
		// session timeout, converted from minutes to seconds
    	Double analystSessionTimeout = configService.getSystemPropertyValueAsDouble("analyst.sessionTimeoutInMinutes", Double.valueOf(0));
    	// Converts minutes to seconds, so 30 becomes 1800.0. The default of 0 gives 0.0.
    	servletContext.setAttribute("analystSessionTimeout", analystSessionTimeout*60);    	
		
		// Falls back to the application constant when the property is not set.
		servletContext.setAttribute("maxLinkedEntities", configService.getSystemPropertyValueAsInteger("analyst.maxLinkedEntities", AppConstants.SASFCM_DEFAULT_MAX_LINKED_ENTITIES));
    	
		// <hierarchy option>
		String callCenterType = "P";
		
		// "P" stays in place unless the check below succeeds. The bean lookup is inside the try,
		// so a ServiceException from either service leaves "P".
		try {
			Integer tenantLevel = configService.getSystemPropertyValueAsInteger("tenant_multi_org_level", Integer.valueOf(1));
			
			MultiOrgService multiOrgService = (MultiOrgService)appRegistry.getBean("multiorgService");

			// The type becomes "T" when the trimmed root key is shorter than the tenant level.
			// With the default level 1, an empty key gives "T" and a key "AB" gives "P"; with
			// level 3, "AB" gives "T".
			if (multiOrgService.getMultiOrgHierarchyRoot().getKey().trim().length() < tenantLevel){
				callCenterType = "T";
			}
			
		} catch (ServiceException e) {
			// The failure is only printed, and startup continues with the current call center
			// type.
			e.printStackTrace();
		}
    	servletContext.setAttribute(SASFCM_CALL_CENTER_TYPE, callCenterType);		
		// </hierarchy option>

    	// MQ SSL settings and TAS user password for the system user
    	String fmsysuser = configService.getSystemPropertyValue("webapp.systemUser");
    	String implName = configService.getSystemPropertyValue("implementation_name");
    	// The MQ SSL settings are applied before the TAS password, and both get the same
    	// implementation name and system user.
    	MQSslSettingUtil.setSslSetingsWithOmr(servletContext,implName,fmsysuser);
    	TASUserPasswordUtil.setTASUserPassword(servletContext,implName,fmsysuser);		
    }

    /**
     * Nothing is cleaned up at shutdown, so the attributes and utility settings made at startup
     * are left as they are.
     */
    @Override
    public void contextDestroyed(ServletContextEvent event) {
    	
    }
}
