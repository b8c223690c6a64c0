/*
 * Creates the single application registry when the class is loaded. The constructor reads
 * appregistry.class from a classpath properties file, instantiates that class reflectively, runs
 * its init() and keeps the result for getAppRegistry(). Any failure is wrapped in a
 * RuntimeException.
 */
package com.ralnoro.finserv.common.appregistry;

import com.ralnoro.finserv.common.util.ClassUtil;

import java.io.InputStream;
import java.util.MissingResourceException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Factory class for getting application specified objects.
 *
 */
public class AppRegistryFactory 
{
    private static final Log log = LogFactory.getLog(AppRegistryFactory.class);
    private static final String APP_REG_FILE =
            "com/ralnoro/finserv/creditfraud/webapp/appRegistry.properties";
    
	/**
	 * Because creation is eager and static, a failing constructor aborts class initialization: the
	 * first use throws ExceptionInInitializerError and later uses throw NoClassDefFoundError.
	 */
	private static AppRegistryFactory _instance = new AppRegistryFactory();
	
	private AppRegistry _appRegistry;

	
	private AppRegistryFactory() 
	{
		super();
		try {
			Properties properties = new Properties();
			InputStream appRegFile = 
			        ClassUtil.getResourceAsStream(AppRegistryFactory.APP_REG_FILE);
			if (appRegFile == null) {
				throw new MissingResourceException(
				    "Unable to find AppRegistry file",
				    AppRegistryFactory.APP_REG_FILE, "");
			}
			properties.load(appRegFile);
			String className       = properties.getProperty("appregistry.class");
			log.debug("Loading AppRegistry class named \"" + className + "\"");
			Class appRegClass      = Class.forName(className);
			log.debug("Creating instance of AppRegistry class: " + 
					appRegClass.getName());
			// The named class must extend BaseAppRegistry, since the cast is needed to call the
			// protected init(); if the property is missing, className is null and the lookup
			// fails.
			BaseAppRegistry appRegistry = (BaseAppRegistry)appRegClass.newInstance();
			appRegistry.init();
			_appRegistry = appRegistry;
		} catch (Exception e) {
			throw new RuntimeException("Unable to load AppRegistry.", e);
		}		
	}
	
	
	public static AppRegistry getAppRegistry() {
		return _instance._getAppRegisty();
	}
	
	
	private AppRegistry _getAppRegisty() {
		return _appRegistry;
	}
    
}
