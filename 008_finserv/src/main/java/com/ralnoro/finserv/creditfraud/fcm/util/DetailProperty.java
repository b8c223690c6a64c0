/*
 * Holds one named field value as a string, along with Metadata that gives its type, masking type,
 * secured flag and two variable flags. getObject converts the string into a typed object on first
 * use and caches it. Strings stay as they are or are encrypted when secured, booleans accept "Y"
 * or "true", numbers and currency become Double, and dates, times and timestamps are parsed in GMT
 * with fixed patterns. A parse failure is logged and yields null. Without setMetadata, the
 * property uses a shared empty Metadata whose type is "string".
 */
package com.ralnoro.finserv.creditfraud.fcm.util;

import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.common.util.Encryption;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DetailProperty {
    private static final Log log = LogFactory.getLog(DetailProperty.class);
    /**
     * Read once when the class loads, so a later change to the log level does not affect these
     * error checks.
     */
    private static final boolean ERROR = log.isErrorEnabled();

    /**
     * setMetadata ignores null, so this field is never null and the getters can call through it
     * without checks.
     */
    private Metadata _metadata = Metadata.EMPTY_METADATA;
    private String _name;
    private String _value;
    /**
     * Cache for getObject. Because setValue does not clear it, set the value and metadata before
     * the first getObject call; null results are not cached and are derived again on each call.
     */
    private Object _object;

    /**
     * Default constructor.
     */
    public DetailProperty() {}

    /**
     * Constructor for a new instance of this class with just a name and a value.
     *
     * @param name
     *      The field name.
     * @param value
     *      The field value.
     */
    public DetailProperty(String name, String value) {
        _name  = name;
        _value = value;
    }

    public void setMetadata(Metadata metadata) {
        if (metadata != null) {
            _metadata = metadata;
        }
    }

    public void setValue(String value) {
        _value = value;
    }

    public String getValue() {
        return _value;
    }

    public Object getObject() {
        // Derived lazily on first access.
        if (_object == null) {
            _object = deriveObject();
        }

        return _object;
    }

    private Object deriveObject() {
        Object object = null;
        String value  = _value;
        // Type names match regardless of case; an unknown type gives null, so no object is
        // derived.
        Type   type   = Type.convert(_metadata._type);

        if (value != null && type != null) {
            switch (type) {
                case STRING:
                    if (_metadata.isSecured()) {
                        // When the field is secured, the encrypted form of the string is returned
                        // instead of the plain text.
                        object = createHashString(value);
                    } else {
                        object = value;
                    }
                    break;

                case BOOLEAN:
                    object = createBoolean(value);
                    break;

                case CURRENCY:
                case NUMBER:
                    // CURRENCY and NUMBER both become a Double.
                    object = createDouble(value);
                    break;

                case DATE:
                    if (_metadata.isSecured()) {
                        // A secured date is parsed as "yyyy-MM-dd" and then encrypted, so the
                        // caller gets the encrypted value rather than a Date.
                        object = createHashDate(value);
                    } else {
                        // XXX:  Hardcoded and fixed for now.
                        object = createDateObject(value, "yyyy-MM-dd");
                    }
                    break;

                case TIME:
                    // XXX:  Hardcoded and fixed for now.
                    object = createDateObject(value, "HH:mm:ss");
                    break;

                case TIMESTAMP:
                    // XXX:  Hardcoded and fixed for now.
                    object = createDateObject(value, "yyyy-MM-dd HH:mm:ss");
                    break;
            }
        }

        return object;
    }

    private Boolean createBoolean(String value) {
        // "Y" or "y" and "true" in any case give true; anything else, such as "N" or "1", gives
        // false.
        return "Y".equalsIgnoreCase(value) || Boolean.parseBoolean(value);
    }

    private Object createDateObject(String value, String format) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            sdf.setTimeZone(DateUtil.GMT_TIMEZONE);
            // With strict parsing, out-of-range fields such as month 13 throw ParseException
            // instead of rolling over into the next year.
            sdf.setLenient(false);

            return sdf.parse(value);

        } catch (ParseException e) {
            // The message includes this property's toString, which is its raw value.
            if (ERROR) { log.error("Error parsing date string:" + this); }
        }

        return null;
    }

    private Object createDouble(String value) {
        try {
            // parseDouble accepts forms such as " 1e3 " and returns 1000.0, which is then
            // autoboxed to a Double.
            return Double.parseDouble(value);

        } catch (NumberFormatException e) {
            if (ERROR) { log.error("Error parsing double string:  " + this); }
        }

        return null;
    }

    private Object createHashString(String value) {
        return Encryption.encrypt(value.getBytes());
    }

    private Object createHashDate(String value) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            sdf.setTimeZone(DateUtil.GMT_TIMEZONE);
            sdf.setLenient(false);

            Date d = sdf.parse(value);

            // The date's milliseconds since the epoch are turned into a decimal string before
            // encryption, so the same day in GMT always yields the same input.
            return Encryption.encrypt(String.valueOf(d.getTime()));

        } catch (ParseException e) {
            if (ERROR) { log.error("Error parsing date hash string"); }
        }

        return null;
    }

    public static enum Type {
        /**
         * convert matches these names against the metadata's type string without regard to case.
         */
        BOOLEAN, STRING, NUMBER, CURRENCY, DATE, TIMESTAMP, TIME;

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
        // A null value prints as "", so pages never show the text "null".
        return isEmpty() ? "" : _value;
    }

    public boolean isNotEmpty() {
        return !isEmpty();
    }

    public boolean isEmpty() {
        // Only null counts as empty; an empty string is treated as a present value.
        return _value == null;
    }

    public boolean isCallScriptVariable() {
        return _metadata.isCallScriptVariable();
    }

    public boolean isFulfillmentVariable() {
        return _metadata.isFulfillmentVariable();
    }

    public static class Metadata {
        private static final Metadata EMPTY_METADATA = new Metadata();

        private String  _name;
        /**
         * Defaults to "string", so a property with no type set is treated as a plain STRING.
         */
        private String  _type                = "string";
        private String  _maskingType;
        private boolean _secured;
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
