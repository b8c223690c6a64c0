/*
 * Serves system configuration properties and entity type definitions from a DAO, optionally
 * through in-memory caches. After the setters supply the DAO, the authorization manager and the
 * caching flag, init loads the entity types. When caching is on, init also builds a
 * name-to-property map that every cached read uses, and on the first build it applies overrides
 * from a debug resource bundle. Per-type and per-prefix value maps are derived from that name map
 * on first request and kept until a save calls init again. The typed getters all go through the
 * string lookups and fall back to a caller default on null or unparsable text, while saves stamp
 * the current username on each row and report failed or partial updates as
 * OptimisticLockException.
 */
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
import com.ralnoro.finserv.creditfraud.webapp.util.ITypeLiteral;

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
 * Implementation of ConfigurationService
 */
public class ConfigurationServiceImpl implements ConfigurationService {
	/**
	 * Message templates for failed number conversions; convertStringToNumber fills {0} with the
	 * class name and {1} with the rejected text using replaceFirst, not MessageFormat.
	 */
	private static final String SYSTEM_PROPERTY_VALUE_CONVERSION_EXCEPTION = "System property value could not be returned as {0}:  {1}";
	private static final String SYSTEM_PROPERTY_VALUE_CONVERSION_EXCEPTION_NULL = "System property value of null could not be converted to {0}";

	protected static final Log log = LogFactory.getLog(ConfigurationServiceImpl.class);

	private static final boolean DEBUG = log.isDebugEnabled();
	
	/**
	 * Bundle whose keys override property values. It is loaded at most once per instance by
	 * createSystemPropertyMapByName, is read directly by the uncached getSystemPropertyValue, and
	 * stays null when no bundle could be found.
	 */
	protected ResourceBundle debugOverrideBundle = null;
	/**
	 * Set before the bundle lookup starts, so the lookup and the override pass happen only on the
	 * first name-map build, even if the lookup failed or init runs again after a save.
	 */
	private boolean attemptedDebugOverrideSetup = false;
	
    private DAO _dao;
    private AuthorizationManager _authorizationManager;
    
    /**
     * Must be set before init, because it decides whether init builds the caches below, and every
     * cached read assumes they exist.
     */
    private boolean _caching;
    /**
     * Maps each name to its property, including any debug overrides, and is replaced as a whole on
     * each init while caching.
     */
    protected Map<String, SystemProperty> _cachedSystemProperties;
    /**
     * These two maps are filled lazily, keyed by the type or prefix string asked for, and guarded
     * by synchronized(this); init resets both to empty, so maps built before a save are dropped.
     */
    protected Map<String, DataTransferMap<String, String>> _cachedSystemPropertiesByType;
    protected Map<String, DataTransferMap<String, String>> _cachedSystemPropertiesByPrefix;
    
    /**
     * Each EntityType is stored under its name, its type and its field name, so getEntityType
     * accepts any of the three; when two types share a key, the one loaded later wins.
     */
    protected Map<String, EntityType> _entityTypesMap;
    
    /**
     * Call to initialize any cached configuration values and the entity type lookup.
     */
    public void init() throws DataAccessRuntimeException  {
    	// Requires setDAO, and setCaching if caching is wanted, to have run first. Rebuilding the
    	// name map and replacing both derived caches with empty maps is what makes a save visible
    	// to later cached reads.
    	if (_caching) {
	        _cachedSystemProperties = createSystemPropertyMapByName();
	        _cachedSystemPropertiesByType = new HashMap<String, DataTransferMap<String, String>>();
	        _cachedSystemPropertiesByPrefix = new HashMap<String, DataTransferMap<String, String>>();
    	}
    	
    	// Registered before the loop, so this instance is already set when each new
    	// EntityType(data) is constructed.
    	EntityType.setConfigurationService(this);
    	// A fresh map is built each time, so a re-init after a save also reloads the entity types
    	// from the database.
    	_entityTypesMap = new HashMap<String, EntityType>();
    	
    	List<Map<String, String>> entityTypes = _dao.getAll("getEntityTypeConfiguration", null, ITypeLiteral.MAP_SS.refClass());
		for (Map<String, String> data : entityTypes) {
			EntityType et = new EntityType(data);
			_entityTypesMap.put(et.getName(), et);
			_entityTypesMap.put(et.getType(), et);
			_entityTypesMap.put(et.getFieldName(), et);
		}
    }

    /**
     * @param authorizationManager
     */
    public void setAuthorizationManager(AuthorizationManager authorizationManager) {
        _authorizationManager = authorizationManager;
    }
    
    /**
     * @param dao
     */
    public void setDAO(DAO dao) {
        _dao = dao;
    }
    
    /**
     * Used to enable caching.
     */
    public void setCaching(boolean enable) {
    	_caching = enable;
    }
    
    /**
     * Loads all properties and indexes them by name; a later row with the same name replaces an
     * earlier one. If the DAO returns null this returns null and the override step is skipped.
     */
    private DataTransferMap<String, SystemProperty> createSystemPropertyMapByName() {
    	List<SystemProperty> properties = _dao.getAll("getAllProperties", null, SystemProperty.class);
    	
    	if (properties == null) {
    		return null;
    	}
    	
    	// Initial capacity is size*4/3+1, so 30 properties give 41 slots, leaving room above the
    	// entry count.
    	DataTransferMap<String, SystemProperty> values = new DefaultDataTransferMap<String, SystemProperty>(properties.size() * 4 / 3 + 1);
    	for (SystemProperty sp : properties) {
    		values.put(sp.getName(), sp);
    	}
    	
    	//
    	// Start:  allow for optional debug overrides
    	//
    	if (!attemptedDebugOverrideSetup) {
	    	attemptedDebugOverrideSetup = true;
	    	String implementationName = null;
	    	// The implementation_name property picks the bundle base name: a value abc gives
	    	// debug_abc, and no such property gives debug.
	    	SystemProperty property = values.get("implementation_name");
	    	if (property != null) {
	    		implementationName = property.getValue();
	    	}
	    	
	    	String debugOverrideBundleName;
			if (implementationName != null) {
				debugOverrideBundleName = "debug_" + implementationName;
			} else {
				debugOverrideBundleName = "debug";
			}
			// If the specific bundle cannot be loaded, any Throwable is caught and the plain debug
			// bundle is tried; if that also fails, the bundle stays null and no overrides apply.
			try {
				debugOverrideBundle = ResourceBundle.getBundle(debugOverrideBundleName);
				log.warn("Using debug override parms from " + debugOverrideBundleName + "_en.properties");
			} catch (Throwable th) {
				log.debug("Exception attempting to access resources in " + debugOverrideBundleName + "_en.properties." + th);
				try {
					log.debug("Try debug_en.properties");
					debugOverrideBundle = ResourceBundle.getBundle("debug");
					log.warn("Using debug override parms from debug_en.properties");
				} catch (Throwable th2) {
					log.debug("Exception attempting to access resources in " + debugOverrideBundleName + "_en.properties." + th2);
				}  
			}
			
			if (debugOverrideBundle != null) {
	            Set<String> debugKeySet = debugOverrideBundle.keySet();
	            for (String propName : debugKeySet) {
	            	String propValue = debugOverrideBundle.getString(propName);
	                if (propValue != null) {
	                	// Bundle values are trimmed before use, so x followed by a space becomes
	                	// x.
	                	propValue = propValue.trim();
	                    // For keys whose lowercase form contains password, the value is logged
	                    // only after passing through getDisguisedPassword.
	                    if (!propName.toLowerCase().contains("password")) {
	                    	log.warn("Using \"" + propValue + "\" for debug property " + propName);
	                    } else {
	                    	log.warn("Using \"" + RuleAbstractTest.getDisguisedPassword(propValue) + "\" for debug property " + propName);
	                    }
	                    
	                    // An existing property has its value changed in place. A key with no
	                    // matching property becomes a new SystemProperty holding only a name and a
	                    // value, with no type, so createPropertyMapByType never matches it.
	                    SystemProperty sp = values.get(propName);
	                    if (sp != null) {
	                    	sp.setValue(propValue);
	                    } else {
	            			sp = new SystemProperty();
	            			sp.setName(propName);
	            			sp.setValue(propValue);
	                    }
	                    
	                    // Putting an existing property back is harmless; the put matters for the
	                    // newly created ones.
	                    values.put(sp.getName(), sp);
	                }
	            }
			}
    	}
    	//
    	// End:  allow for optional debug overrides
    	//
    	
    	return values;
    }
    
    /**
     * Filters the cached name map by exact type match, so the result reflects debug overrides; it
     * only works while caching, after init has built that map.
     */
    private DataTransferMap<String, String> createPropertyMapByType(String propertyType) {
    	if (propertyType == null) {
    		return null;
    	}
    	
    	DefaultDataTransferMap<String, String> values = new DefaultDataTransferMap<String, String>();
    	for (SystemProperty sp : _cachedSystemProperties.values()) {
    		if (propertyType.equals(sp.getType())) {
    			values.put(sp.getName(), sp.getValue());
    		}
    	}
    	
    	return values;
    }
    
    /**
     * Same scan by name prefix, case-sensitive: prefix mail. matches mail.host but not email.host,
     * and an empty prefix matches every property.
     */
    private DataTransferMap<String, String> createPropertyMapByPrefix(String propertyPrefix) {
    	if (propertyPrefix == null) {
    		return null;
    	}
    	
    	DefaultDataTransferMap<String, String> values = new DefaultDataTransferMap<String, String>();
    	
    	for (SystemProperty sp : _cachedSystemProperties.values()) {
    		if (sp.getName().startsWith(propertyPrefix)) {
    			values.put(sp.getName(), sp.getValue());
    		}
    	}
    	
    	return values;
    }
    
    /**
     * Turns a DAO result list into name-to-value pairs for the uncached paths; with duplicate
     * names the later row wins, and a null list gives null.
     */
    private DataTransferMap<String, String> createPropertyMap(List<SystemProperty> properties) {
    	if (properties == null) {
    		return null;
    	}
    	
    	DataTransferMap<String, String> values = new DefaultDataTransferMap<String, String>(properties.size() * 4 / 3 + 1);
    	for (SystemProperty sp : properties) {
    		values.put(sp.getName(), sp.getValue());
    	}
    	
    	return values;
    }
    
    
    /**
     * @see com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService#getSystemPropertiesByType(java.lang.String)
     */
	public List<SystemProperty> getSystemPropertiesByType(String propertyType) {
		Map<String, Object> params = new HashMap<String, Object>();
		
		params.put("propertyType", propertyType);
		
		// Queries the database on every call, whether or not caching is on.
		return _dao.getAll("getPropertiesByType", params, SystemProperty.class);
	}
	
	/**
	 * @see com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService#getSystemPropertiesBySubType(java.lang.String, java.lang.String)
	 */
	public List<SystemProperty> getSystemPropertiesBySubType(String propertyType, String propertySubType) {
		Map<String, Object> params = new HashMap<String, Object>();
		
		params.put("propertyType", propertyType);
		params.put("propertySubType", propertySubType);
		
		return _dao.getAll("getPropertiesBySubType", params, SystemProperty.class);
	}

	/**
	 * @see com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService#getSystemPropertiesByTypes(java.util.List)
	 */
	public List<SystemProperty> getSystemPropertiesByTypes(List<String> propertyTypes) {
		return _dao.getAll("getPropertiesByTypes", propertyTypes, SystemProperty.class);
	}
	
	/**
	 * @see com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService#getSystemPropertyValuesByType(java.lang.String)
	 */
	public DataTransferMap<String, String> getSystemPropertyValuesByType(String propertyType) {
		// Each by-type map is built once, from _cachedSystemProperties, on the first request for
		// that type. It then stays in place until a save method here rebuilds the caches. A null
		// type is cached as a null map.
		if (_caching) {
			// Locks the whole service so the check and the put on the shared HashMap run as one
			// step, and a type is built only once even when first requested by several threads at
			// the same time.
			synchronized (this) {
				if (!_cachedSystemPropertiesByType.containsKey(propertyType)) {
					if (log.isDebugEnabled()) {
						log.debug("Caching property type:  " + propertyType);
					}
					
			        DataTransferMap<String, String> data = createPropertyMapByType(propertyType);
			        _cachedSystemPropertiesByType.put(propertyType, data);
				}
				
				return _cachedSystemPropertiesByType.get(propertyType);
			}
		} else {
			// Without caching, each call queries the database, and the debug override bundle is
			// not consulted on this path.
			List<SystemProperty> data = getSystemPropertiesByType(propertyType);
			return createPropertyMap(data);
		}
	}
	
	/**
	 * @see com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService#getSystemPropertiesByPrefix(java.lang.String)
	 */
	public List<SystemProperty> getSystemPropertiesByPrefix(String propertyPrefix) {
		return _dao.getAll("getPropertiesByPrefix", propertyPrefix, SystemProperty.class);
	}
	
	/**
	 * @see com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService#getSystemPropertyValuesByPrefix(java.lang.String)
	 */
	public DataTransferMap<String, String> getSystemPropertyValuesByPrefix(String propertyPrefix) {
		if (_caching) {
			synchronized (this) {
				// A prefix already cached, including null, is served from the map without
				// rescanning the properties.
				if (!_cachedSystemPropertiesByPrefix.containsKey(propertyPrefix)) {
					if (log.isDebugEnabled()) {
						log.debug("Caching property prefix:  " + propertyPrefix);
					}
					
			        DataTransferMap<String, String> data = createPropertyMapByPrefix(propertyPrefix);
			        _cachedSystemPropertiesByPrefix.put(propertyPrefix, data);
				}
				
				return _cachedSystemPropertiesByPrefix.get(propertyPrefix);
			}
		} else {
			// Uncached path: the DAO does the prefix selection on each call.
			List<SystemProperty> data = getSystemPropertiesByPrefix(propertyPrefix);
			return createPropertyMap(data);
		}
	}

	/**
	 * @see com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService#getSystemProperties(java.util.List)
	 */
	public List<SystemProperty> getSystemProperties(List<String> propertyNames) {
		return _dao.getAll("getPropertiesByName", propertyNames, SystemProperty.class);
	}
	
	/**
	 * @see com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService#getSystemPropertyValuesByName(java.util.List)
	 */
	public DataTransferMap<String, String> getSystemPropertyValuesByName(List<String> propertyNames) {
		if (_caching) {
	    	if (propertyNames == null) {
	    		return null;
	    	}
	    	
	    	DefaultDataTransferMap<String, String> values = new DefaultDataTransferMap<String, String>(propertyNames.size() * 4 / 3 + 1);
	    	// Every requested name becomes a key, with null for unknown names, while the uncached
	    	// branch holds only names the DAO returned; asking for a and b where only a exists
	    	// gives {a=value, b=null} here but only {a=value} there.
	    	for (String name : propertyNames) {
	    		SystemProperty sp = _cachedSystemProperties.get(name);
	    		values.put(name, (sp != null) ? sp.getValue() : null);
	    	}
	    	
	    	return values;
		} else {
			List<SystemProperty> data = getSystemProperties(propertyNames);
			return createPropertyMap(data);
		}
	}

	/**
	 * Retrieves the System Property by passing in the property name.
	 * This version does not utilize any caching.
	 * @see com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService#getSystemProperty(java.lang.String)
	 */
	public SystemProperty getSystemProperty(String propertyName) {
		return _dao.get("getProperty", propertyName, SystemProperty.class);
	}
	
	/**
	 * Retrieves the System Property by passing in the following:  property type, sub type, and name.
	 * This version does not utilize any caching.
	 * @see com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService#getSystemProperty(java.lang.String, java.lang.String, java.lang.String)
	 */
	public SystemProperty getSystemProperty(String propertyType, String propertySubType, String propertyName) {
		Map<String, Object> params = new HashMap<String, Object>();
		
		params.put("propertyType", propertyType);
		params.put("propertySubType", propertySubType);
		params.put("propertyName", propertyName);
		
		return _dao.get("getPropertyBySubTypeAndName", params, SystemProperty.class);
	}
	
	/**
	 * Optimized call if caching enabled.
	 * @see com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService#getSystemPropertyValue(java.lang.String)
	 */
	public String getSystemPropertyValue(String propertyName) {		
		SystemProperty sp = null;
		// The caching path reads the name map, which already holds any debug overrides. The
		// uncached branch checks the override bundle first and queries the database only when the
		// bundle lacks the key.
		if (_caching) {
			sp = _cachedSystemProperties.get(propertyName);
		} else {
			if (debugOverrideBundle != null) {
				if (debugOverrideBundle.containsKey(propertyName)) {
					String propValue = debugOverrideBundle.getString(propertyName);
					return propValue;
				}
			}
			sp = getSystemProperty(propertyName);
		}
				
		if (sp != null) {
			return sp.getValue();
		}
			
		return null;
	}
	
	/**
	 * @see com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService#getSystemPropertyValue(java.lang.String, java.lang.String, java.lang.String)
	 */
	public String getSystemPropertyValue(String propertyType, String propertySubType, String propertyName) {
		// The lookup by type, subtype and name always goes to the database, whatever the caching
		// setting.
		SystemProperty sp = getSystemProperty(propertyType, propertySubType, propertyName);
		
		return (sp == null) ? null : sp.getValue();
	}
	
	/**
	 * @see com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService#getSystemPropertyValue(java.lang.String, java.lang.String)
	 */
	public String getSystemPropertyValue(String propertyName, String defaultValue) {
		// Only null falls back to the default; an empty string is returned as it is.
		String value = getSystemPropertyValue(propertyName);
		return (value == null) ? defaultValue : value;
	}
	
	/**
	 * @see com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService#getSystemPropertyValue(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	public String getSystemPropertyValue(String propertyType, String propertySubType, String propertyName, String defaultValue) {
		String value = getSystemPropertyValue(propertyType, propertySubType, propertyName);
		return (value == null) ? defaultValue : value;
	}
	
	/**
	 * @see com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService#getSystemPropertyValueAsBoolean(java.lang.String, java.lang.Boolean)
	 */
	public Boolean getSystemPropertyValueAsBoolean(String propertyName, Boolean defaultValue) {
		String value = getSystemPropertyValue(propertyName);
		return getBooleanFromString(defaultValue, value);
	}
	
	/**
	 * Null gives the default, and a trimmed 1 or 0 gives true or false. Anything else goes through
	 * Boolean.valueOf untrimmed, so TRUE gives true while yes, or true with surrounding spaces,
	 * gives false rather than the default.
	 */
	private Boolean getBooleanFromString(Boolean defaultValue, String value) {
		Boolean booleanValue;
		if (value == null) {
			booleanValue = defaultValue;
		} else if ("1".equals(value.trim())) {
			booleanValue = true;
		} else if ("0".equals(value.trim())) {
			booleanValue = false;
		} else {
			booleanValue = Boolean.valueOf(value);
		}
		return booleanValue;
	}
	
	/**
	 * @see com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService#getSystemPropertyValueAsBoolean(java.lang.String, java.lang.String, java.lang.String, java.lang.Boolean)
	 */
	public Boolean getSystemPropertyValueAsBoolean(String propertyType, String propertySubType, String propertyName, Boolean defaultValue) {
		String value = getSystemPropertyValue(propertyType, propertySubType, propertyName);
		return getBooleanFromString(defaultValue, value);
	}
	
	/**
	 *  * @see com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService#getSystemPropertyValueAsBoolean(java.lang.String)
	 */
	public Boolean getSystemPropertyValueAsBoolean(String propertyName) {
		// Passing null as the default means a missing property returns null, not false.
		return getSystemPropertyValueAsBoolean(propertyName, null);
	}
	
	/** 
	 *  * @see com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService#getSystemPropertyValueAsBoolean(java.lang.String, java.lang.String, java.lang.String)
	 */
	public Boolean getSystemPropertyValueAsBoolean(String propertyType, String propertySubType, String propertyName) {
		return getSystemPropertyValueAsBoolean(propertyType, propertySubType, propertyName, null);
	}
	
	/**
	 *  * @see com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService#getSystemPropertyValueAsInteger(java.lang.String, java.lang.Integer)
	 */
	public Integer getSystemPropertyValueAsInteger(String propertyName, Integer defaultValue) {
		String value = getSystemPropertyValue(propertyName);
		// A missing or unparsable value converts to null and so falls back to the default: 42
		// gives 42, while 4.2 or an empty string gives defaultValue.
		Integer num = (Integer) convertStringToNumber(value, Integer.class);
		return (num == null) ? defaultValue : num;
	}
	
	/**
	 *  * @see com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService#getSystemPropertyValueAsInteger(java.lang.String, java.lang.String, java.lang.String, java.lang.Integer)
	 */
	public Integer getSystemPropertyValueAsInteger(String propertyType, String propertySubType, String propertyName, Integer defaultValue) {
		String value = getSystemPropertyValue(propertyType, propertySubType, propertyName);
		Integer num = (Integer) convertStringToNumber(value, Integer.class);
		return (num == null) ? defaultValue : num;
	}
	
	/**
	 *  * @see com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService#getSystemPropertyValueAsInteger(java.lang.String)
	 */
	public Integer getSystemPropertyValueAsInteger(String propertyName) {
		return getSystemPropertyValueAsInteger(propertyName, null);
	}
	
	/** 
	 *  * @see com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService#getSystemPropertyValueAsInteger(java.lang.String, java.lang.String, java.lang.String)
	 */
	public Integer getSystemPropertyValueAsInteger(String propertyType, String propertySubType, String propertyName) {
		return getSystemPropertyValueAsInteger(propertyType, propertySubType, propertyName, null);
	}
	
	/**
	 * @see com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService#getSystemPropertyValueAsLong(java.lang.String, java.lang.Long)
	 */
	public Long getSystemPropertyValueAsLong(String propertyName, Long defaultValue) {
		String value = getSystemPropertyValue(propertyName);
		// Long parsing accepts whole numbers up to the long range, so 9999999999 parses here,
		// while the Integer getters fall back to their default for it.
		Long num = (Long) convertStringToNumber(value, Long.class);
		return (num == null) ? defaultValue : num;
	}
	
	/** 
	 * @see com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService#getSystemPropertyValueAsLong(java.lang.String, java.lang.String, java.lang.String, java.lang.Long)
	 */
	public Long getSystemPropertyValueAsLong(String propertyType, String propertySubType, String propertyName, Long defaultValue) {
		String value = getSystemPropertyValue(propertyType, propertySubType, propertyName);
		Long num = (Long) convertStringToNumber(value, Long.class);
		return (num == null) ? defaultValue : num;
	}
	
	/**
	 * @see com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService#getSystemPropertyValueAsLong(java.lang.String)
	 */
	public Long getSystemPropertyValueAsLong(String propertyName) {
		return getSystemPropertyValueAsLong(propertyName, null);
	}
	
	/** 
	 * @see com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService#getSystemPropertyValueAsLong(java.lang.String, java.lang.String, java.lang.String)
	 */
	public Long getSystemPropertyValueAsLong(String propertyType, String propertySubType, String propertyName) {
		return getSystemPropertyValueAsLong(propertyType, propertySubType, propertyName, null);
	}
	
	/**
	 * @see com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService#getSystemPropertyValueAsDouble(java.lang.String, java.lang.Double)
	 */
	public Double getSystemPropertyValueAsDouble(String propertyName, Double defaultValue) {
		String value = getSystemPropertyValue(propertyName);
		// Double.valueOf accepts forms such as 1e3, which gives 1000.0, and ignores surrounding
		// spaces.
		Double num = (Double) convertStringToNumber(value, Double.class);
		return (num == null) ? defaultValue : num;
	}
	
	/** 
	 * @see com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService#getSystemPropertyValueAsDouble(java.lang.String, java.lang.String, java.lang.String, java.lang.Double)
	 */
	public Double getSystemPropertyValueAsDouble(String propertyType, String propertySubType, String propertyName, Double defaultValue) {
		String value = getSystemPropertyValue(propertyType, propertySubType, propertyName);
		Double num = (Double) convertStringToNumber(value, Double.class);
		return (num == null) ? defaultValue : num;
	}
	
	/**
	 * @see com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService#getSystemPropertyValueAsDouble(java.lang.String)
	 */
	public Double getSystemPropertyValueAsDouble(String propertyName) {
		return getSystemPropertyValueAsDouble(propertyName, null);
	}
	
	/** 
	 * @see com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService#getSystemPropertyValueAsDouble(java.lang.String, java.lang.String, java.lang.String)
	 */
	public Double getSystemPropertyValueAsDouble(String propertyType, String propertySubType, String propertyName) {
		return getSystemPropertyValueAsDouble(propertyType, propertySubType, propertyName, null);
	}
	
	/**
	 * Parses the text as the requested boxed or primitive type and returns null for text that does
	 * not parse. An unsupported type throws IllegalArgumentException, which the catch does not
	 * intercept.
	 */
	private Number convertStringToNumber(String number, Class<?> type) {
		try {
			if ((type == Long.class) || (type == long.class)) {
				// Long.valueOf and Integer.valueOf turn a null string into a
				// NumberFormatException, so null input reaches the catch and yields null.
				return Long.valueOf(number);
			} else if ((type == Integer.class) || (type == int.class)) {
				return Integer.valueOf(number);				
			} else if ((type == Double.class) || (type == double.class)) {
				// Double needs an explicit null check, because Double.valueOf(null) throws
				// NullPointerException, which the catch below would not handle.
				return (number == null) ? null : Double.valueOf(number);				
			} else if ((type == Float.class) || (type == float.class)) {
				return Float.valueOf(number);
			} else {
				throw new IllegalArgumentException("Type is not a supported Number");
			}
		} catch (NumberFormatException nfe) {
			if (log.isDebugEnabled()) {
				if (number != null) {
					// type.toString() reads class java.lang.Integer, and substring(6) drops the
					// leading word class and its space for the message.
					log.debug(SYSTEM_PROPERTY_VALUE_CONVERSION_EXCEPTION.replaceFirst("\\{0\\}", type.toString().substring(6)).replaceFirst("\\{1\\}", number));
				} else {
					log.debug(SYSTEM_PROPERTY_VALUE_CONVERSION_EXCEPTION_NULL.replaceFirst("\\{0\\}", type.toString().substring(6)));
				}
			}
			return null;
		}
	}
	
    /**
	 * @see com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService#getSystemPropertyTypes()
	 */
	public List<SystemProperty> getSystemPropertyTypes() {
		return _dao.getAll("getPropertyTypes", null, SystemProperty.class);
	}
	
	/**
	 * Save the system properties along with sub type label.
	 * 
	 * @param List<SystemProperty> properties
	 * @param List<SystemProperty> propertySubTypeLabels
	 * @throw ServiceException
	 * @throw OptimisticLockException
	 */
	public void saveSystemPropertiesAndSubTypeLabel(List<SystemProperty> properties, List<SystemProperty> propertySubTypeLabels) throws ServiceException, OptimisticLockException {
		// Labels are written first, and if they fail the properties are never saved; this method
		// issues no rollback of the labels if the later property save fails.
		int rowsUpdated = 0;
        try {
	        // Set the lastUpdateUser on each data element.
			for (SystemProperty sp : propertySubTypeLabels) {
				sp.setLastUpdateUser(_authorizationManager.getUsername());
			}
			rowsUpdated = _dao.updateMultiple("savePropertySubTypeLabel", propertySubTypeLabels);
		} catch (NoRecordsUpdatedException e) {
			// Both a zero-row update and a data-access failure come out as
			// OptimisticLockException, the same signal as a concurrent edit.
			throw new OptimisticLockException(new ResourceEntry("fcm.configuration.service.saveProperties.notSaved.txt"));
		} catch (DataAccessRuntimeException dae) {
			dae.printStackTrace();
			throw new OptimisticLockException(new ResourceEntry("fcm.configuration.service.saveProperties.notSaved.txt"));
		}
		// A partial update also counts as a conflict: 3 labels with 2 rows updated throws, and the
		// property save is skipped.
		if (rowsUpdated != propertySubTypeLabels.size())
			throw new OptimisticLockException(new ResourceEntry("fcm.configuration.service.saveProperties.notSaved1.txt"));		
		
		saveSystemProperties(properties);
	}
	
	/**
	 * Updates the system property information.
	 * @see com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService#saveSystemProperties(java.util.List)
	 */
	public void saveSystemProperties(List<SystemProperty> properties) throws ServiceException, OptimisticLockException {
        int rowsUpdated = 0;
        try {
	        // Set the lastUpdateUser on each data element.
			for (SystemProperty sp : properties) {
				sp.setLastUpdateUser(_authorizationManager.getUsername());
			}
	    	// One batch update covers all properties, and rowsUpdated is compared with the list
	    	// size below.
	    	rowsUpdated = _dao.updateMultiple("saveProperty", properties);
		} catch (NoRecordsUpdatedException e) {
			throw new OptimisticLockException(new ResourceEntry("fcm.configuration.service.saveProperties.notSaved1.txt"));
		} catch (DataAccessRuntimeException dae) {
			dae.printStackTrace();
			throw new OptimisticLockException(new ResourceEntry("fcm.configuration.service.saveProperties.notSaved1.txt"));
		}
    	if (rowsUpdated != properties.size())
			throw new OptimisticLockException(new ResourceEntry("fcm.configuration.service.saveProperties.notSaved1.txt"));
    	// After a successful save with caching on, init reloads the name map, clears the derived
    	// caches and rebuilds the entity types, so later reads see the new values.
    	if (_caching)
    		init();
	}
	
    /**
     * Update the system property information.
     * @see com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService#saveSystemProperty(com.ralnoro.finserv.creditfraud.webapp.service.SystemProperty)
     */
	public void saveSystemProperty(SystemProperty property) throws ServiceException, OptimisticLockException {
		try {
	        // Set the lastUpdateUser on the data element.
			property.setLastUpdateUser(_authorizationManager.getUsername());
	    	// Unlike the batch save, no row count is checked here, and a
	    	// DataAccessRuntimeException is not caught; only NoRecordsUpdatedException becomes
	    	// OptimisticLockException.
	    	_dao.update("saveProperty", property);
	    	if (_caching)
	    		init();
		} catch (NoRecordsUpdatedException e) {
			throw new OptimisticLockException(new ResourceEntry("fcm.configuration.service.saveProperties.notSaved2.txt"));
		}
	}

	@Override
	public EntityType getEntityType(String entityType) throws ServiceException {
		// Null returns null, while a non-null key that matches no name, type or field name throws
		// ServiceException.
		if (entityType == null) return null;
		
		EntityType et = _entityTypesMap.get(entityType);
		if (et == null) throw new ServiceException("Unknown entity type:  " + entityType);
		
		return et;
	}

	/**
	 * The order follows HashMap iteration over the lookup map, not database order, and the
	 * LinkedHashSet keeps each type where it first appears.
	 */
	@Override
	public List<EntityType> getEntityTypes() throws ServiceException {
		// This is a new list on each call. Each type is stored under up to three keys, so the values
		// are collapsed to one entry per EntityType.
		return new ArrayList<EntityType>(new LinkedHashSet<EntityType>(_entityTypesMap.values()));
	}
}
