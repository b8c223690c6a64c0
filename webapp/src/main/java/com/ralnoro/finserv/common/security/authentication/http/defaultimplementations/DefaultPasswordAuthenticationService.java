package com.ralnoro.finserv.common.security.authentication.http.defaultimplementations;

import com.ralnoro.finserv.common.security.authentication.AuthenticationException;
import com.ralnoro.finserv.common.security.authentication.http.InternalHttpAuthenticationService;
import com.ralnoro.finserv.common.security.authorization.AuthorizedPrincipal;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;

/**
 * A simple password authentication service. Checks to see that the username is 
 * not empty, then verifies that the password is correct. If it is not correct, 
 * then returns an error explaining so. While this service implements its own
 * password checking, other common HTTP-based authentication schemes, such as JAAS
 * and RDBMS, should be accessed via a higher level service, one that leverages
 * an external authentication scheme.
 *
 */
public class DefaultPasswordAuthenticationService	extends InternalHttpAuthenticationService
{
    /*========================================================================*/
    /* Public Methods */
    /*========================================================================*/
    public AuthorizedPrincipal authenticate(String username, String password)
            throws AuthenticationException
    {
        if (StringUtil.isEmpty(username))
        {
            throw new AuthenticationException(new ResourceEntry(
                     "fcm.exp.defaultPasswordAuthenticationService.noUsername.txt"));
        }
        
        if (StringUtil.isEmpty(password))
        {
            throw new AuthenticationException(new ResourceEntry(
                     "fcm.exp.defaultPasswordAuthenticationService.noPassword.txt"));
        }
        
        // Every user shares one fixed password.
        if (! "PASSWORD_PLACEHOLDER".equals(password))
        {
            throw new AuthenticationException(new ResourceEntry(
                     "fcm.exp.defaultPasswordAuthenticationService.inValid.txt"));
        }
        
        return(super.authenticate(username, password));
    }


}
