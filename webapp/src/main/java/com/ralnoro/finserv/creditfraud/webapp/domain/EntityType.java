/*
 * Describes a kind of entity: its name, type code, optional parent type, contact type, field name,
 * two minimum lengths, an alert type and two flags. All of these are checked once at construction
 * and are read-only afterwards. An instance can be built from a string map: missing or non-numeric
 * lengths fall back to 4 and 13, and the flags are read as integers where nonzero means true. The
 * static valueOf and values look up types through a shared ConfigurationService, which must first
 * be installed with setConfigurationService.
 */
package com.ralnoro.finserv.creditfraud.webapp.domain;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class EntityType implements Serializable {
   private static final int DEFAULT_LOCAL_SEARCH_MIN_LEN = 4;
   private static final int DEFAULT_RT_FETCH_MIN_LEN = 13;
   /**
    * Shared by all instances and null until setConfigurationService is called, so valueOf and
    * values need it set first.
    */
   private static ConfigurationService _configurationService;
   private String _contactType;
   private String _parentType;
   private String _type;
   private String _name;
   private int _localSearchMinLength;
   private int _realTimeFetchMinLength;
   private String _fieldName;
   private String _tranViewAlertType;
   private boolean _tranMarkInd;
   private boolean _expirationTimestampInd;
   
	public EntityType(Map<String,String> data)
	{
	   // Absent map keys give null strings, which the full constructor rejects for name, type,
	   // contact type and field name. A flag value that is missing or not a number parses as 0,
	   // which means false.
	   this(data.get("name"),
		    data.get("type"),
			data.get("parentType"),
			data.get("contactType"),
			data.get("fieldName"),
			NumberUtils.toInt(data.get("localSearchMinLength"),DEFAULT_LOCAL_SEARCH_MIN_LEN),
			NumberUtils.toInt(data.get("realTimeFetchMinLength"),DEFAULT_RT_FETCH_MIN_LEN),
			data.get("tranViewAlertType"),
			BooleanUtils.toBoolean(NumberUtils.toInt(data.get("tranMarkInd"))),
			BooleanUtils.toBoolean(
			 NumberUtils.toInt(data.get("expirationTimestampInd")))
		   );
	}

    public EntityType(String name, String type, String contactType, String fieldName)
    {
		// No parent type is set, the default lengths are used, the type also serves as the alert
		// type, and both flags are false.
		this(name, type, null, contactType, fieldName, DEFAULT_LOCAL_SEARCH_MIN_LEN, DEFAULT_RT_FETCH_MIN_LEN, type,false,false);
    }
    
     public EntityType(String name, String type, String parentType, String contactType, String fieldName, int localSearchMinLength, int realTimeFetchMinLength, String tranViewAlertType,boolean tranMarkInd,boolean expirationTimestampInd)
     {
       // Null, empty or whitespace-only values are rejected. The parent type and alert type may
       // still be null.
       if(StringUtils.isBlank(name)
          ||StringUtils.isBlank(type)
          || StringUtils.isBlank(contactType)
		  || StringUtils.isBlank(fieldName)
          ) throw new IllegalStateException(
           "Entity Types must have a name, type, contact type, and field name");

        _name = name;
        _type = type;
		_parentType = parentType;
        _contactType = contactType;
		_fieldName = fieldName;
		// A value of "0" in the map parses to 0 rather than the default, so it is rejected here
		// instead of defaulting to 4 or 13.
		if(localSearchMinLength < 1)
		{
		  throw new IllegalStateException("Local Search Min Length must be > 0");
		}
		if(realTimeFetchMinLength < 1)
		{
		  throw new IllegalStateException("Real Time Fetch Min Length must be > 0");
		}
		_localSearchMinLength = localSearchMinLength;
		_realTimeFetchMinLength = realTimeFetchMinLength;
        _tranViewAlertType = tranViewAlertType;
		_tranMarkInd = tranMarkInd;
		_expirationTimestampInd = expirationTimestampInd;
     }

   /**
    * Returns the same value as getType.
    */
   @Deprecated
   public String getCode()
   {
      return getType();
   }

   public String getType()
   {
      return _type;
   }

   public String getContactType()
   {
      return _contactType;
   }

   public String getParentType()
   {
      return _parentType;
   }

   public String getName()
   {
      return _name;
   }

   public static EntityType valueOf(String value)
   {
      try
      {
         return _configurationService.getEntityType(value);
		}
		catch(ServiceException e)
		{
         // A service failure is printed and reported as null, so callers cannot tell it apart from
         // an unknown type.
         e.printStackTrace();
         return null;
      }
   }

   public static List<EntityType> values()
   {
      try
      {
         return _configurationService.getEntityTypes();
		}
		catch(ServiceException e)
		{
         e.printStackTrace();
         // A failure gives an empty immutable list instead of an exception.
         return Collections.emptyList();
      }
   }

   @Override
   public String toString()
   {
      // Returns only the name, which the constructor ensures is not blank.
      return _name;
   }
   public static void setConfigurationService(ConfigurationService configurationService) {
      _configurationService = configurationService;
   }

    public int getLocalSearchMinLength() {
        return _localSearchMinLength;
    }

    public int getRealTimeFetchMinLength() {
        return _realTimeFetchMinLength;
    }

	public String getFieldName()
	{
	  return _fieldName;
	}

   public String getTranViewAlertType()
   {
      return _tranViewAlertType;
   }

   public boolean isTranMarkInd()
   {
     return _tranMarkInd;
   }

   public boolean isExpirationTimestampInd()
   {
      return _expirationTimestampInd;
   }
}
