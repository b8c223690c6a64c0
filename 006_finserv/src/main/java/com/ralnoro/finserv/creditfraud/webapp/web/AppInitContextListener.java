/*
 * Runs once when the web application starts and fills the ServletContext with settings that the
 * rest of the web tier reads as application attributes. It takes the app registry from
 * AppRegistryFactory and pulls the ConfigurationService bean from it; nearly every value comes
 * from that service, either as a single property or as the AnalystWorkstation group. Along the way
 * it also initializes the registry's resource bundle, reads the build ID from the manifest, and
 * configures AuditUtil masking and loggers. It then derives the call center type from the
 * multi-org root, hands the system user and implementation name to the SSL and password utilities,
 * and caches the type model. contextDestroyed does nothing, so the attributes stay until the
 * context goes away.
 */
package com.ralnoro.finserv.creditfraud.webapp.web;

import com.ralnoro.finserv.common.ApplicationInitializer;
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
import java.net.MalformedURLException;
import java.net.URL;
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
 * <p>
 * Application initialization of the FCM web application.
 * </p>
 *
 * <p>
 * This class initializes the data required by the FCM web application. It gets the app registry from the
 * app registry factory and initializes the resource bundle.
 * </p>
 *
 * <p>
 * It also sets the following items as attributes of the context, as they are required by the FCM web application.
 * They come from system properties and use the Configuration Service to get the data.
 *
 * <ul>
 * <li>Format items like currencyFormat, numericFormat</li>
 * <li>Product Name and Type</li>
 * <li>Rules default columns, both for alert and related rows.</li>
 * <li>Analyst Workstation block date, template and empty grid flags.</li>
 * <li>Dynamic lookup list enabled flag.</li>
 * </ul>
 */
public class AppInitContextListener implements ServletContextListener
{
	private static final Log log = LogFactory.getLog(AppInitContextListener.class);

	/**
	 * Web suite constants
	 */
	private static final String SASFCM_PRODUCT_BUILD_ID = "applicationBuildID";
	/**
	 * These string values are the ServletContext attribute names, so any page or class that reads
	 * an attribute must use exactly the same text.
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

	private static final String SASFCM_DEFAULT_ALERT_COLUMNS = "defaultAlertColumns";
	private static final String SASFCM_DEFAULT_RELATED_ROWS_COLUMNS = "defaultRelatedRowsColumns";
	private static final String SASFCM_EXPLORE_DEFAULT_RELATED_ROWS_COLUMNS = "exploreDefaultRelatedRowsColumns";
	private static final String SASFCM_EXPLORE_FIELDS = "exploreFields";
	private static final String SASFCM_TRACEABLE_FIELD_LIST = "traceableFieldList";

	private static final String SASFCM_ENABLE_DYMANIC_LOOKUPLIST = "enableDynamicLookupLists";

	private static final String SASFCM_DEPLOY_TESTING_RULES = "deployTestingRules";

	/**
	 * Initialize the application context attributes.
	 *
	 * @param event the context event.
	 */
	public void contextInitialized(ServletContextEvent event)
	{
		log.debug("Start AppRegistry initialization.");
		// Every later step reads through this registry or its configuration bean, so both lookups
		// must succeed before any attribute can be set.
		AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
		ConfigurationService configService = (ConfigurationService) appRegistry.getBean("configurationService");
		ServletContext servletContext = event.getServletContext();

		// setup resource bundle
		try{
			// If the URL is malformed, the failure is only logged and startup goes on without the
			// resource bundle being initialized from this path.
			URL url = servletContext.getResource("/resources/sas/fscf/");
			appRegistry.initResourceBundle(url);
		}catch(MalformedURLException excMalFormedURL){
			log.info("Unable to get the URL to '/resources/sas/fscf/'");
		}

		log.debug("Loading the product info (id, name, type) ...");
		// The build ID is set only when the manifest exists and parses. If it lacks
		// Implementation-Version, getValue returns null, and setting a null attribute removes it
		// under the Servlet API. An IOException prints a stack trace and leaves the attribute
		// unset.
		InputStream manifestURL = servletContext.getResourceAsStream("/META-INF/MANIFEST.MF");
		Manifest manifest;
		if (manifestURL != null) {
			String buildID;
			try {
				manifest = new Manifest(manifestURL);
				buildID = manifest.getMainAttributes().getValue("Implementation-Version");
				servletContext.setAttribute(SASFCM_PRODUCT_BUILD_ID, buildID);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		servletContext.setAttribute(SASFCM_PRODUCT_NAME, configService.getSystemPropertyValue("webapp.product.name"));
		servletContext.setAttribute(SASFCM_PRODUCT_TYPE, configService.getSystemPropertyValue("webapp.product.type"));

		log.debug("Loading the settings of data format ...");
		// The date, time and date-time formats are published under literal names rather than
		// constants, and the values are stored exactly as configured.
		servletContext.setAttribute("dateFormat", configService.getSystemPropertyValue("webapp.date.format"));
		servletContext.setAttribute("timeFormat", configService.getSystemPropertyValue("webapp.time.format"));
		servletContext.setAttribute("dateTimeFormat", configService.getSystemPropertyValue("webapp.date.time.format"));
		servletContext.setAttribute(SASFCM_CURRENCY_FORMAT, configService.getSystemPropertyValue("webapp.currency.format"));
		servletContext.setAttribute(SASFCM_NUMERIC_FORMAT, configService.getSystemPropertyValue("webapp.numeric.format"));
		servletContext.setAttribute(SASFCM_DECIMAL_FORMAT, configService.getSystemPropertyValue("webapp.decimal.format"));

		log.debug("Loading the settings of Analyst Workstation ...");
		// The whole AnalystWorkstation group is fetched in one call, and each flag below is then
		// read from that map with getBoolean.
		DataTransferMap<String, String> config = configService.getSystemPropertyValuesByType("AnalystWorkstation");

		servletContext.setAttribute(SASFCM_SYSTEM_BLOCK_DATE_ENABLE, config.getBoolean("analyst.alert.systemBlockEnableDateTime"));
		servletContext.setAttribute(SASFCM_TRANSACTION_BLOCK_DATE_ENABLE, config.getBoolean("analyst.alert.transactionBlockEnableDateTime"));
		servletContext.setAttribute(SASFCM_TEMPLATE_ENABLE, config.getBoolean("analyst.alert.enableTemplateSelection"));

		servletContext.setAttribute(SASFCM_SHOW_EMPTY_GRIDS, config.getBoolean("analyst.showEmptyGrids"));

		log.debug("Loading the settings of Rules Studio ...");
		// Each column list defaults to an empty string when unset, is uppercased, and has every
		// run of CR, LF and tab characters collapsed to one space. For example,
		// "acct_id\r\n\tamount" becomes "ACCT_ID AMOUNT". Ordinary repeated spaces are left as
		// they are.
		servletContext.setAttribute(SASFCM_DEFAULT_ALERT_COLUMNS, 
				configService.getSystemPropertyValue("default_alert_columns", "").toUpperCase()
				.replaceAll("(\\r|\\n|\\r\\n|\\t)+", " "));

		servletContext.setAttribute(SASFCM_DEFAULT_RELATED_ROWS_COLUMNS, 
				configService.getSystemPropertyValue("default_related_rows_columns", "").toUpperCase()
				.replaceAll("(\\r|\\n|\\r\\n|\\t)+", " "));

		servletContext.setAttribute(SASFCM_EXPLORE_DEFAULT_RELATED_ROWS_COLUMNS, 
				configService.getSystemPropertyValue("explore_default_related_rows_columns", "").toUpperCase()
				.replaceAll("(\\r|\\n|\\r\\n|\\t)+", " "));
		
		// This list is kept in a local variable because it is both published as an attribute and
		// split below into the traceable field list.
		String exploreFields = configService.getSystemPropertyValue("explore_fields", "").toUpperCase()
				.replaceAll("(\\r|\\n|\\r\\n|\\t)+", " ");

		servletContext.setAttribute(SASFCM_EXPLORE_FIELDS, exploreFields);

		// The flag is the inverse of webapp.enableXAMS, so with the property unset (default false)
		// dynamic lookup lists are enabled.
		servletContext.setAttribute(SASFCM_ENABLE_DYMANIC_LOOKUPLIST,
				!configService.getSystemPropertyValueAsBoolean("webapp.enableXAMS", false));

		// Testing-rule deployment is off unless deploy_testing_rules_ind is set true.
		servletContext.setAttribute(SASFCM_DEPLOY_TESTING_RULES,
				configService.getSystemPropertyValueAsBoolean("deploy_testing_rules_ind", false));
		
		log.debug("Creating traceable fields list ...");
		// When the explore list is empty, the traceable field attribute is not set at all.
		// Otherwise it is split on single spaces, so "ACCT_ID AMOUNT" gives [ACCT_ID, AMOUNT]. The
		// result is copied into an ArrayList so readers get a resizable list rather than the
		// fixed-size view from Arrays.asList.
		if (exploreFields != null && !exploreFields.isEmpty()) {
			List<String> traceableFieldList = new ArrayList<String>(Arrays.asList(exploreFields.split(" ")));
			servletContext.setAttribute(SASFCM_TRACEABLE_FIELD_LIST, traceableFieldList);
		}
		
		log.debug("Loading the settings of Audit Log ...");
		// The masking pattern and replacement are handed to AuditUtil before its loggers are
		// configured.
		String pattern = configService.getSystemPropertyValue("webapp.audit.idMasking.pattern");
		String replacement = configService.getSystemPropertyValue("webapp.audit.idMasking.replacement");
		AuditUtil.initMaskingSetting(pattern, replacement);

		String settings = configService.getSystemPropertyValue("webapp.audit.loggers");
		AuditUtil.configLoggers(settings);

		// When analyst.maxLinkedEntities is unset, the default from AppConstants is used.
		servletContext.setAttribute("maxLinkedEntities", configService.getSystemPropertyValueAsInteger("analyst.maxLinkedEntities", AppConstants.SASFCM_DEFAULT_MAX_LINKED_ENTITIES));

		log.debug("Loading the setting of call center ...");
		/*
		 * TODO What about "A"?
		 */
		String callCenterType = "P";
		// callCenterType stays "P" when the root node or its key is missing, or when anything in
		// this block throws.
		try {
			// The tenant level defaults to 1. For example, with a level of 3, a root key of " 12 "
			// trims to length 2, which is below 3 and gives "T". A key of "123" has length 3 and
			// keeps "P".
			Integer tenantLevel = configService.getSystemPropertyValueAsInteger("tenant_multi_org_level", (Integer) 1);
			MultiOrgService multiOrgService = (MultiOrgService) appRegistry.getBean("multiorgService");
			MultiOrgNode root = multiOrgService.getMultiOrgHierarchyRoot();
			if(root == null || root.getKey() == null) {
				log.error("Multi-org root node defintion issue. Check multi-org hierarchy, especially root node's key, parent id (null) and tenant id (self).");
			}
			else {
				// A root key shorter than the tenant level marks the type "T"
				if (root.getKey().trim().length() < tenantLevel) {
					callCenterType = "T";
				}				
			}
		} catch (Exception e) {
			// The exception is logged and swallowed so that the remaining startup steps still run.
			log.error("Determining call center type failed, due to issue(s) in multi-org hierarchy definition.", e);
			e.printStackTrace();
		}
		servletContext.setAttribute(SASFCM_CALL_CENTER_TYPE, callCenterType);

		log.debug("Loading the settings of ssl ...");
		// The same system user and implementation name go to all three utilities, each of which
		// also receives the servlet context to work with.
		String fmsysuser = configService.getSystemPropertyValue("webapp.systemUser");
		String implName = configService.getSystemPropertyValue("implementation_name");
		MQSslSettingUtil.setSslSettingsWithOmr(servletContext, implName, fmsysuser);
        TASUserPasswordUtil.setTASUserPassword(servletContext, implName, fmsysuser);
        OseJmxPasswordUtil.setOseJmxPassword(servletContext, implName, fmsysuser);

		// Cache business object model.
		ApplicationInitializer.instance().initWeb().getTypeModel();

		// The type model call just before this line is made for its caching side effect, and its
		// return value is discarded.
		log.debug("End AppRegistry initialization.");
	}

	/**
	 * Nothing to clean up.
	 *
	 * @param event the context event.
	 */
	public void contextDestroyed(ServletContextEvent event)
	{
	}
}
