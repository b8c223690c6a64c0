package com.ralnoro.finserv.creditfraud.bpi.configuration;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * A configuration factory that creates configurations from properties.
 *
 */
public class PropertiesConfigurationFactory extends ConfigurationFactory {

	private static final Logger log = Logger.getLogger(PropertiesConfiguration.class);
	
	/** Default name for the properties file */	
	public static final String DEFAULT_PROPERTIES_FILE_NAME = "/bpi_server.properties";
	
	/** Default name for the batch windows properties file */
	public static final String DEFAULT_BATCH_WINDOWS_FILE_NAME = "/batch_windows.properties";
	
	/**
	 * The default constructor
	 */
	public PropertiesConfigurationFactory() {
	}
	
	/**
	 * Loads a file of properties. 
	 * 
	 * @param fileName name of the file to be loaded
	 * @return The properties
	 * @throws ConfigurationException
	 */
	static final Properties loadProperties(String fileName) throws ConfigurationException {
		Properties prop = new Properties();
		// Looked up on the classpath. A name starting with "/" is taken from the root, and other
		// names are taken relative to this class's package. A null result means the resource is
		// absent.
		URL fileURL = PropertiesConfigurationFactory.class.getResource(fileName);	
		if (fileURL == null) {
			String template = "Could not resolve properties file name ''{0}''";
			String message = MessageFormat.format(template, fileName);
			log.error(message);
			throw new ConfigurationException(message);
		}
		try {
			InputStream in = fileURL.openStream();
			prop.load(in);
			in.close();
		} catch (IOException e) {
			String template = "Could not load properties from URL ''{0}''";
			String message = MessageFormat.format(template, fileURL);
			log.error(message);
			throw new ConfigurationException(message, e);
		}
		return prop;			
	}
	
	/**
	 * Merges two property sets. In case of conflict of keys, the value from data persists.
	 * 
	 * @param base The base set of properties, to be modified
	 * @param data The additional properties, which are not modified
	 */
	static final void mergeProperties(Properties base, Properties data) {
		// Each key in data overwrites the same key in base.
		for (Object keyObject : data.keySet()) {
			String key = keyObject.toString();
			String value = data.getProperty(key);
			base.setProperty(key, value);
		}
	}
	
	/**
	 * @throws ConfigurationException If attempting to new a configuration from a resource failed
	 */
	@Override
	public Configuration newConfiguration() throws ConfigurationException {			
					
		// The server file is merged before the batch windows file, so a key defined in both takes
		// its value from the batch windows file.
		Properties prop = new Properties();
		
		// read properties from the main properties file
		// check to see if the system property bpiProperties is set
		
		String basePropertiesFileName = System.getProperty("bpiProperties", DEFAULT_PROPERTIES_FILE_NAME);
		// The bpiProperties system property only changes the resource name. It is still looked up
		// on the classpath, not as a file path.
		Properties baseProperties = loadProperties(basePropertiesFileName);
		mergeProperties(prop, baseProperties);
		
		// read properties for batch windows from the batch windows properties file
		// check to see if the system property bpiBatchWindowProperties is set
		
		String batchWindowsFileName = System.getProperty("bpiBatchWindowProperties", DEFAULT_BATCH_WINDOWS_FILE_NAME);
		Properties batchWindows = loadProperties(batchWindowsFileName);
		mergeProperties(prop, batchWindows);
		
		// replace referenced system properties with their values
		
		ReferenceResolver.resolveAll(prop, System.getProperties());
		
		// References are resolved only after both files are merged. The ${name} lookups use JVM
		// system properties, not other keys in these files.
		Configuration config = new PropertiesConfiguration(prop);
		return config;
	}

	@Override
	public Object getAttribute(String name) {
		// No attributes are supported: this always returns null, and setAttribute ignores its
		// arguments.
		return null;
	}

	@Override
	public void setAttribute(String name, Object value) {
	}


}
