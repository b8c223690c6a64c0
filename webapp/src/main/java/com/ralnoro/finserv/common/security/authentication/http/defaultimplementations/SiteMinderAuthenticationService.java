/*
 * Sets up the parent external HTTP authentication service to read the username from a named
 * request header.
 */
package com.ralnoro.finserv.common.security.authentication.http.defaultimplementations;

import com.ralnoro.finserv.common.security.authentication.http.ExternalHttpAuthenticationService;

public class SiteMinderAuthenticationService	extends ExternalHttpAuthenticationService
{
    /*========================================================================*/
    /* Constructors */
    /*========================================================================*/
    public SiteMinderAuthenticationService()
    {
        super();
        
        // Default to a common SiteMinder username header.
        usernameHeader = "uid";
    }
    
    /**
     * Stores the header name exactly as given, with no check for null or empty.
     */
    public SiteMinderAuthenticationService(String siteMinderHeaderName) 
    {
        super();
         
        // Read the username from the given header.
        usernameHeader = siteMinderHeaderName;
    }
}
