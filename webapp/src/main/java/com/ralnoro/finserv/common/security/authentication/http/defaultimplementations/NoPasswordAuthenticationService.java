package com.ralnoro.finserv.common.security.authentication.http.defaultimplementations;

import com.ralnoro.finserv.common.security.authentication.AuthenticationException;
import com.ralnoro.finserv.common.security.authentication.http.InternalHttpAuthenticationService;
import com.ralnoro.finserv.common.security.authorization.AuthorizedPrincipal;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;

/**
 * A password authentication service that does NO password checking. It merely 
 * ensures that the username is not blank and that the password IS blank. The 
 * severity of this security hole requires that it only be used when in concert
 * with a higher-level authentication scheme that really verifies the user's 
 * credentials.   
 *
 */
public class NoPasswordAuthenticationService	extends InternalHttpAuthenticationService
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
        
        if (!StringUtil.isEmpty(password))
        {
            throw new AuthenticationException(new ResourceEntry(
                     "fcm.exp.noPasswordAuthenticationService.passwordNotEmpty.txt"));
        }
        
        return(super.authenticate(username, password));
    }


}
