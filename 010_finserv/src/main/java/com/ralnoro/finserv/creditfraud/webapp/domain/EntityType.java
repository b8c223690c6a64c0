package com.ralnoro.finserv.creditfraud.webapp.domain;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Entity type whose instances are provided by the configuration service.
 */
@SuppressWarnings("serial")
public class EntityType implements Serializable {
	
	/**
	 * Used when the attribute map has no usable local search min length.
	 */
	private static final int DEFAULT_LOCAL_SEARCH_MIN_LEN = 4;
	/**
	 * Used when the attribute map has no usable real time fetch min length.
	 */
	private static final int DEFAULT_RT_FETCH_MIN_LEN = 13;
	/**
	 * Static and shared by every instance; valueOf and values dereference it, so
	 * setConfigurationService must run first or they throw NullPointerException.
	 */
	private static ConfigurationService _configurationService;
	
	private String _contactType;
	private String _parentType;
	private String _type;
	private String _name;
	private int _localSearchMinLength;
	private int _realTimeFetchMinLength;
	private String _fieldName;

	/**
	 * Constructs an entity type from a map of its attributes; missing min
	 * lengths fall back to the defaults.
	 * 
	 * @param data
	 */
	@SuppressWarnings("unchecked")
	public EntityType(Map<String, String> data) {
		// NumberUtils.toInt gives the default for a missing or non-numeric entry, so "abc" becomes
		// 4. A value of "0" parses to 0 and is rejected below.
		this(data.get("name"), data.get("type"), data.get("parentType"), data.get("contactType"), data.get("fieldName"), 
				NumberUtils.toInt(data.get("localSearchMinLength"), DEFAULT_LOCAL_SEARCH_MIN_LEN), 
				NumberUtils.toInt(data.get("realTimeFetchMinLength"), DEFAULT_RT_FETCH_MIN_LEN));
	}

	/**
	 * Constructs an entity type with default config values and no parent type
	 * 
	 * @param name
	 * @param type
	 * @param contactType
	 * @param fieldName
	 */
	public EntityType(String name, String type, String contactType, String fieldName) {
		this(name, type, null, contactType, fieldName, DEFAULT_LOCAL_SEARCH_MIN_LEN, DEFAULT_RT_FETCH_MIN_LEN);
	}

	/**
	 * Full constructor
	 * 
	 * @param name
	 *            the name of the entity type
	 * @param type
	 *            the class or grouping of Entity Types
	 * @param parentType
	 *            The parent type, or null if not a child of anything
	 * @param contactType
	 * @param fieldName
	 * 				The field containing an instance of the entity
	 * @param localSearchMinLength
	 * 				Minimum allowed input length for local search
	 * @param realTimeFetchMinLength
	 * 				Minimum allowed input length to trigger RealTimeFetch feature
	 */
	public EntityType(String name, String type, String parentType, String contactType, String fieldName,
			int localSearchMinLength, int realTimeFetchMinLength) {
		// Name, type, contact type and field name must each be non-blank; parentType alone may be
		// null or blank.
		if (!StringUtils.isBlank(name) &&
			!StringUtils.isBlank(type) && 
			!StringUtils.isBlank(contactType) && 
			!StringUtils.isBlank(fieldName)) {
			_name = name;
			_type = type;
			_parentType = parentType;
			_contactType = contactType;
			_fieldName = fieldName;
			// Both lengths must be at least 1. Throwing here aborts construction, so the partly
			// assigned fields are never visible.
			if (localSearchMinLength < 1) 
				throw new IllegalStateException("Local Search Min Length must be > 0");
			if (realTimeFetchMinLength < 1)
				throw new IllegalStateException("Real Time Fetch Min Length must be > 0");
			_localSearchMinLength = localSearchMinLength;
			_realTimeFetchMinLength = realTimeFetchMinLength;
		}
		else
			throw new IllegalStateException("Entity Types must have a name, type, contact type, and field name");
	}

	/**
	 * Returns the same value as getType.
	 */
	@Deprecated
	public String getCode() {
		return getType();
	}

	public String getType() {
		return _type;
	}

	public String getContactType() {
		return _contactType;
	}

	public String getParentType() {
		return _parentType;
	}

	public String getName() {
		return _name;
	}
	
	/**
	 * Looks up an entity type; returns null if the lookup fails.
	 */
	public static EntityType valueOf(String value) {
		// A ServiceException yields null, so callers must check the result. Other runtime
		// exceptions propagate.
		try {
			return _configurationService.getEntityType(value);
		} catch (ServiceException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Returns all entity types; an empty list if the lookup fails.
	 */
	public static List<EntityType> values() {
		try {
			// A ServiceException yields an empty list rather than null.
			return _configurationService.getEntityTypes();
		}
		catch (ServiceException e) {
			e.printStackTrace();
			return Collections.emptyList();
		}
	}

	/**
	 * Pull name for rendering as a string.
	 * 
	 * @return _name field
	 */
	@Override
	public String toString() {
		// Never blank for a constructed instance, because the constructor rejects a blank name.
		return _name;
	}

	/**
	 * Service which is used to access the desired EntityType
	 */
	public static void setConfigurationService(ConfigurationService configurationService) {
		_configurationService = configurationService;
	}

	public int getLocalSearchMinLength() {
		return _localSearchMinLength;
	}

	public int getRealTimeFetchMinLength() {
		return _realTimeFetchMinLength;
	}

	public String getFieldName() {
		return _fieldName;
	}
}
