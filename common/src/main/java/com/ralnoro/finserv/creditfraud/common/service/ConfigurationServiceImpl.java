/*
 * Reads and saves system properties through named DAO statements, with an optional in-memory
 * cache. When caching is on, init loads every property into a name-keyed map. The by-type and
 * by-prefix lookups build name-to-value maps from it on first request and keep them, while name
 * lookups read the name map directly; with caching off, each call queries the DAO. Typed getters
 * convert the stored string and fall back to a default when it is missing or unparsable. Saves
 * stamp the current user from the authorization manager, treat a short row count as an
 * optimistic-lock conflict and rerun init so the cache is rebuilt.
 */
package com.ralnoro.finserv.creditfraud.common.service;

import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.common.persistence.DAO;
import com.ralnoro.finserv.creditfraud.common.persistence.DataAccessRuntimeException;
import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;
import com.ralnoro.finserv.creditfraud.common.persistence.DefaultDataTransferMap;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConfigurationServiceImpl implements ConfigurationService
{
    /**
     * Templates whose {0} and {1} placeholders are filled with replaceFirst in
     * convertStringToNumber; {0} gets the target class name and {1} the rejected text.
     */
    private static final String SYSTEM_PROPERTY_VALUE_CONVERSION_EXCEPTION = "System property value could not be returned as {0}:  {1}";

    private static final String SYSTEM_PROPERTY_VALUE_CONVERSION_EXCEPTION_NULL = "System property value of null could not be converted to {0}";

    protected static final Log log = LogFactory.getLog(ConfigurationServiceImpl.class);
    
    /**
     * Read once when the class loads, so debug logging in the save methods ignores later level
     * changes, unlike the lookups that call isDebugEnabled each time.
     */
    private static final boolean DEBUG = log.isDebugEnabled();
    
    private DAO _dao;
    private AuthorizationManager _authorizationManager;
    /**
     * Set through setCaching; it decides both whether init builds the cache maps and whether each
     * lookup reads them or the DAO.
     */
    private boolean _caching;
    
    /**
     * Every property keyed by name, filled by init; the by-type and by-prefix maps below are
     * derived from it and are only refreshed when init replaces them with empty maps.
     */
    protected Map<String, SystemProperty> _cachedSystemProperties;
    protected Map<String, DataTransferMap<String, String>> _cachedSystemPropertiesByType;
    protected Map<String, DataTransferMap<String, String>> _cachedSystemPropertiesByPrefix;
    
    public void init()
    {
        // Only this branch creates the cache maps, so caching must be enabled before init runs.
        // Running init again replaces the name map with a fresh DAO load and empties both derived
        // maps, which is how saves refresh the cache.
        if (_caching)
        {
            _cachedSystemProperties = createSystemPropertyMapByName(_dao.retrieveList("getAllProperties", null));
            _cachedSystemPropertiesByType = new HashMap<String, DataTransferMap<String, String>>();
            _cachedSystemPropertiesByPrefix = new HashMap<String, DataTransferMap<String, String>>();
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

    private DataTransferMap<String, SystemProperty> createSystemPropertyMapByName(List<SystemProperty> properties)
    {
        if (properties == null)
            return null;

        // The capacity keeps n entries within three quarters of it: 30 properties give 30*4/3+1 =
        // 41, and 30 is under 0.75*41 = 30.75.
        DataTransferMap<String, SystemProperty> values = new DefaultDataTransferMap<String, SystemProperty>(properties
            .size() * 4 / 3 + 1);

        // A later property with the same name replaces an earlier one in the map.
        for(SystemProperty sp : properties)
            values.put(sp.getName(), sp);

        return values;
    }
    
    private DataTransferMap<String, String> createPropertyMapByType(String propertyType)
    {
        if(propertyType == null)
            return null;
        
        DefaultDataTransferMap<String, String> values = new DefaultDataTransferMap<String, String>();
        // iterate through the cached properties and populate new map based on the propertyType
        for(SystemProperty sp : _cachedSystemProperties.values())
            if (propertyType.equals(sp.getType()))
                values.put(sp.getName(), sp.getValue());
            
        return values;
    }
    
    private DataTransferMap<String, String> createPropertyMapByPrefix(String propertyPrefix)
    {
        if(propertyPrefix == null)
            return null;

        DefaultDataTransferMap<String, String> values = new DefaultDataTransferMap<String, String>();
        // iterate through the cached properties and populate new map based on the propertyPrefix
        for(SystemProperty sp : _cachedSystemProperties.values())
            if (sp.getName().startsWith(propertyPrefix))
                values.put(sp.getName(), sp.getValue());
            
        return values;
    }

    private DataTransferMap<String, String> createPropertyMap(List<SystemProperty> properties)
    {
        if (properties == null)
            return null;
        
        // Builds the uncached result from a DAO list with the same capacity rule; duplicate names
        // keep the last value.
        DataTransferMap<String, String> values = new DefaultDataTransferMap<String, String>(properties
                .size() * 4 / 3 + 1);

        for(SystemProperty sp : properties)
            values.put(sp.getName(), sp.getValue());

        return values;
    }
    
    @SuppressWarnings("unchecked")
    public List<SystemProperty> getSystemPropertiesByType(String type)
    {
        return _dao.retrieveList("getPropertiesByType", type);
    }
    
    @SuppressWarnings("unchecked")
    public List<SystemProperty> getSystemPropertiesBySubType(String propertyType, String propertySubType)
    {
        // The DAO calls here take one parameter object, so both criteria travel in a map under
        // these keys.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("propertyType", propertyType);
        params.put("propertySubType", propertySubType);
        
        return _dao.retrieveList("getPropertiesBySubType", params);
    }
    
    @SuppressWarnings("unchecked")
    public List<SystemProperty> getSystemPropertiesByTypes(List<String> propertyTypes)
    {
        return _dao.retrieveList("getPropertiesByTypes", propertyTypes);
    }
    
    @SuppressWarnings("unchecked")
    public DataTransferMap<String, String> getSystemPropertyValuesByType(String propertyType)
    {
        if (_caching)
        {
            // Locking on the service makes check-then-build atomic, so concurrent first requests
            // for a type build its map once. The returned map is the cached instance shared by
            // every caller, and a null type stores and returns null.
            synchronized (this)
            {
                if (!_cachedSystemPropertiesByType.containsKey(propertyType))
                {
                    if (log.isDebugEnabled())
                        log.debug("Caching property type:  "+propertyType);
                    
                    DataTransferMap<String, String> data = createPropertyMapByType(propertyType);
                    _cachedSystemPropertiesByType.put(propertyType, data);
                }
                
                return _cachedSystemPropertiesByType.get(propertyType);
            }
        }
        
        // Uncached path: one DAO query per call, and a null list from the DAO yields null.
        List<SystemProperty> data = getSystemPropertiesByType(propertyType);
        return createPropertyMap(data);
    }
    
    @SuppressWarnings("unchecked")
    public List<SystemProperty> getSystemPropertiesByPrefix(String propertyPrefix)
    {
        return _dao.retrieveList("getPropertiesByPrefix", propertyPrefix);
    }
    
    @SuppressWarnings("unchecked")
    public DataTransferMap<String, String> getSystemPropertyValuesByPrefix(String propertyPrefix)
    {
        if (_caching)
        {
            // Same lazy per-prefix caching as by type; a prefix map reflects the name map as it
            // was when the map was first built.
            synchronized (this)
            {
                if (!_cachedSystemPropertiesByPrefix.containsKey(propertyPrefix))
                {
                    if (log.isDebugEnabled())
                        log.debug("Caching property prefix:  "+propertyPrefix);
                    
                    DataTransferMap<String, String> data = createPropertyMapByPrefix(propertyPrefix);
                    _cachedSystemPropertiesByPrefix.put(propertyPrefix, data);
                }
                
                return _cachedSystemPropertiesByPrefix.get(propertyPrefix);
            }
        }
        
        List<SystemProperty> data = getSystemPropertiesByPrefix(propertyPrefix);
        return createPropertyMap(data);
    }
    
    @SuppressWarnings("unchecked")
    public List<SystemProperty> getSystemProperties(List<String> propertyNames)
    {
        return _dao.retrieveList("getPropertiesByName", propertyNames);
    }
    
    @SuppressWarnings("unchecked")
    public DataTransferMap<String, String> getSystemPropertyValuesByName(List<String> propertyNames)
    {
        if (_caching)
        {
            // Unlike the uncached path, every requested name becomes a key, with null for names
            // not in the cache. Asking for three names of which one is unknown gives three
            // entries, one of them null, while the DAO path keys only the properties its query
            // returns.
            if (propertyNames == null)
            return null;
            
            DefaultDataTransferMap<String, String> values = new DefaultDataTransferMap<String, String>(propertyNames.size() * 4 / 3 + 1);
            SystemProperty sp;
            for (String name : propertyNames)
            {
               sp = _cachedSystemProperties.get(name);
               values.put(name, sp != null ? sp.getValue() : null);
            }
            
            return values;
        }
        
        List<SystemProperty> data = getSystemProperties(propertyNames);
        return createPropertyMap(data);
    }
    
    public SystemProperty getSystemProperty(String propertyName)
    {
        return (SystemProperty) _dao.retrieve("getProperty", propertyName);
    }
    
    public SystemProperty getSystemProperty(String propertyType, String propertySubType, String propertyName)
    {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("propertyType", propertyType);
        params.put("propertySubType", propertySubType);
        params.put("propertyName", propertyName);
        
        return (SystemProperty) _dao.retrieve("getPropertyBySubTypeAndName", params);
    }
    
    public String getSystemPropertyValue(String propertyName)
    {
        SystemProperty sp;
        // Cached reads never reach the database, so a value changed outside this service is seen
        // only after init reloads the name map.
        if (_caching)
        {
            sp = _cachedSystemProperties.get(propertyName);
        }
        else
        {
            sp = getSystemProperty(propertyName);
        }
        
        return sp == null ? null: sp.getValue();
    }
    
    public String getSystemPropertyValue(String propertyType, String propertySubType, String propertyName)
    {
        // This lookup by type, subtype and name always queries the DAO, even when caching is on.
        SystemProperty sp = getSystemProperty(propertyType, propertySubType, propertyName);
        
        return sp == null ? null: sp.getValue();
    }
    
    public String getSystemPropertyValue(String propertyName, String defaultValue)
    {
        String value = getSystemPropertyValue(propertyName);
        // Only a missing (null) value is replaced by the default; any stored text is returned as
        // it is.
        return value == null ? defaultValue: value;
    }
    
    public String getSystemPropertyValue(String propertyType, String propertySubType, String propertyName, String defaultValue)
    {
        String value = getSystemPropertyValue(propertyType, propertySubType, propertyName);
        return value == null ? defaultValue: value;
    }
    
    public Boolean getSystemPropertyValueAsBoolean(String propertyName, Boolean defaultValue)
    {
        String value = getSystemPropertyValue(propertyName);
        // Any non-null text other than "true" in any letter case gives false, not the default:
        // "yes" returns false.
        return value == null ? defaultValue: Boolean.valueOf(value);
    }
    
    public Boolean getSystemPropertyValueAsBoolean(String propertyType, String propertySubType, String propertyName, Boolean defaultValue)
    {
        String value = getSystemPropertyValue(propertyType, propertySubType, propertyName);
        return value == null ? defaultValue: Boolean.valueOf(value);
    }
    
    public Boolean getSystemPropertyValueAsBoolean(String propertyName)
    {
        return getSystemPropertyValueAsBoolean(propertyName, null);
    }
    
    public Boolean getSystemPropertyValueAsBoolean(String propertyType, String propertySubType, String propertyName)
    {
        return getSystemPropertyValueAsBoolean(propertyType, propertySubType, propertyName, null);
    }
    
    public Integer getSystemPropertyValueAsInteger(String propertyName, Integer defaultValue)
    {
        String value = getSystemPropertyValue(propertyName);
        // Unparsable or null text comes back from the converter as null and is replaced by the
        // default; "1.5" and "12a" both yield the default, since Integer.valueOf accepts only
        // whole numbers.
        Integer num = (Integer) convertStringToNumber(value, Integer.class);
        return num == null ? defaultValue: num;
    }
    
    public Integer getSystemPropertyValueAsInteger(String propertyType, String propertySubType, String propertyName, Integer defaultValue)
    {
        String value = getSystemPropertyValue(propertyType, propertySubType, propertyName);
        Integer num = (Integer) convertStringToNumber(value, Integer.class);
        return num == null ? defaultValue: num;
    }
    
    public Integer getSystemPropertyValueAsInteger(String propertyName)
    {
        return getSystemPropertyValueAsInteger(propertyName, null);
    }
    
    public Integer getSystemPropertyValueAsInteger(String propertyType, String propertySubType, String propertyName)
    {
        return getSystemPropertyValueAsInteger(propertyType, propertySubType, propertyName, null);
    }
    
    public Long getSystemPropertyValueAsLong(String propertyName, Long defaultValue)
    {
        String value = getSystemPropertyValue(propertyName);
        // A value beyond the long range, such as "9223372036854775808", fails to parse and also
        // yields the default.
        Long num = (Long) convertStringToNumber(value, Long.class);
        return num == null ? defaultValue: num;
    }
    
    public Long getSystemPropertyValueAsLong(String propertyType, String propertySubType, String propertyName, Long defaultValue)
    {
        String value = getSystemPropertyValue(propertyType, propertySubType, propertyName);
        Long num = (Long) convertStringToNumber(value, Long.class);
        return num == null ? defaultValue: num;
    }
    
    public Long getSystemPropertyValueAsLong(String propertyName)
    {
        return getSystemPropertyValueAsLong(propertyName, null);
    }
    
    public Long getSystemPropertyValueAsLong(String propertyType, String propertySubType, String propertyName)
    {
        return getSystemPropertyValueAsLong(propertyType, propertySubType, propertyName, null);
    }
    
    public Double getSystemPropertyValueAsDouble(String propertyName, Double defaultValue)
    {
        String value = getSystemPropertyValue(propertyName);
        // Double.valueOf accepts forms that Integer.valueOf rejects, so "1e3" gives 1000.0 here.
        Double num = (Double) convertStringToNumber(value, Double.class);
        return num == null ? defaultValue: num;
    }
    
    public Double getSystemPropertyValueAsDouble(String propertyType, String propertySubType, String propertyName, Double defaultValue)
    {
        String value = getSystemPropertyValue(propertyType, propertySubType, propertyName);
        Double num = (Double) convertStringToNumber(value, Double.class);
        return num == null ? defaultValue: num;
    }
    
    public Double getSystemPropertyValueAsDouble(String propertyName)
    {
        return getSystemPropertyValueAsDouble(propertyName, null);
    }
    
    public Double getSystemPropertyValueAsDouble(String propertyType, String propertySubType, String propertyName)
    {
        return getSystemPropertyValueAsDouble(propertyType, propertySubType, propertyName, null);
    }
    
    private Number convertStringToNumber(String number, Class<?> type)
    {
        try 
        {
            // Both boxed and primitive class objects are accepted; any other type throws
            // IllegalArgumentException, which is not caught below and reaches the caller.
            if (type == Long.class || type == long.class)
                return Long.valueOf(number);
            else if (type == Integer.class || type == int.class)
                return Integer.valueOf(number);
            else if (type == Double.class || type == double.class)
                return Double.valueOf(number);
            else if (type == Float.class || type == float.class)
                return Float.valueOf(number);
            else
                throw new IllegalArgumentException("Type is not a supported Number");
        }
        // Double.valueOf and Float.valueOf throw NullPointerException on null input
        catch (NumberFormatException | NullPointerException nfe)
        {
            if (log.isDebugEnabled())
            {
                // The class name comes from Class.toString with its six-character "class " prefix
                // cut off, so "class java.lang.Integer" becomes "java.lang.Integer".
                if (number != null)
                    log.debug(SYSTEM_PROPERTY_VALUE_CONVERSION_EXCEPTION
                        .replaceFirst("\\{0\\}", type.toString().substring(6)).replaceFirst("\\{1\\}", number));
                else
                    log.debug(SYSTEM_PROPERTY_VALUE_CONVERSION_EXCEPTION_NULL.replaceFirst("\\{0\\}", type.toString()
                        .substring(6)));
            }
            
            // Every parse failure returns null, so the typed getters can substitute their default.
            return null;
        }
    }
    
    @SuppressWarnings("unchecked")
    public List<SystemProperty> getSystemPropertyTypes()
    {
        return (List<SystemProperty>) _dao.retrieveList("getPropertyTypes", null);
    }
    
    public void saveSystemPropertiesAndSubTypeLabel(List<SystemProperty> properties, 
        List<SystemProperty> propertySubTypeLabels)
        throws ServiceException, OptimisticLockException
    {
        // Labels are saved before properties, and any label failure throws before
        // saveSystemProperties runs, so the properties are then not attempted.
        int rowsUpdated = 0;
        
        // if any record updated fails, the rowsUpdated will be less than the total # of 
        // records to be updated, thus, throwing OptimisticLockException

        try
        {
            for (SystemProperty sp : propertySubTypeLabels)
            {
                // Each row is stamped with the current user before the batch update, changing the
                // caller's objects in place.
                sp.setLastUpdateUser(_authorizationManager.getUsername());
            }
            rowsUpdated = _dao.updateMultiple("savePropertySubTypeLabel", propertySubTypeLabels);
        }
        catch(NoRecordsUpdatedException e)
        {
            // Both failure kinds from the batch are reported as an optimistic-lock conflict with
            // the same message key.
            throw new OptimisticLockException(new ResourceEntry("fcm.configuration.service.saveProperties.notSaved.txt"));
        }
        catch(DataAccessRuntimeException dae)
        {
            if (DEBUG)
                log.debug(dae.getMessage());
            
            throw new OptimisticLockException(new ResourceEntry("fcm.configuration.service.saveProperties.notSaved.txt"));
        }
        
        // A count that differs from the list size means some row was not updated, for example
        // three labels with two rows updated; this case uses a different message key from the
        // exception paths.
        if(rowsUpdated != propertySubTypeLabels.size())
        {
            throw new OptimisticLockException(new ResourceEntry("fcm.configuration.service.saveProperties.notSaved1.txt"));
        }
        
        // Property saving ends with init, so a successful combined save refreshes the cache once.
        saveSystemProperties(properties);
    }

    public void saveSystemProperties(List<SystemProperty> properties)
        throws ServiceException, OptimisticLockException
    {
        int rowsUpdated = 0;
        
        // if any record updated fails, the rowsUpdated will be less than the total # of 
        // records to be updated, thus, throwing OptimisticLockException

        try
        {
            for (SystemProperty sp : properties)
            {
                // The same in-place user stamping as for labels, done before the batch update.
                sp.setLastUpdateUser(_authorizationManager.getUsername());
            }
            rowsUpdated = _dao.updateMultiple("saveProperty", properties);
        }
        catch(NoRecordsUpdatedException e)
        {
            throw new OptimisticLockException(new ResourceEntry("fcm.configuration.service.saveProperties.notSaved1.txt"));
        }
        catch(DataAccessRuntimeException dae)
        {
            if (DEBUG)
                log.debug(dae.getMessage());
            
            throw new OptimisticLockException(new ResourceEntry("fcm.configuration.service.saveProperties.notSaved1.txt"));
        }
        
        // Any count other than the list size, whether fewer or more, is treated as a conflict.
        if(rowsUpdated != properties.size())
        {
            throw new OptimisticLockException(new ResourceEntry("fcm.configuration.service.saveProperties.notSaved1.txt"));
        }
        
        // The cache is rebuilt only after a confirmed save, so a failed save does not reload it;
        // the type and prefix maps are emptied and rebuilt on their next request.
        init();
    }
    

    
    public void saveSystemProperty(SystemProperty property)
        throws ServiceException, OptimisticLockException
    {
        try
        {
            property.setLastUpdateUser(_authorizationManager.getUsername());
            // A single update has no row-count check, and only NoRecordsUpdatedException is turned
            // into a conflict here, so a DataAccessRuntimeException reaches the caller unchanged.
            _dao.update("saveProperty", property);
            // init runs only when the update returned normally.
            init();
        }
        catch(NoRecordsUpdatedException e)
        {
            throw new OptimisticLockException(new ResourceEntry("fcm.configuration.service.saveProperties.notSaved2.txt"));
        }
        
    }
}
