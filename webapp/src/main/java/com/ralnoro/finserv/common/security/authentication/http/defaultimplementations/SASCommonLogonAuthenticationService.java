/*
 * Reads the signed-in user's name from a security context stored in the HTTP session under
 * "waf_security". Returns null when the attribute is absent or the context throws on lookup.
 */
package com.ralnoro.finserv.common.security.authentication.http.defaultimplementations;

import com.ralnoro.finserv.common.security.authentication.http.ExternalHttpAuthenticationService;
import com.ralnoro.svcs.authentication.client.SecurityContext;

import javax.servlet.http.HttpSession;

public class SASCommonLogonAuthenticationService extends ExternalHttpAuthenticationService
{
	public SASCommonLogonAuthenticationService()
	{
		// Turns on the inherited sessionContainsUsername flag.
		sessionContainsUsername = true;
	}

	@Override
	protected String getUsernameFromSession(HttpSession session)
	{
		String username = null;
		if (session.getAttribute("waf_security") != null)
		{
			SecurityContext sessionContext = (SecurityContext) session.getAttribute("waf_security");
			try
			{
				// An IllegalStateException from the context is logged and leaves username null.
				username = sessionContext.getId();
			}
			catch (IllegalStateException e)
			{
				log.error("Error while getting session Context ." + e.getMessage());
			}
		}

		return username;
	}
}
