package com.ralnoro.finserv.creditfraud.fcm.xml.castor.handler;

import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;

import java.util.HashMap;
import java.util.Map;

import org.exolab.castor.mapping.GeneralizedFieldHandler;

/**
 * A castor handler for converting entity type values
 * 
 */
public class EntityTypeHandler extends GeneralizedFieldHandler
{

	private static final Map<String, EntityType> _codeToEntityType;

	/**
	 * Built once from every enum constant. If two constants share a code, the later one wins.
	 */
	static
	{
		_codeToEntityType = new HashMap<String, EntityType>();
		for (EntityType type : EntityType.values())
		{
			_codeToEntityType.put(type.getCode(), type);
		}
	}

	/**
	 * Converts the entity type into its code
	 * 
	 * @param value
	 *            the value to convert, may be null
	 */
	@Override
	public Object convertUponGet(Object value)
	{
		if (value == null)
		{
			return null;
		}

		EntityType type = (EntityType) value;
		return type.getCode();
	}

	/**
	 * Looks up the entity type for the given code
	 * 
	 * @param value
	 *            the field value
	 */
	@Override
	public Object convertUponSet(Object value)
	{
		if (value == null)
		{
			return null;
		}
		// An unknown code, or a value not equal to any code string, gives null rather than an
		// error.
		return _codeToEntityType.get(value);
	}

	/**
	 * Returns the field class type
	 * 
	 * @return the class type of the field
	 */
	@Override
	public Class<EntityType> getFieldType()
	{
		return EntityType.class;
	}

}
