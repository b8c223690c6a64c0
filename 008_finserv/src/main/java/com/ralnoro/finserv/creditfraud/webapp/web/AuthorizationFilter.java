/*
 * For each request that already has a session, this filter decides which business unit the user
 * works in. When that unit differs from the authorization manager's current one, it switches to
 * it. It keeps the session's unit list, working unit id, wild-unit flag and a workingBuId cookie
 * in step. The candidate id comes from the workingBuId parameter, or from the cookie when the
 * session holds no working id yet. Ids outside the user's units, or the wild id 0 without
 * enableWildBu=true, fall back to the first authorized unit. Requests without a session pass
 * through unchanged.
 */
package com.ralnoro.finserv.creditfraud.webapp.web;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.security.authorization.AuthorizedPrincipal;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManager;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;

import java.io.IOException;
import java.util.Iterator;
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
 * Custom <code>AuthorizationFilter</code> that populates enable wild and working BU.
 * 
 * @see     javax.servlet.Filter
 */
public class AuthorizationFilter implements Filter 
{
	public static final String BU_LIST = "buList";
	public static final String WORKING_BU_ID = "workingBuId";
	public static final String ENABLE_WILD_BU = "enableWildBu";
	/**
	 * Id 0 stands for all business units; isBadBuId accepts it only when enableWildBu is "true".
	 */
	public static final Long WILD_BU_ID = 0L;
	
	private AuthorizationManager _authorizationManager;	
	protected static final Log log = LogFactory.getLog(AuthorizationFilter.class);
	
	/* (non-Javadoc)
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 */
	public void init(FilterConfig fc) throws ServletException 
	{
		// The manager is fetched once and shared by every request this filter handles.
		_authorizationManager = (AuthorizationManager)AppRegistryFactory.getAppRegistry()
														.getBean("authorizationManager");        
	}

	/* (non-Javadoc)
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException 
	{
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res; 
		
		// getSession(false) means this filter never creates a session; without one, all the
		// business-unit handling is skipped.
		HttpSession session = request.getSession(false);
        if( session != null ) 
        {
        	try 
        	{
           		// storeBu is true on a session's first pass, before any list exists. Then the
           		// list, the working id and the cookie are written; after that they are rewritten
           		// only after a switch.
           		boolean storeBu = (session.getAttribute(BU_LIST) == null);
           		Long buId = null;
           		String enableWildBu = request.getParameter(ENABLE_WILD_BU);
           		String method = request.getParameter("method");
           		
           		// The listRuleFolders call always turns the wild unit off, and the "false" is also
           		// stored in the session below.
           		if (method != null && method.equals("listRuleFolders")) {
           			enableWildBu = "false";
           		}
           		
 				// Only the literal "true" or "false" overwrites the session value. Anything else
 				// falls back to the last stored value, which is null if none was ever stored.
 				if (("true".equals(enableWildBu)) || ("false".equals(enableWildBu))) {
					session.setAttribute(ENABLE_WILD_BU, enableWildBu);
				} else {
					enableWildBu = (String) session.getAttribute(ENABLE_WILD_BU);
				}
			
	       		if (request.getParameter(WORKING_BU_ID) != null) {
					try {	
						// An unparsable parameter is ignored, leaving buId null.
						buId = Long.parseLong(request.getParameter(WORKING_BU_ID));
					} catch (Exception e) {
					}
				}
			
	    		// The first cookie named workingBuId is used. A value that does not parse stops
	    		// the search and leaves buId null.
	    		if (buId == null && session.getAttribute(WORKING_BU_ID) == null && request.getCookies() != null) {
	    			Cookie[] cookies = request.getCookies();
	    			for (int i=0; i<cookies.length; i++) {
	    				if (WORKING_BU_ID.equals(cookies[i].getName())) {
	    					try {
	    						buId = Long.parseLong(cookies[i].getValue());
	    						break;
	    					} catch (Exception e) {
	    						break;
	    					}
	    				}
	    			}
	    		}
	    		
	    		Long buId2 = _authorizationManager.getWorkingBusinessUnitItem().getBuId();
	    		// If either id is bad, the first authorized id replaces it. For example: buId
	    		// null, current unit 0, wild flag null gives isBadBuId(0, null) = true; buId
	    		// becomes the first id, say 5, and the switch below follows. An empty id list
	    		// makes get(0) throw.
	    		if (isBadBuId(buId, enableWildBu) || isBadBuId(buId2, enableWildBu)) {
					if (log.isDebugEnabled()) {
						log.info("Switch from bad buId="+buId+" workingBuId="+buId2+" enableWildBu="+enableWildBu+":"+request.getParameter(ENABLE_WILD_BU)+"/"+session.getAttribute(ENABLE_WILD_BU));
					}
					buId = (Long) _authorizationManager.getBusinessUnitIds().get(0);
				} 
				
				if (log.isDebugEnabled()) {
					log.info("Clean buId="+buId+" workingBuId="+buId2+" enableWildBu="+enableWildBu+"="+request.getParameter(ENABLE_WILD_BU)+"/"+session.getAttribute(ENABLE_WILD_BU)+":"+method);
				}
				// A switch happens only when both ids are known and differ. The new principal
				// replaces "PRINCIPAL" in the session and forces the list and cookie to be stored
				// again.
				if (buId != null && buId2 != null && !buId.equals(buId2)) {
					AuthorizedPrincipal p =  _authorizationManager.switchBusinessUnit(buId);
	   				session.setAttribute("PRINCIPAL", p);	    				
					storeBu = true;
				}
				
				if( storeBu ) {
					List<BusinessUnitItem> buList = _authorizationManager.getBusinessUnits();
					//Replace the "All business units" caption with localized caption
					if(buList != null) {
						Iterator buIterator = buList.iterator();
						BusinessUnitItem bu;
						while (buIterator.hasNext()) {
							bu = (BusinessUnitItem)buIterator.next();
							// Only the wild-unit entry gets its caption replaced by the localized
							// text for the request's locales; the loop stops at the first match.
							if(bu.getBuId() == WILD_BU_ID) {
								String newName = ResourceBundleUtil.getString("rules.all.business.units.label.txt", req.getLocales());
								bu.setBuName(newName);
								buList.set(buList.indexOf(bu), bu);
								break;
							}
						}
					}
	     			session.setAttribute(BU_LIST, buList);
	     			// Store working business unit id.
	     			buId = _authorizationManager.getWorkingBusinessUnitItem().getBuId();
	     			session.setAttribute(WORKING_BU_ID, buId);
	     			Cookie cookie = new Cookie(WORKING_BU_ID, buId == null ? "" : buId.toString());
	     			response.addCookie(cookie);
	     		}
      		}
      		catch(AuthorizationException e) 
      		{
				throw new ServletException(e);
			}
        }
        // The chain always continues, whether or not a session exists.
        chain.doFilter(request, response);
	}

	/**
	 * A null id is never bad, 0 is bad unless the wild unit is enabled, and any other id is bad
	 * when it is not among the user's business unit ids.
	 */
	private boolean isBadBuId(Long buId, String enableWildBu)
			throws AuthorizationException {

		if (buId == null) {
			return false;
		}
		if (buId.equals(WILD_BU_ID) && !"true".equals(enableWildBu)) {
			return true;
		}
		return !_authorizationManager.getBusinessUnitIds().contains(buId);
	}

	/* (non-Javadoc)
	 * @see javax.servlet.Filter#destroy()
	 */
	public void destroy() 
	{
		_authorizationManager = null;
		log.debug("Stopping Authorization Filter.");
	}
		
}
