/*
 * Loads, once per class loader, the AppRegistry implementation named by appregistry.class in a
 * classpath properties file. It instantiates that class reflectively, calls init on it and hands
 * it out through getAppRegistry.
 */
package com.ralnoro.finserv.common.appregistry;

import com.ralnoro.finserv.common.util.ClassUtil;

import java.io.InputStream;
import java.util.MissingResourceException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * acts an a factory and a cache
 * 
 */
public class AppRegistryFactory {

	private static final Log log = LogFactory.getLog(AppRegistryFactory.class);
	private static final String APP_REG_FILE = "com/ralnoro/finserv/creditfraud/webapp/appRegistry.properties";
	/**
	 * Created eagerly during class initialization. A failure in the constructor therefore surfaces
	 * on first use of the class, not in getAppRegistry.
	 */
	private static AppRegistryFactory _instance = new AppRegistryFactory();
	private AppRegistry _appRegistry;

	private AppRegistryFactory() {
		try {
			Properties properties = new Properties();
			InputStream appRegFile = ClassUtil
					.getResourceAsStream(APP_REG_FILE);
			// A missing properties file is turned into an exception here instead of failing later
			// inside load.
			if (appRegFile == null) {
				throw new MissingResourceException(
						"Unable to find AppRegistry file", APP_REG_FILE, "");
			}
			properties.load(appRegFile);
			// If the key is absent, className is null and Class.forName fails. The catch below
			// wraps that failure as well.
			String className = properties.getProperty("appregistry.class");

			log.debug("Loading AppRegistry class named \"" + className + "\"");
			Class appRegClass = Class.forName(className);
			log.debug("Creating instance of AppRegistry class: "
					+ appRegClass.getName());
			// The named class needs an accessible no-argument constructor.
			AppRegistry appRegistry = (AppRegistry) appRegClass.newInstance();
			// initialize the AppRegistry
			appRegistry.init();
			// The registry is stored only after init has succeeded, so the field never holds a
			// half-initialized registry.
			_appRegistry = appRegistry;
		} catch (Exception e) {
			// if a problem occurred with loading the AppRegistry an exception
			// should be thrown
			throw new RuntimeException("Unable to load AppRegistry.", e);
		}
	}

	/**
	 * Returns the same instance on every call.
	 */
	public static AppRegistry getAppRegistry() {
		return _instance._getAppRegisty();
	}

	private AppRegistry _getAppRegisty() {
		return _appRegistry;
	}

}
