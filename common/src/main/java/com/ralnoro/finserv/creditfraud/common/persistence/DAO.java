package com.ralnoro.finserv.creditfraud.common.persistence;

import java.util.List;

/**
 * Every operation names its target by a string key and takes one parameter object.
 */
public interface DAO {

	<T> T get(String key, Object params, Class<T> returnType);
	
	<T> List<T> getAll(String key, Object params, Class<T> returnType);
	
	void update(String key, Object params);
	
	Object updateAndRetrieve(String key, Object params);
	
	int updateMultiple(String key, Object params);
	
	int updateAssociations(String key, Object params);
	
	/**
	 * Chosen over updateMultiple(String, Object) only when the argument's static type is a List.
	 */
	int updateMultiple(String key, List<?> params);
	
	int create(String key, Object params);
	
	void delete(String key, Object params);
	
	int deleteMultiple(String key, Object params);
	
	List<ColumnMeta> getColumnMeta(String... tableNames);
	
	String getProductName();
	
	void setAutoCommit(boolean autoCommit);
	
    /**
     * Returns the id of the transaction type for a given acronym
     */
	default Integer getTransactionTypeIdByAcronym(String key, Object params, Class<Integer> returnType) {
		return get(key, params, returnType);
	}

	/** Older callers' form of {@link #get}: the result is whatever type the statement maps to. */
	default Object retrieve(String key, Object params) {
		return get(key, params, Object.class);
	}

	/** Older callers' form of {@link #getAll}. */
	@SuppressWarnings("rawtypes")
	default List retrieveList(String key, Object params) {
		return getAll(key, params, Object.class);
	}
	
}
