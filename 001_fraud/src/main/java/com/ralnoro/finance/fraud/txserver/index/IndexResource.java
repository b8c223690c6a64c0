/*
 * Contract for an index handle that is opened, committed, closed and purged. It reports its read
 * or write mode and yields the IndexDAO that works through it.
 */
package com.ralnoro.finance.fraud.txserver.index;

import java.io.Serializable;
import java.util.Map;

import org.joda.time.Period;

public interface IndexResource<V, PK extends Serializable> {
	IndexResource<V,PK> open() throws IndexException;
	void commit() throws IndexException;
	void commit(Map<String, String> commitUserData) throws IndexException;
	void close() throws IndexException;
	void purge(String appName, Period age, int rowsToKeep) throws IndexException;
	boolean isReadWrite() throws IndexException;
	boolean isReadOnly() throws IndexException;
	Class<V> getType();
	IndexDAO<V, PK> getIndexDAO() throws IndexException;
}
