/*
 * Runs once at web application startup. It reads system properties through the registry's
 * configuration service and stores them as servlet-context attributes for JSPs: the build ID,
 * product name and type, date, time, currency and numeric formats, analyst workstation flags, the
 * guided-rule flag, the session timeout, the linked-entity limit and the call center type. It also
 * passes the audit masking and logger settings to AuditUtil, and the context to MQSslSettingUtil.
 * The timeout is configured in minutes and stored in seconds, so 30 becomes 1800.0, and the
 * default of 0 stays 0. All the work happens in contextInitialized.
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
 * Initialize objects for the application
 */
public class AppInitContextListener implements ServletContextListener {

	private static final Log log = LogFactory.getLog(AppInitContextListener.class);
	/**
	 * Keys under which the values below are published in the servlet context; JSP pages read the
	 * attributes by these exact names, so renaming one breaks the pages that use it.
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
	private static final String SASFCM_CALL_CENTER_TYPE = "callCenterType";
	private static final String SASFCM_RULE_ENABLE_GUIDED = "ruleEnableGuided";

	public AppInitContextListener() {
	}

	/**
	 * Initialize the AppRegistry
	 */
	public void contextInitialized(ServletContextEvent event) {
		if (log.isDebugEnabled()) {
			log.debug("Initializing AppRegistry");
		}

		AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
		//we will need to get a configurationService instance
		ConfigurationService configService = (ConfigurationService) appRegistry.getBean("configurationService");
		// add the productName / type to servletContext
		// productName / productType will be kept constant in jsp
		ServletContext servletContext = event.getServletContext();
		
		//get build ID	
		InputStream manifestURL = servletContext.getResourceAsStream("/META-INF/MANIFEST.MF");
		// getResourceAsStream returns null when no manifest is packaged, and then no build ID is
		// set. A read failure only prints the stack trace, so startup continues without it.
		if ( manifestURL != null ) {
			try {
				Manifest m = new Manifest (manifestURL);
				// When the manifest has no Implementation-Version entry this is null, and
				// setAttribute with a null value removes the attribute rather than storing null.
				String buildID = m.getMainAttributes().getValue("Implementation-Version");
				servletContext.setAttribute(SASFCM_PRODUCT_BUILD_ID, buildID);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Product name and type are stored as plain property strings, read once here, so changing
		// the property later does not reach the pages until the context restarts.
		servletContext.setAttribute(SASFCM_PRODUCT_NAME, configService.getSystemPropertyValue("webapp.product.name"));
		servletContext.setAttribute(SASFCM_PRODUCT_TYPE, configService.getSystemPropertyValue("webapp.product.type"));
		//set date/time format in context
		servletContext.setAttribute("dateFormat", configService.getSystemPropertyValue("webapp.date.format"));
		servletContext.setAttribute("timeFormat", configService.getSystemPropertyValue("webapp.time.format"));
		servletContext.setAttribute("dateTimeFormat", configService.getSystemPropertyValue("webapp.date.time.format"));
		// set currency format
		servletContext.setAttribute(SASFCM_CURRENCY_FORMAT, configService.getSystemPropertyValue("webapp.currency.format"));
		servletContext.setAttribute(SASFCM_NUMERIC_FORMAT, configService.getSystemPropertyValue("webapp.numeric.format"));

		// cache operator tools settings
		DataTransferMap<String, String> config = configService.getSystemPropertyValuesByType("AnalystWorkstation");
		// These four booleans all come from the single "AnalystWorkstation" property group fetched
		// above, so one lookup serves all of them.
		servletContext.setAttribute(SASFCM_SYSTEM_BLOCK_DATE_ENABLE,
		        config.getBoolean("analyst.alert.systemBlockEnableDateTime"));
		servletContext.setAttribute(SASFCM_TRANSACTION_BLOCK_DATE_ENABLE,
		        config.getBoolean("analyst.alert.transactionBlockEnableDateTime"));
		servletContext.setAttribute(SASFCM_TEMPLATE_ENABLE, config.getBoolean("analyst.alert.enableTemplateSelection"));
		servletContext.setAttribute(SASFCM_SHOW_EMPTY_GRIDS, config.getBoolean("analyst.showEmptyGrids"));

		// check if the new guided rule creation is enabled
		servletContext.setAttribute(SASFCM_RULE_ENABLE_GUIDED,
		        configService.getSystemPropertyValueAsBoolean("rule_enable_guided", Boolean.valueOf(false)));

		// get masking patterns and settings
		String pattern = configService.getSystemPropertyValue("webapp.audit.idMasking.pattern");
		String replacement = configService.getSystemPropertyValue("webapp.audit.idMasking.replacement");
		// The masking pattern and replacement are handed over exactly as read, with no check here,
		// so AuditUtil must cope with missing values.
		AuditUtil.initMaskingSetting(pattern, replacement);

		String settings = configService.getSystemPropertyValue("webapp.audit.loggers");
		// The raw logger setting string is parsed by AuditUtil, not here.
		AuditUtil.configLoggers(settings);

		// get Analyst Session Timeout
		Double analystSessionTimeout = configService.getSystemPropertyValueAsDouble("analyst.sessionTimeoutInMinutes", Double.valueOf(0));
		// store the timeout period value in seconds
		servletContext.setAttribute("analystSessionTimeout", analystSessionTimeout * 60);
		// get max number of entity id which appears in linking grids
		servletContext.setAttribute("maxLinkedEntities", configService.getSystemPropertyValueAsInteger(
		        "analyst.maxLinkedEntities", AppConstants.SASFCM_DEFAULT_MAX_LINKED_ENTITIES));
		
		// get call center type
		String callCenterType = "P";
		// Call center type stays "P" unless the multi-org root key is shorter than the tenant
		// level, which defaults to 1. For example, with level 2, a root key "A" (length 1 < 2)
		// gives "T", while "AB" keeps "P". A ServiceException only prints the trace and keeps "P".
		try {
			Integer tenantLevel = configService.getSystemPropertyValueAsInteger(
					"tenant_multi_org_level", Integer.valueOf(1));
			MultiOrgService multiOrgService = (MultiOrgService) appRegistry.getBean("multiorgService");
			if (multiOrgService.getMultiOrgHierarchyRoot().getKey().trim().length()  < tenantLevel.intValue()) {
				callCenterType = "T";
			}
		} catch (ServiceException e) {
			e.printStackTrace();
		}
		servletContext.setAttribute(SASFCM_CALL_CENTER_TYPE, callCenterType);
		
		String fmsysuser = configService.getSystemPropertyValue("webapp.systemUser");
		String implName = configService.getSystemPropertyValue("implementation_name");
		// The context is passed together with the implementation name and system user, so
		// MQSslSettingUtil can set its own attributes or settings from them.
		MQSslSettingUtil.setSslSetingsWithOmr(servletContext, implName, fmsysuser);
	}

	/**
	 * No cleanup is done; the attributes set at startup last as long as the context.
	 */
	public void contextDestroyed(ServletContextEvent sce) {
	}
}
