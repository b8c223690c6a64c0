/*
 * When the init parameter enable is exactly "yes", prints a dump of each request to standard
 * output, runs the rest of the chain, and then prints whether a session exists afterwards.
 * Otherwise it adds nothing. init reads the three flags once, and doFilter reads them on every
 * request. Two sections are optional: request parameters, and the session attributes printed both
 * before and after the chain. For the session attributes, exposeSession measures each value by
 * serializing it into one shared in-memory stream and reading how much that stream grew.
 */
package com.ralnoro.finserv.creditfraud.webapp.web;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.util.Enumeration;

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

public class DebugFilter implements Filter
{
    /** Commons Logging instance. */
    protected static final Log log = LogFactory.getLog(DebugFilter.class);

    /**
     * _enable gates all output. init sets the other two flags only inside its enable branch, so
     * they have no effect unless _enable is also true.
     */
    boolean _enable = false;
    boolean _sessionDetails = false;
    boolean _parameters = false;

    /* (non-Javadoc)
     * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
     */
    public void init(final FilterConfig fc) throws ServletException
    {
        // A missing parameter (null), "Yes" or "true" all leave the filter off, since only an
        // exact match of "yes" turns it on.
        String enable = fc.getInitParameter("enable");
        if ("yes".equals(enable)) {
            // Enabled
            _enable = true;

            // Session details
            String s = fc.getInitParameter("sessionDetails");
            if ("yes".equals(s)) { _sessionDetails = true; };

            // Request parameters
            String p = fc.getInitParameter("requestParameters");
            if ("yes".equals(p)) { _parameters = true; };
        }
    }

    /* (non-Javadoc)
     * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
     */
    public void doFilter(final ServletRequest req, final ServletResponse res,
                         final FilterChain chain)
                  throws IOException, ServletException
    {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        
        // When disabled, the request passes straight through with no output and no session lookup.
        if (!_enable) {
            // Process the filter chain
            chain.doFilter(request, response);
            
        } else {
            // Output request information
            System.out.println("=======================================================================================================================");
            System.out.println("Begin request");
            System.out.println("_____________");
            System.out.println();
            printit("Request:", request.getRequestURL().toString());
            printit("Request Query String:", request.getQueryString());
            // getLocalHost can throw UnknownHostException, which is an IOException, so it would
            // leave doFilter before the chain runs.
            printit("Host:", InetAddress.getLocalHost().getHostName());
            printit("Requested Session ID:", request.getRequestedSessionId());
            System.out.println("Is Requested Session ID From Cookie: " + request.isRequestedSessionIdFromCookie());
            System.out.println("Is Requested Session ID From URL: " + request.isRequestedSessionIdFromURL());
            System.out.println("Is Requested Session ID Valid:" + request.isRequestedSessionIdValid());
            printit("Auth Type:", request.getAuthType());
            printit("Character Encoding:", request.getCharacterEncoding());
            // The servlet API returns -1 here when the length is unknown, and the int overload
            // prints that -1 as it is.
            printit("Content Length:", request.getContentLength());
            printit("Content Type:", request.getContentType());
            printit("Context Path:", request.getContextPath());
            printit("Method:", request.getMethod());
            printit("Path Info:", request.getPathInfo());
            printit("Path Translated:", request.getPathTranslated());
            printit("Protocol:", request.getProtocol());
            printit("Remote Addr:", request.getRemoteAddr());
            printit("Remote Host:", request.getRemoteHost());
            printit("Scheme:", request.getScheme());
            printit("Server Name:", request.getServerName());
            printit("Server Port:", request.getServerPort());
            printit("Servlet Path:", request.getServletPath());
            System.out.println();
            if (request.getLocale() != null) {
                printit("Locale:", request.getLocale().toString());
            } else {
                System.out.println("No Locale Object.");
            }
            System.out.println();
            printit("Remote User:", request.getRemoteUser());
            if (request.getUserPrincipal() != null) {
                printit("User Principal:", request.getUserPrincipal().getName());
            } else {
                System.out.println("No Principal Object.");
            }
            System.out.println();
            System.out.println("                Request Headers: ");
            System.out.println("                ________________");
            System.out.println();
            // getHeader returns only the first value, so a header sent several times shows one
            // value.
            Enumeration e = request.getHeaderNames();
            while (e.hasMoreElements()) {
                String headerName = (String) e.nextElement();
                System.out.println("                                " + headerName + "=" + request.getHeader(headerName));
            }
            System.out.println();
            System.out.println("                Cookies: ");
            System.out.println("                ________");
            System.out.println();
            // getCookies returns null, not an empty array, when the request carries no cookies.
            Cookie[] cookies = request.getCookies();
            if (cookies != null) {
                for (int i = 0; i < cookies.length; i++) {
                    System.out.println("                             "
                            + cookies[i].getName() + "="
                            + cookies[i].getValue());
                }
            }
            if (_parameters) {
                System.out.println();
                System.out.println("                Request Parameters: ");
                System.out.println("                ___________________");
                System.out.println();
                // Reading parameters makes the container parse a form-encoded body at this point,
                // before the chain runs. getParameter shows only the first value of a parameter
                // that has several.
                Enumeration e1 = request.getParameterNames();
                while (e1.hasMoreElements()) {
                    String paramName = (String) e1.nextElement();
                    System.out.println("                                " + paramName + "=" + request.getParameter(paramName));
                }
            }
            // Passing false means this filter never creates a session itself. Comparing this check
            // with the one after the chain shows whether downstream code created or ended a
            // session.
            HttpSession session = request.getSession(false);
            if (session == null) {
                System.out.println();
                System.out.println("~~~~~~~~~ No session exists before request processed");
            } else {
                System.out.println();
                System.out.println("~~~~~~~~~ A session exists before request processed");
                if (_sessionDetails) {
                    System.out.println("                Session: Before Request: ");
                    System.out.println("                ________________________");
                    System.out.println();
                    exposeSession(session);
                    System.out.println("__________________________________________________________________________________________");
                }
            }

            // Process the filter chain
            chain.doFilter(request, response);
            
            // The session is looked up again because the chain may have created or invalidated it.
            // If the chain throws, neither this section nor the end banner is printed, since there
            // is no finally block.
            session = request.getSession(false);
            if (session == null) {
                System.out.println();
                System.out.println("~~~~~~~~~ No session exists after request processed");
                System.out.println();
            } else {
                System.out.println();
                System.out.println("~~~~~~~~~ A session exists after request processed");
                if (_sessionDetails) {
                    System.out.println("                Session: After Request: ");
                    System.out.println("                _______________________");
                    System.out.println();
                    exposeSession(session);
                    System.out.println("__________________________________________________________________________________________");
                }
            }
            System.out.println("End Request");
            System.out.println("=======================================================================================================================");
            
        }
    }

    /**
     * A null value prints the label alone instead of the word null.
     */
    private void printit(String name, String value)
    {
        if (value != null) {
            System.out.println(name + value);
        } else {
            System.out.println(name);
        }
    }

    /**
     * Used for the content length and server port, which the API returns as int.
     */
    private void printit(String name, int value)
    {
        System.out.println(name + value);
    }

    /**
     * Strings, the boxed number types and Boolean print inline as name=value. Any other value
     * prints its toString on the next line. size is the serialized byte count passed in by
     * exposeSession, and is 0 for a value that is not Serializable.
     */
    private void printSessionObj(String name, Object value, int size)
    {
        if (value instanceof String
         || value instanceof BigDecimal
         || value instanceof BigInteger
         || value instanceof Boolean
         || value instanceof Byte
         || value instanceof Double
         || value instanceof Float
         || value instanceof Integer
         || value instanceof Long
         || value instanceof Short)
        {
            System.out.println(("                                ~~~~~~~~~ " + name + "=" + value + " ~~~~~~~~~ "));
        } else {
            System.out.println(("                                ~~~~~~~~~ " + name + " ~~~~~~~~~ "));
            System.out.print(("                                            "));
            // Every newline in a multi-line toString is followed by the same indent, so
            // continuation lines stay aligned under the first.
            String strVal = value.toString().replaceAll("\n", "\n                                            ");
            System.out.println(strVal);
        }
        System.out.println(("                                ~~~~~~~~~ Size:  " + size + " ~~~~~~~~~ "));
    }

    /**
     * All attributes share one ObjectOutputStream, so each attribute's size is the growth of baos
     * during its write. For example, if baos holds 120 bytes and writing a value brings it to 175,
     * that attribute is reported as 55. The stream writes an object already written earlier as a
     * short back-reference, so a shared object counts fully only the first time, and the reported
     * sizes depend on attribute order.
     */
    private void exposeSession(HttpSession session)
    {
        int size = 0;
        if (session != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos;
            try {
                oos = new ObjectOutputStream(baos);
            } catch (IOException ex) {
                // If the stream cannot be opened, the method returns without printing a total.
                ex.printStackTrace();
                return;
            }
            Enumeration e = session.getAttributeNames();
            while (e.hasMoreElements()) {
                String name = (String) e.nextElement();
                Object value = session.getAttribute(name);
                try {
                    int objectSize = 0;
                    // A value that is not Serializable is listed with size 0. A Serializable value
                    // whose fields cannot be serialized throws, goes to the catch below, and is
                    // not listed at all.
                    if (value instanceof Serializable) {
                        int prevByteArraySize = baos.size();
                        oos.writeObject(value);
                        oos.flush();
                        objectSize = baos.size() - prevByteArraySize;
                    }
                    printSessionObj(name, value, objectSize);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // The total is every byte written to baos. That includes the stream header written by
            // the ObjectOutputStream constructor and any bytes from writes that failed partway.
            size = baos.size();
            try {
                // Errors on close are ignored because both streams write only to memory and the
                // total has already been taken.
                oos.close();
                baos.close();
            } catch (IOException e1) {}
        }
        System.out.println(("Total Session Size:  " + size));
    }

    public void destroy()
    {
    }

}
