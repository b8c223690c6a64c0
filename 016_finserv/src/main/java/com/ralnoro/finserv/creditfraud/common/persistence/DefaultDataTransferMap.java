package com.ralnoro.finserv.creditfraud.common.persistence;

import com.ralnoro.finserv.creditfraud.common.util.DateUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This is a default extension of a HashMap to be able to retrieve typed values
 * 
 */
public class DefaultDataTransferMap<K extends Comparable<? super K>, V> extends HashMap<K, V>
        implements DataTransferMap<K, V> {

    private static final String NULL_VALUE_MSG = "Value is null for key:  ";

    private static final long serialVersionUID = -1679705831407218186L;

    /**
     * Default Constructor
     */
    public DefaultDataTransferMap() {
        super();
    }

    /**
     * 
     * @param initialCapacity
     * @param loadFactor
     */
    public DefaultDataTransferMap(final int initialCapacity, final float loadFactor) {
        super(initialCapacity, loadFactor);
    }

    /**
     * Default Constructor with initial capacity.
     * 
     * @param initialCapacity
     */
    public DefaultDataTransferMap(final int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * Default Constructor with source Map.
     * 
     * @param m
     */
    public DefaultDataTransferMap(Map<K, V> m) {
        super(m);
    }

    /**
     * Returns the int value of the key or throws an exception if null. To
     * return null values, use getInt().
     * 
     * @param key
     * @return int value
     */
    public int getIntValue(final K key) {
        // A missing key and a stored null are treated the same and both throw.
        Integer value = getInt(key);
        if (value == null) {
            throw new DataAccessRuntimeException(NULL_VALUE_MSG + key);
        }
        return value.intValue();
    }

    /**
     * Returns the Integer or null if the value is null.
     * 
     * @param key
     * @return Integer value
     */
    public Integer getInt(final K key) {
        Integer num = null;
        V val = get(key);
        if (val instanceof Integer) {
            num = (Integer) val;
        } else if (val != null) {
            // Parses the text form. For example, the Long 5 becomes 5, while "1.5" or "abc" throws
            // NumberFormatException.
            num = new Integer(val.toString());
        }
        return num;
    }

    /**
     * Returns the long value of the key or throws an exception if null. To
     * return null values, use getLong().
     * 
     * @param key
     * @return long value
     */
    public long getLongValue(final K key) {
        Long value = getLong(key);
        if (value == null) {
            throw new DataAccessRuntimeException(NULL_VALUE_MSG + key);
        }
        return value.longValue();
    }

    /**
     * Returns the Long or null if the value is null.
     * 
     * @param key
     * @return Long value
     */
    public Long getLong(final K key) {
        Long num = null;
        V val = get(key);
        if (val instanceof Long) {
            num = (Long) val;
        } else if (val != null) {
            // A stored Integer 7 is read as 7L through its text. A non-numeric value throws
            // NumberFormatException.
            num = new Long(val.toString());
        }
        return num;
    }

    /**
     * Get Date from the default date format
     * 
     * @param key
     * @return date value
     */
    public Date getDate(final K key) {
        return getDate(key, "yyyy-MM-dd");
    }

    /**
     * Return date from key using specified format
     * 
     * @param key
     * @param format
     *            (format of the date required)
     * @return date value
     */
    public Date getDate(final K key, final String format) {
        Date date = null;
        V val = get(key);
        if (val instanceof Date) {
            date = (Date) val;
        } else if (val != null) {
            // Text values are parsed as GMT in the given pattern.
            date = DateUtil.convertToDate(val.toString(), format, DateUtil.GMT_TIMEZONE);
        }
        return date;
    }

    /**
     * Returns the double value of the key or throws an exception if null. To
     * return null values, use getDouble().
     * 
     * @param key
     * @return double value
     */
    public double getDoubleValue(final K key) {
        Double value = getDouble(key);
        if (value == null) {
            throw new DataAccessRuntimeException(NULL_VALUE_MSG + key);
        }
        return value.doubleValue();
    }

    /**
     * Returns the Double or null if the value is null.
     * 
     * @param key
     * @return Double value
     */
    public Double getDouble(final K key) {
        Double num = null;
        V val = get(key);
        if (val instanceof Double) {
            num = (Double) val;
        } else if (val != null) {
            // Any numeric type converts through its text. For example, the Integer 3 becomes 3.0.
            num = new Double(val.toString());
        }
        return num;
    }

    /**
     * Returns the boolean value of the key or throws an exception if null. To
     * return null values, use getBoolean().
     * 
     * @param key
     * @return boolean value
     */
    public boolean getBooleanValue(final K key) {
        Boolean value = getBoolean(key);
        if (value == null) {
            throw new DataAccessRuntimeException(NULL_VALUE_MSG + key);
        }
        return value.booleanValue();
    }

    /**
     * Returns the Boolean or null if the value is null.
     * 
     * @param key
     * @return Boolean value
     */
    public Boolean getBoolean(final K key) {
        Boolean bool = null;
        V val = get(key);
        if (val instanceof Boolean) {
            bool = (Boolean) val;
        } else if (val != null) {
            // Only "true", ignoring case, gives true. Any other text, such as "yes" or "1", gives
            // false rather than an error.
            bool = new Boolean(val.toString());
        }
        return bool;
    }

    /**
     * Returns String value of the key.
     * 
     * @param key
     * @return String value
     */
    public String getString(final K key) {
        // Plain cast with no conversion. A non-String value throws ClassCastException.
        return (String) get(key);
    }

    /**
     * Print all current map key, values, sorted so order is reliable.
     */
    public String toString() {
        List<K> keyList = new ArrayList<K>(keySet());
        // Sorting requires the keys to be mutually comparable. A null key, which HashMap accepts,
        // makes the sort throw.
        Collections.sort(keyList);

        StringBuffer sb = new StringBuffer(3000);
        sb.append(this.getClass().getName() + "--------\n");
        for (int i = 0; i < keyList.size(); i++) {
            sb.append(keyList.get(i)).append(" =\t").append(get(keyList.get(i)));
            sb.append("(");
            if (get(keyList.get(i)) != null) {
                sb.append(get(keyList.get(i)).getClass().getName());
            } else {
                sb.append("null");
            }
            sb.append(")").append("\r\n");
        }

        return sb.toString();
    }

}
