/*
 * Base for index DAOs that keeps the value class so subclasses can create empty value objects by
 * reflection.
 */
package com.ralnoro.finance.fraud.txserver.index;

import java.io.Serializable;

public abstract class AbstractIndexDAO<V, PK extends Serializable> implements IndexDAO<V, PK>
{
	private Class<V> type;
	public AbstractIndexDAO(Class<V> type){
		this.type = type;
	}

	public Class<V> getType()
	{
		return type;
	}
	
	public V newInstance() throws IndexException
	{
		try {
			// The value class needs an accessible no-argument constructor; any failure is rethrown
			// as IndexException with the original as its cause.
			V v = getType().newInstance();
			return v;
		} catch(Exception e){
			throw new IndexException(e.getLocalizedMessage(), e);
		}
	}

	protected void throwUnSupportedOperationException()
	{
		throw new UnsupportedOperationException("Use a correct resource for the operation");
	}
	
}
