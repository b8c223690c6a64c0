/*
 * Lays a classpath properties file over the system properties held in the superclass cache. init
 * checks once whether the file exists. Each system-property lookup then reloads the file and puts
 * every entry into _cachedSystemProperties before handing the lookup to the superclass. If a read
 * fails, overrides are switched off for later calls.
 */
package com.ralnoro.finserv.creditfraud.webapp.service;

import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * This class adds the ability to override properties from the default properties to deployment specific properties. 
 * 
 */

public class PropertyOverrideConfigurationService extends ConfigurationServiceImpl {
	
	private final String SYSTEM_PROPERTY_OVERRIDE_FILE = "systemProperties.properties";
	
	/**
	 * Set in init from whether the resource exists, and cleared when a load fails, so a failed
	 * file is not read again.
	 */
	private boolean _propertyOverride;

	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationServiceImpl#getSystemPropertyValue(java.lang.String)
	 */
	@Override
	public String getSystemPropertyValue(String name)
	{
		// Reloading before every lookup makes file values replace cache entries of the same name
		// at read time, at the cost of reading the file on each call.
		loadSystemPropertyOverrides();
		return super.getSystemPropertyValue( name );
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationServiceImpl#getSystemPropertyValuesByName(java.util.List)
	 */
	@Override
	public DataTransferMap<String, String> getSystemPropertyValuesByName(List<String> propertyNames)
	{
		loadSystemPropertyOverrides();
		return super.getSystemPropertyValuesByName( propertyNames );
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationServiceImpl#getSystemPropertyValuesByPrefix(java.lang.String)
	 */
	@Override
	public DataTransferMap<String, String> getSystemPropertyValuesByPrefix(String prefix)
	{
		loadSystemPropertyOverrides();
		return super.getSystemPropertyValuesByPrefix( prefix );
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationServiceImpl#getSystemPropertyValuesByType(java.lang.String)
	 */
	@Override
	public DataTransferMap<String, String> getSystemPropertyValuesByType(String type)
	{
		loadSystemPropertyOverrides();
		return super.getSystemPropertyValuesByType( type );
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationServiceImpl#init()
	 */
	@Override
	public void init()
	{
		super.init();
		
		// Only existence is tested here; the stream is closed at once and the file is reopened in
		// loadSystemPropertyOverrides.
		InputStream inStream = getClass().getClassLoader().getResourceAsStream(SYSTEM_PROPERTY_OVERRIDE_FILE);
		_propertyOverride = inStream != null;		
		try { if ( inStream != null ) inStream.close(); } catch (IOException e) {}

		if (!_propertyOverride && log.isInfoEnabled())
		{
			log.info( "Override file not detected");
		}
		
		// Runs after super.init() so the overrides are applied on top of what the superclass set
		// up.
		loadSystemPropertyOverrides();
	}
	
	protected void loadSystemPropertyOverrides()
	{
		if (_propertyOverride)
		{
			Properties p = new Properties();
			InputStream inStream = getClass().getClassLoader().getResourceAsStream(SYSTEM_PROPERTY_OVERRIDE_FILE);
			try
			{
				p.load(inStream);

				for (Iterator iterator = p.keySet().iterator(); iterator.hasNext();)
				{
					String name = (String) iterator.next();
					String value = p.getProperty(name);
					SystemProperty sp = new SystemProperty(name, value);
					// put returns the entry previously held under that name, or null if the name
					// was new. For example, a cached a=1 and a file line a=2 give the replacement
					// message.
					sp = _cachedSystemProperties.put( name, sp );
					
					if (log.isInfoEnabled())
					{
						if ( sp != null)
						{
							log.info( "System Property (" + sp.getName() + "=" + sp.getValue() + ") was replaced with override value (" + name + "=" + value + ")");
						} 
						else
						{
							log.info( "New System Property added with override file: (" + name + "=" + value + ")" );
						}
					}
				}
				
				inStream.close();				
			}
			catch (Exception e)
			{
				if (log.isInfoEnabled())
				{
					log.info( "Error reading property override file:  " + e );
				}
				// Any failure stops later reloads, including the resource being missing after
				// init, since load throws on a null stream. Entries put before the failure stay in
				// the cache.
				_propertyOverride = false;
			}
		}
	}
}
