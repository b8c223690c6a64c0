package com.ralnoro.finserv.creditfraud.fcm.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Container for the existing transactions, i.e. transactions with related
 * alert IDs.
 *
 */
public class ExistingTransactionsIndicatorImpl implements Map<String, Number>, ExistingTransactionsIndicator {
	/**
	 * Entries are kept only for transactions put with a positive row count.
	 */
	private HashMap<String, Number> _hashMap = new HashMap<String, Number>();
	
	/**
	 * Retrieve whether the transaction exists.
	 * @param txnName Name of the transaction.
	 * @return true if the transaction exists.
	 */
	public boolean exists(String txnName) {
		return _hashMap.containsKey(txnName);
	}
	
	/**
	 * Retrieve the number of alert rows for the transaction.
	 * @param key Name of the transaction.
	 * @return 0 if no rows were found for the transaction; otherwise, the count of rows found.
	 */
	public int getRowCount(String key) {
		// A missing key reads as 0 rows.
		Number rowCount = _hashMap.get(key);
		if (rowCount == null) {
			return 0;
		}
		// intValue truncates fractional counts; for example, 2.7 gives 2.
		return rowCount.intValue();
	}
	
	public Number put(String key, Number value) {
		//Don't maintain transactions that haven't been found
		if (value == null || value.intValue() <= 0) {
			return null;
		}
		return _hashMap.put(key,  value);
	}
	
	public void clear() { _hashMap.clear(); }
	public boolean containsKey(Object key) { return _hashMap.containsKey(key); }
	public boolean containsValue(Object value) { return false; }
	public Set<Entry<String, Number>> entrySet() { return null; }
	public Number get(Object key) { return _hashMap.get(key); }
	public boolean isEmpty() { return _hashMap.isEmpty(); }
	public Set<String> keySet() { return _hashMap.keySet(); }
	public void putAll(Map<? extends String, ? extends Number> t) { _hashMap.putAll(t); }
	public Number remove(Object key) { return _hashMap.remove(key); }
	public int size() { return _hashMap.size(); }
	public Collection<Number> values() { return _hashMap.values(); }
}
