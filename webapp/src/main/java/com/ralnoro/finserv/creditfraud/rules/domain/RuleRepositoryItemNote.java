package com.ralnoro.finserv.creditfraud.rules.domain;

import java.io.Serializable;
import java.util.Date;

/**
 * Read-only view of a note. The system text and the user text are kept separate.
 */
public interface RuleRepositoryItemNote extends Serializable
{

	public Date getCreateTimestamp();

	public String getCreateUser();

	/**
	 * Returns the text describing the system action.
	 * 
	 * @return the text describing the system action.
	 */
	public String getSystemText();

	/**
	 * Returns any textual feedback input by the user.
	 * 
	 * @return any textual feedback input by the user.
	 */
	public String getUserText();

}
