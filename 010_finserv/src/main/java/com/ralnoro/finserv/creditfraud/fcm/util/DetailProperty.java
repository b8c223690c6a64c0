/*
 * Holds one named detail value as a string, plus metadata that gives its type and flags, and turns
 * that string into a typed object on demand. getObject reads the metadata type and picks a
 * converter for string, number, boolean, date, time or timestamp, and caches the result. Secured
 * strings and dates are passed through Encryption.encrypt instead of being returned as plain
 * values. The static JiBX methods write the name as an attribute and the value as element content.
 */
package com.ralnoro.finserv.creditfraud.fcm.util;

import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.common.util.Encryption;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;

public class DetailProperty
{
	private static final Log  log   = LogFactory.getLog( DetailProperty.class );
	
	/**
	 * Read once at class load, so later changes to the log level do not affect whether parse
	 * errors are logged.
	 */
	private static final boolean ERROR = log.isErrorEnabled();
	
	/**
	 * Starts as the shared empty Metadata, whose type is "string", so a property with no metadata
	 * converts as an unsecured string. setMetadata ignores null, so this field is never null.
	 */
	private Metadata _metadata = Metadata.EMPTY_METADATA;
	
	private String _name;
	private String _value;
	/**
	 * Cache filled by getObject; it is not cleared by setValue or setMetadata.
	 */
	private Object _object;

	public DetailProperty()
	{}
	
	
	public DetailProperty( String name, String value )
	{
		_name = name;
		_value = value;
	}
	
	public void setMetadata( Metadata metadata )
	{
		if( metadata != null )
		{
			_metadata = metadata;
		}
	}
	
	public void setValue( String value )
	{
		_value = value;
	}
	
	public String getValue()
	{
		return _value;
	}


	/**
	 * A null result from deriveObject (no value, unknown type or a failed parse) is not cached, so
	 * it is derived again on the next call. A non-null result stays fixed even if the value or
	 * metadata change afterwards.
	 */
	public Object getObject()
	{
		if( _object == null )
		{
			_object = deriveObject();
		}
		return _object;
	}
	
	private Object deriveObject()
	{
		Object object = null;

		String value = _value;
		
		// Type.convert returns null for a null or unrecognised type name, and then no conversion
		// is tried and null is returned.
		Type type = Type.convert( _metadata._type );
		
		if( value != null && type != null )
		{
			switch ( type )
			{
				case STRING	:
					// Secured strings come back as whatever Encryption.encrypt returns for the
					// value's bytes, not as the value itself.
					if( _metadata.isSecured() )
					{
						object = createHashString( value );
					}
					else
					{
						object = value;
					}
					break;
				case NUMBER	:
				case CURRENCY :
					object = createDouble( value );
					break;
				case BOOLEAN :
					object = createBoolean( value );
					break;
				case DATE :
					// Secured dates are parsed as yyyy-MM-dd and then encrypted. Unsecured dates
					// come back as a Date.
					if( _metadata.isSecured() )
					{
						object = createHashDate( value );
					}
					else
					{
						object = createDateObject( value, "yyyy-MM-dd" );
					}
					break;
				case TIME :
					object = createDateObject( value, "HH:mm:ss" );
					break;
				case TIMESTAMP :
					object = createDateObject( value, "yyyy-MM-dd HH:mm:ss" );
					break;
				default :
					// error - unknown type
					break;
			}
		}
		return object;
	}

	private Boolean createBoolean( String value )
	{
		// "Y" or "y", or "true" in any case, gives true. Any other text, such as "yes" or "1",
		// gives false.
		return "Y".equalsIgnoreCase( value ) || Boolean.parseBoolean( value );
	}
	
	private Object createDateObject( String value, String format )
	{
		try
		{
			// A new formatter is built on each call. It parses strictly in GMT, so an out-of-range
			// field such as a month of 13 fails instead of rolling over, and the failure gives
			// null after logging.
			SimpleDateFormat sdf = new SimpleDateFormat( format );
			sdf.setTimeZone( DateUtil.GMT_TIMEZONE );
			sdf.setLenient( false );
			return sdf.parse( value );
		}
		catch( ParseException pe )
		{
			if( ERROR )
			{
				log.error( "Error parsing date string:" + this );
			}
		}
		return null;
	}
	
	private Object createDouble( String value )
	{
		try
		{
			// NUMBER and CURRENCY both become a Double. Text that does not parse gives null after
			// logging.
			return Double.parseDouble( value );
		}
		catch( NumberFormatException e )
		{
			if( ERROR )
			{
				log.error( "Error parsing double string:  " + this );
			}
		}
		return null;
	}

	private Object createHashString( String value )
	{
		// getBytes uses the platform default charset.
		return Encryption.encrypt( value.getBytes() );
	}
	
	private Object createHashDate( String value )
	{
		try
		{
			SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd" );
			sdf.setTimeZone( DateUtil.GMT_TIMEZONE );
			sdf.setLenient( false );
			Date d = sdf.parse( value );
			// The parsed instant is encrypted as its epoch milliseconds in decimal, so midnight
			// GMT at the start of the epoch becomes "0" before encryption.
			return Encryption.encrypt( String.valueOf( d.getTime() ) );
		}
		catch( ParseException pe )
		{
			if( ERROR )
			{
				log.error( "Error parsing date hash string" );
			}
		}
		return null;
	}

	public enum Type
	{
		BOOLEAN,
		STRING,
		NUMBER,
		CURRENCY,
		DATE,
		TIMESTAMP,
		TIME;
		
		public static Type convert( String type )
		{
			// Compares each constant's name case-insensitively, so "currency" gives CURRENCY. A
			// null or unknown name gives null.
			for( Type e : Type.values() )
			{
				if( e.toString().equalsIgnoreCase( type ) )
				{
					return e;
				}
			}
			return null;
		}
	}
	
	/**
	 * @return the name
	 */
	public String getName()
	{
		return _name;
	}


	/**
	 * @param name the name to set
	 */
	public void setName( String name )
	{
		_name = name;
	}


	/**
	 * @return the type
	 */
	public String getType()
	{
		return _metadata.getType();
	}
	
	public String getMaskingType()
	{
		return _metadata.getMaskingType();
	}
	
	public boolean isSecured()
	{
		return _metadata.isSecured();
	}

	public String toString()
	{
		// Gives "" for a null value. isEmpty checks only for null, so an empty string value counts
		// as not empty.
		return isEmpty() ? "" : _value;
	}
	
	public boolean isNotEmpty()
	{
		return !isEmpty();
	}
	
	public boolean isEmpty()
	{
		return _value == null;
	}
	
	public boolean isCallScriptVariable()
	{
		return _metadata.isCallScriptVariable();
	}
	
	public boolean isFulfillmentVariable()
	{
		return _metadata.isFulfillmentVariable();
	}
	
	/*
	 * JiBX marshalling code
	 */
	public static void JiBX_getAlertsResponse_marshalAttr_1_0( DetailProperty detailProperty, MarshallingContext ctx ) throws JiBXException
	{
		// The push and pop keep the marshalling context's object stack balanced around writing the
		// name attribute.
		ctx.pushObject( detailProperty );
		ctx.attribute( 0, "name",  detailProperty.getName() );
		ctx.popObject();
	}
	public static void JiBX_getAlertsResponse_marshal_1_0( DetailProperty detailProperty, MarshallingContext ctx ) throws JiBXException
	{
		ctx.pushObject( detailProperty );
		// A null value writes no content, which leaves the element empty.
		if( detailProperty.getValue() != null )
		{
			ctx.writeContent( detailProperty.getValue() );
		}
		ctx.popObject();
	}
	
	public static class Metadata
	{
		/**
		 * Default for every DetailProperty until setMetadata is given a non-null instance. It is
		 * private, so only code inside DetailProperty can reach it.
		 */
		private static final Metadata EMPTY_METADATA = new Metadata();
		
		private String _name;
		private String _type = "string";
		private String _maskingType;
		private boolean _secured;
		private boolean _fulfillmentVariable;
		private boolean _callScriptVariable;
		
		public String getName()
		{
			return _name;
		}
		
		public void setName( String name )
		{
			_name = name;
		}
		
		public String getType()
		{
			return _type;
		}
		
		public void setType( String type )
		{
			_type = type;
		}
		
		/**
		 * @return the maskingType
		 */
		public String getMaskingType()
		{
			return _maskingType;
		}
		
		public void setMaskingType( String type )
		{
			_maskingType = type;
		}

		public boolean isSecured()
		{
			return _secured;
		}
		
		public void setSecured( boolean secured )
		{
			_secured = secured;
		}

		public boolean isFulfillmentVariable()
		{
			return _fulfillmentVariable;
		}

		public void setFulfillmentVariable( boolean fulfillmentVariable )
		{
			_fulfillmentVariable = fulfillmentVariable;
		}

		public boolean isCallScriptVariable()
		{
			return _callScriptVariable;
		}

		public void setCallScriptVariable( boolean callScriptVariable )
		{
			_callScriptVariable = callScriptVariable;
		}
	}
}
