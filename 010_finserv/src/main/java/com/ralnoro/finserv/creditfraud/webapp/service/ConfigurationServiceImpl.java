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
import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Get and set various configuration properties, including the entity type configurations.
 */
public class ConfigurationServiceImpl implements ConfigurationService
{
    /**
     * {0} receives the class name and {1} the raw value, both filled by replaceFirst in
     * convertStringToNumber.
     */
    private static final String SYSTEM_PROPERTY_VALUE_CONVERSION_EXCEPTION =
            "System property value could not be returned as {0}:  {1}";
    private static final String SYSTEM_PROPERTY_VALUE_CONVERSION_EXCEPTION_NULL =
            "System property value of null could not be converted to {0}";
    protected static final Log log = LogFactory.getLog(ConfigurationServiceImpl.class);
    private static final boolean DEBUG = log.isDebugEnabled();

    private DAO _dao;
    private AuthorizationManager _authorizationManager;
    private boolean _caching;
    /**
     * These maps are filled only when caching is on; otherwise they stay null and the getters go
     * to the DAO. The save methods below write only through the DAO and leave these maps as they
     * are, so cached reads keep the values loaded in init or built on first request.
     */
    protected Map<String, SystemProperty> _cachedSystemProperties;
    protected Map<String, DataTransferMap<String, String>> _cachedSystemPropertiesByType;
    protected Map<String, DataTransferMap<String, String>> _cachedSystemPropertiesByPrefix;
    protected Map<String, EntityType> _entityTypesMap;

    /**
     * Load up the system properties if caching.
     * 
     * @throws DataAccessRuntimeException if a problem exists retrieving data
     */
    public void init() throws DataAccessRuntimeException
    {
        // setCaching must be called before init, because the cached getters assume these maps
        // exist whenever _caching is true.
        if (_caching) {
            // A null list from the DAO yields a null cache map.
            _cachedSystemProperties = createSystemPropertyMapByName(_dao.retrieveList(
                    "getAllProperties", null));

            // Don't prepopulate these maps but keep them for further use
            _cachedSystemPropertiesByType = new HashMap<String, DataTransferMap<String, String>>();
            _cachedSystemPropertiesByPrefix = new HashMap<String, DataTransferMap<String, String>>();
        }

        // Cache the entity type configurations.
        EntityType.setConfigurationService(this);
        // The entity type map is built every time init runs, whatever the caching setting.
        _entityTypesMap = new HashMap<String, EntityType>();
        List<Map<String, String>> entityTypes = _dao.retrieveList("getEntityTypeConfiguration", null);
        for (Map<String, String> data : entityTypes) {
            EntityType et = new EntityType(data);
            // Each entity type is stored under both its name and its type, so getEntityType
            // accepts either. If one entry's name equals another's type, the later entry replaces
            // it.
            _entityTypesMap.put(et.getName(), et);
            _entityTypesMap.put(et.getType(), et);
        }
    }

    /**
     * Set the authorization manager used to get the name of the user saving properties.
     * 
     * @param authorizationManager for current user's information
     */
    public void setAuthorizationManager(AuthorizationManager authorizationManager)
    {
        _authorizationManager = authorizationManager;
    }

    /**
     * Set the data access object.
     * 
     * @param dao Data Access Object for retrieval and storage
     */
    public void setDAO(DAO dao)
    {
        _dao = dao;
    }

    /**
     * Cache all the system properties in memory when the service is initialized.
     * 
     * @param enable if true all system properties will be cached
     */
    public void setCaching(boolean enable)
    {
        _caching = enable;
    }

    /**
     * Map each system property by its name.
     * 
     * @param properties to create map from
     * @return property name/property pairs
     */
    private DataTransferMap<String, SystemProperty> createSystemPropertyMapByName(List<SystemProperty> properties)
    {
        if (properties == null) {
            return null;
        }

        // Insure the map can hold all the elements without being resized
        DataTransferMap<String, SystemProperty> values = new DefaultDataTransferMap<String, SystemProperty>((properties
                .size() * 4 / 3) + 1);
        for (SystemProperty sp : properties) {
            // Properties sharing a name collapse to the last one in the list.
            values.put(sp.getName(), sp);
        }
        return values;
    }

    /**
     * Get the property value per each cached property of the given type.
     * 
     * @param propertyType to create map for
     * @return property name/value pairs
     */
    private DataTransferMap<String, String> createPropertyMapByType(String propertyType)
    {
        if (propertyType == null) {
            return null;
        }

        // Don't presize this map since it's a subset of the cached
        // system properties
        DefaultDataTransferMap<String, String> values = new DefaultDataTransferMap<String, String>();
        // This scans the whole cache for each new type. It is only reached with caching on, when
        // _cachedSystemProperties is set.
        for (SystemProperty sp : _cachedSystemProperties.values()) {
            if (propertyType.equals(sp.getType())) {
                values.put(sp.getName(), sp.getValue());
            }
        }
        return values;
    }

    /**
     * Get the property value per each property name that starts with the prefix.
     * 
     * @param propertyPrefix for the property name
     * @return property name/value pairs
     */
    private DataTransferMap<String, String> createPropertyMapByPrefix(String propertyPrefix)
    {
        if (propertyPrefix == null) {
            return null;
        }

        // Don't presize this map since it's a subset of the cached
        // system properties
        DefaultDataTransferMap<String, String> values = new DefaultDataTransferMap<String, String>();
        for (SystemProperty sp : _cachedSystemProperties.values()) {
            // The match is case-sensitive and on the name only; "host" matches "host.port" and
            // also "hostname".
            if (sp.getName().startsWith(propertyPrefix)) {
                values.put(sp.getName(), sp.getValue());
            }
        }
        return values;
    }

    /**
     * Map each system property name to its value.
     * 
     * @param properties to create map from
     * @return property name/value pairs
     */
    private DataTransferMap<String, String> createPropertyMap(List<SystemProperty> properties)
    {
        if (properties == null) {
            return null;
        }

        // Insure the map can hold all the elements without being resized
        DataTransferMap<String, String> values = new DefaultDataTransferMap<String, String>((properties.size() * 4 / 3) + 1);
        for (SystemProperty sp : properties) {
            values.put(sp.getName(), sp.getValue());
        }
        return values;
    }

    /**
     * @see ConfigurationService#getSystemPropertiesByType(String)
     */
    public List<SystemProperty> getSystemPropertiesByType(String type)
    {
        Map<String, String> params = new HashMap<String, String>();
        params.put("propertyType", type);
        return _dao.retrieveList("getPropertiesByType", params);
    }

    public List<SystemProperty> getSystemPropertiesBySubType(String propertyType, String propertySubType)
    {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("propertyType", propertyType);
        params.put("propertySubType", propertySubType);
        return _dao.retrieveList("getPropertiesBySubType", params);
    }

    /**
     * @see ConfigurationService#getSystemPropertiesByTypes(List)
     */
    public List<SystemProperty> getSystemPropertiesByTypes(List<String> propertyTypes)
    {
        return _dao.retrieveList("getPropertiesByTypes", propertyTypes);
    }

    /**
     * If caching is enabled, the property types are cached in memory and retrieved
     * from memory. Otherwise, the database is queried for the property types and
     * converted into a DataTransferMap.
     * 
     * @see ConfigurationService#getSystemPropertyValuesByType(String)
     * @see ConfigurationServiceImpl#setCaching(boolean)
     */
    @SuppressWarnings("unchecked")
    public DataTransferMap<String, String> getSystemPropertyValuesByType(String propertyType)
    {
        if (_caching) {
            // containsKey also holds for a null entry, so a null type builds its null result once
            // and is then served from the map. A type with no properties is cached as an empty
            // map.
            synchronized (_cachedSystemPropertiesByType) {
                if (!_cachedSystemPropertiesByType.containsKey(propertyType)) {
                    if (log.isDebugEnabled()) {
                        log.debug("Caching property type:  " + propertyType);
                    }
                    DataTransferMap<String, String> data = createPropertyMapByType(propertyType);
                    _cachedSystemPropertiesByType.put(propertyType, data);
                }

                // Every caller gets the same map instance for a type, so changes one caller makes to
                // it are seen by later callers.
                return _cachedSystemPropertiesByType.get(propertyType);
            }
        }

        // Without caching, every call queries the DAO and builds a new map.
        List<SystemProperty> data = getSystemPropertiesByType(propertyType);
        return createPropertyMap(data);
    }

    public List<SystemProperty> getSystemPropertiesByPrefix(String propertyPrefix)
    {
        return _dao.retrieveList("getPropertiesByPrefix", propertyPrefix);
    }

    /**
     * If caching is enabled, the properties for the prefix are cached in memory and retrieved
     * from memory. Otherwise, the database is queried for the properties and
     * converted into a DataTransferMap.
     * 
     * @see ConfigurationService#getSystemPropertyValuesByPrefix(String)
     * @see ConfigurationServiceImpl#setCaching(boolean)
     */
    @SuppressWarnings("unchecked")
    public DataTransferMap<String, String> getSystemPropertyValuesByPrefix(String propertyPrefix)
    {
        if (_caching) {
            synchronized (_cachedSystemPropertiesByPrefix) {
                if (!_cachedSystemPropertiesByPrefix.containsKey(propertyPrefix)) {
                    if (log.isDebugEnabled()) {
                        log.debug("Caching property prefix:  " + propertyPrefix);
                    }
                    DataTransferMap<String, String> data = createPropertyMapByPrefix(propertyPrefix);
                    _cachedSystemPropertiesByPrefix.put(propertyPrefix, data);
                }

                // As with types, the same cached map instance is shared by all callers for a prefix.
                return _cachedSystemPropertiesByPrefix.get(propertyPrefix);
            }
        }

        List<SystemProperty> data = getSystemPropertiesByPrefix(propertyPrefix);
        return createPropertyMap(data);
    }

    /**
     * @see ConfigurationService#getSystemProperties(List)
     */
    public List<SystemProperty> getSystemProperties(List<String> propertyNames)
    {
        return _dao.retrieveList("getPropertiesByName", propertyNames);
    }

    /**
     * If caching is enabled, entries are retrieved from a map. Otherwise, it is
     * retrieved from the database. In either circumstance, the values are
     * placed in a data transfer map.
     * 
     * @see ConfigurationService#getSystemPropertyValuesByName(List)
     */
    @SuppressWarnings("unchecked")
    public DataTransferMap<String, String> getSystemPropertyValuesByName(List<String> propertyNames)
    {
        if (_caching) {
            // With caching on, a null name list gives null.
            if (propertyNames == null) {
                return null;
            }

            // Insure the map can hold all the elements without being resized
            DefaultDataTransferMap<String, String> values = new DefaultDataTransferMap<String, String>((propertyNames
                    .size() * 4 / 3) + 1);
            for (String name : propertyNames) {
                SystemProperty sp = _cachedSystemProperties.get(name);
                // Names not in the cache map to null, so every requested name becomes a key in the
                // result; a repeated name appears once.
                values.put(name, sp != null ? sp.getValue() : null);
            }
            return values;
        }

        List<SystemProperty> data = getSystemProperties(propertyNames);
        return createPropertyMap(data);
    }

    /**
     * @see ConfigurationService#getSystemProperty(String)
     */
    public SystemProperty getSystemProperty(String propertyName)
    {
        return (SystemProperty) _dao.retrieve("getProperty", propertyName);
    }

    /**
     * @see ConfigurationService#getSystemProperty(String, String, String)
     */
    public SystemProperty getSystemProperty(String propertyType, String propertySubType, String propertyName)
    {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("propertyType", propertyType);
        params.put("propertySubType", propertySubType);
        params.put("propertyName", propertyName);
        return (SystemProperty) _dao.retrieve("getPropertyBySubTypeAndName", params);
    }

    /**
     * If caching is enabled, entries are retrieved from a map. Otherwise, it is
     * retrieved from the database.
     * 
     * @see ConfigurationService#getSystemPropertyValue(String)
     */
    public String getSystemPropertyValue(String propertyName)
    {
        SystemProperty sp;
        if (_caching) {
            // Only this single-name lookup uses the cache; lookups by type, sub type and name
            // always query the DAO.
            sp = _cachedSystemProperties.get(propertyName);
        } else {
            sp = getSystemProperty(propertyName);
        }
        return sp == null ? null : sp.getValue();
    }

    /**
     * @see ConfigurationService#getSystemPropertyValue(String, String, String)
     */
    public String getSystemPropertyValue(String propertyType, String propertySubType, String propertyName)
    {
        SystemProperty sp = getSystemProperty(propertyType, propertySubType, propertyName);
        return sp == null ? null : sp.getValue();
    }

    /**
     * @see ConfigurationService#getSystemPropertyValue(String)
     */
    public String getSystemPropertyValue(String propertyName, String defaultValue)
    {
        String value = getSystemPropertyValue(propertyName);
        return value == null ? defaultValue : value;
    }

    /**
     * @see ConfigurationService#getSystemPropertyValue(String, String, String)
     */
    public String getSystemPropertyValue(String propertyType, String propertySubType, String propertyName,
        String defaultValue)
    {
        String value = getSystemPropertyValue(propertyType, propertySubType, propertyName);
        return value == null ? defaultValue : value;
    }

    /**
     * @see ConfigurationService#getSystemPropertyValue(String)
     */
    public Boolean getSystemPropertyValueAsBoolean(String propertyName, Boolean defaultValue)
    {
        String value = getSystemPropertyValue(propertyName);
        return getBooleanFromString(defaultValue, value);
    }

    /**
     * Get the proper boolean value from the String value.
     * 
     * @param defaultValue if the string value was null
     * @param value the String property value
     * @return the resulting Boolean true/false value. Values that are 1 are true
     *         while those that are 0 are false. All other values are
     *         interpreted by a <code>Boolean.valueOf(value)</code> method
     * @see Boolean#valueOf(String)
     */
    private Boolean getBooleanFromString(Boolean defaultValue, String value)
    {
        Boolean booleanValue;
        if (value == null) {
            // A missing value gives the default, which may itself be null.
            booleanValue = defaultValue;
        } else if ("1".equals(value.trim())) {
            booleanValue = Boolean.TRUE;
        } else if ("0".equals(value.trim())) {
            booleanValue = Boolean.FALSE;
        } else {
            booleanValue = Boolean.valueOf(value);
        }
        return booleanValue;
    }

    /**
     * @see ConfigurationService#getSystemPropertyValue(String, String, String)
     */
    public Boolean getSystemPropertyValueAsBoolean(String propertyType, String propertySubType, String propertyName,
        Boolean defaultValue)
    {
        String value = getSystemPropertyValue(propertyType, propertySubType, propertyName);
        return getBooleanFromString(defaultValue, value);
    }

    /**
     * @see ConfigurationService#getSystemPropertyValue(String)
     */
    public Boolean getSystemPropertyValueAsBoolean(String propertyName)
    {
        return getSystemPropertyValueAsBoolean(propertyName, null);
    }

    /**
     * @see ConfigurationService#getSystemPropertyValue(String, String, String)
     */
    public Boolean getSystemPropertyValueAsBoolean(String propertyType, String propertySubType, String propertyName)
    {
        return getSystemPropertyValueAsBoolean(propertyType, propertySubType, propertyName, null);
    }

    /**
     * @see ConfigurationService#getSystemPropertyValueAsInteger(String)
     */
    public Integer getSystemPropertyValueAsInteger(String propertyName, Integer defaultValue)
    {
        String value = getSystemPropertyValue(propertyName);
        Integer num = (Integer) convertStringToNumber(value, Integer.class);
        // Missing and unparsable values both fall back to the default. For an Integer, "12.5" and
        // " 5" give the default, since Integer.valueOf neither truncates nor trims.
        return num == null ? defaultValue : num;
    }

    /**
     * @see ConfigurationService#getSystemPropertyValueAsInteger(String, String, String, Integer)
     */
    public Integer getSystemPropertyValueAsInteger(String propertyType, String propertySubType, String propertyName,
        Integer defaultValue)
    {
        String value = getSystemPropertyValue(propertyType, propertySubType, propertyName);
        Integer num = (Integer) convertStringToNumber(value, Integer.class);
        return num == null ? defaultValue : num;
    }

    /**
     * @see ConfigurationService#getSystemPropertyValueAsInteger(String)
     */
    public Integer getSystemPropertyValueAsInteger(String propertyName)
    {
        return getSystemPropertyValueAsInteger(propertyName, null);
    }

    /**
     * @see ConfigurationService#getSystemPropertyValueAsInteger(String, String, String)
     */
    public Integer getSystemPropertyValueAsInteger(String propertyType, String propertySubType, String propertyName)
    {
        return getSystemPropertyValueAsInteger(propertyType, propertySubType, propertyName, null);
    }

    /**
     * @see ConfigurationService#getSystemPropertyValueAsLong(String, Long)
     */
    public Long getSystemPropertyValueAsLong(String propertyName, Long defaultValue)
    {
        String value = getSystemPropertyValue(propertyName);
        Long num = (Long) convertStringToNumber(value, Long.class);
        return num == null ? defaultValue : num;
    }

    /**
     * @see ConfigurationService#getSystemPropertyValueAsLong(String, String, String, Long)
     */
    public Long getSystemPropertyValueAsLong(String propertyType, String propertySubType, String propertyName,
        Long defaultValue)
    {
        String value = getSystemPropertyValue(propertyType, propertySubType, propertyName);
        Long num = (Long) convertStringToNumber(value, Long.class);
        return num == null ? defaultValue : num;
    }

    /**
     * @see ConfigurationService#getSystemPropertyValueAsLong(String)
     */
    public Long getSystemPropertyValueAsLong(String propertyName)
    {
        return getSystemPropertyValueAsLong(propertyName, null);
    }

    /**
     * @see ConfigurationService#getSystemPropertyValueAsLong(String, String, String)
     */
    public Long getSystemPropertyValueAsLong(String propertyType, String propertySubType, String propertyName)
    {
        return getSystemPropertyValueAsLong(propertyType, propertySubType, propertyName, null);
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService#getSystemPropertyValueAsDouble(java.lang.String,
     *      java.lang.Double)
     */
    public Double getSystemPropertyValueAsDouble(String propertyName, Double defaultValue)
    {
        String value = getSystemPropertyValue(propertyName);
        Double num = (Double) convertStringToNumber(value, Double.class);
        return num == null ? defaultValue : num;
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService#getSystemPropertyValueAsDouble(java.lang.String,
     *      java.lang.String, java.lang.String, java.lang.Double)
     */
    public Double getSystemPropertyValueAsDouble(String propertyType, String propertySubType, String propertyName,
        Double defaultValue)
    {
        String value = getSystemPropertyValue(propertyType, propertySubType, propertyName);
        Double num = (Double) convertStringToNumber(value, Double.class);
        return num == null ? defaultValue : num;
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService#getSystemPropertyValueAsDouble(java.lang.String)
     */
    public Double getSystemPropertyValueAsDouble(String propertyName)
    {
        return getSystemPropertyValueAsDouble(propertyName, null);
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService#getSystemPropertyValueAsDouble(java.lang.String,
     *      java.lang.String, java.lang.String)
     */
    public Double getSystemPropertyValueAsDouble(String propertyType, String propertySubType, String propertyName)
    {
        return getSystemPropertyValueAsDouble(propertyType, propertySubType, propertyName, null);
    }

    /**
     * Convert the String representation of a number to the desired type.
     * 
     * @param number to convert to a specific type
     * @param type the class of the numeric type to convert to
     * @return the specific number type requested, or null if it could not be converted
     */
    private Number convertStringToNumber(String number, Class<?> type)
    {
        try {
            // The primitive class objects are accepted as well as the wrapper classes.
            if (type == Long.class || type == Long.TYPE) {
                return Long.valueOf(number);
            } else if (type == Integer.class || type == Integer.TYPE) {
                return Integer.valueOf(number);
            } else if (type == Double.class || type == Double.TYPE) {
                return Double.valueOf(number);
            } else if (type == Float.class || type == Float.TYPE) {
                return Float.valueOf(number);
            } else {
                // This exception is not caught below and reaches the caller.
                throw new IllegalArgumentException("Type is not a supported Number");
            }
        } catch (NumberFormatException | NullPointerException nfe) {
            if (log.isDebugEnabled()) {
                // Log a separate message for a null value
                if (number != null) {
                    // Class.toString gives "class java.lang.Integer", and substring(6) drops
                    // "class " to leave "java.lang.Integer".
                    log.debug(SYSTEM_PROPERTY_VALUE_CONVERSION_EXCEPTION.replaceFirst("\\{0\\}",
                            type.toString().substring(6)).replaceFirst("\\{1\\}", number));
                } else {
                    log.debug(SYSTEM_PROPERTY_VALUE_CONVERSION_EXCEPTION_NULL.replaceFirst("\\{0\\}",
                            type.toString().substring(6)));
                }
            }
            // Returning null lets each caller substitute its own default.
            return null;
        }
    }

    /**
     * @see ConfigurationService#getSystemPropertyTypes()
     */
    public List<SystemProperty> getSystemPropertyTypes()
    {
        return _dao.retrieveList("getPropertyTypes", null);
    }

    /**
     * @param properties the property values to update (in addition to the property sub type label)
     * @param propertySubTypeLabels the property sub type label properties to update
     * @see ConfigurationService#saveSystemPropertiesAndSubTypeLabel(List, List)
     */
    public void saveSystemPropertiesAndSubTypeLabel(List<SystemProperty> properties,
        List<SystemProperty> propertySubTypeLabels) throws ServiceException, OptimisticLockException
    {
        int rowsUpdated = 0;
        try {
            // Labels are written before the properties. If saving the properties then fails, the
            // label update has already been issued.
            for (SystemProperty sp : propertySubTypeLabels) {
                sp.setLastUpdateUser(_authorizationManager.getUsername());
            }
            rowsUpdated = _dao.updateMultiple("savePropertySubTypeLabel", propertySubTypeLabels);
        } catch (NoRecordsUpdatedException e) {
            throw new OptimisticLockException(new ResourceEntry(
                    "fcm.configuration.service.saveProperties.notSaved.txt"));
        } catch (DataAccessRuntimeException dae) {
            // Any data access failure reaches the caller as an optimistic lock failure, not as a
            // ServiceException.
            dae.printStackTrace();
            throw new OptimisticLockException(new ResourceEntry(
                    "fcm.configuration.service.saveProperties.notSaved.txt"));
        }
        // A row count that differs from the number of labels, in either direction, is reported as
        // an optimistic lock failure even when no exception was thrown. An empty list updates
        // nothing and passes with 0.
        if (rowsUpdated != propertySubTypeLabels.size()) {
            throw new OptimisticLockException(new ResourceEntry(
                    "fcm.configuration.service.saveProperties.notSaved1.txt"));
        }

        this.saveSystemProperties(properties);
    }

    /**
     * @see ConfigurationService#saveSystemProperties(List)
     */
    public void saveSystemProperties(List<SystemProperty> properties) throws ServiceException, OptimisticLockException
    {
        int rowsUpdated = 0;
        try {
            for (SystemProperty sp : properties) {
                sp.setLastUpdateUser(_authorizationManager.getUsername());
            }
            rowsUpdated = _dao.updateMultiple("saveProperty", properties);
        } catch (NoRecordsUpdatedException e) {
            throw new OptimisticLockException(new ResourceEntry(
                    "fcm.configuration.service.saveProperties.notSaved1.txt"));
        } catch (DataAccessRuntimeException dae) {
            dae.printStackTrace();
            throw new OptimisticLockException(new ResourceEntry(
                    "fcm.configuration.service.saveProperties.notSaved1.txt"));
        }
        // The same count rule applies here: a mismatch in either direction is a lock failure, and
        // an empty list passes with 0.
        if (rowsUpdated != properties.size()) {
            throw new OptimisticLockException(new ResourceEntry(
                    "fcm.configuration.service.saveProperties.notSaved1.txt"));
        }
    }

    /**
     * @see ConfigurationService#saveSystemProperty(SystemProperty)
     */
    public void saveSystemProperty(SystemProperty property) throws ServiceException, OptimisticLockException
    {
        try {
            // Unlike the list save, the row count is not checked here and a
            // DataAccessRuntimeException is not converted.
            property.setLastUpdateUser(_authorizationManager.getUsername());
            _dao.update("saveProperty", property);
        } catch (NoRecordsUpdatedException e) {
            throw new OptimisticLockException(new ResourceEntry(
                    "fcm.configuration.service.saveProperties.notSaved2.txt"));
        }
    }

    /**
     * @see ConfigurationService#getEntityType(String)
     */
    public EntityType getEntityType(String entityType) throws ServiceException
    {
        // A null type returns null, while an unknown non-null type throws.
        if (entityType == null) {
            return null;
        }

        EntityType et = _entityTypesMap.get(entityType);
        if (et == null) {
            throw new ServiceException("Unknown entity type:  " + entityType);
        }
        return et;
    }

    /**
     * @see ConfigurationService#getEntityTypes()
     */
    public List<EntityType> getEntityTypes() throws ServiceException
    {
        // A new list is built on each call. Each EntityType is stored under both its name and its
        // type, so one whose name differs from its type appears twice.
        return new ArrayList<EntityType>(_entityTypesMap.values());
    }
}
