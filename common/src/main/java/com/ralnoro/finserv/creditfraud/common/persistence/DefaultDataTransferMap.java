/*
 * A HashMap-backed DataTransferMap whose typed getters pass a value through when it already has
 * the wanted type and otherwise convert its toString() text. The boxed getters return null for
 * absent or null entries, and each primitive getter wraps its boxed twin and throws
 * DataAccessRuntimeException on null. Keys must be Comparable so toString() can list entries in
 * key order.
 */
package com.ralnoro.finserv.creditfraud.common.persistence;

import com.ralnoro.finserv.creditfraud.common.util.DateUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultDataTransferMap<K extends Comparable<? super K>, V> extends
		HashMap<K, V> implements DataTransferMap<K, V> {

	private static final String NULL_VALUE_MSG = "Value is null for key:  ";
	
	private static final long serialVersionUID = -1679705831407218186L;

	public DefaultDataTransferMap() {
		super();
	}

	public DefaultDataTransferMap(int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);
	}

	public DefaultDataTransferMap(int initialCapacity) {
		super(initialCapacity);
	}

	public DefaultDataTransferMap(Map<K, V> m) {
		super(m);
	}

	
	@Override
	public int getIntValue(K key) {
		Integer value = getInt(key);
		if (value == null) {
			throw new DataAccessRuntimeException(NULL_VALUE_MSG + key);
		}
		
		return value.intValue();
	}

	@Override
	public Integer getInt(K key) {
		Integer num = null;

		V val = get(key);
		if (val instanceof Integer) {
			num = (Integer) val;
		} else if (val != null) {
			// Other numeric types go through their text, so a Long 7 becomes 7 but a Double 7.0
			// fails with NumberFormatException, as "abc" would.
			num = new Integer(val.toString());
		}

		return num;
	}

	@Override
	public long getLongValue(K key) {
		Long value = getLong(key);
		if (value == null) {
			throw new DataAccessRuntimeException(NULL_VALUE_MSG + key);
		}
		
		return value.longValue();
	}

	@Override
	public Long getLong(K key) {
		Long num = null;

		V val = get(key);

		// A stored Integer 5 is not cast but converted through "5" to 5L.
		if (val instanceof Long) {
			num = (Long) val;
		} else if (val != null) {
			num = new Long(val.toString());
		}

		return num;
	}

	@Override
	public Date getDate(K key) {		
		// Without a format, text is parsed with the yyyy-MM-dd pattern and DateUtil.GMT_TIMEZONE.
		return getDate(key, "yyyy-MM-dd");
	}
	
	@Override
	public Date getDate(K key, String format) {		
		Date date = null;

		V val = get(key);

		// A stored Date is returned as is whatever the format; only non-Date values are parsed.
		if (val instanceof Date) {
			date = (Date) val;
		} else if (val != null) {			
			date = DateUtil.convertToDate(val.toString(), format, DateUtil.GMT_TIMEZONE);
		}

		return date;
	}

	@Override
	public double getDoubleValue(K key) {
		Double value = getDouble(key);
		if (value == null) {
			throw new DataAccessRuntimeException(NULL_VALUE_MSG + key);
		}
		
		return value.doubleValue();
	}

	@Override
	public Double getDouble(K key) {
		Double num = null;

		V val = get(key);

		if (val instanceof Double) {
			num = (Double) val;
		} else if (val != null) {
			num = new Double(val.toString());
		}

		return num;
	}

	@Override
	public boolean getBooleanValue(K key) {
		Boolean value = getBoolean(key);
		if (value == null) {
			throw new DataAccessRuntimeException(NULL_VALUE_MSG + key);
		}
		
		return value.booleanValue();
	}

	@Override
	public Boolean getBoolean(K key) {
		Boolean bool = null;

		V val = get(key);
		if (val instanceof Boolean) {
			bool = (Boolean) val;
		} else if (val != null) {
			// Text parsing never fails: only "true" in any case gives true, so "yes" or "1" give
			// false.
			bool = new Boolean(val.toString());
		}

		return bool;
	}

	@Override
	public String getString(K key) {
		// Cast, not converted: a non-String value such as an Integer throws ClassCastException.
		return (String) get(key);
	}

	@Override
	public String toString() {
		List<K> keyList = new ArrayList<K>(this.keySet());

		// The sort is why K must be Comparable; a null key cannot be sorted.
		Collections.sort(keyList);

		// reasonable estimate for all fields log message
		StringBuffer sb = new StringBuffer(3000);
		sb.append(this.getClass().getName() + "--------\n");

		for (int i = 0; i < keyList.size(); i++) {
			// Each line reads key, tab, value and the value's class, e.g. amount
			// =\t12(java.lang.Integer), ending in CRLF.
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
