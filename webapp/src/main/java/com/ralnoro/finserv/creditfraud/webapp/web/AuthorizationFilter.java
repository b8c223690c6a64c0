/*
 * Filters each request that already has a session, choosing and checking the user's working
 * business unit before the rest of the chain runs. It takes a candidate unit from the workingBuId
 * parameter, or else from the cookie, and tests both it and the current unit against the user's
 * allowed IDs and the wildcard setting. It switches the principal when the unit changes. It caches
 * the unit list and the working ID in the session and in a cookie. An AuthorizationException stops
 * the request as a ServletException, and requests without a session pass through untouched.
 */
package com.ralnoro.finserv.creditfraud.webapp.web;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.security.authorization.AuthorizedPrincipal;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManager;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import java.io.IOException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AuthorizationFilter implements Filter {

	/**
	 * The session holds no list yet on a session's first pass, and that absence triggers the store
	 * step.
	 */
	public static final String BU_LIST = "buList";
	public static final String WORKING_BU_ID = "workingBuId";
	public static final String ENABLE_WILD_BU = "enableWildBu";
	/**
	 * ID 0 stands for the wildcard "all business units" entry, which is allowed only when
	 * enableWildBu is "true".
	 */
	public static final Long WILD_BU_ID = 0L;

	/**
	 * Fetched in init and cleared in destroy.
	 */
	private AuthorizationManager _authorizationManager;
	protected static final Logger log = LogManager.getLogger(AuthorizationFilter.class);
	/**
	 * Supplies the localized label for the wildcard entry.
	 */
	private ResourceBundleUtil resourceBundleUtil;

	public AuthorizationFilter() {
		resourceBundleUtil = AppRegistryFactory.getAppRegistry().getResourceBundleUtil();
	}

	public void init(FilterConfig fc) throws ServletException {
		_authorizationManager = (AuthorizationManager) AppRegistryFactory.getAppRegistry().getBean("authorizationManager");
	}

	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res;
		// Passing false means the filter never creates a session.
		HttpSession session = request.getSession(false);
		
		if (session != null) {
			try {
				boolean storeBu = session.getAttribute(BU_LIST) == null;
				Long buId = null;
				String enableWildBu = request.getParameter(ENABLE_WILD_BU);
				String method = request.getParameter("method");
				// No wildcard when listing rule folders
				if (method != null &&  method.equals("listRuleFolders")) {
					enableWildBu = "false";
				}
				
				// Retrieve or Preserve WildCard Settings
				if ("true".equals(enableWildBu) || "false".equals(enableWildBu)) {
					 session.setAttribute(ENABLE_WILD_BU, enableWildBu);
				} 
				else {
					 enableWildBu = (String) session.getAttribute(ENABLE_WILD_BU);
				}
				
				// Get BU from the request parameter, else from the cookie when the session holds none
				if (request.getParameter(WORKING_BU_ID) != null) {
					try {
						// An unparseable value leaves buId null, so no switch is requested.
						buId = Long.parseLong(request.getParameter(WORKING_BU_ID));
					} 
					catch (Exception ignore) {
					}
				}
				// The cookie is read only while the session has no working ID, for example on a
				// new session restoring the last choice. The loop stops at the first cookie with
				// that name, even when its value is unparseable.
				if (buId == null && session.getAttribute(WORKING_BU_ID) == null && request.getCookies() != null) {
					Cookie[] cookies = request.getCookies();
					for (int i = 0; i < cookies.length; i++) {
						if (WORKING_BU_ID.equals(cookies[i].getName())) {
							try {
								buId = Long.parseLong(cookies[i].getValue());
								break;
							} 
							catch (Exception ignore) {
								break;
							}
						}
					}
				}				
				
				Long workingBuId = _authorizationManager.getWorkingBusinessUnitItem().getBuId();
				
				//
				// Switch a bad BU to the first available BU
				//
				if (isBadBuId(buId, enableWildBu) || isBadBuId(workingBuId, enableWildBu)) {
					if (log.isDebugEnabled()) {
						log.info("Switch from bad buId=" + buId + " workingBuId=" + workingBuId + " enableWildBu=" + enableWildBu + ":" + request.getParameter(ENABLE_WILD_BU) + "/" + session.getAttribute(ENABLE_WILD_BU) );
					}
					List<Long> bus = _authorizationManager.getBusinessUnitIds();
					buId = bus.get(0);
				}
				
				if (log.isDebugEnabled()) {
					log.info("Clean buId=" + buId + " workingBuId=" + workingBuId + " enableWildBu=" + enableWildBu + "=" + request.getParameter(ENABLE_WILD_BU) + "/" + session.getAttribute(ENABLE_WILD_BU) + ":" + method);
				}
				
				// Switch business unit if it differs from the working one
				if (buId != null && workingBuId != null && !buId.equals(workingBuId)) {
					AuthorizedPrincipal p = _authorizationManager.switchBusinessUnit(buId);
					session.setAttribute("PRINCIPAL", p);
					storeBu = true;
				}

				// Store business Units if needed
				if (storeBu) {
					// The list is fetched after any switch, so it reflects the new principal.
					List<BusinessUnitItem> buList = _authorizationManager.getBusinessUnits();
					
					// Translate "WILDCARD"
					if (buList != null) {
						for (BusinessUnitItem bu : buList) {
							// Replaces the wildcard entry's name with the label for the request's
							// locales.
							if (bu.getBuId() == WILD_BU_ID) {
								String newName = resourceBundleUtil.getString("rules.all.business.units.label.txt", req.getLocales());
								bu.setBuName(newName);
								buList.set(buList.indexOf(bu), bu);
								break;
							}
						}
					}

					session.setAttribute(BU_LIST, buList);
					// Reads the working ID back from the manager rather than reusing buId.
					buId = _authorizationManager.getWorkingBusinessUnitItem().getBuId();
					session.setAttribute(WORKING_BU_ID, buId);
					// Example: workingBuId=7; Secure; HttpOnly; SameSite=Strict, with an empty
					// value when the ID is null.
					String cookieStr = String.format("%s=%s; Secure; HttpOnly; SameSite=Strict", WORKING_BU_ID, buId == null? "": buId.toString());
					response.addHeader("SET-COOKIE", cookieStr);
				}
			} 
			catch (AuthorizationException e) {
				throw new ServletException(e);
			}
		}
		// Runs whether or not a session exists.
		chain.doFilter(request, response);
	}
	
	/**
	 * A null ID is never bad, so a missing choice keeps the current unit. Wildcard 0 is bad unless
	 * enabled, and even when enabled it must still appear in the allowed IDs.
	 */
	private boolean isBadBuId(Long buId, String enableWildBu) throws AuthorizationException {
		if (buId == null) {
			return false;
		}
		if (buId.equals(WILD_BU_ID) && !"true".equals(enableWildBu)) {
			return true;
		}
		return !_authorizationManager.getBusinessUnitIds().contains(buId);
	}

	public void destroy() {
		_authorizationManager = null;
		log.debug("Stopping Authorization Filter.");
	}

}
