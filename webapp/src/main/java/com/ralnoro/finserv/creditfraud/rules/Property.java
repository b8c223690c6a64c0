package com.ralnoro.finserv.creditfraud.rules;

import java.util.Date;

/**
 * Interface for a generic environment property.
 */
public interface Property {

	/**
	 * Name of the property.
	 */
	public abstract String getName();

	/**
	 * Name of the property.
	 */
	public abstract void setName(String name);

	/**
	 * Value for the property.
	 */
	public abstract String getValue();

	/**
	 * Value for the property.
	 */
	public abstract void setValue(String value);

	/**
	 * Timestamp of when the record was created.
	 */
	public abstract Date getCreateTimestamp();

	/**
	 * Timestamp of when the record was created.
	 */
	public abstract void setCreateTimestamp(Date ts);

	/**
	 * User executing the code that created the record.
	 */
	public abstract String getCreateUser();

	/**
	 * User executing the code that created the record.
	 */
	public abstract void setCreateUser(String user);

	/**
	 * Timestamp of when the record was last updated.
	 */
	public abstract Date getLastUpdateTimestamp();

	/**
	 * Timestamp of when the record was last updated.
	 */
	public abstract void setLastUpdateTimestamp(Date ts);

	/**
	 * User executing the code that last updated the record.
	 */
	public abstract String getLastUpdateUser();

	/**
	 * User executing the code that last updated the record.
	 */
	public abstract void setLastUpdateUser(String user);

	/**
	 * Deleted indicator.  Denotes a logically deleted record.
	 */
	public abstract boolean isDeleted();

	/**
	 * Deleted indicator.  Denotes a logically deleted record.
	 */
	public abstract void setDeleted(boolean deleted);

}
