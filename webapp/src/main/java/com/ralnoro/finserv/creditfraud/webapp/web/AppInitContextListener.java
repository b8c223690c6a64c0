/*
 * Runs once when the web application starts, reading system properties through the registry's
 * configurationService bean and publishing them as servlet context attributes that the rest of the
 * web tier reads by name. The steps run in a fixed order: resource bundle and build ID, product
 * and format settings, analyst and rules settings, audit log setup, call center type from the
 * multi-org hierarchy, SSL and password utilities, the backend type model, and finally the rule
 * plugin. Only the resource URL, manifest, call-center and plugin steps have their own try blocks.
 * An exception elsewhere, or one those blocks do not catch, propagates out of contextInitialized
 * and skips the remaining steps. Shutdown does nothing.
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
import com.ralnoro.finserv.creditfraud.webapp.util.ESPasswordUtil;
import com.ralnoro.finserv.creditfraud.webapp.util.MQSslSettingUtil;
import com.ralnoro.finserv.creditfraud.webapp.util.OseJmxPasswordUtil;
import com.ralnoro.finserv.creditfraud.webapp.util.RuleApplicationPlugin;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Manifest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Context listener for application initialization 
 *
 */
public class AppInitContextListener implements ServletContextListener
{
	private static final Logger log = LogManager.getLogger(AppInitContextListener.class);

	/**
	 * Names of the servlet context attributes this listener fills; other code must use the same
	 * strings to read the values back.
	 */
	private static final String SASFCM_PRODUCT_BUILD_ID                   = "applicationBuildID";

	private static final String SASFCM_PRODUCT_NAME                       = "productName";
	private static final String SASFCM_PRODUCT_TYPE                       = "productType";
	private static final String SASFCM_CURRENCY_FORMAT                    = "currencyFormat";
	private static final String SASFCM_NUMERIC_FORMAT                     = "numericFormat";
	private static final String SASFCM_DECIMAL_FORMAT                     = "decimalFormat";
	private static final String SASFCM_SHOW_EMPTY_GRIDS                   = "showEmptyGrids";

	private static final String SASFCM_SYSTEM_BLOCK_DATE_ENABLE           = "enableSystemBlockDate";
	private static final String SASFCM_TRANSACTION_BLOCK_DATE_ENABLE      = "enableTransactionBlockDate";
	private static final String SASFCM_TEMPLATE_ENABLE                    = "enableTemplates";

	private static final String SASFCM_CALL_CENTER_TYPE                   = "callCenterType";

	private static final String SASFCM_DEFAULT_ALERT_COLUMNS              = "defaultAlertColumns";
	private static final String SASFCM_DEFAULT_RELATED_ROWS_COLUMNS       = "defaultRelatedRowsColumns";
	private static final String SASFCM_EXPLORE_DEFAULT_RELATED_ROWS_COLUMNS       = "exploreDefaultRelatedRowsColumns";
	private static final String SASFCM_EXPLORE_FIELDS                     = "exploreFields";
	private static final String SASFCM_TRACEABLE_FIELD_LIST               = "traceableFieldList";

	private static final String SASFCM_ENABLE_DYMANIC_LOOKUPLIST          = "enableDynamicLookupLists";
	private static final String SASFCM_DEPLOY_TESTING_RULES               = "deployTestingRules";

	@Override
	public void contextInitialized(ServletContextEvent event)
	{
		log.debug("Start AppRegistry initialization.");
		// The configuration service is fetched once and serves every property read below.
		AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
		ConfigurationService configService =
				(ConfigurationService) appRegistry.getBean("configurationService");
		ServletContext servletContext = event.getServletContext();
		try
		{
			// A MalformedURLException is logged at info, initResourceBundle is skipped, and
			// startup continues.
			URL url = servletContext.getResource("/resources/sas/fscf/");
			appRegistry.initResourceBundle(url);
		}
		catch (MalformedURLException e1)
		{
			log.info("Unable to get the URL to '/resources/sas/fscf/'");
		}

		log.debug("Loading the product info (id, name, type) ...");
		// The build ID attribute is set only when the manifest exists and parses; otherwise it
		// stays absent, and an IOException is printed rather than stopping startup.
		InputStream manifestURL = servletContext.getResourceAsStream("/META-INF/MANIFEST.MF");
		if (manifestURL != null)
		{
			try
			{
				Manifest m = new Manifest(manifestURL);
				String buildID = m.getMainAttributes().getValue("Implementation-Version");
				servletContext.setAttribute(SASFCM_PRODUCT_BUILD_ID, buildID);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		servletContext.setAttribute(SASFCM_PRODUCT_NAME,
				configService.getSystemPropertyValue("webapp_product_name"));
		servletContext.setAttribute(SASFCM_PRODUCT_TYPE,
				configService.getSystemPropertyValue("webapp_product_type"));

		log.debug("Loading the settings of data format ...");
		// Format strings are stored as the raw property values.
		servletContext.setAttribute("dateFormat",
				configService.getSystemPropertyValue("webapp_date_format"));
		servletContext.setAttribute("timeFormat",
				configService.getSystemPropertyValue("webapp_time_format"));
		servletContext.setAttribute("dateTimeFormat",
				configService.getSystemPropertyValue("webapp_date_time_format"));
		servletContext.setAttribute(SASFCM_CURRENCY_FORMAT,
				configService.getSystemPropertyValue("webapp_currency_format"));
		servletContext.setAttribute(SASFCM_NUMERIC_FORMAT,
				configService.getSystemPropertyValue("webapp_numeric_format"));
		servletContext.setAttribute(SASFCM_DECIMAL_FORMAT,
				configService.getSystemPropertyValue("webapp_decimal_format"));

		log.debug("Loading the settings of Analyst Workstation ...");
		// All four analyst flags come from the single AnalystWorkstation property group and are
		// stored as the results of getBoolean.
		DataTransferMap<String, String> config =
				configService.getSystemPropertyValuesByType("AnalystWorkstation");
		servletContext.setAttribute(SASFCM_SYSTEM_BLOCK_DATE_ENABLE,
				config.getBoolean("analyst_alert_system_block_enable_date_time"));
		servletContext.setAttribute(SASFCM_TRANSACTION_BLOCK_DATE_ENABLE,
				config.getBoolean("analyst_alert_transaction_block_enable_date_time"));
		servletContext.setAttribute(SASFCM_TEMPLATE_ENABLE,
				config.getBoolean("analyst_alert_enable_template_selection"));
		servletContext.setAttribute(SASFCM_SHOW_EMPTY_GRIDS,
				config.getBoolean("analyst_show_empty_grids"));

		log.debug("Loading the settings of Rules Studio ...");
		// Each column list defaults to an empty string, is upper-cased, and has every run of
		// carriage returns, line feeds and tabs collapsed to one space. For example,
		// "acct_id\r\n\ttxn_amt" becomes "ACCT_ID TXN_AMT"; ordinary spaces are left as they are.
		servletContext.setAttribute(SASFCM_DEFAULT_ALERT_COLUMNS,
				configService.getSystemPropertyValue("default_alert_columns", "").toUpperCase().replaceAll("(\\r|\\n|\\r\\n|\\t)+", " "));
		servletContext.setAttribute(SASFCM_DEFAULT_RELATED_ROWS_COLUMNS,
				configService.getSystemPropertyValue("default_related_rows_columns", "").toUpperCase().replaceAll("(\\r|\\n|\\r\\n|\\t)+", " "));
		servletContext.setAttribute(SASFCM_EXPLORE_DEFAULT_RELATED_ROWS_COLUMNS,
				configService.getSystemPropertyValue("explore_default_related_rows_columns", "").toUpperCase().replaceAll("(\\r|\\n|\\r\\n|\\t)+", " "));
		// The normalised explore list is kept in a local because the traceable list below is built
		// from it.
		String exploreFields = configService.getSystemPropertyValue("explore_fields", "").toUpperCase().replaceAll("(\\r|\\n|\\r\\n|\\t)+", " ");
		servletContext.setAttribute(SASFCM_EXPLORE_FIELDS, exploreFields);
		// The flag is the negation of webapp_enable_xams, so with that property at its default of
		// false, dynamic lookup lists are enabled.
		servletContext.setAttribute(SASFCM_ENABLE_DYMANIC_LOOKUPLIST,
				!configService.getSystemPropertyValueAsBoolean("webapp_enable_xams", false));
		servletContext.setAttribute(SASFCM_DEPLOY_TESTING_RULES,
				configService.getSystemPropertyValueAsBoolean("deploy_testing_rules_ind", false));

		// Build the traceable fields list from the explore fields
		log.debug("Creating traceable fields list ...");
		// exploreFields cannot be null here, since toUpperCase would already have failed, so this
		// effectively tests for emptiness. When the list is empty, the traceable attribute is
		// never set and readers get null rather than an empty list.
		if(exploreFields != null && !exploreFields.isEmpty())
		{
			// Splits on single spaces, so "A B" gives [A, B] but "A  B" gives [A, , B] with an
			// empty entry. The ArrayList copy makes the list resizable, which the fixed-size
			// Arrays.asList view is not.
			List<String> traceableFieldList = new ArrayList<String>(Arrays.asList(exploreFields.split(" ")));
			servletContext.setAttribute(SASFCM_TRACEABLE_FIELD_LIST, traceableFieldList);
		}

		log.debug("Loading the settings of Audit Log ...");
		// The masking pattern and replacement, then the logger settings, are handed to AuditUtil's
		// static setup while the application is still starting.
		String pattern = configService.getSystemPropertyValue("webapp_audit_id_masking_pattern");
		String replacement = configService.getSystemPropertyValue("webapp_audit_id_masking_replacement");
		AuditUtil.initMaskingSetting(pattern, replacement);
		String settings = configService.getSystemPropertyValue("webapp_audit_loggers");
		AuditUtil.configLoggers(settings);

		// AppConstants.SASFCM_DEFAULT_MAX_LINKED_ENTITIES is passed as the default value.
		servletContext.setAttribute("maxLinkedEntities",
				configService.getSystemPropertyValueAsInteger("analyst_max_linked_entities",
						AppConstants.SASFCM_DEFAULT_MAX_LINKED_ENTITIES));

		log.debug("Loading the setting of call center ...");
		// Starts as "P" and switches to "T" only when the trimmed root key is shorter than
		// tenant_multi_org_level (default 1). With level 3, root key "AB" gives "T" and "ABC"
		// gives "P". A missing root or key, or any exception while reading the hierarchy, leaves
		// "P".
		String callCenterType = "P";
		try {
			Integer tenantLevel = configService.getSystemPropertyValueAsInteger("tenant_multi_org_level", 1);
			MultiOrgService multiOrgService = (MultiOrgService) appRegistry.getBean("multiorgService");
			MultiOrgNode root = multiOrgService.getMultiOrgHierarchyRoot();
			if (root != null && root.getKey() != null) {
				if (root.getKey().trim().length() < tenantLevel.intValue()) {
					callCenterType = "T";
				}
			} else {
				log.error("Multi-org root node defintion issue."
						+ " Check multi-org hierarchy, especially root node's key, parent id (null) and tenant id (self).");
			}
		} catch (Exception e) {
			log.error("Determining call center type failed, due to issue(s) in multi-org hierarchy definition.", e);
			e.printStackTrace();
		}
		// Set after the try block, so the attribute exists even when the hierarchy check failed.
		servletContext.setAttribute(SASFCM_CALL_CENTER_TYPE, callCenterType);
		
		log.debug("Loading the settings of ssl ...");
		// The same implementation name and system user are passed, with the servlet context, to
		// each SSL and password utility here and to ESPasswordUtil after the type model is
		// fetched.
		String fmsysuser = configService.getSystemPropertyValue("webapp_system_user");
		String implName = configService.getSystemPropertyValue("implementation_name");
		MQSslSettingUtil.setSslSettingsWithOmr(servletContext, implName, fmsysuser);
		TASUserPasswordUtil.setTASUserPassword(servletContext, implName, fmsysuser);
		OseJmxPasswordUtil.setOseJmxPassword(servletContext, implName, fmsysuser);

		// Obtain the type model from backend
		ApplicationInitializer.instance().initWeb().getTypeModel();

		// Configure the ES Password
		ESPasswordUtil.setESPassword(servletContext, implName, fmsysuser);
		log.debug("End AppRegistry initialization.");

		// Plugin failures are logged and swallowed, so the application still starts. The
		// RuleApplicationPlugin attribute is set only after init succeeds, so it is absent on
		// failure.
		try {
			log.debug("Loading RuleApplicationPlugin ...");
			RuleApplicationPlugin plugin = new RuleApplicationPlugin();
			plugin.init(servletContext);
			servletContext.setAttribute("RuleApplicationPlugin", plugin);
			log.debug("End Loading RuleApplicationPlugin.");
		} catch (Exception e) {
			log.error("RuleApplicationPlugin initialization failed", e);
		}
	}

	@Override
	public void contextDestroyed(ServletContextEvent event) {}
}
