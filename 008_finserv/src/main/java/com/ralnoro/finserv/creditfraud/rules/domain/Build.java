/*
 * Exposes a build's settable status plus its read-only creation timestamp and user.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import java.util.Date;

public interface Build {
	
	public String getStatus();
	public void setStatus(String value);
	
	public Date getCreateTimestamp();

	public String getCreateUser();

}
