/*
 * Holds a named detail value as a string together with metadata about its type, masking, security
 * and variable flags. getObject turns the string into a typed object according to the metadata
 * type and caches it. Secured strings and dates are encrypted instead of being returned as plain
 * values. Any parse failure is logged and yields null. Metadata is a plain settings bean, and an
 * instance without metadata set uses a shared empty one whose type is "string".
 */
package com.ralnoro.finserv.creditfraud.fcm.util;

import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.common.util.Encryption;
import com.ralnoro.finserv.creditfraud.fcm.ClientDataType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DetailProperty {
    private static final Log log = LogFactory.getLog(DetailProperty.class);
    /**
     * Read once when the class loads, so a change to the log level at runtime does not affect
     * whether these errors are logged.
     */
    private static final boolean ERROR = log.isErrorEnabled();
    private static final String ISO_DATE_FORMAT = "yyyy-MM-dd";

	/**
	 * setMetadata ignores null, so this field is never null and the getters that forward to it can
	 * read it without a check.
	 */
	private Metadata _metadata = Metadata.EMPTY_METADATA;
	private String _name;
	private String _value;
	private Object _object;

	public DetailProperty() {}

	public DetailProperty(String name, String value) {
		_name = name;
		_value = value;
	}

	public void setMetadata (Metadata metadata) {
		if (metadata != null) {
			_metadata = metadata;
		}
	}

	public void setValue (String value) {
		_value = value;
	}

	public String getValue () {
		return _value;
	}

	public Object getObject () {
		// Only a non-null result is cached, so a value that fails to parse is tried again on every
		// call. setValue does not clear the cache, so a value set after a successful call is not
		// reflected here.
		if (_object == null) {
			// intentionally not synchronizing
			_object = deriveObject ();
		}

		return _object;
	}

	/**
	 * Types with no case here, such as CHARACTER, NUMERIC and DATETIME, fall through the switch
	 * and yield null, as does a null value or type.
	 */
	private Object deriveObject () {
		Object object = null;
		String value = _value;
		ClientDataType type = ClientDataType.convert(_metadata._type);
		if (value != null && type != null) {
			switch (type) {
				case STRING : {
					// A secured string is returned as the encryption result, never as the plain
					// value.
					if (_metadata.isSecured()) {
						object = createHashString(value);
					}
					else {
						object = value;
					}
				}
				break;

				case CURRENCY :
				case NUMBER : {
					// For example, "12.5" gives the Double 12.5, while "abc" logs an error and
					// gives null.
					object = createDouble (value);
				}
				break;

				case DATE : {
					if (_metadata.isSecured()) {
                        object = createHashDate(value);
					}
					else {
						// Unsecured dates must use the yyyy-MM-dd form and are read as GMT
						// midnight.
						object = createDateObject (value, ISO_DATE_FORMAT);
                    }
				}
				break;

				case TIME : {
					object = createDateObject (value, "HH:mm:ss");
				}
				break;

				case HYPERLINK : {
					object = value;
				}
				break;

				case TIMESTAMP : {
					object = createDateObject (value, "yyyy-MM-dd HH:mm:ss");
				}
				break;
			}

		}

		return object;
	}

	private Boolean createBoolean (String value) {
		return ("Y".equalsIgnoreCase(value) || Boolean.parseBoolean(value));
	}

	private Object createDateObject (String value, String format) {
		Object obj = null;

		try {
			SimpleDateFormat sdf = new SimpleDateFormat (format);
			sdf.setTimeZone(DateUtil.GMT_TIMEZONE);
			// With strict parsing, out-of-range fields such as month 13 or hour 25 raise
			// ParseException instead of rolling over into the next unit.
			sdf.setLenient(false);
			obj = sdf.parse(value);
		}
		catch (ParseException e) {
			if (ERROR) { log.error("Error parsing date string:"+this); }
		}

		return obj;
	}

	private Object createDouble (String value) {
		Object obj = null;

		try {
			obj = Double.parseDouble(value);
		}
		catch (NumberFormatException e) {
			if (ERROR) { log.error("Error parsing double string:  " +this); }
		}

		return obj;
	}

	private Object createHashString(String value) {
		// getBytes uses the platform's default charset.
		return Encryption.encrypt(value.getBytes());
	}

	private Object createHashDate(String value) {
		Object obj = null;

		try {
			SimpleDateFormat sdf = new SimpleDateFormat(ISO_DATE_FORMAT);
			sdf.setTimeZone(DateUtil.GMT_TIMEZONE);
			sdf.setLenient(false);

			Date d = sdf.parse(value);
			// The date is first parsed as GMT. Its millisecond value is then encrypted as a
			// decimal string.
			obj = Encryption.encrypt(String.valueOf(d.getTime()));

		} catch (ParseException e) {
			if (ERROR) {
				log.error("Error parsing date hash string");
			}
		}

		return obj;
	}

	/**
	 * @return the _name
	 */
	public String getName() {
		return _name;
	}

	/**
	 * The detail property name
	 */
	public void setName(String name) {
		_name = name;
	}

	public String getType () {
		return _metadata.getType();
	}

	public String getMaskingType () {
		return _metadata.getMaskingType();
	}

	public boolean isSecured() {
		return _metadata.isSecured();
	}

	public String toString () {
		// Gives "" for a null value, which is what the parse error messages above show through
		// "this".
		return (isEmpty() ? "" : _value);
	}

	public boolean isNotEmpty(){
		return !isEmpty();
	}

	public boolean isEmpty(){
		return (_value == null);
	}

	public boolean isCallScriptVariable() {
		return _metadata.isCallScriptVariable();
	}

	public boolean isFulfillmentVariable () {
		return _metadata.isFulfillmentVariable();
	}

	public static class Metadata {

		/**
		 * Shared by every DetailProperty that has no metadata set.
		 */
		private final static Metadata EMPTY_METADATA = new Metadata ();
		private String _name;
		/**
		 * The default type, so a property without explicit metadata is handled by the "string"
		 * type's conversion.
		 */
		private String _type = "string";
		private String _maskingType;
		private boolean _secured;
		private boolean _fulfillmentVariable;
		private boolean _callScriptVariable;

		/**
		 * @return the name
		 */
		public String getName() {
			return _name;
		}

		/**
		 * @param name the name to set
		 */
		public void setName(String name) {
			this._name = name;
		}

		/**
		 * @return the type
		 */
		public String getType() {
			return _type;
		}

		/**
		 * @param type the type to set
		 */
		public void setType(String type) {
			this._type = type;
		}


		/**
		 * @return the masking type
		 */
		public String getMaskingType() {
			return _maskingType;
		}

		/**
		 * @param type the masking type to set
		 */
		public void setMaskingType(String type) {
			this._maskingType = type;
		}


		/**
		 * @return the secured
		 */
		public boolean isSecured() {
			return _secured;
		}

		/**
		 * @param secured the secured to set
		 */
		public void setSecured(boolean secured) {
			this._secured = secured;
		}

		/**
		 * @return the fulfillmentVariable
		 */
		public boolean isFulfillmentVariable() {
			return _fulfillmentVariable;
		}

		/**
		 * @param fulfillmentVariable the fulfillmentVariable to set
		 */
		public void setFulfillmentVariable(boolean fulfillmentVariable) {
			this._fulfillmentVariable = fulfillmentVariable;
		}

		/**
		 * @return the callScriptVariable
		 */
		public boolean isCallScriptVariable() {
			return _callScriptVariable;
		}

		/**
		 * @param callScriptVariable the callScriptVariable to set
		 */
		public void setCallScriptVariable(boolean callScriptVariable) {
			this._callScriptVariable = callScriptVariable;
		}
	}

}
