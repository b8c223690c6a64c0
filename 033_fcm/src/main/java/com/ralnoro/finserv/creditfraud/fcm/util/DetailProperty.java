/*
 * Holds one named detail value as a string, with metadata that says how to turn it into a typed
 * object. getObject converts the string on first use into a String, Boolean, Double or Date, or
 * into an encrypted hash when the metadata is secured, and keeps the result. The nested Type enum
 * maps the metadata's type name to a conversion case, and Metadata carries the type name, masking
 * type and flags that the property's accessors pass through.
 */
package com.ralnoro.finserv.creditfraud.fcm.util;

import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.common.util.Encryption;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Detail
 */
public class DetailProperty {
	private static final Log log = LogFactory.getLog(DetailProperty.class);
	private static final boolean ERROR = log.isErrorEnabled();
	
	/**
	 * Starts as the shared empty instance, whose type is "string" and which is not secured, so a
	 * property with no metadata set yields its raw value.
	 */
	private Metadata	_metadata = Metadata.EMPTY_METADATA;
	private String		_name;
	private String		_value;
	private Object		_object;
	
	/**
	 * Constructor.
	 */
	public DetailProperty() {
		// empty
	}

	/**
	 * Constructor
	 */
	public DetailProperty(String name, String value) {
		_name = name;
		_value = value;
	}

	/**
	 * Set the meta-data.
	 * @param metadata The meta-data.
	 */
	public void setMetadata(Metadata metadata) {
		// A null argument is ignored and the current metadata is kept, so _metadata is never null.
		if (metadata != null) {
			_metadata = metadata;
		}
	}
	
	/**
	 * Set the value of the detail.
	 * @param value The detail value.
	 */
	public void setValue(String value) {
		_value = value;
	}
	
	/**
	 * Retrieve the string value of the detail.
	 * @return
	 */
	public String getValue() {
		return _value;
	}

	/**
	 * Retrieve the object associated with the detail given the detail type.
	 * @return The resolved object.
	 */
	public Object getObject() {
		// Null stands for "not yet derived", so a value that failed to parse is converted again on
		// every call. Once an object is stored, later setValue or setMetadata calls do not change
		// what is returned.
		if (_object == null) {
			_object = deriveObject();
		}
		return _object;
	}
	
	private Object deriveObject() {
		Object object = null;
		
		String value = _value;
		// An unknown or null type name converts to null, and the method then returns null just as
		// it does for a null value.
		Type type = Type.convert(_metadata._type);
		if (value == null || type == null) {
			return object;
		}
		
		switch (type) {
			case STRING: // If secured, return a hash string; otherwise, return the value string
					if (_metadata.isSecured()) {
						object = createHashString(value);
					}
					else {
						object = value;
					}
					break;
			// "Y" in any case or "true" in any case gives true; anything else, such as "yes",
			// gives false.
			case BOOLEAN: object = createBoolean(value);
					break;
			// Both types fall through to the same Double parse, so "12.50" becomes 12.5 and a
			// non-numeric string becomes null.
			case CURRENCY:
			case NUMBER:
					object = createDouble(value);
					break;
			case DATE:
					// If secured, return a hash date; otherwise, create a date object (no time of day)
					if (_metadata.isSecured()) {
						object = createHashDate(value);
					}
					else {
						object = createDateObject(value, "yyyy-MM-dd");
					}
					break;
			case TIME:
					object = createDateObject(value, "HH:mm:ss");
					break;
			case TIMESTAMP:
					object = createDateObject(value, "yyyy-MM-dd HH:mm:ss");
					break;
		}
		
		return object;
	}
	
	private Boolean createBoolean(String value) {
		return "Y".equalsIgnoreCase(value) || Boolean.parseBoolean(value);
	}

	/**
	 * Non-lenient parsing rejects out-of-range fields, such as month 13, instead of rolling them
	 * into the next year; any parse failure is logged and returns null.
	 */
	private Object createDateObject(String value, String format) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			sdf.setLenient(false);
			return sdf.parse(value);
		}
		catch(ParseException e) {
			if (ERROR) {
				log.error("Error parsing date string:" + this);
			}
		}
		return null;
	}

	private Object createDouble(String value) {
		try {
			return Double.parseDouble(value);
		}
		catch(NumberFormatException e) {
			if (ERROR) {
				log.error("Error parsing double string:  " + this);
			}
		}
		return null;
	}

	private Object createHashString(String value) {
		return Encryption.encrypt(value.getBytes());
	}

	private Object createHashDate(String value) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			// GMT makes the same day string always give the same millisecond count, and so the
			// same hash, whatever the server's time zone.
			sdf.setTimeZone(DateUtil.GMT_TIMEZONE); // Use GMT
			sdf.setLenient(false);
			Date d = sdf.parse(value);
			return Encryption.encrypt(String.valueOf(d.getTime()));
		}
		catch(ParseException e) {
			if (ERROR) {
				log.error("Error parsing date hash string");
			}
		}
		return null;
	}

	/**
	 * Enumeration of detail types.
	 */
	public enum Type {
		BOOLEAN, STRING, NUMBER, CURRENCY, DATE, TIMESTAMP, TIME;
		/**
		 * The match ignores case, so "date" and "DATE" both give DATE, and a null argument matches
		 * nothing and returns null.
		 */
		public static Type convert(String type) {
			for (Type e : values()) {
				if (e.toString().equalsIgnoreCase(type)) {
					return e;
				}
			}
			return null;
		}
	}

	public String getName() {
		return _name;
	}
	public void setName(String name) {
		_name = name;
	}
	public String getType() {
		return _metadata.getType();
	}

	public String getMaskingType() {
		return _metadata.getMaskingType();
	}
	public boolean isSecured() {
		return _metadata.isSecured();
	}
	
	@Override
	public String toString() {
		// Returns an empty string rather than null when there is no value; the parse error
		// messages above build their text from this.
		return isEmpty()?"":_value;
	}

	public boolean isNotEmpty() { return !isEmpty(); }
	public boolean isEmpty() {
		return (_value == null);
	}
	
	public boolean isCallScriptVariable() {
		return _metadata.isCallScriptVariable();
	}

	public boolean isFulfillmentVariable() {
		return _metadata.isFulfillmentVariable();
	}
	
	/**
	 * Holder for the meta-data associated with a detail property.
	 *
	 */
	public static class Metadata {
		/**
		 * This single instance is shared by every property that has no metadata of its own.
		 */
		private static final Metadata EMPTY_METADATA = new Metadata();
		
		private String	_name;
		private String	_type = "string";
		private String	_maskingType;
		private boolean	_secured;
		private boolean _fulfillmentVariable;
		private boolean _callScriptVariable;

		public String getName() {
			return _name;
		}
		public void setName(String name) {
			_name = name;
		}
		public String getType() {
			return _type;
		}
		public void setType(String type) {
			_type = type;
		}
		public String getMaskingType() {
			return _maskingType;
		}
		public void setMaskingType(String type) {
			_maskingType = type;
		}
		public boolean isSecured() {
			return _secured;
		}
		public void setSecured(boolean secured) {
			_secured = secured;
		}
		public boolean isFulfillmentVariable() {
			return _fulfillmentVariable;
		}
		public void setFulfillmentVariable(boolean fulfillmentVariable) {
			_fulfillmentVariable = fulfillmentVariable;
		}
		public boolean isCallScriptVariable() {
			return _callScriptVariable;
		}
		public void setCallScriptVariable(boolean callScriptVariable) {
			_callScriptVariable = callScriptVariable;
		}
	}
}
