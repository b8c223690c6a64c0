package com.ralnoro.finserv.creditfraud.common.persistence;

/**
 * Primary key for records in this system.
 */
public interface Key
{
	/**
	 * Returns the key as a long value.
	 * 
	 * @return Key as a long value.
	 */
	public long longValue();
}
