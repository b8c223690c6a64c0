/*
 * Startup listener that copies configuration into servlet-context attributes so later code can
 * read them from the context instead of asking the configuration service each time.
 * contextInitialized fetches the ConfigurationService bean from the AppRegistry, then stores
 * values in four groups: the build ID from the web app's manifest, plain webapp display settings
 * stored as returned, AnalystWorkstation-type flags read from one property map, and typed analyst
 * settings read with defaults. Nothing is shared between calls except the servlet context itself,
 * and contextDestroyed does nothing, so the attributes stay until the context goes away.
 */
package com.ralnoro.finserv.creditfraud.common.web;

import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.common.constants.AppConstants;
import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;
import com.ralnoro.finserv.creditfraud.common.service.ConfigurationService;

import java.io.IOException;
import java.io.InputStream;
import java.util.jar.Manifest;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Context listener for the AnalystWorkstation application to perform
 * initializations upon the startup of the web application.
 */
public class AppInitContextListener
implements ServletContextListener {

	// Constants
	
	private static final Log log = LogFactory.getLog(AppInitContextListener.class);
	
	// Needed by generic headers
	 private static final String SASFCM_PRODUCT_BUILD_ID = "applicationBuildID";

	// SASFCM context attributes
	private static final String SASFCM_PRODUCT_NAME = "productName";
	/**
	 * Names of the servlet-context attributes; any code that reads these values back must use
	 * exactly these strings, so renaming one here breaks lookups elsewhere.
	 */
	private static final String SASFCM_PRODUCT_TYPE = "productType";
    private static final String SASFCM_DATE_FORMAT = "dateFormat";
    private static final String SASFCM_TIME_FORMAT = "timeFormat";
    private static final String SASFCM_DATE_TIME_FORMAT = "dateTimeFormat";
    private static final String SASFCM_CURRENCY_FORMAT = "currencyFormat";
    private static final String SASFCM_NUMERIC_FORMAT = "numericFormat";
	private static final String SASFCM_SHOW_EMPTY_GRIDS = "showEmptyGrids";
    private static final String SASFCM_SYSTEM_BLOCK_DATE_ENABLE = "enableSystemBlockDate";
    private static final String SASFCM_TRANSACTION_BLOCK_DATE_ENABLE = "enableTransactionBlockDate";
    private static final String SASFCM_TEMPLATE_ENABLE = "enableTemplates";
    private static final String SASFCM_SEARCH_FIRST_N_CARD_MIN = "firstNCardMinimum";
    private static final String SASFCM_SEARCH_FIRST_N_ACCT_MIN = "firstNAccountMinimum";
    private static final String SASFCM_SEARCH_FIRST_N_CUST_MIN = "firstNCustomerMinimum";
    private static final String SASFCM_SEARCH_FIRST_N_ONLINE_MIN = "firstNOnlineMinimum";
    private static final String SASFCM_SEARCH_FIRST_N_PHONE_MIN = "firstNPhoneMinimum";
    private static final String SASFCM_SEARCH_FIRST_N_ACH_MIN = "firstNACHMinimum";
    private static final String SASFCM_SEARCH_FIRST_N_WIRE_MIN = "firstNWireMinimum";
    private static final String SASFCM_SEARCH_FIRST_N_TXN_MIN = "firstNTxnMinimum";    
    private static final String SASFCM_ENABLE_AWS_POPOUT = "enableAnalystWorkstationPopout";
    
    // Default values for the first N searches
    private static final Integer FIRSTNCARDMINIMUM = 4;
    /**
     * Each default is passed as the fallback argument when the matching
     * "analyst.alert.firstN...SearchNumCharacters" property is read below; all eight are 4.
     */
    private static final Integer FIRSTNACCTMINIMUM = 4;
    private static final Integer FIRSTNCUSTMINIMUM = 4;
    private static final Integer FIRSTNONLINEMINIMUM = 4;
    private static final Integer FIRSTNPHONEMINIMUM = 4;
    private static final Integer FIRSTNACHMINIMUM = 4;
    private static final Integer FIRSTNWIREMINIMUM = 4;
    private static final Integer FIRSTNTXNMINIMUM = 4;
    /**
	 * @see javax.servlet.ServletContextListener#contextInitialized(javax.servlet.ServletContextEvent)
	 */
	@Override
	public void contextInitialized(ServletContextEvent event) {

		// The guard skips building the log call when debug logging is off.
		if (log.isDebugEnabled()) {
			log.debug("Initializing AppRegistry");
		}
		
		// The cast fails with a ClassCastException at startup if the "configurationService" bean
		// is not a ConfigurationService.
		AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
		ConfigurationService configService = 
			(ConfigurationService)appRegistry.getBean("configurationService");

		// Retrieve the servlet context
		ServletContext servletContext = event.getServletContext();
		
		// Obtain the build ID needed by the generic header. We will get this from the application Manifest
		InputStream manifestURL = servletContext.getResourceAsStream("/META-INF/MANIFEST.MF");
		// getResourceAsStream returns null when the web app has no manifest; the build ID
		// attribute is then never set.
		if(manifestURL != null) {
			
			try {
				// The Manifest constructor reads and parses the whole stream, and can throw the
				// IOException caught below.
				Manifest m = new Manifest(manifestURL);
				// getValue returns null when the manifest has no Implementation-Version entry;
				// setting a null value on the servlet context acts like removing the attribute.
				String buildID = m.getMainAttributes().getValue("Implementation-Version");
				servletContext.setAttribute(SASFCM_PRODUCT_BUILD_ID, buildID);
			} catch (IOException e) {
				// A manifest read failure is only printed, so startup goes on and the other
				// attributes are still set.
				e.printStackTrace();
			}
		}
		
		// Obtain SASFCM context attributes and place them into the servlet
		// context for faster retrieval
		servletContext.setAttribute(SASFCM_PRODUCT_NAME, configService.getSystemPropertyValue("webapp.product.name"));
		// These display formats are stored as the strings the service returns, with no default or
		// parsing here.
		servletContext.setAttribute(SASFCM_PRODUCT_TYPE, configService.getSystemPropertyValue("webapp.product.type"));
		servletContext.setAttribute(SASFCM_DATE_FORMAT, configService.getSystemPropertyValue("webapp.date.format"));
		servletContext.setAttribute(SASFCM_TIME_FORMAT, configService.getSystemPropertyValue("webapp.time.format"));
		servletContext.setAttribute(SASFCM_DATE_TIME_FORMAT, configService.getSystemPropertyValue("webapp.date.time.format"));
		servletContext.setAttribute(SASFCM_CURRENCY_FORMAT, configService.getSystemPropertyValue("webapp.currency.format"));
		servletContext.setAttribute(SASFCM_NUMERIC_FORMAT, configService.getSystemPropertyValue("webapp.numeric.format"));
		
		// Analyst Workstation specific properties
		DataTransferMap<String, String> config = 
			configService.getSystemPropertyValuesByType("AnalystWorkstation");
		
		
		// These flags all come from the single map of "AnalystWorkstation"-type properties fetched
		// above, not from separate service calls.
		servletContext.setAttribute(SASFCM_SYSTEM_BLOCK_DATE_ENABLE, config.getBoolean("analyst.alert.systemBlockEnableDateTime"));
		servletContext.setAttribute(SASFCM_TRANSACTION_BLOCK_DATE_ENABLE, config.getBoolean("analyst.alert.transactionBlockEnableDateTime"));
		servletContext.setAttribute(SASFCM_TEMPLATE_ENABLE, config.getBoolean("analyst.alert.enableTemplateSelection"));
		
		servletContext.setAttribute(SASFCM_SHOW_EMPTY_GRIDS, config.getBoolean("analyst.showEmptyGrids"));
		
		// The timeout falls back to 0.0 when passed to the service, and its attribute name is a
		// literal rather than one of the constants above.
		Double analystSessionTimeout = configService.getSystemPropertyValueAsDouble("analyst.sessionTimeoutInMinutes",Double.valueOf(0.0));
		servletContext.setAttribute("analystSessionTimeout", analystSessionTimeout);
		// Each first-N minimum follows the same two-step pattern: read as an Integer with its
		// default, then store it under its attribute name. For example, with the card property
		// unset and the service returning the default, "firstNCardMinimum" holds 4.
		Integer firstNCardMinimum = configService.getSystemPropertyValueAsInteger("analyst.alert.firstNCardSearchNumCharacters",FIRSTNCARDMINIMUM);
		servletContext.setAttribute(SASFCM_SEARCH_FIRST_N_CARD_MIN, firstNCardMinimum);
		Integer firstNAccountMinimum = configService.getSystemPropertyValueAsInteger("analyst.alert.firstNAccountSearchNumCharacters",FIRSTNACCTMINIMUM);
		servletContext.setAttribute(SASFCM_SEARCH_FIRST_N_ACCT_MIN, firstNAccountMinimum);
		Integer firstNCustMinimum = configService.getSystemPropertyValueAsInteger("analyst.alert.firstNCustomerSearchNumCharacters",FIRSTNCUSTMINIMUM);
		servletContext.setAttribute(SASFCM_SEARCH_FIRST_N_CUST_MIN, firstNCustMinimum);
		Integer firstNOnlineMinimum = configService.getSystemPropertyValueAsInteger("analyst.alert.firstNOnlineIdSearchNumCharacters",FIRSTNONLINEMINIMUM);
		servletContext.setAttribute(SASFCM_SEARCH_FIRST_N_ONLINE_MIN, firstNOnlineMinimum);
		Integer firstNPhoneMinimum = configService.getSystemPropertyValueAsInteger("analyst.alert.firstNPhoneIdSearchNumCharacters",FIRSTNPHONEMINIMUM);
		servletContext.setAttribute(SASFCM_SEARCH_FIRST_N_PHONE_MIN, firstNPhoneMinimum);
		Integer firstNACHMinimum = configService.getSystemPropertyValueAsInteger("analyst.alert.firstNACHIdSearchNumCharacters",FIRSTNACHMINIMUM);
		servletContext.setAttribute(SASFCM_SEARCH_FIRST_N_ACH_MIN, firstNACHMinimum);
		Integer firstNWireMinimum = configService.getSystemPropertyValueAsInteger("analyst.alert.firstNWireIdSearchNumCharacters",FIRSTNWIREMINIMUM);
		servletContext.setAttribute(SASFCM_SEARCH_FIRST_N_WIRE_MIN, firstNWireMinimum);
		Integer firstNTxnMinimum = configService.getSystemPropertyValueAsInteger("analyst.alert.firstNTxnIdSearchNumCharacters",FIRSTNTXNMINIMUM);
		servletContext.setAttribute(SASFCM_SEARCH_FIRST_N_TXN_MIN, firstNTxnMinimum);
		
		// The max analyst results returned when looking for linked items
		servletContext.setAttribute("maxLinkedEntities", 
				configService.getSystemPropertyValueAsInteger(
						"analyst.maxLinkedEntities", 
						AppConstants.SASFCM_DEFAULT_MAX_LINKED_ENTITIES));

		// The popout flag is read as a Boolean with false as its default.
		Boolean enableAnalystWorkstationPopout = configService.getSystemPropertyValueAsBoolean(
                                                     "analyst.enableAnalystWorkstationPopout",Boolean.valueOf(false));
		// This is the last attribute set; a new setting should follow the same read-then-store
		// pattern before this closing brace.
		servletContext.setAttribute(SASFCM_ENABLE_AWS_POPOUT, enableAnalystWorkstationPopout);
                    
	}

	/**
	 * @see javax.servlet.ServletContextListener#contextDestroyed(javax.servlet.ServletContextEvent)
	 */
	@Override
	public void contextDestroyed(ServletContextEvent event) {
		// We have no need for this.
	}

}
