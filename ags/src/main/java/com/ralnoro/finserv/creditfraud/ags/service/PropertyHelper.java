package com.ralnoro.finserv.creditfraud.ags.service;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.startup.LogManager;
import com.ralnoro.finserv.creditfraud.ags.startup.ServiceFactory;

import java.io.InputStream;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * This class manages the database retrieval and updates of CFM Properties. If a property is
 * instance based then its values are kept per instance, keyed by its name (the property sub type
 * names the instance). For properties WITHOUT an instance the properties will be stored and
 * served up via the 'agsProperties' collection, which is simply a Hashmap storing a name value pair.
 * For instance based properties the values are stored in a 2D Hashmap that stores keys [instance]
 * and nested ones the property name and the value.
 * Overrides may be supplied in a debug.properties resource.
 */
public class PropertyHelper extends BaseService
{
	public static final String BEAN_NAME = "agsPropertyHelper";
	private static final Logger log = LogManager.getLogger(PropertyHelper.class,
			LogManager.LogComponent.UTIL);

	private static boolean needToAdvertise = true;
	
	protected Connection sorconn;
	// Properties that are not instance based, keyed by property name
	private Map<String, String> agsProperties;
	// First level key is the instance (property sub type), second level key is property name
	private Map<String, Map<String, String>> agsInstanceProperties;
	// One entry for each known property. Simply flags if the property is instance based
	private Map<String, Boolean> agsPropType;
	// The instance this agsInstance is running on -- retrieved from the system
	// property "instance"
	private String agsInstance;

	/**
	 * Loads every property row once. A blank or DEFAULT (any case) sub type goes to the shared
	 * map, and any other sub type goes to the per-instance map under the trimmed sub type. Rows
	 * with a blank name are skipped. A later row with the same name and instance replaces an
	 * earlier one. Readers wait while it runs (the message generator reloads while its pumper
	 * threads read).
	 */
	public synchronized void init()
	{
		this.sorconn = ServiceFactory.getThreadLocalConnection("sor");
		this.agsInstance = System.getProperty("instance");
		this.agsProperties = new HashMap<String, String>();
		this.agsInstanceProperties = new HashMap<String, Map<String, String>>();
		this.agsPropType = new HashMap<String, Boolean>();
		List<Map<String, Object>> props = this._dao.retrieveList("getProperties",
				new HashMap<String, Object>(), this.sorconn);
		for (Map<String, Object> prop : props)
		{
			String name = (String) prop.get("PROPERTY_NAME");
			String value = (String) prop.get("PROPERTY_VALUE");
			String subtype = (String) prop.get("PROPERTY_SUB_TYPE");

			// Trimmed so that a padded sub type is filed under the same instance key as an
			// unpadded one.
			subtype = (subtype != null) ? subtype.trim() : subtype;
			if (!StringUtil.isEmptyIgnoreSpace(name))
			{
				name = name.trim();

				if (StringUtil.isEmptyIgnoreSpace(subtype) || "DEFAULT".equalsIgnoreCase(subtype))
				{
					this.agsProperties.put(name, value);
					this.agsPropType.put(name, false);
				}
				else
				{
					Map<String, String> instProp = this.agsInstanceProperties.get(subtype);
					if (instProp == null)
					{
						instProp = new HashMap<String, String>();
						this.agsInstanceProperties.put(subtype, instProp);
					}
					instProp.put(name, value);
					// The type flag is per name, not per instance. If a name has both DEFAULT and
					// instance rows, whichever row comes last decides how getProperty looks it up.
					this.agsPropType.put(name, true);
				}
			}
		}
		// Runs after the database load so that debug.properties values replace database values.
		loadPropertyOverrides();
	}

	private void loadPropertyOverrides()
	{
		try
		{
			// Creates this instance's map even when it has no database rows, so instance-based
			// overrides have a place to go. When the instance name is blank, theProps stays null
			// and every override lands in the shared map.
			Map<String, String> theProps = this.agsInstanceProperties.get(this.agsInstance);
			if (!StringUtil.isEmptyIgnoreSpace(this.agsInstance) && theProps == null)
			{
				theProps = new HashMap<String, String>();
				this.agsInstanceProperties.put(this.agsInstance, theProps);
			}
			if (this.agsProperties == null)
			{
				this.agsProperties = new HashMap<String, String>();
			}

			InputStream in = getClass().getResourceAsStream("/debug.properties");
			if (in != null)
			{
				Properties overrides = new Properties();
				overrides.load(in);

				Iterator<Object> keyIter = overrides.keySet().iterator();
				while (keyIter.hasNext())
				{
					String key = (String) keyIter.next();
					String value = overrides.getProperty(key);
					// Blank override values are ignored, so an override cannot clear a property.
					if (!StringUtil.isEmptyIgnoreSpace(value))
					{
						value = value.trim();
						// advertise overrides, but only once
						if (needToAdvertise)
						{
							log.info("Override property " + key + "=" + agsProperties.get(key) + " with " + key + "=" + value + " from debug.properties");
						}

						// Debug property override:
						if (theProps != null && isInstanceBased(key))
						{
							theProps.put(key, value);
						}
						else
						{
							this.agsProperties.put(key, value);
						}
					}
				}
			}
			// Static, so only the first helper in the JVM logs its overrides. It is cleared even
			// when no debug.properties is found.
			needToAdvertise = false;
		}
		catch (Exception e)
		{
			// Overrides applied before the failure stay in place.
			log.warn("Error loading property overrides", e);
		}
	}

	public String getAgsInstance()
	{
		return this.agsInstance;
	}


	public Set<String> getAgsInstances()
	{
		// Returns the live key set of the cache, not a copy.
		return agsInstanceProperties.keySet();
	}
	/*
	 * Fetch a property by name, from this processing instance if the property is instance based.
	 * Returns an empty string if the property is not found.
	 */
	public synchronized String getProperty(String name)
	{
		// A missing property yields "" rather than null.
		if (isInstanceBased(name))
			return getProperty(name, this.agsInstance);

		String value = this.agsProperties.get(name);
		return (value != null) ? value.trim() : "";
	}
	
	public synchronized String getProperty(String name, String instanceName)
	{
		Map<String, String> instProps = this.agsInstanceProperties.get(instanceName);
		String value = "";
		if (instProps != null)
		{
			value = instProps.get(name);
			value = (value != null) ? value.trim() : "";
		}
		return value;
	}

	/**
	 * With fromDb, the value is read straight from the database, untrimmed and possibly null, and
	 * the cache is not refreshed.
	 */
	public String getProperty(String name, boolean fromDb)
	{
		if (isInstanceBased(name))
			return getProperty(name, this.agsInstance, fromDb);
		
		if (!fromDb)
		{
			return getProperty(name);
		}

		String value = (String) this._dao.retrieve("getProperty", name, this.sorconn);
		return value;
	}

	// This is a convenience method. All instance configurations are read on startup but this
	// reads the value from the db for a specific instance.
	public String getProperty(String name, String instanceName, boolean fromDb)
	{
		if (!fromDb)
		{
			return getProperty(name, instanceName);
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("name", name);
		params.put("instance", instanceName);
		String value = (String) this._dao.retrieve("getInstanceProperty", params, this.sorconn);
		return value;
	}
	
	/**
	 * Writes the database first, then the cache. A name not loaded at startup is treated as
	 * shared.
	 */
	public void setProperty(String name, String value)
	{
		if (isInstanceBased(name))
		{
			setProperty(name, value, this.agsInstance);
		}
		else {
			Map<String, String> params = new HashMap<String, String>();
			params.put("name", name);
			params.put("value", value);
			this._dao.update("updateProperty", params, this.sorconn);
			//stored in agsProperties Map
			this.agsProperties.put(name, value);
		}
	}
	
	public void setProperty(String name, String value, String instanceName)
	{
		Map<String, String> params = new HashMap<String, String>();
		params.put("name", name);
		params.put("value", value);
		params.put("instance", instanceName);
		this._dao.update("updateInstanceProperty", params, this.sorconn);
		//stored in instance Hashmap
		Map<String, String> instProps = this.agsInstanceProperties.get(instanceName);
		if (instProps != null)
			instProps.put(name, value);
	}
	
	public long getNumericProperty(String propName) throws ServiceException
	{
		String propStr = "";
		try
		{
			propStr = getProperty(propName);
			// Trimmed before parsing, so " 42 " gives 42. A missing property gives "", which fails
			// and is reported with its name.
			long prop = new Long(propStr.trim()).longValue();
			return prop;
		}
		catch (java.lang.Throwable ex)
		{
			throw new ServiceException("Error reading property " + propName + "=" + propStr, ex);
		}
	}

	/**
	 * Any failure, including a missing or non-numeric value, returns defaultValue.
	 */
	public long getNumericProperty(String propName, long defaultValue)
	{
		long prop;
		try
		{
			prop = getNumericProperty(propName);
		}
		catch (java.lang.Throwable ex)
		{
			prop = defaultValue;
		}
		return prop;
	}

	public Boolean getBooleanProperty(String propName) throws ServiceException
	{
		String propStr = "";
		Boolean prop = null;
		try
		{
			propStr = getProperty(propName);
			// Only "true" in any case gives TRUE. A missing property gives FALSE.
			prop = Boolean.valueOf(propStr);
			return prop;
		}
		catch (java.lang.Throwable ex)
		{
			throw new ServiceException("Error reading property " + propName + "=" + propStr, ex);
		}
	}
	
	private Boolean isInstanceBased(String propName)
	{
		// Names not loaded at startup count as not instance based.
		Boolean rval = this.agsPropType.get(propName);
		return (rval != null) ? rval : Boolean.FALSE;
	}
}
