package com.ralnoro.finserv.common.security.authentication.http.defaultimplementations;

import com.ralnoro.finserv.common.security.authentication.http.ExternalHttpAuthenticationService;

/**
 * An extension of the ExternalHttpAuthenticationService that is interested in 
 * using the value of HttpServletRequest.getRemoteUser() for the value of the
 * principal's username. 
 *
 */
public class WebServerAuthenticationService	extends ExternalHttpAuthenticationService
{
    /*========================================================================*/
    /* Constructors */
    /*========================================================================*/
    public WebServerAuthenticationService()
    {
        super();
        
        // Use the REMOTE_USER field of the request to pick up the user's 
        // name/id.
        remoteUserContainsUsername = true;
    }

}
