package com.ralnoro.finserv.creditfraud.webapp.web;

import com.ralnoro.finserv.common.util.StringUtil;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Makes the request locale appear as Locale.US to everything downstream, except for paths matched
 * by the configured exclusion expressions.
 */
public class USLocaleFilter implements Filter {
		
	private final static Log log = LogFactory.getLog(USLocaleFilter.class);

	/**
	 * Read once when the filter is created, so later log level changes do not affect these debug
	 * messages.
	 */
	private final boolean _debugOn = log.isDebugEnabled();
	
	private Pattern _resourceExcludeExpression;
	
	private Pattern _sharedResourceExcludeExpression;

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 * Get from the configuration the expressions of the resources
	 * that keep their original locale
	 */
	public void init(FilterConfig fc) throws ServletException{
		String expString = fc.getInitParameter("resourceExcludeExpression");
		
		if(_debugOn)
			log.debug("Initializing with exclusion expression: "+ expString);
		
		// Without this parameter no request is excluded, and the shared expression is never
		// consulted.
		if (!StringUtil.isEmptyIgnoreSpace(expString))
			_resourceExcludeExpression = Pattern.compile(expString);
		
		expString = fc.getInitParameter("sharedResourceExcludeExpression");
		
		if(_debugOn)
			log.debug("Initializing with shared exclusion expression: "+ expString);

		if (!StringUtil.isEmptyIgnoreSpace(expString))
			_sharedResourceExcludeExpression = Pattern.compile(expString);
		
	}
	
	/* (non-Javadoc)
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 * Forces the US locale on every request that is not excluded
	 */
	public void doFilter(ServletRequest req, ServletResponse res,
			FilterChain filter) 
	throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest)req;
		String pathString;
		StringBuffer pathBuffer = new StringBuffer(request.getServletPath());
		if (request.getQueryString()!=null)
				pathBuffer.append("?").append(request.getQueryString());
		// Expressions must match this whole string, e.g. "/page.do?id=3" for servlet path
		// "/page.do" and query "id=3". The context path is not part of it.
		pathString = pathBuffer.toString();
		String referer = request.getHeader("Referer");
		String appContext = request.getContextPath();
		
			// first check to see if this is a resource we need to exclude
			if (isResourceExcluded(appContext, pathString, referer)) {
				if(_debugOn)
					log.debug("Unchanged locale for "+ pathString);
				filter.doFilter(req, res);				
			}
			else {
				
				// else go ahead and forget Locale and move forward
				if(_debugOn)
					log.debug("Changing request locale to "+Locale.US+" for " + pathString );
			
				filter.doFilter(new DefaultLocaleRequestWrapper(request), res);
			}
		
	}
	
	/**
	 * A shared resource is excluded only when the referring page itself matches the main
	 * expression. The same resource can therefore get the US locale or keep its own, depending on
	 * which page loaded it.
	 */
	private boolean isResourceExcluded(String appContext, String resourcePathString, String referer) {
		// if no expression, always include filtering
		if (_resourceExcludeExpression == null)
			return false;
		
		// if self is excluded, always return exclude
		if (_resourceExcludeExpression.matcher(resourcePathString).matches())
			return true;
		
		// if shared is excluded but referred by excluded, return exclude as well
		if (_sharedResourceExcludeExpression != null &&
				_sharedResourceExcludeExpression.matcher(resourcePathString).matches() &&
				_resourceExcludeExpression.matcher(getRefererPath(appContext, referer)).matches())
			return true;

		return false;
	}

	private String getRefererPath(String appContext, String referer) {
		String refererPath = "";
		if(_debugOn)
			log.debug("Referer Header: "+referer);
		
		// Without a Referer header the result is "", and that empty string is then matched against
		// the exclusion expression.
		if (referer!=null) {
			String truncReferer = "";
			if (referer.indexOf("?") > -1) {
				truncReferer = referer.substring(0, referer.indexOf("?"));
			}
			truncReferer = referer.substring(0, referer.lastIndexOf("/"));
			int idx = truncReferer.lastIndexOf(appContext);
			refererPath = referer.substring(idx + appContext.length());
		}
		return refererPath;
	}

	/* (non-Javadoc)
	 * @see javax.servlet.Filter#destroy()
	 */
	public void destroy() {
	}

	/**
	 * Reports Locale.US as the only locale. All other request data comes from the wrapped request.
	 */
	static class DefaultLocaleRequestWrapper
	extends HttpServletRequestWrapper {
		
		private Vector _locales = new Vector(1);
		
		public DefaultLocaleRequestWrapper(HttpServletRequest req) {
			super(req);
			_locales.add(Locale.US);
		}
		
		/* (non-Javadoc)
		 * @see javax.servlet.ServletRequestWrapper#getLocale()
		 */
		public Locale getLocale() {
			return Locale.US;
		}
		
		/* (non-Javadoc)
		 * @see javax.servlet.ServletRequestWrapper#getLocales()
		 */
		public Enumeration getLocales() {
			// Each call returns a fresh enumeration over the same one-element vector.
			return _locales.elements();
		}
		
	}
	
}
