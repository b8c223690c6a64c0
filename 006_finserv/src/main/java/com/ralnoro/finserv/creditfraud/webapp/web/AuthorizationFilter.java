package com.ralnoro.finserv.creditfraud.webapp.web;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.security.authorization.AuthorizedPrincipal;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManager;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;

import java.io.IOException;
import java.util.List;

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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * AuthorizationFilter is a ServletFilter class used to populate the list of business units required as part of the authorization process.
 *
 */
public class AuthorizationFilter implements Filter{
	
	public static final String BU_LIST = "buList";
	public static final String WORKING_BU_ID = "workingBuId";
	public static final String ENABLE_WILD_BU = "enableWildBu";
	/**
	 * Business units with this ID get the localized "all business units" label in the session
	 * list.
	 */
	public static final Long WILD_BU_ID = 0L;
	
	private AuthorizationManager _authorizationManager;
	
	private ResourceBundleUtil resourceBundleUtil;
	
	protected static final Log log = LogFactory.getLog(AuthorizationFilter.class);

	public AuthorizationFilter()
	{
		super();
		resourceBundleUtil = AppRegistryFactory.getAppRegistry().getResourceBundleUtil();
	}
	
	public void init(FilterConfig filterConfig)
			throws ServletException {
			_authorizationManager = (AuthorizationManager) AppRegistryFactory.getAppRegistry().getBean("authorizationManager");
	}

	public void doFilter(ServletRequest req, ServletResponse res,
			FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res;
		// No session is created here; requests without one skip all BU handling and go straight
		// down the chain.
		HttpSession session = request.getSession(false);
		
		if(session != null){
			try{
				// The BU list is stored when the session has none yet, or after a switch below.
				boolean storeBu = (session.getAttribute(BU_LIST) == null);
				
				
				/* 
				 * A request param "enableWildBu" of "true" or "false" is stored in the session.
				 * Any other value is replaced by the value stored in the session.
				 */
				Long buId = null;
				String enableWildBu = request.getParameter(ENABLE_WILD_BU);
				
				String method = request.getParameter("method");
				// listRuleFolders always disables the wildcard, and since "false" is then stored
				// in the session, later requests without the parameter inherit it.
				if (method != null && method.equals("listRuleFolders")) {
					enableWildBu = "false";
				}
				if ("true".equals(enableWildBu) || "false".equals(enableWildBu)) {
					session.setAttribute(ENABLE_WILD_BU, enableWildBu);
				} else {
					enableWildBu = (String) session.getAttribute(ENABLE_WILD_BU);
				}

				// An unparsable workingBuId parameter is ignored, leaving buId null.
				if(request.getParameter(WORKING_BU_ID) != null){
					try{ 
						buId = Long.parseLong(request.getParameter(WORKING_BU_ID));  
					}catch(Exception e){
						// buId not a long
					} 
				}
				
				// The cookie is read only when neither the request nor the session supplies a
				// working BU; only the first matching cookie counts.
				if(buId == null && session.getAttribute(WORKING_BU_ID) == null && request.getCookies() != null) {
					//use the cookie
					Cookie cookies[] = request.getCookies();
					for(int i = 0; i < cookies.length; i++) { 
						if(WORKING_BU_ID.equals(cookies[i].getName())) {
							try {
								buId = Long.parseLong(cookies[i].getValue());
							} catch (Exception e) {}
							break;
						}
					}
				}
				
				// Validate buId and workingBuId.
				Long workingBuId = _authorizationManager.getWorkingBusinessUnitItem().getBuId();
				// A null ID is never bad. A bad requested or current ID is replaced by the first
				// authorized business unit ID.
				if (isBadBuId(buId, enableWildBu) || isBadBuId(workingBuId, enableWildBu)) {
					if (log.isDebugEnabled()) {
						log.info("Switch from bad buId=" + buId
						 + " workingBuId=" + workingBuId
						 + " enableWildBu=" + enableWildBu
						 + ":" + request.getParameter(ENABLE_WILD_BU)
						 + "/" + session.getAttribute(ENABLE_WILD_BU)
						 );
					}
					// WARNING: Returning the cached bus list index 0 should match what returned by getWorkingBusiness(null or 0).
					// If these two methods return different buId, the BU used by the Working BU combo box mismatches the one used
					// by rule studio APIs.
					buId = (Long) _authorizationManager.getBusinessUnitIds().get(0);
				}
				
				if (log.isDebugEnabled()) {
					log.info("Clean buId=" + buId
							 + " workingBuId=" + workingBuId
							 + " enableWildBu=" + enableWildBu
							 + "=" + request.getParameter(ENABLE_WILD_BU)
							 + "/" + session.getAttribute(ENABLE_WILD_BU)
							 + ":" + method
							 );
				}
				
				// A switch happens only when both IDs are known and differ; the new principal is
				// stored and the BU list refreshed.
				if(buId != null &&  workingBuId != null && !buId.equals(workingBuId) ){
					AuthorizedPrincipal principal = _authorizationManager.switchBusinessUnit(buId);
					session.setAttribute("PRINCIPAL", principal);
					storeBu = true;
				}

				if(storeBu){
					List<BusinessUnitItem> buList = _authorizationManager.getBusinessUnits();
					if (buList != null) {
						for (BusinessUnitItem bu : buList) {
							if (WILD_BU_ID.equals(bu.getBuId())) {
								// The wildcard label is resolved with the request's locales, so
								// the session list carries the user's language.
								String newName = resourceBundleUtil.getString("rules.all.business.units.label.txt", req.getLocales());
								// Set the name on session level
								bu.setBuName(newName);
								buList.set(buList.indexOf(bu), bu);
								break;
							}
						}
					}
					session.setAttribute(BU_LIST, buList);
					// The working BU is re-read from the manager so that the session attribute and
					// cookie match what it actually holds.
					buId = _authorizationManager.getWorkingBusinessUnitItem().getBuId();
					session.setAttribute(WORKING_BU_ID, buId);
					// Also set the cookie so it will persist if they close the browser and come back
					Cookie cookie = new Cookie(WORKING_BU_ID, (buId == null) ? "" : buId.toString());
					response.addCookie(cookie);
				}
				
			}catch(AuthorizationException ae){
				// Authorization failures are rethrown as ServletException, and the chain is not
				// continued.
				throw new ServletException(ae);
			}
		}

		chain.doFilter(request, response);
	}

	/**
	 * Rules: null is never bad; ID 0 is bad unless enableWildBu is exactly "true"; any other ID
	 * must be in the user's authorized list. For example, buId 0 with enableWildBu null is bad.
	 */
	private boolean isBadBuId(Long buId, String enableWildBu) throws AuthorizationException { 
		if (buId == null) {
			return false;
		}
		
		if (buId.equals(WILD_BU_ID) && !"true".equals(enableWildBu)) {
			// WILD_BU_ID is only allowed when enableWildBu is "true"
			return true;
		}
		
		// buId not authorized if not part of my BU list
		return !_authorizationManager.getBusinessUnitIds().contains(buId);
	}
	
	
	/**
	* When Filter change its scope to singleton, make sure clean resources like caches!
	*/
	public void destroy() {
		_authorizationManager = null;
		log.debug("Stopping Authorization Filter.");		
		}

}
