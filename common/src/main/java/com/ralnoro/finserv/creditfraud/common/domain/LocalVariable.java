/*
 * Read-only view of a named local variable: id, SAS format, description and last-update audit
 * data.
 */
package com.ralnoro.finserv.creditfraud.common.domain;

import java.util.Date;

public interface LocalVariable
{

	public abstract Integer getId();

	public abstract String getSASFormat();

	public abstract Date getLastUpdateTime();

	public abstract String getLastUpdateUser();

	public abstract String getName();

	public abstract String getShortDescription();
}
