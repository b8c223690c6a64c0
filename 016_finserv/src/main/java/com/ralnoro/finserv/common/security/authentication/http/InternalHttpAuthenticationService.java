/*
 * Handles form login for servlet requests. A request whose path contains the authentication marker
 * has its username looked up through the shared AuthorizationManager. Anything that does not
 * produce a principal is forwarded to login.jsp and gets a null result. When
 * continue-after-relogin is on, the login page receives the original path and the request
 * parameters as attributes, and a later continueRequest call forwards back to the path carried in
 * the URI parameter. The manager must be set before either authenticate method runs, since both
 * lookups go through it.
 */
package com.ralnoro.finserv.common.security.authentication.http;

import com.ralnoro.finserv.common.security.authentication.AuthenticationException;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;
import com.ralnoro.finserv.common.security.authorization.AuthorizedPrincipal;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class InternalHttpAuthenticationService implements HttpAuthenticationService
{
	protected static final Log log = LogFactory.getLog(InternalHttpAuthenticationService.class);

	protected AuthorizationManager _authorizationManager;

	/**
	 * When false, prepareLogin adds no attributes and continueRequest always returns true.
	 */
	private boolean _continueAfterRelogin;

	public void setContinueAfterRelogin(boolean continueAfterRelogin)
	{
		_continueAfterRelogin = continueAfterRelogin;
	}

	public void setAuthorizationManager(AuthorizationManager authorizationManager)
	{
		_authorizationManager = authorizationManager;
	}

	/**
	 * Rejects a null or empty username before any lookup, then asks the authorization manager for
	 * a principal by that name. A null principal and an AuthorizationException both surface as
	 * AuthenticationException with a resource-keyed message.
	 */
	public AuthorizedPrincipal authenticate(String username, String password) throws AuthenticationException
	{
		if (StringUtil.isEmpty(username))
		{
			throw new AuthenticationException(new ResourceEntry("fcm.exp.defaultPasswordAuthenticationService.noUsername.txt"));
		}
		try
		{
			if (log.isDebugEnabled())
			{
				log.debug("Attempting Getting Principal for User:" + username);
			}

			AuthorizedPrincipal p = _authorizationManager.createPrincipal(username);

			if (p == null)
			{
				if (log.isDebugEnabled())
				{
					log.debug("Unable to fetch principal for User:" + username);
				}
				throw new AuthenticationException(new ResourceEntry("fcm.exp.externalHttpAuthenticationService.noProfile.fmt.txt", new String[] { username }));
			}
			else
			{
				if (log.isDebugEnabled())
				{
					log.debug("Principal Created for User:" + username);
				}
				return p;
			}
		}
		catch (AuthorizationException e)
		{
			e.printStackTrace();
			throw new AuthenticationException(new ResourceEntry("fcm.exp.externalHttpAuthenticationService.errorProfile.txt"));
		}
	}

	/**
	 * Returns the principal on success. On every other path, including a failed login attempt, the
	 * login page is forwarded and null is returned, so a null result means the response has
	 * already been handled here.
	 */
	public AuthorizedPrincipal authenticate(HttpServletRequest request, HttpServletResponse response)
	{
		if (isAuthenticationRequest(request))
		{
			if (log.isDebugEnabled())
			{
				log.debug("Authentication Request.");
			}
			// extract Username/ Password from request and authenticate if present.
			String username = request.getParameter("username");
			String password = request.getParameter("password");

			try
			{
				if (log.isDebugEnabled())
				{
					log.debug("Attempting Authentication for User:" + username);
				}
				return authenticate(username, password);
			}
			catch (AuthenticationException ae)
			{
				if (log.isDebugEnabled())
				{
					log.debug("Failed Authentication for User:" + username + ".  Error:" + ae.getMessage());
				}

				// Stored so login.jsp can show the failure in the request's locale; processing
				// then falls through to the login forward below.
				request.setAttribute("loginError", ae.getLocalizedMessage(request.getLocale()));
			}
		}

		try
		{
			// render the login page and stop processing.
			if (log.isDebugEnabled())
			{
				log.debug("User not authenticated so forward to login.");
			}
			// Must run before the forward so the attributes exist when the page renders.
			prepareLogin(request);
			request.getRequestDispatcher("login.jsp").forward(request, response);
		}
		catch (ServletException se)
		{
		}
		catch (IOException ie)
		{
		}
		return null;
	}

	private boolean isAuthenticationRequest(HttpServletRequest request)
	{
		String fullURI = request.getRequestURI();
		String appURI = request.getContextPath();
		// Compares only the path after the context path. For example, context "/app" and URI
		// "/app/commonAuthenticatation.do" give "/commonAuthenticatation.do", which matches.
		return fullURI.substring(appURI.length()).indexOf("commonAuthenticatation") > -1;
	}

	private void prepareLogin(HttpServletRequest request)
	{
		if (_continueAfterRelogin)
		{
			// A URI parameter already on the request is kept as the target. Otherwise the current
			// path, minus the context path, becomes the target.
			String previousURI = request.getParameter("URI");
			if (StringUtil.isEmpty(previousURI))
			{
				String fullURI = request.getRequestURI();
				String appURI = request.getContextPath();
				previousURI = fullURI.substring(appURI.length());
			}
			prepareLogin(request, previousURI);
		}
	}

	private void prepareLogin(HttpServletRequest request, String URI)
	{
		if (_continueAfterRelogin)
		{
			request.setAttribute("APPURI", request.getContextPath());
			request.setAttribute("URI", URI);

			// Store the request parameters and rebuild them on return
			Enumeration requestParms = request.getParameterNames();
			ArrayList parms = new ArrayList();

			while (requestParms.hasMoreElements())
			{
				String parmName = (String) requestParms.nextElement();
				// getParameter yields only the first value of a multi-valued parameter, so extra
				// values are not carried into parms.
				String parmValue = request.getParameter(parmName);

				ParameterContent pc = new ParameterContent();
				pc.setName(parmName);
				pc.setValue(parmValue);
				parms.add(pc);
			}

			// Exposed as a list of ParameterContent name/value pairs for the login page to
			// rebuild.
			request.setAttribute("parms", parms);
		}
	}

	/**
	 * Returns true when no forward happened, either because the feature is off or because there is
	 * no URI parameter. Returns false after forwarding to the saved path, so after false the
	 * caller should not write to the response.
	 */
	public boolean continueRequest(HttpServletRequest request, HttpServletResponse response)
	{
		if (_continueAfterRelogin)
		{
			String previousURI = request.getParameter("URI");
			if (StringUtil.isEmpty(previousURI))
			{
				return true;
			}

			try
			{
				request.getRequestDispatcher(previousURI).forward(request, response);
			}
			catch (ServletException se)
			{
			}
			catch (IOException ie)
			{
			}

			return false;
		}
		return true;
	}
}
