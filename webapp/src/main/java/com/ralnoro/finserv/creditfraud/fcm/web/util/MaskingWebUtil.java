package com.ralnoro.finserv.creditfraud.fcm.web.util;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;

import javax.servlet.http.HttpServletRequest;

/**
 * 
 * Utility class for masking sensitive data on the web
 * 
 */
public class MaskingWebUtil
{
	/**
	 * Private constructor to prevent instantiation
	 */
	private MaskingWebUtil()
	{
	}

	/**
	 * This method sets the <code>mask</code> and the
	 * <code>displayRevealLink</code> attributes on the request
	 * 
	 * @param request
	 *            the user request
	 * @return true if the sensitive data masking is turned on, false otherwise
	 * @throws ApplicationException
	 *             if the privilege check fails
	 */
	public static boolean configureRequest(HttpServletRequest request) throws ApplicationException
	{
		AuthorizationManager authorizationManager = getAuthorizationManager();

		boolean viewSensitiveData = authorizationManager.isAuthorizedForPrivilege("VWSENSDATA");
		boolean revealSensitiveData = authorizationManager.isAuthorizedForPrivilege("RVSENSDATA");

		String maskParam = request.getParameter("mask");
		String maskHeader = request.getHeader("mask");

		// this is to allow for a one-time unmasking of elements on the page
		// if the parameter or header is passed as false
		String userRequestedMasking = "true";
		if ("false".equals(maskParam) || "false".equals(maskHeader))
		{
			userRequestedMasking = "false";
		}

		String mask = "true";
		String displayRevealLink = "false";

		// The view privilege takes precedence over reveal: such users always see data unmasked and
		// get no reveal link. A user with neither privilege is always masked, and the mask
		// parameter and header are ignored.
		if (viewSensitiveData)
		{
			mask = "false";
			displayRevealLink = "false";

			System.out.println("viewSensitiveData is " + viewSensitiveData + "mask is " + mask);
		}
		else if (revealSensitiveData)
		{
			// Reveal-only users are masked by default. The reveal link is offered only while
			// masked, so it disappears once "false" is passed.
			mask = userRequestedMasking;
			displayRevealLink = userRequestedMasking;

			System.out.println("revealSensitiveData is " + revealSensitiveData + "mask is " + mask);
		}

		System.out.println("mask is " + mask);

		request.setAttribute("mask", mask);
		request.setAttribute("displayRevealLink", displayRevealLink);

		// True only when the page must mask.
		return "true".equals(mask);
	}

	private static AuthorizationManager getAuthorizationManager()
	{
		AuthorizationManager authorizationManager = (AuthorizationManager) AppRegistryFactory.getAppRegistry().getBean("authorizationManager");
		return authorizationManager;
	}
}
