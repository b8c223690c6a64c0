package com.ralnoro.finserv.creditfraud.common.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;

import java.util.List;

/**
 * The service interface for configuration data: system properties and
 * configurable text.
 */
public interface ConfigurationService {
	
	/**
	 * String representation of the spring bean name.
	 */
	public static final String BEAN_NAME = "configurationService";

	/**
	 * Safely retrieves the system property value as a Boolean.
	 * Returns the defaultValue argument if the stored value is null or invalid.
	 * 
	 * @param name System property name
	 * @param defaultValue value to return when the actual value is null or invalid
	 * @return Boolean - parsed value
	 */
	public Boolean getSystemPropertyValueAsBoolean(String name, Boolean defaultValue);

	/**
	 * Safely retrieves the system property value as a Boolean.
	 * Returns the defaultValue argument if the stored value is null or invalid.
	 * 
	 * @param name System property name
	 * @param type System property type
	 * @param subType System property sub type
	 * @param defaultValue value to return when the actual value is null or invalid
	 * @return Boolean - parsed value
	 */
	public Boolean getSystemPropertyValueAsBoolean(String name, String type, String subType,
			Boolean defaultValue);

	/**
	 * Safely retrieves the system property value as a Boolean.  If not present or the 
	 * value is not a parsable Boolean string, NULL will be returned.
	 * 
	 * @param name System property name
	 * @return Boolean - parsed value
	 */
	public Boolean getSystemPropertyValueAsBoolean(String name);

	/**
	 * Safely retrieves the system property value as a Boolean.  If not present or the 
	 * value is not a parsable Boolean string, NULL will be returned.
	 * 
	 * @param name System property name
	 * @param type System property type
	 * @param subType System property sub type
	 * @return Boolean - parsed value
	 */
	public Boolean getSystemPropertyValueAsBoolean(String name, String type, String subType);

	/**
	 * Safely retrieves the system property value as an Integer.
	 * Returns the defaultValue argument if the stored value is null or invalid.
	 * 
	 * @param name System property name
	 * @param defaultValue value to return when the actual value is null or invalid
	 * @return Integer - parsed value
	 */
	public Integer getSystemPropertyValueAsInteger(String name, Integer defaultValue);

	/**
	 * Safely retrieves the system property value as an Integer.
	 * Returns the defaultValue argument if the stored value is null or invalid.
	 * 
	 * @param name System property name
	 * @param type System property type
	 * @param subType System property sub type
	 * @param defaultValue value to return when the actual value is null or invalid
	 * @return Integer - parsed value
	 */
	public Integer getSystemPropertyValueAsInteger(String name, String type, String subType,
			Integer defaultValue);

	/**
	 * Safely retrieves the system property value as an Integer.  If not present or the 
	 * value is not a parsable Integer string, NULL will be returned.
	 * 
	 * @param name System property name
	 * @return Integer - parsed value
	 */
	public Integer getSystemPropertyValueAsInteger(String name);

	/**
	 * Safely retrieves the system property value as an Integer.  If not present or the 
	 * value is not a parsable Integer string, NULL will be returned.
	 * 
	 * @param name System property name
	 * @param type System property type
	 * @param subType System property sub type
	 * @return Integer - parsed value
	 */
	public Integer getSystemPropertyValueAsInteger(String name, String type, String subType);

	/**
	 * Safely retrieves the system property value as a Long.
	 * Returns the defaultValue argument if the stored value is null or invalid.
	 * 
	 * @param name System property name
	 * @param defaultValue value to return when the actual value is null or invalid
	 * @return Long - parsed value
	 */
	public Long getSystemPropertyValueAsLong(String name, Long defaultValue);

	/**
	 * Safely retrieves the system property value as a Long.
	 * Returns the defaultValue argument if the stored value is null or invalid.
	 * 
	 * @param name System property name
	 * @param type System property type
	 * @param subType System property sub type
	 * @param defaultValue value to return when the actual value is null or invalid
	 * @return Long - parsed value
	 */
	public Long getSystemPropertyValueAsLong(String name, String type, String subType,
			Long defaultValue);

	/**
	 * Safely retrieves the system property value as a Long.  If not present or the 
	 * value is not a parsable Long string, NULL will be returned.
	 * 
	 * @param name System property name
	 * @return Long - parsed value
	 */
	public Long getSystemPropertyValueAsLong(String name);

	/**
	 * Safely retrieves the system property value as a Long.  If not present or the 
	 * value is not a parsable Long string, NULL will be returned.
	 * 
	 * @param name System property name
	 * @param type System property type
	 * @param subType System property sub type
	 * @return Long - parsed value
	 */
	public Long getSystemPropertyValueAsLong(String name, String type, String subType);

	/**
	 * Safely retrieves the system property value as a Double.
	 * Returns the defaultValue argument if the stored value is null or invalid.
	 * 
	 * @param name System property name
	 * @param defaultValue value to return when the actual value is null or invalid
	 * @return Double - parsed value
	 */
	public Double getSystemPropertyValueAsDouble(String name, Double defaultValue);

	/**
	 * Safely retrieves the system property value as a Double.
	 * Returns the defaultValue argument if the stored value is null or invalid.
	 * 
	 * @param name System property name
	 * @param type System property type
	 * @param subType System property sub type
	 * @param defaultValue value to return when the actual value is null or invalid
	 * @return Double - parsed value
	 */
	public Double getSystemPropertyValueAsDouble(String name, String type, String subType,
			Double defaultValue);

	/**
	 * Safely retrieves the system property value as a Double.  If not present or the 
	 * value is not a parsable Double string, NULL will be returned.
	 * 
	 * @param name System property name
	 * @return Double - parsed value
	 */
	public Double getSystemPropertyValueAsDouble(String name);

	/**
	 * Safely retrieves the system property value as a Double.  If not present or the 
	 * value is not a parsable Double string, NULL will be returned.
	 * 
	 * @param name System property name
	 * @param type System property type
	 * @param subType System property sub type
	 * @return Double - parsed value
	 */
	public Double getSystemPropertyValueAsDouble(String name, String type, String subType);

	/**
	 * Retreives the system property value given its name. Returns the default
	 * value if the property is not present.
	 * 
	 * @param name The name of the system property.
	 * @param defaultValue The default value of the system property if it is not present.
	 * @return The value of the property.
	 */
	public String getSystemPropertyValue(String name, String defaultValue);

	/**
	 * Retreives the system property value given its name. Returns the default
	 * value if the property is not present.
	 * 
	 * @param name The name of the system property.
	 * @param type The type of the system property.
	 * @param subType The sub-type of the system property.
	 * @param defaultValue The default value of the system property if it is not present.
	 * @return The value of the property.
	 */
	public String getSystemPropertyValue(String name, String type, String subType,
			String defaultValue);

	/**
	 * Retrieves the system property value given its name.  If not present, NULL 
	 * will be returned.
	 * 
	 * @param name System property name
	 * @return String - property value
	 */
	public String getSystemPropertyValue(String name);

	/**
	 * Retrieves the system property value given its name.  If not present, NULL 
	 * will be returned.
	 * 
	 * @param name System property name
	 * @param type System property type
	 * @param subType System property sub type
	 * @return String - property value
	 */
	public String getSystemPropertyValue(String name, String type, String subType);

	/**
	 * Returns a map of system property name/value pairs given a list of the
	 * properties' names.
	 * 
	 * @param names The names of the system properties to retrieve.
	 * @return The map of property name/value pairs.
	 */
	public DataTransferMap<String, String> getSystemPropertyValuesByName(List<String> names);

	/**
	 * Returns a map of system property name/value pairs given the system property
	 * type.
	 * 
	 * @param type The system property type.
	 * @return The map of property name/value pairs.
	 */
	public DataTransferMap<String, String> getSystemPropertyValuesByType(String type);

	/**
	 * Returns a map of system property name/value pairs given the system property
	 * name prefix.
	 * 
	 * @param prefix The prefix used to retrieve system properties.
	 * @return The map of property name/value pairs.
	 */
	public DataTransferMap<String, String> getSystemPropertyValuesByPrefix(String prefix);

	/**
	 * Returns a list of distinct system property types.
	 * 
	 * @return The list of system property types.
	 */
	public List<SystemProperty> getSystemPropertyTypes();
	
	/**
	 * Returns a single system property.
	 * 
	 * @param name The name of the system property to retrieve.
	 * @return The system property.
	 */
	public SystemProperty getSystemProperty(String name);

	/**
	 * Returns a single system property.
	 * 
	 * @param name The name of the system property to retrieve.
	 * @param type The type of the system property to retrieve.
	 * @param subType The sub-type of the system property to retrieve.
	 * @return The system property.
	 */
	public SystemProperty getSystemProperty(String name, String type,
			String subType);

	/**
	 * Returns a list of system properties given their names.
	 * 
	 * @param names The names of the system properties to retrieve.
	 * @return The list of system properties.
	 */
	public List<SystemProperty> getSystemProperties(List<String> names);

	/**
	 * Returns a list of system properties given their type.
	 * 
	 * @param type The type of system properties to retrieve.
	 * @return The list of system properties.
	 */
	public List<SystemProperty> getSystemPropertiesByType(String type);

	/**
	 * Returns a list of system properties given their sub-type.
	 * 
	 * @param type The type of system properties to retrieve.
	 * @param subType The sub-type of system properties to retrieve.
	 * @return The list of system properties.
	 */
	public List<SystemProperty> getSystemPropertiesBySubType(String type,
			String subType);

	/**
	 * Returns a list of system properties given multiple system property types.
	 * 
	 * @param types The system property types.
	 * @return The list of system properties.
	 */
	public List<SystemProperty> getSystemPropertiesByTypes(List<String> types);
	
	/**
	 * Returns a list of system properties given their name prefix.
	 * 
	 * @param prefix The prefix used to retrieve system properties.
	 * @return The list of system properties.
	 */
	public List<SystemProperty> getSystemPropertiesByPrefix(String prefix);

	/**
	 * This saves a single system property.
	 * 
	 * @param systemProperty The system property to save.
	 * @throws ServiceException If there is an error persisting.
	 * @throws OptimisticLockException If the properties are out of date with
	 * respect to the DB.
	 */
	public void saveSystemProperty(SystemProperty systemProperty)
			throws ServiceException, OptimisticLockException;

	
	/**
	 * Saves a list of system properties.
	 * It is assumed that properties of a single type are being saved together.
	 * 
	 * @param systemProperties The system properties to save.
	 * @throws ServiceException If there is an error persisting.
	 * @throws OptimisticLockException If the properties are out of date with
	 * respect to the DB.
	 */
	public void saveSystemProperties(List<SystemProperty> systemProperties)
			throws ServiceException, OptimisticLockException;

	/**
	 * Saves a list of system properties along with some label properties.
	 * It is assumed that properties of a single type are being saved together.
	 * 
	 * @param systemProperties The system properties to save.
	 * @param labelProperties The label properties to save.
	 * @throws ServiceException If there is an error persisting.
	 * @throws OptimisticLockException If the properties are out of date with
	 * respect to the DB.
	 */
	public void saveSystemPropertiesAndSubTypeLabel(List<SystemProperty> systemProperties,
			List<SystemProperty> labelProperties) throws ServiceException,
			OptimisticLockException;

}
