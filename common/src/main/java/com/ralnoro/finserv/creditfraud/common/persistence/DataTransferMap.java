/*
 * A map with typed getters that read an entry as a number, boolean, String or Date, with primitive
 * and boxed variants and an optional date parse format.
 */
package com.ralnoro.finserv.creditfraud.common.persistence;

import java.util.Date;
import java.util.Map;

public interface DataTransferMap<K, V> extends Map<K, V> {
	
	int getIntValue(K key);
	
	Integer getInt(K key);
	
	long getLongValue(K key);
	
	Long getLong(K key);
	
	double getDoubleValue(K key);
	
	Double getDouble(K key);
	
	boolean getBooleanValue(K key);
	
	Boolean getBoolean(K key);
	
	String getString(K key);
	
	Date getDate(K key);
	
	Date getDate(K key, String format);
}
