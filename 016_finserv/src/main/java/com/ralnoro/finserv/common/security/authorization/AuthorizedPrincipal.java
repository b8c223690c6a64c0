/*
 * Holds a username, a numeric user ID and a set of privilege names, which the authorization checks
 * read.
 */
package com.ralnoro.finserv.common.security.authorization;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Container for user specific authorization attributes.
 */
public class AuthorizedPrincipal implements Serializable
{
	private static final long serialVersionUID = -8117549545827331416L;
	private String _username;
	private Long _userID;
	private Set<String> _authorizedPrivileges;

	public AuthorizedPrincipal(String username, Long userID)
	{
		// Starts with an empty, mutable privilege set.
		this(username, userID, new HashSet(0));
	}

	/**
	 * Keeps the caller's set itself, so later changes to that set show through. Passing a Set
	 * selects this overload over the Collection one.
	 */
	public AuthorizedPrincipal(String username, Long userID, Set<String> authPrivileges)
	{
		_username = username;
		_userID = userID;
		_authorizedPrivileges = authPrivileges;
	}

	public AuthorizedPrincipal(String username, Long userID, Collection<String> authPrivileges)
	{
		_username = username;
		_userID = userID;
		// Copies the collection, so duplicates collapse and later changes to the source do not
		// show through.
		_authorizedPrivileges = new HashSet<String>(authPrivileges);
	}

	public String getUsername()
	{
		return _username;
	}

	public Long getUserID()
	{
		return _userID;
	}

	public Set<String> getAuthorizedPrivileges()
	{
		// Returns the live set, not a copy.
		return _authorizedPrivileges;
	}

	public void setAuthorizedPrivileges(Set<String> authorizedPrivileges)
	{
		this._authorizedPrivileges = authorizedPrivileges;
	}
	
	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();

		buf.append("\n%%%%%%%%%%%%%%%%%%%%%%");
		buf.append("Security Autherization Principal: ").append(this.getUsername()).append("\n");
		buf.append(this.getAuthorizedPrivileges().toString());
		buf.append("\n");
		buf.append("%%%%%%%%%%%%%%%%%%%%%%\n");

		buf.append("\n");

		return buf.toString();
	}
}
