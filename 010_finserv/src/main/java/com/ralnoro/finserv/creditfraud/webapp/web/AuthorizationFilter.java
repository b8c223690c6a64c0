/*
 * For each request that already has a session, picks a target business unit ID from the
 * workingBuId parameter, or from the cookie while the session has no working ID. It checks that ID
 * and the principal's current working unit against the allowed IDs and switches the principal when
 * they differ. The wildcard ID 0 passes only while the enableWildBu flag, taken from the parameter
 * or remembered in the session, is "true". After a switch, or when the session has no unit list
 * yet, the list and working ID are cached in the session and echoed in a cookie. Requests without
 * a session pass straight through.
 */
package com.ralnoro.finserv.creditfraud.webapp.web;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.security.authorization.AuthorizedPrincipal;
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
 * This class keeps the session's working business unit in sync with the
 * request parameter or cookie, switching the principal's business unit when needed.
 */
public class AuthorizationFilter implements Filter {
	public static final String BU_LIST = "buList";
	public static final String WORKING_BU_ID = "workingBuId";
	public static final String ENABLE_WILD_BU = "enableWildBu";
	/**
	 * Wildcard unit; treated as bad unless enableWildBu is "true".
	 */
	public static final Long WILD_BU_ID = 0L;

    /**
     * The AuthorizationManager used to validate principals.
     */    
    private AuthorizationManager _authorizationManager;

   
    protected static final Log log = LogFactory.getLog(AuthorizationFilter.class);

    /* (non-Javadoc)
     * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
     */
    public void init(FilterConfig fc) throws ServletException {
        // get our AuthorizationManager
        _authorizationManager =
            (AuthorizationManager) AppRegistryFactory.getAppRegistry()
                .getBean("authorizationManager");
    }

    /**
     * On each request with a session, resolve the requested working business unit,
     * fall back to the first allowed one if invalid, and store the business units in the session.
     */
    public void doFilter(ServletRequest req, ServletResponse res, 
						 FilterChain chain) throws IOException, ServletException {

    	HttpServletRequest request = (HttpServletRequest)req;
    	HttpServletResponse response = (HttpServletResponse)res;
        // getSession(false) keeps the filter from creating sessions for anonymous requests.
        HttpSession session = request.getSession(false);
        if (session != null) {
        	try {
	        	// True on the first filtered request of a session, when no unit list has been
	        	// cached yet.
	        	boolean storeBu = (session.getAttribute(BU_LIST) == null);
	        	Long buId = null;
	        	String enableWildBu = request.getParameter(ENABLE_WILD_BU);
	        	String method = (String)request.getParameter("method");
	        	// listRuleFolders forces the wildcard off; because "false" is then saved below, it
	        	// also stays off for later requests until a parameter turns it back on.
	        	if(method != null && method.equals("listRuleFolders")) {
	        		enableWildBu = "false";
	        	}
	        	// Only the literal values "true" and "false" update the session; anything else
	        	// falls back to the stored value, which may be null and so disallows the wildcard.
	        	if("true".equals(enableWildBu) || "false".equals(enableWildBu)) {
	        		session.setAttribute(ENABLE_WILD_BU, enableWildBu);
	        	}
	        	else {
	        		enableWildBu = (String)session.getAttribute(ENABLE_WILD_BU);
	        	}
	        	if(request.getParameter(WORKING_BU_ID) != null) {
		        	try {
		        		// A malformed number is ignored and buId stays null.
		        		buId = Long.parseLong(request.getParameter(WORKING_BU_ID));
		        	}
		        	catch(Exception e) {}
	        	}
				// The cookie is read only when there is no parameter and the session has no
				// working ID yet; the first cookie with the name decides, even when it does not
				// parse.
				if(buId == null && session.getAttribute(WORKING_BU_ID) == null) {
					if(request.getCookies() != null) {
						Cookie[] cookies = request.getCookies();
						for(int i=0; i < cookies.length; i++) {
							if(WORKING_BU_ID.equals(cookies[i].getName())) {
				        		try {
				        			buId = Long.parseLong(cookies[i].getValue());
				        		}
				        		catch(Exception e) {}
				        		break;
							}
						}
					}
				}
	        	Long workingBuId = _authorizationManager.getWorkingBusinessUnitItem().getBuId();
	        	// Example: buId 0 with enableWildBu null is bad and is replaced by the first
	        	// allowed ID. A bad current working ID also forces that reset, even when buId was
	        	// null or valid.
	        	if(isBadBuId(buId, enableWildBu) || isBadBuId(workingBuId, enableWildBu)) {
	            	if (log.isDebugEnabled()) {
	            		log.info("Switch from bad buId=" + buId + " workingBuId=" + workingBuId
	            			+ " enableWildBu=" + enableWildBu 
	            			+ ":" + request.getParameter(ENABLE_WILD_BU) + "/" + session.getAttribute(ENABLE_WILD_BU));
	            	}
	        		buId = (Long)_authorizationManager.getBusinessUnitIds().get(0);
	        	}
            	if (log.isDebugEnabled()) {
            		log.info("Clean buId=" + buId + " workingBuId=" + workingBuId 
            			+ " enableWildBu=" + enableWildBu + "=" + request.getParameter(ENABLE_WILD_BU) 
            			+ "/" + session.getAttribute(ENABLE_WILD_BU)
            			+ ":" + method);
            	}
	        	// Switches only when both IDs are known and differ; the new principal replaces the
	        	// session's PRINCIPAL and forces the session cache to refresh.
	        	if(buId != null && workingBuId != null && !buId.equals(workingBuId)) {
	        		AuthorizedPrincipal p = _authorizationManager.switchBusinessUnit(buId);
		            session.setAttribute("PRINCIPAL", p);
	                storeBu = true;
	        	}
	        	if(storeBu) {
	        		List<BusinessUnitItem> buList = _authorizationManager.getBusinessUnits();
	        		session.setAttribute(BU_LIST, buList);
	        		// Reread after any switch so the session and cookie show the unit actually in
	        		// effect; a null ID is written as an empty cookie value.
	        		buId = _authorizationManager.getWorkingBusinessUnitItem().getBuId();
	        		session.setAttribute(WORKING_BU_ID, buId);
	        		response.addCookie(new Cookie(WORKING_BU_ID, buId == null ? "" : buId.toString()));
	        	}
        	}
        	catch(AuthorizationException ae) {
        		// The chain is not continued when authorization fails.
        		throw new ServletException(ae);
        	}
        }
        chain.doFilter(request, response);
    }
    
    /**
     * A null ID is never bad. 0 is bad while the wildcard is off, and even with the wildcard on it
     * must still appear in the allowed IDs.
     */
    private boolean isBadBuId(Long buId, String enableWildBu) throws AuthorizationException {
    	if(buId == null) return false;
    	if(buId.equals(WILD_BU_ID) && !"true".equals(enableWildBu)) return true;
		return !_authorizationManager.getBusinessUnitIds().contains(buId);
    }

    public void destroy() {
        _authorizationManager = null;
        log.debug("Stopping Authorization Filter.");
    }



}
