/*
 * Holds one user's identity for authorization checks: a username, a numeric user id, the set of
 * privilege names granted to the user, and an optional last login time. The privilege set is read
 * and replaced through plain accessors, so any code that tests membership sees whichever set was
 * stored last.
 */
package com.ralnoro.finserv.common.security.authorization;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class AuthorizedPrincipal	implements Serializable
{
	
    /*========================================================================*/
    /* Constants */
    /*========================================================================*/
	private static final long serialVersionUID = -8117549545827331416L;
    /*========================================================================*/
    /* Member Variables */
    /*========================================================================*/
    private String _username = null;
    private Long _userID = null;
    private Set<String> _authorizedPrivileges = null;
    private Date _lastLoginTime = null;
       
    /*========================================================================*/
    /* Constructors */
    /*========================================================================*/
    public AuthorizedPrincipal(String username, Long userID )
    {
        // Starts with an empty privilege set, so a membership test on a new principal returns
        // false instead of failing on a null set.
        this(username, userID, new HashSet(0));
    }

    public AuthorizedPrincipal(String username, Long userID, Set<String> authPrivileges)
    {
        _username = username;
        _userID = userID;
        // Keeps the caller's set itself and does not copy it, so later changes to that set show
        // through this principal.
        _authorizedPrivileges = authPrivileges;
    }
    
    public AuthorizedPrincipal(String username, Long userID, Collection<String> authPrivileges)
    {
        _username = username;
        _userID = userID;
        // Copies the collection into a new HashSet, which drops duplicates; for example, [read,
        // read, write] becomes {read, write}, and later changes to the argument do not reach the
        // principal.
        _authorizedPrivileges = new HashSet<String>(authPrivileges);
    }        
    
    /*========================================================================*/
    /* Public Methods */
    /*========================================================================*/
    public String getUsername()
    {
        return(_username);
    }
    
    public Long getUserID() {
        return _userID;
    }

    public Set<String> getAuthorizedPrivileges()
    {
        return(_authorizedPrivileges);
    }

    public void setAuthorizedPrivileges(Set<String> authorizedPrivileges)
    {
     // Replaces the whole set with the given reference; passing null makes getAuthorizedPrivileges
     // return null.
     _authorizedPrivileges=authorizedPrivileges;
    }

    public Date getLastLoginTime() {
        return _lastLoginTime;
    }

    public void setLastLoginTime(Date lastLoginTime) {
        _lastLoginTime = lastLoginTime;
    }

    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("\n%%%%%%%%%%%%%%%%%%%%%%");
        buf.append("Security Autherization Principal: ").append(getUsername()).append("\n");
        // Appends the privilege set's own string form, such as [read, write].
        buf.append(getAuthorizedPrivileges().toString());
        buf.append("\n");
        buf.append("%%%%%%%%%%%%%%%%%%%%%%\n");
        buf.append("\n");
        
        return(buf.toString());
    }
}
