package com.ralnoro.finserv.creditfraud.webapp.service;

import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.common.persistence.DAO;
import com.ralnoro.finserv.creditfraud.common.persistence.DataAccessRuntimeException;
import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;
import com.ralnoro.finserv.creditfraud.common.persistence.DefaultDataTransferMap;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.rules.service.RuleAbstractTest;
import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Property reads come either from maps built once in init when caching is on, or from a DAO query
 * on each call. Nothing in this class rebuilds the cached maps, so saves made here reach the
 * database but not cached readers.
 */
public class ConfigurationServiceImpl implements ConfigurationService
{
	private static final String SYSTEM_PROPERTY_VALUE_CONVERSION_EXCEPTION = "System property value could not be returned as {0}:  {1}";
	private static final String SYSTEM_PROPERTY_VALUE_CONVERSION_EXCEPTION_NULL = "System property value of null could not be converted to {0}";

	protected static final Log log = LogFactory.getLog(ConfigurationServiceImpl.class);
    private static final boolean DEBUG = log.isDebugEnabled();

    /**
     * Protected so subclasses can reach it. Within this class only createSystemPropertyMapByName
     * assigns it.
     */
    protected ResourceBundle debugOverrideBundle = null;
    
    private boolean attemptedDebugOverrideSetup = false;
    
    private DAO _dao;
	private AuthorizationManager _authorizationManager;

	private boolean _caching;
	// Maps for caching...
    
	protected Map<String, SystemProperty> _cachedSystemProperties;
    protected Map<String, DataTransferMap<String, String>> _cachedSystemPropertiesByType;
    protected Map<String, DataTransferMap<String, String>> _cachedSystemPropertiesByPrefix;
    protected Map<String, EntityType> _entityTypesMap;
    
    /**
     * setDAO and setCaching must be called first. The caching flag is read only here, so turning
     * caching on after init leaves the maps null. The entity type table is built in both modes.
     */
    public void init() throws DataAccessRuntimeException
    {
        if (_caching)
        {
            // This map must exist before the by-type and by-prefix maps, which are filled lazily
            // from it rather than from the database.
            _cachedSystemProperties = createSystemPropertyMapByName();
            _cachedSystemPropertiesByType = new HashMap<String, DataTransferMap<String, String>>();
            _cachedSystemPropertiesByPrefix = new HashMap<String, DataTransferMap<String, String>>();
        }
        
        // For EntityTypes
        EntityType.setConfigurationService(this);
        // The service is handed to EntityType before any EntityType is constructed below.
        _entityTypesMap = new HashMap<String, EntityType>();
        List<Map<String, String>> entityTypes = _dao.retrieveList("getEntityTypeConfiguration", null);
        // Each type is indexed under its name, its type and its field name, so getEntityType
        // accepts any of the three. Where two types share a key, the one read later wins.
        for(Map<String, String> data : entityTypes) {
            EntityType et = new EntityType(data);
            _entityTypesMap.put(et.getName(), et);
            _entityTypesMap.put(et.getType(), et);
            _entityTypesMap.put(et.getFieldName(), et);
        }
    }

	public void setAuthorizationManager(AuthorizationManager authorizationManager)
	{
		_authorizationManager = authorizationManager;
	}

    public void setDAO(DAO dao)
    {
        _dao = dao;
    }
    
    public void setCaching(boolean enable)
    {
        _caching = enable;
    }
    
    private DataTransferMap<String, SystemProperty> createSystemPropertyMapByName()
    {
        List<SystemProperty> properties = _dao.getAll("getAllProperties", null, SystemProperty.class);
        // A null list from the DAO yields a null map, and the debug override step is skipped.
        if (properties == null)
        {
            return null;
        }
        // Capacity is size*4/3+1 in integer math. For example, 30 properties give 41, so the
        // entries stay below three quarters of the capacity.
        DataTransferMap<String, SystemProperty> values = new DefaultDataTransferMap<String, SystemProperty>(properties.size() * 4 / 3 + 1);
        for (SystemProperty sp : properties)
        {
            values.put(sp.getName(), sp);
        }
        
        // for debug use -- may set a specific or default properties file to override the system properties from the database.
        // message is printed to the log as a warning
        if (!attemptedDebugOverrideSetup)
        {
            attemptedDebugOverrideSetup = true;
            // only check for a specific debug_[implementation name].properties if an implementation_name property was found
            SystemProperty property = values.get("implementation_name");
            String implementationName = null;
            if (property != null)
            {
                implementationName = property.getValue();
            }
            
            String debugOverrideBundleName;
            // An implementation_name property selects the bundle debug_<name>. Without it, the
            // plain debug bundle is tried.
            if (implementationName != null)
            {
                debugOverrideBundleName = "debug_" + implementationName;
            }
            else
            {
                debugOverrideBundleName = "debug";
            }
            
            try
            {
                // ResourceBundle.getBundle throws MissingResourceException when the bundle is
                // absent, so the catch is the normal path when no override file exists.
                debugOverrideBundle = ResourceBundle.getBundle(debugOverrideBundleName); 
                log.warn("Using debug override parms from " + debugOverrideBundleName + "_en.properties");
            }
            catch (Throwable th)
            {
                log.debug("Exception attempting to access resources in " + debugOverrideBundleName + "_en.properties." + th);
                // if there's no specific debug order bundle (based on the implementation), try the "default"
                try
                {
                    log.debug("Try debug_en.properties");
                    // This is the fallback to the plain debug bundle. When no implementation name
                    // was found, it repeats the lookup that just failed.
                    debugOverrideBundle = ResourceBundle.getBundle("debug"); 
                    log.warn("Using debug override parms from debug_en.properties");
                }
                catch (Throwable th1)
                {
                    // With neither bundle present, debugOverrideBundle stays null and database
                    // values are used unchanged.
                    log.debug("Exception attempting to access resources in " + debugOverrideBundleName + "_en.properties." + th1);
                }
            }
            
            if (debugOverrideBundle != null)
            {
                Set<String> debugKeySet = debugOverrideBundle.keySet();
                for (String propName : debugKeySet)
                {
                    String propValue = debugOverrideBundle.getString(propName); 
                    if (propValue != null)
                    {
                        // Override values are trimmed here, but getSystemPropertyValue without
                        // caching returns them from the bundle untrimmed.
                        propValue = propValue.trim();
                        // don't print a clear text password to the log ...
                        if (!propName.toLowerCase().contains("password"))
                        {
                            log.warn("Using \"" + propValue + "\" for debug property " + propName);
                        }
                        else
                        {
                            log.warn("Using \"" + RuleAbstractTest.getDisguisedPassword(propValue) + "\" for debug property " + propName);
                        }
                        // An override replaces the value on the loaded SystemProperty. An unknown
                        // name gets a new property holding only a name and value; having no type,
                        // it never appears in a by-type map.
                        SystemProperty sp = values.get(propName);
                        if (sp != null)
                        {
                            sp.setValue(propValue);
                        }
                        else
                        {
                            sp = new SystemProperty();
                            sp.setName(propName);
                            sp.setValue(propValue);
                        }
                        values.put(sp.getName(),sp);
                    }
                }
            }
        }        
        return values;
    }
    
    private DataTransferMap<String, String> createPropertyMapByType(String propertyType)
    {
        // This null result is still cached by getSystemPropertyValuesByType, since that cache
        // checks containsKey.
        if (propertyType == null)
            return null;

        DefaultDataTransferMap<String, String> values = new DefaultDataTransferMap<String, String>();
        // Built from the cached properties, so debug overrides apply. The type match is exact and
        // case-sensitive, and properties with a null type never match.
        for (SystemProperty sp : _cachedSystemProperties.values())
        {
            if (propertyType.equals(sp.getType()))
            {
                values.put(sp.getName(), sp.getValue());
            }
        }
        return values;
    }

    private DataTransferMap<String, String> createPropertyMapByPrefix(String propertyPrefix)
    {
        if (propertyPrefix == null)
            return null;

        DefaultDataTransferMap<String, String> values = new DefaultDataTransferMap<String, String>();
        // startsWith is case-sensitive, and an empty prefix matches every property.
        for (SystemProperty sp : _cachedSystemProperties.values())
        {
            if (sp.getName().startsWith(propertyPrefix))
            {
                values.put(sp.getName(), sp.getValue());
            }
        }
        return values;
    }

    private DataTransferMap<String, String> createPropertyMap(List<SystemProperty> properties)
    {
        if (properties == null)
            return null;

        // If two rows share a name, the later one wins.
        DataTransferMap<String, String> values = new DefaultDataTransferMap<String, String>(properties.size() * 4 / 3 + 1);
        for (SystemProperty sp : properties)
        {
            values.put(sp.getName(), sp.getValue());
        }
        return values;
    }

    /**
	 * Returns a list of {@link SystemProperty} that have property type that
	 * matches the input property type
	 * @param type the property type not null
	 * @return list of properties
	 */
	public List<SystemProperty> getSystemPropertiesByType(String type)
	{
		Map params = new HashMap();
		params.put("propertyType", type);
		return _dao.retrieveList("getPropertiesByType", params);
	}

	/**
	 * Returns a list of {@link SystemProperty} that have property type and property sub type that 
	 * matches the input property-type and property-sub-type
	 * @param propertyType the property type as not null
	 * @param propertySubType the property sub types not null
	 * @return list of properties
	 */
	public List<SystemProperty> getSystemPropertiesBySubType(String propertyType, String propertySubType)
	{
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("propertyType", propertyType);
		params.put("propertySubType", propertySubType);
		return _dao.retrieveList("getPropertiesBySubType", params);
	}

	/**
	 * Returns a list of {@link SystemProperty} that have property-type that is in the list of
	 * input property type names
	 * @param propertyTypes not null
	 * @return list of properties
	 */
	public List<SystemProperty> getSystemPropertiesByTypes(List<String> propertyTypes)
	{
		return _dao.retrieveList("getPropertiesByTypes", propertyTypes);
	}
    
    /**
     * Returns a DataTransferMap keyed by property name that have a property type that
     * matches the input property type
     * @param propertyType the property type not null
     * @return DataTransferMap of property values
     */
    public DataTransferMap<String, String> getSystemPropertyValuesByType(String propertyType)
    {
        if (_caching)
        {
            // containsKey is used rather than a null check, so each type is computed once even
            // when the result is null. The same map instance is handed to every caller.
            if (!_cachedSystemPropertiesByType.containsKey(propertyType))
            {
                if (log.isDebugEnabled()) log.debug("Caching property type:  " + propertyType);
                DataTransferMap<String, String> data = createPropertyMapByType(propertyType);
                _cachedSystemPropertiesByType.put(propertyType, data);
            }
            return _cachedSystemPropertiesByType.get(propertyType);
        }
        else
        {
            // The uncached path queries on every call and sees no debug overrides.
            List<SystemProperty> data = getSystemPropertiesByType(propertyType);
            return createPropertyMap(data);
        }
    }

    /**
	 * Returns a list of {@link SystemProperty} that have a property name that
	 * begins with the input property prefix
	 * @param propertyPrefix
	 * @return list of properties
	 */
	public List<SystemProperty> getSystemPropertiesByPrefix(String propertyPrefix)
	{
		return _dao.retrieveList("getPropertiesByPrefix", propertyPrefix);
	}

    /**
     * Returns a DataTransferMap keyed by property name that have a property name that 
     * begins with the input property prefix
     * @param propertyPrefix
     * @return DataTransferMap of property values
     */
    public DataTransferMap<String, String> getSystemPropertyValuesByPrefix(String propertyPrefix)
    {
        if (_caching)
        {
            // Same lazy per-key caching as by type, keyed by the exact prefix string.
            if (!_cachedSystemPropertiesByPrefix.containsKey(propertyPrefix))
            {
                if (log.isDebugEnabled()) log.debug("Caching property prefix:  " + propertyPrefix);
                DataTransferMap<String, String> data = createPropertyMapByPrefix(propertyPrefix);
                _cachedSystemPropertiesByPrefix.put(propertyPrefix, data);
            }
            return _cachedSystemPropertiesByPrefix.get(propertyPrefix);
        }
        else
        {
            List<SystemProperty> data = getSystemPropertiesByPrefix(propertyPrefix);
            return createPropertyMap(data);
        }
    }

	public List<SystemProperty> getSystemProperties(List<String> propertyNames)
	{
		return _dao.retrieveList("getPropertiesByName", propertyNames);
	}

    public DataTransferMap<String, String> getSystemPropertyValuesByName(List<String> propertyNames)
    {
        if (_caching)
        {
            // In caching mode every requested name becomes a key, with a null value when unknown,
            // and duplicate names collapse to one entry. The uncached path returns only the names
            // the query found.
            if (propertyNames == null)
                return null;
    
            DefaultDataTransferMap<String, String> values = new DefaultDataTransferMap<String, String>(propertyNames.size() * 4 / 3 + 1);
            for (String name : propertyNames)
            {
                SystemProperty sp = _cachedSystemProperties.get(name);
                values.put(name, sp != null ? sp.getValue() : null);
            }
            return values;
        }
        else
        {
            List<SystemProperty> data = getSystemProperties(propertyNames);
            return createPropertyMap(data);
        }
    }

    /**
	 * Returns the {@link SystemProperty} that has a property name that
	 * matches the input property name
	 * @param propertyName not null
	 * @return property or null if the property cannot be found
	 */
	public SystemProperty getSystemProperty(String propertyName)
	{
		return _dao.get("getProperty", propertyName, SystemProperty.class);
	}
     
	/**
	 * Returns SystemProperty that has property type that matches propertyType and sub type propertySubType
	 * @param propertyType not null
	 * @param propertySubType not null 
	 * @param propertyName not null
	 * @return Property info or null if the property cannot be found
	 */
	public SystemProperty getSystemProperty(String propertyType, String propertySubType, String propertyName)
	{
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("propertyType", propertyType);
		params.put("propertySubType", propertySubType);
		params.put("propertyName", propertyName);
		return _dao.get("getPropertyBySubTypeAndName", params, SystemProperty.class);
	}
	
	/**
	 *  Returns the system property value that matches the property name.
	 *  @param propertyName the name of the system property
     *  @return the system property value or null if not found
     */
	public String getSystemPropertyValue(String propertyName)
	{
	    SystemProperty sp = null;
        if (_caching)
        {
            // The cached map already has debug overrides applied and trimmed.
            sp = _cachedSystemProperties.get(propertyName);
        }
        else
        {
            // If there are debug properties by this name, return the associated value.
            if (debugOverrideBundle != null)
            {
                // Without caching, an override wins over the database and is returned untrimmed.
                // Within this class, debugOverrideBundle is only assigned while building the
                // cached map.
                if (debugOverrideBundle.containsKey(propertyName))
                {
                    String propValue = debugOverrideBundle.getString(propertyName);
                    return propValue;
                }
            }
            sp = getSystemProperty(propertyName);
        }
        if (sp != null)
        {
            return sp.getValue();
        }
        return null;
	}

	/**
     *  Returns the system property value that matches the property name, property type, and property sub type.
     *  @param propertyType the type of the system property
     *  @param propertySubType the sub type of the system property
     *  @param propertyName the name of the system property
     *  @return the system property value or null if not found
     */
	public String getSystemPropertyValue(String propertyType, String propertySubType, String propertyName)
	{
	    // Type and sub type lookups always query the DAO, even with caching on, and never see
	    // debug overrides.
	    SystemProperty sp = getSystemProperty(propertyType, propertySubType, propertyName);
	    return sp == null ? null : sp.getValue();
	}

	/**
     *  Returns the system property value that matches the property name.
     *  @param propertyName the name of the system property
     *  @param defaultValue the parameter value to return if the system property value is null
     *  @return the system property value -- or the default value if the system property value is null
     */
	public String getSystemPropertyValue(String propertyName, String defaultValue)
	{
	    String value = getSystemPropertyValue(propertyName);
	    return value == null ? defaultValue : value;
	}

	/**
     *  Returns the system property value that matches the property name, property type, and property sub type.
     *  @param propertyType the type of the system property
     *  @param propertySubType the sub type of the system property
     *  @param propertyName the name of the system property
     *  @param defaultValue the parameter value to return if the system property value is null
     *  @return the system property value -- or the default value if the system property value is null
     */
	public String getSystemPropertyValue(String propertyType, String propertySubType, String propertyName, String defaultValue)
	{
        String value = getSystemPropertyValue(propertyType, propertySubType, propertyName);
        return value == null ? defaultValue : value;
	}


    /**
     *  Returns the system property value that matches the property name.
     *  Interpret "1" as true and "0" as false for purposes of returning a boolean.
     *  Interpret anything else as a case insensitive 'true' or 'false' for purposes of returning a boolean.
     *  @param propertyName the name of the system property
     *  @param defaultValue the parameter value to return if the system property value is null
     *  @return the system property value -- or the default value if the system property value is null
     */
    public Boolean getSystemPropertyValueAsBoolean(String propertyName, Boolean defaultValue)
    {
        String value = getSystemPropertyValue(propertyName);
        return getBooleanFromString(defaultValue, value);
    }

    /**
     * null gives defaultValue. "1" and "0" are matched after trimming. Anything else goes to
     * Boolean.valueOf untrimmed, which is true only for "true" in any case. For example, " 1 "
     * gives true, while " true " and "yes" give false.
     */
    private Boolean getBooleanFromString(Boolean defaultValue, String value)
    {
        Boolean booleanValue;
        if (value == null)
        {
            booleanValue = defaultValue;
        }
        else if ("1".equals(value.trim()))
        {
            booleanValue = Boolean.TRUE;
        }
        else if ("0".equals(value.trim()))
        {
            booleanValue = Boolean.FALSE;
        }
        else
        {
            booleanValue = Boolean.valueOf(value);
        }
        return booleanValue;
    }

    /**
     *  Returns the system property value that matches the property name, property type, and property sub type.
     *  Interpret "1" as true and "0" as false for purposes of returning a boolean.
     *  Interpret anything else as a case insensitive 'true' or 'false' for purposes of returning a boolean.
     *  @param propertyType the type of the system property
     *  @param propertySubType the sub type of the system property
     *  @param propertyName the name of the system property
     *  @param defaultValue the parameter value to return if the system property value is null
     *  @return the system property value -- or the default value if the system property value is null
     */
    public Boolean getSystemPropertyValueAsBoolean(String propertyType, String propertySubType, String propertyName,
            Boolean defaultValue)
	{
	      String value = getSystemPropertyValue(propertyType, propertySubType, propertyName);
	      return getBooleanFromString(defaultValue, value);
    }

    /**
     * Returns the system property value that matches the property name. If the
     * matching propertyValue is null, it will return null. If the value is "1",
     * it will return Boolean.TRUE; if the value is "0", it will return Boolean.FALSE;
     * otherwise it will return the Boolean of the value string.
     * 
     * @param propertyName the name of the system property
     * @return the system property value
     */
    public Boolean getSystemPropertyValueAsBoolean(String propertyName)
    {
        return getSystemPropertyValueAsBoolean(propertyName, null);
    }


    /**
     *  Returns the system property value that matches the property name, property type, and property sub type.
     *  @param propertyType the type of the system property
     *  @param propertySubType the sub type of the system property
     *  @param propertyName the name of the system property
     *  @return the system property value
     */
    public Boolean getSystemPropertyValueAsBoolean(String propertyType, String propertySubType, String propertyName)
    {
        return this.getSystemPropertyValueAsBoolean(propertyType, propertySubType, propertyName, null);
    }

	   /**
     *  Returns the system property value that matches the property name.
     *  @param propertyName the name of the system property
     *  @param defaultValue the parameter value to return if the system property value is null or not a valid Integer
     *  @return the system property value -- or the default value if the system property value is null
     */
    public Integer getSystemPropertyValueAsInteger(String propertyName, Integer defaultValue)
    {
        String value = getSystemPropertyValue(propertyName);
        Integer num = (Integer)convertStringToNumber(value, Integer.class);
        return num == null ? defaultValue : num;
    }

    /**
     *  Returns the system property value that matches the property name, property type, and property sub type.
     *  @param propertyType the type of the system property
     *  @param propertySubType the sub type of the system property
     *  @param propertyName the name of the system property
     *  @param defaultValue the parameter value to return if the system property value is null or not a valid Integer
     *  @return the system property value -- or the default value if the system property value is null
     */
    public Integer getSystemPropertyValueAsInteger(String propertyType, String propertySubType, String propertyName,
            Integer defaultValue)
    {
        String value = getSystemPropertyValue(propertyType, propertySubType, propertyName);
        Integer num = (Integer)convertStringToNumber(value, Integer.class);
        return num == null ? defaultValue : num;
    }

    /**
     * Returns the system property value that matches the property name.
     * If the value is null or not a valid Integer, null will be returned. 
     * @param propertyName the name of the system property
     * @return the system property value
     */
    public Integer getSystemPropertyValueAsInteger(String propertyName)
    {
        return this.getSystemPropertyValueAsInteger(propertyName, null);
    }

    /**
     * Returns the system property value that matches the property name, property type, and property sub type.
     * If the value is null or not a valid Integer, null will be returned.
     * @param propertyType the type of the system property
     * @param propertySubType the sub type of the system property
     * @param propertyName the name of the system property
     * @return the system property value
     */
    public Integer getSystemPropertyValueAsInteger(String propertyType, String propertySubType, String propertyName)
    {
        return this.getSystemPropertyValueAsInteger(propertyType, propertySubType, propertyName, null);
    }

    /**
     *  Returns the system property value that matches the property name.
     *  @param propertyName the name of the system property
     *  @param defaultValue the parameter value to return if the system property value is null or not a valid Long
     *  @return the system property value -- or the default value if the system property value is null
     */
    public Long getSystemPropertyValueAsLong(String propertyName, Long defaultValue)
    {
        String value = getSystemPropertyValue(propertyName);
        Long num = (Long)convertStringToNumber(value, Long.class);
        return num == null ? defaultValue : num;
    }

    /**
     *  Returns the system property value that matches the property name, property type, and property sub type.
     *  @param propertyType the type of the system property
     *  @param propertySubType the sub type of the system property
     *  @param propertyName the name of the system property
     *  @param defaultValue the parameter value to return if the system property value is null or not a valid Long
     *  @return the system property value -- or the default value if the system property value is null
     */
    public Long getSystemPropertyValueAsLong(String propertyType, String propertySubType, String propertyName,
            Long defaultValue)
    {
        String value = getSystemPropertyValue(propertyType, propertySubType, propertyName);
        Long num = (Long)convertStringToNumber(value, Long.class);
        return num == null ? defaultValue : num;
    }

    /**
     * Returns the system property value that matches the property name.
     * If the value is null or not a valid Long, null will be returned. 
     * @param propertyName the name of the system property
     * @return the system property value
     */
    public Long getSystemPropertyValueAsLong(String propertyName)
    {
        return this.getSystemPropertyValueAsLong(propertyName, null);
    }

    /**
     * Returns the system property value that matches the property name, property type, and property sub type.
     * If the value is null or not a valid Long, null will be returned.
     * @param propertyType the type of the system property
     * @param propertySubType the sub type of the system property
     * @param propertyName the name of the system property
     * @return the system property value
     */
    public Long getSystemPropertyValueAsLong(String propertyType, String propertySubType, String propertyName)
    {
        return this.getSystemPropertyValueAsLong(propertyType, propertySubType, propertyName, null);
    }

    /**
     *  Returns the system property value that matches the property name.
     *  @param propertyName the name of the system property
     *  @param defaultValue the parameter value to return if the system property value is null or not a valid Double
     *  @return the system property value -- or the default value if the system property value is null
     */
    public Double getSystemPropertyValueAsDouble(String propertyName, Double defaultValue)
    {
        String value = getSystemPropertyValue(propertyName);
        Double num = (Double)convertStringToNumber(value, Double.class);
        return num == null ? defaultValue : num;
    }

    /**
     *  Returns the system property value that matches the property name, property type, and property sub type.
     *  @param propertyType the type of the system property
     *  @param propertySubType the sub type of the system property
     *  @param propertyName the name of the system property
     *  @param defaultValue the parameter value to return if the system property value is null or not a valid Double
     *  @return the system property value -- or the default value if the system property value is null
     */
    public Double getSystemPropertyValueAsDouble(String propertyType, String propertySubType, String propertyName,
            Double defaultValue)
    {
        String value = getSystemPropertyValue(propertyType, propertySubType, propertyName);
        Double num = (Double)convertStringToNumber(value, Double.class);
        return num == null ? defaultValue : num;
    }

    /**
     * Returns the system property value that matches the property name.
     * If the value is null or not a valid Double, null will be returned. 
     * @param propertyName the name of the system property
     * @return the system property value
     */
    public Double getSystemPropertyValueAsDouble(String propertyName)
    {
        return this.getSystemPropertyValueAsDouble(propertyName, null);
    }

    /**
     * Returns the system property value that matches the property name, property type, and property sub type.
     * If the value is null or not a valid Double, null will be returned.
     * @param propertyType the type of the system property
     * @param propertySubType the sub type of the system property
     * @param propertyName the name of the system property
     * @return the system property value
     */
    public Double getSystemPropertyValueAsDouble(String propertyType, String propertySubType, String propertyName)
    {
        return this.getSystemPropertyValueAsDouble(propertyType, propertySubType, propertyName, null);
    }

    //Function used to return requested Number type or a null,
    //if the value is null or cannot be converted to that type
    private Number convertStringToNumber(String number, Class type)
    {
        // Long.valueOf and Integer.valueOf throw NumberFormatException on null, while
        // Double.valueOf and Float.valueOf throw NullPointerException, so both are caught and
        // yield null. Integer and Long reject surrounding spaces and overflow, so "3000000000" as
        // Integer gives null. Double and Float trim spaces, so " 2.5 " gives 2.5.
        try {
            if (type == Long.class || type == Long.TYPE)
            {
                return Long.valueOf(number);
            }
            else if (type == Integer.class || type == Integer.TYPE)
            {
                return Integer.valueOf(number);
            }
            else if (type == Double.class || type == Double.TYPE)
            {
                return Double.valueOf(number);
            }
            else if (type == Float.class || type == Float.TYPE)
            {
                return Float.valueOf(number);
            }
            else
            {
                // This is not caught below, so an unsupported type reaches the caller as an
                // IllegalArgumentException.
                throw new IllegalArgumentException("Type is not a supported Number");
            }
        } catch (NumberFormatException | NullPointerException nfe) {
            //DEBUG MSG
            if (log.isDebugEnabled())
            {
                if (number != null)
                {
                    // For a wrapper class, toString gives "class java.lang.Integer", and
                    // substring(6) drops "class ", leaving "java.lang.Integer".
                    log.debug(SYSTEM_PROPERTY_VALUE_CONVERSION_EXCEPTION.replaceFirst("\\{0\\}", type.toString().substring(6)).replaceFirst("\\{1\\}", number));
                }
                else
                {
                    log.debug(SYSTEM_PROPERTY_VALUE_CONVERSION_EXCEPTION_NULL.replaceFirst("\\{0\\}", type.toString().substring(6)));
                }
            }
        }
        return null;
    }

	public List<SystemProperty> getSystemPropertyTypes()
	{
		return _dao.retrieveList("getPropertyTypes", null);
	}

	/**
	 * Save the property sub type labels, then the property list, each of which contains multiple rows with the specified row ids and row version.
	 */
	public void saveSystemPropertiesAndSubTypeLabel(List<SystemProperty> properties, List<SystemProperty> propertySubTypeLabels) throws ServiceException, OptimisticLockException
	{
		// Labels are saved before properties, so a label failure throws before any property is
		// written. Every row is stamped with the current user before the update.
		int rowsUpdated = 0;
		try
		{
            for (SystemProperty sp : propertySubTypeLabels)
            {
                sp.setLastUpdateUser(_authorizationManager.getUsername());
            }
			rowsUpdated = _dao.updateMultiple("savePropertySubTypeLabel", propertySubTypeLabels);
		}
		catch (NoRecordsUpdatedException e)
		{
			throw new OptimisticLockException(new ResourceEntry("fcm.configuration.service.saveProperties.notSaved.txt"));
		}
		catch (DataAccessRuntimeException dae)
		{
			dae.printStackTrace();
			throw new OptimisticLockException(new ResourceEntry("fcm.configuration.service.saveProperties.notSaved.txt"));
		}
		// A count short of the list size, such as 4 of 5 rows, means some row's id and version no
		// longer matched. It is reported as an optimistic lock failure.
		if (rowsUpdated != propertySubTypeLabels.size())
		{
		    throw new OptimisticLockException(new ResourceEntry("fcm.configuration.service.saveProperties.notSaved1.txt"));
		}

		// now save the property list
		saveSystemProperties(properties);
	}

	/**
	 * Save the property list, which contains multiple rows with the specified row ids and row version.
	 */
    public void saveSystemProperties(List<SystemProperty> properties) throws ServiceException, OptimisticLockException
    {
		int rowsUpdated = 0;
		try
		{
            for (SystemProperty sp : properties)
            {
                sp.setLastUpdateUser(_authorizationManager.getUsername());
            }
			rowsUpdated = _dao.updateMultiple("saveProperty", properties);
		}
		catch (NoRecordsUpdatedException e)
		{
			throw new OptimisticLockException(new ResourceEntry("fcm.configuration.service.saveProperties.notSaved1.txt"));
		}
		catch (DataAccessRuntimeException dae)
		{
			dae.printStackTrace();
			throw new OptimisticLockException(new ResourceEntry("fcm.configuration.service.saveProperties.notSaved1.txt"));
		}
		// As with labels, any row not updated fails the whole call.
		if (rowsUpdated != properties.size())
		{
		    throw new OptimisticLockException(new ResourceEntry("fcm.configuration.service.saveProperties.notSaved1.txt"));
		}
    }

	public void saveSystemProperty(SystemProperty property) throws ServiceException, OptimisticLockException
	{
		try
		{
            property.setLastUpdateUser(_authorizationManager.getUsername());
			// Only NoRecordsUpdatedException is mapped here. A DataAccessRuntimeException reaches
			// the caller unchanged, unlike in the list saves.
			_dao.update("saveProperty", property);
		}
		catch (NoRecordsUpdatedException e)
		{
			throw new OptimisticLockException(new ResourceEntry("fcm.configuration.service.saveProperties.notSaved2.txt"));
		}
	}
	
    public EntityType getEntityType(String entityType) throws ServiceException
    {
        // A null key returns null, while an unknown non-null key throws.
        if (entityType == null) return null;
        
        EntityType et = _entityTypesMap.get(entityType);
        if (et == null)
        {
            throw new ServiceException("Unknown entity type:  " + entityType);
        }
        return et;
    }

    public List<EntityType> getEntityTypes() throws ServiceException
    {
        // The map holds each type under up to three keys, so the values are collapsed to one
        // entry per EntityType. For example, 2 types with distinct keys give 2 entries.
        // The copy keeps caller changes to the list out of the map.
        return new ArrayList<EntityType>(new LinkedHashSet<EntityType>(_entityTypesMap.values()));
    }
    
}
