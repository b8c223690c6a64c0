package com.ralnoro.finserv.creditfraud.webapp.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;
import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;

import java.util.List;

/**
 * Get and set various configuration properties, including the entity type configurations.
 */
public interface ConfigurationService 
{
    /** The configuration service bean name. */
	public static final String BEAN_NAME = "configurationService";
	
    /**
     * Get the value of the system property as a boolean.  The String representations of "1"/"0"
     * may also be used interchangeably with true and false (respectively).  Other
     * values will be turned into a boolean via <code>Boolean.valueOf(value)</code>.
     * 
     * @param propertyName the system property name
     * @param defaultValue if no value is found
     * @return the boolean value of the system property
     */
    public Boolean getSystemPropertyValueAsBoolean(String propertyName, Boolean defaultValue);
    
    /**
     * @see ConfigurationService#getSystemPropertyValueAsBoolean(String, String, String)
     * @see SystemProperty#getType()
     * @see SystemProperty#getSubType()
     */
    public Boolean getSystemPropertyValueAsBoolean(String propertyType, String propertySubType, String propertyName, Boolean defaultValue);
    
    /**
     * Get the system property as a boolean where a missing value is returned as null
     * and the String values of "1"/"0" are the equivalent to true and false.
     * 
     * @param propertyName the system property name
     * @return the boolean value of the system property
     */
    public Boolean getSystemPropertyValueAsBoolean(String propertyName);
    
    /**
     * @see ConfigurationService#getSystemPropertyValueAsBoolean(String, String, String)
     * @see SystemProperty#getType()
     * @see SystemProperty#getSubType()
     */
    public Boolean getSystemPropertyValueAsBoolean(String propertyType, String propertySubType, String propertyName);
    
    /**
     * Get the system property as an integer where null is treated as the default
     * provided.
     * 
     * @param propertyName the system property name
     * @param defaultValue if no value is found
     * @return the numeric value of the system property
     */
    public Integer getSystemPropertyValueAsInteger(String propertyName, Integer defaultValue);
    
    /**
     * @see ConfigurationService#getSystemPropertyValueAsInteger(String, String, String)
     */
    public Integer getSystemPropertyValueAsInteger(String propertyType, String propertySubType, String propertyName, Integer defaultValue);
    
    /**
     * Get the system property as an integer where a missing or invalid value is
     * returned as null.
     * 
     * @param propertyName the system property name
     * @return the numeric value of the system property
     */
    public Integer getSystemPropertyValueAsInteger(String propertyName);
    
    /**
     * @see ConfigurationService#getSystemPropertyValueAsInteger(String, String, String)
     */
    public Integer getSystemPropertyValueAsInteger(String propertyType, String propertySubType, String propertyName);
    
    /**
     * Get the system property as a long where null is treated as the default
     * provided.
     * 
     * @param propertyName the system property name
     * @param defaultValue if no value is found
     * @return the numeric value of the system property
     */
    public Long getSystemPropertyValueAsLong(String propertyName, Long defaultValue);
    
    /**
     * @see ConfigurationService#getSystemPropertyValueAsLong(String, String, String)
     */
    public Long getSystemPropertyValueAsLong(String propertyType, String propertySubType, String propertyName, Long defaultValue);
    
    /**
     * Get the system property as a long where a missing or invalid value is
     * returned as null.
     * 
     * @param propertyName the system property name
     * @return the numeric value of the system property
     */
    public Long getSystemPropertyValueAsLong(String propertyName);
    
    /**
     * @see ConfigurationService#getSystemPropertyValueAsLong(String, String, String)
     */
    public Long getSystemPropertyValueAsLong(String propertyType, String propertySubType, String propertyName);
    
    /**
     * Get the system property as a double where null is treated as the default
     * provided.
     * 
     * @param propertyName the system property name
     * @param defaultValue if no value is found
     * @return the numeric value of the system property
     */
    public Double getSystemPropertyValueAsDouble(String propertyName, Double defaultValue);
    
    /**
     * @see ConfigurationService#getSystemPropertyValueAsDouble(String, String, String)
     */
    public Double getSystemPropertyValueAsDouble(String propertyType, String propertySubType, String propertyName, Double defaultValue);
    
    /**
     * Get the system property as a double where a missing or invalid value is
     * returned as null.
     * 
     * @param propertyName the system property name
     * @return the numeric value of the system property
     */
    public Double getSystemPropertyValueAsDouble(String propertyName);
    
    /**
     * @see ConfigurationService#getSystemPropertyValueAsDouble(String, String, String)
     */
    public Double getSystemPropertyValueAsDouble(String propertyType, String propertySubType, String propertyName);
    
    /**
     * Get the system property for the named property.
     * 
     * @param propertyName name of the system property
     * @param defaultValue if no value is found
     * @return the String value of the system property
     */
    public String getSystemPropertyValue(String propertyName, String defaultValue);

    /**
     * @see ConfigurationService#getSystemPropertyValue(String, String)
     */
    public String getSystemPropertyValue(String propertyType, String propertySubType, String propertyName, String defaultValue);

    /**
     * Get the system property for the named property.
     * 
     * @param name of the system property
     * @return the String value of the system property
     */
    public String getSystemPropertyValue(String name);

    /**
     * Get the value of the system property for the given type, sub type and name.
     * 
     * @param propertyType type of the system property
     * @param propertySubType sub type of the system property
     * @param propertyName name of the system property
     * @return the String value of the system property
     */
    public String getSystemPropertyValue(String propertyType, String propertySubType, String propertyName);

    /**
     * Get a list of system properties.
     * 
     * @param propertyNames names of system properties to return
     * @return the data transfer map of system properties which will include null for
     *  those properties not found
     */
    public DataTransferMap<String,String> getSystemPropertyValuesByName(List<String> propertyNames);

    /**
     * Get all the system properties defined for the given type.
     * 
     * @param propertyType the type of property to return
     * @return the system properties for the given type
     */
    public DataTransferMap<String, String> getSystemPropertyValuesByType(String propertyType);
    
    /**
     * Retrieve all system properties whose names start with the specified parameter.
     * For example, a prefix of "host" would return properties such as "host.port",
     * "host.url", etc.
     * 
     * @param propertyPrefix for searching
     * @return the system properties that match the key
     */
    public List<SystemProperty> getSystemPropertiesByPrefix(String propertyPrefix);
    
    /**
     * @see ConfigurationService#getSystemPropertiesByPrefix(String)
     */
    public DataTransferMap<String,String> getSystemPropertyValuesByPrefix(String propertyNamePrefix);
    
	/**
	 * Get a list of the system property types.
	 * 
	 * @return list of property types
	 */
	public List<SystemProperty> getSystemPropertyTypes();

    /**
     * Get the specific system property.
     * 
     * @param name name of the system property
     * @return the system property
     */
    public SystemProperty getSystemProperty(String name);
    
    /**
     * Get the specific system property.
     * 
     * @param propertyType type of the system property
     * @param propertySubType sub type of the system property
     * @param propertyName name of the system property
     * @return the system property
     */
    public SystemProperty getSystemProperty(String propertyType, String propertySubType, String propertyName);
    
	/**
	 * Return a list of system properties.
	 * 
	 * @param propertyNames names of system properties to return
	 * @return system properties for the specified names which may be null for
	 * 	     a given entry
	 */
	public List<SystemProperty> getSystemProperties(List<String> propertyNames);

	/**
	 * Return all properties of a certain type.
	 * 
	 * @param propertyType to return properties for
	 * @return the properties for the given type
	 */
	public List<SystemProperty> getSystemPropertiesByType(String propertyType);

	/**
	 * Return all properties of a certain type and sub type.
	 * 
	 * @param propertyType to return properties for
	 * @param subTypes sub types within the property type
	 * @return the property labels and sub types for the given property type
     * @see ConfigurationService#getSystemPropertyValue(String, String)
	 */
	public List<SystemProperty> getSystemPropertiesBySubType(String propertyType, String subTypes);

	/**
	 * Return all system properties within the set of types
	 * 
	 * @param propertyTypes a list of types to return properties for
	 * @return the set of properties for the given types
	 * @see ConfigurationService#getSystemPropertyValue(String, String)
	 */
	public List<SystemProperty> getSystemPropertiesByTypes(List<String> propertyTypes);

	/**
	 * Save the set of system properties.
	 * 
	 * @param properties the properties to save
     * @throws ServiceException if a problem occurred saving system properties
     * @throws OptimisticLockException if a dirty record is found
	 */
	public void saveSystemProperties(List<SystemProperty> properties) throws ServiceException, OptimisticLockException;
	
	/**
     * Save the system property.
     * 
     * @param property the property to save
     * @throws ServiceException if a problem occurred saving system property
     * @throws OptimisticLockException if a dirty record is found
     */
    public void saveSystemProperty(SystemProperty property) throws ServiceException, OptimisticLockException;

    /**
     * Save the system properties and property sub type labels.
     * 
     * @param properties the properties to be saved
     * @param subTypeLabelProperties the properties for the property sub type labels
     * @throws ServiceException if there is a problem saving the properties
     * @throws OptimisticLockException if the properties could not be saved
     */
    public void saveSystemPropertiesAndSubTypeLabel(List<SystemProperty> properties, List<SystemProperty> subTypeLabelProperties)  throws ServiceException, OptimisticLockException;

    /**
     * Get an entity type configuration.
     * 
     * @param entityType of entity the lookup
     * @return the entity specific configuration
     * @throws ServiceException if the entity type isn't found
     */
    public EntityType getEntityType(String entityType) throws ServiceException;
    
    /**
     * Get all the entity types found in the configuration.
     * 
     * @return all the entity types
     * @throws ServiceException if a problem occurred retrieving the entity types
     */
    public List<EntityType> getEntityTypes() throws ServiceException;
}
