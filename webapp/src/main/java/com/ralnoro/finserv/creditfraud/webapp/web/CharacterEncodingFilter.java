/*
 * Forces one character encoding on each request and its response before passing them down the
 * chain; Spring's OncePerRequestFilter base keeps it from running more than once per request. Both
 * encodings default to UTF-8 and can be replaced through the setters, for example from bean
 * properties.
 */
package com.ralnoro.finserv.creditfraud.webapp.web;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Servlet filter that enforces request and response character encoding.
 */
public class CharacterEncodingFilter extends OncePerRequestFilter  {
	
	private static final Logger log = LogManager.getLogger(CharacterEncodingFilter.class);
	
	private String						_requestEncoding = "UTF-8";
	private String						_responseEncoding = "UTF-8";
	
	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
			throws ServletException, IOException {
		if (log.isDebugEnabled()) {
	    	log.debug("Setting request encoding: " + _requestEncoding);
	    }
	    // The request encoding only takes effect if it is set before any parameter or body is
	    // read, so this step must come before the chain runs.
	    request.setCharacterEncoding(_requestEncoding);	    
	    
	    if (log.isDebugEnabled()) {
	    	log.debug("Setting response encoding: " + _responseEncoding);
	    }	
	    response.setCharacterEncoding(_responseEncoding);
	    
		filterChain.doFilter(request, response);
	}
	
	/**
	 * Sets both encodings at once. When this is combined with the specific setters, whichever
	 * setter is called last wins.
	 */
	public void setEncoding(String encoding) {
		_responseEncoding = encoding;
		_requestEncoding = encoding;
	}
	
	public void setRequestEncoding(String requestEncoding) {
		_requestEncoding = requestEncoding;
	}
	
	public void setResponseEncoding(String responseEncoding) {
		_responseEncoding = responseEncoding;
	}	

}
