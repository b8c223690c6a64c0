package com.ralnoro.finserv.creditfraud.common.service;

import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * PropertyOverrideConfigurationService is used to reload SystemProperties 
 * after override file is loaded.
 */
public class PropertyOverrideConfigurationService extends ConfigurationServiceImpl 
{

	/**
	 * The name of the system property override file.
	 */
	private final String SYSTEM_PROPERTY_OVERRIDE_FILE = "systemProperties.properties";
	
	/**
	 * Boolean flag used to determine if the override file needs to be loaded.
	 */
	private boolean _propertyOverride;

	/**
	 * Overridden ConfigurationServiceImpl method.  Reloads override 
	 * properties to allow modification during VM runtime.
	 */
	@Override
	public String getSystemPropertyValue( String propertyName ) 
	{
		
		// reload overrides
		loadSystemPropertyOverrides();

		// The file is read again on every lookup, so edits take effect on the next call.
		return super.getSystemPropertyValue( propertyName );
	}

	/**
	 * Overridden ConfigurationServiceImpl method.  Reloads override 
	 * properties to allow modification during VM runtime.
	 */
	@Override
	public DataTransferMap<String, String> getSystemPropertyValuesByName(List<String> propertyNames) 
	{

		// reload overrides
		loadSystemPropertyOverrides();

		return super.getSystemPropertyValuesByName( propertyNames );
	}

	/**
	 * Overridden ConfigurationServiceImpl method.  Reloads override 
	 * properties to allow modification during VM runtime.
	 */
	@Override
	public DataTransferMap<String, String> getSystemPropertyValuesByPrefix(String propertyPrefix) 
	{
		
		// reload overrides
		loadSystemPropertyOverrides();

		return super.getSystemPropertyValuesByPrefix( propertyPrefix );
	}

	/**
	 * Overridden ConfigurationServiceImpl method.  Reloads override 
	 * properties to allow modification during VM runtime.
	 */
	@Override
	public DataTransferMap<String, String> getSystemPropertyValuesByType(String propertyType) 
	{

		// reload overrides
		loadSystemPropertyOverrides();

		return super.getSystemPropertyValuesByType( propertyType );
	}

	/**
	 * Initializes the service, in this case the check for the 
	 * systemProperties.properties overrides is performed.
	 */
	@Override
	public void init() 
	{
		super.init();

		InputStream inStream = this.getClass().getClassLoader().getResourceAsStream( SYSTEM_PROPERTY_OVERRIDE_FILE );

		// Presence is checked only here, so a file that appears after init is never read.
		_propertyOverride = (inStream != null);
		try {
		    if (inStream != null) {
		        // The stream is opened only to test that the file exists; a failure to close it is
		        // ignored.
		        inStream.close();
		    }
		}
		catch (IOException e) { }

		if (!_propertyOverride && log.isInfoEnabled())
			log.info( "Override file not detected" );

		// go ahead and load
		loadSystemPropertyOverrides();
	}

	/**
	 * Reloads the overridden SystemProperties
	 */
	protected void loadSystemPropertyOverrides() 
	{
		// Does nothing when no override file was found at init or an earlier read failed.
		if (!_propertyOverride)
			return;
		
		SystemProperty sp = null;
		String name = null;
		String value = null;
		Properties p = new Properties();
		InputStream inStream = this.getClass().getClassLoader().getResourceAsStream( SYSTEM_PROPERTY_OVERRIDE_FILE );

		try {
			p.load( inStream );

			// go through the properties we loaded
			for (Iterator iterator = p.keySet().iterator(); iterator.hasNext();) 
			{
				name = (String)iterator.next();
				value = p.getProperty( name );
				
				// store the override; put returns any System Property it replaced
				sp = new SystemProperty( name, value );
				// Overrides only add or replace cached entries, so a key removed from the file
				// keeps its last value.
				sp = _cachedSystemProperties.put( name, sp );
				if (log.isInfoEnabled()) 
				{
					if (sp != null)
						log.info( "System Property (" + sp.getName() + "=" + sp.getValue() + ") was replaced with override value (" + name + "=" + value + ")" );
					else
						log.info( "New System Property added with override file: (" + name + "=" + value + ")" );
				}
			}
			inStream.close();
		}
		catch (Exception e) 
		{
			if (log.isInfoEnabled())
				log.info( "Error reading property override file:  " + e );
			
			// Any read error turns off reloading for the rest of the service's life, until init
			// runs again.
			_propertyOverride = false;
		}
	}
}
