package com.ralnoro.finserv.creditfraud.webapp.web;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * An application specific <code>Character Encoding</code> filter that
 * sets the request/response character encoding.
 */
public class CharacterEncodingFilter extends OncePerRequestFilter
{

    /** The Commons Logging instance. */
    private static final Log log = LogFactory.getLog(CharacterEncodingFilter.class);

    /** The request character encoding. */
    private String _requestEncoding = "UTF-8";

    /** The response character encoding. */
    private String _responseEncoding = "UTF-8";

    /**
     * @see org.springframework.web.filter.OncePerRequestFilter#doFilterInternal(javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse, javax.servlet.FilterChain)
     */
    @Override
    protected void doFilterInternal(final HttpServletRequest request,
                                    final HttpServletResponse response,
                                    final FilterChain filterChain)
                             throws ServletException, IOException
    {
        // Set the character encoding on the request
        if (log.isDebugEnabled())
        {
            log.debug("Setting request encoding: " + _requestEncoding);
        }
        // This must run before anything reads parameters or the body, or the container has already
        // decoded them with another encoding. OncePerRequestFilter keeps forwards and includes
        // from running it again.
        request.setCharacterEncoding(_requestEncoding);

        // Set the character encoding on the response
        if (log.isDebugEnabled())
        {
            log.debug("Setting response encoding: " + _responseEncoding);
        }
        // This only takes effect if it runs before the response writer is obtained or the response
        // is committed.
        response.setCharacterEncoding(_responseEncoding);

        // Process the chain
        filterChain.doFilter(request, response);
    }

    /**
     * Sets the character encoding used by both requests and responses.
     * 
     * @param encoding to use
     */
    public void setEncoding(final String encoding)
    {
        // This overwrites both values, so the result depends on property order. A later
        // setRequestEncoding or setResponseEncoding call replaces one side again.
        _responseEncoding = encoding;
        _requestEncoding = encoding;
    }

    /**
     * Sets the character encoding used by requests.
     * 
     * @param requestEncoding to use
     */
    public void setRequestEncoding(final String requestEncoding)
    {
        _requestEncoding = requestEncoding;
    }

    /**
     * Sets the character encoding used by responses.
     * 
     * @param responseEncoding to use
     */
    public void setResponseEncoding(final String responseEncoding)
    {
        _responseEncoding = responseEncoding;
    }
}
