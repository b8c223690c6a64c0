package com.ralnoro.finserv.creditfraud.webapp.web;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionServlet;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;

/**
 * Requests as the application's pages send them. The CSRF aspect is woven into every Struts and Spring
 * MVC method annotated with CSRFProtect: such a method takes only a POST whose __sfmrt parameter equals
 * the CSRF_TOKEN that login put in the session.
 */
public final class WebTestSupport {

    private WebTestSupport() {
    }

    /**
     * The request of a signed-in user's page: its session holds the CSRF token (the one login issued,
     * else a new one) and the request posts it back in the __sfmrt field, as the pages' forms do. A
     * CSRFProtect method also needs the request to be a POST.
     */
    public static MockHttpServletRequest signedIn(MockHttpServletRequest request) {
        HttpSession session = request.getSession();
        if (session.getAttribute(CSRFProtectionAspect.SESSION_TOKEN) == null) {
            session.setAttribute(CSRFProtectionAspect.SESSION_TOKEN, "token-" + System.nanoTime());
        }
        request.setParameter(CSRFProtectionAspect.CLIENT_TOKEN_NAME, (String) session.getAttribute(CSRFProtectionAspect.SESSION_TOKEN));
        return request;
    }

    /** A page's POST of the form fields (name, value pairs) to a Struts action (path e.g. /alert.do) in the session. */
    public static MockHttpServletRequest signedIn(MockHttpSession session, String path, String... params) {
        MockHttpServletRequest request = new MockHttpServletRequest(session.getServletContext(), "POST", "/fraud" + path);
        request.setContextPath("/fraud");
        request.setServletPath(path);
        request.setSession(session);
        for (int i = 0; i < params.length; i += 2) {
            request.addParameter(params[i], params[i + 1]);
        }
        return signedIn(request);
    }

    /** The Struts front controller (*.do) of web.xml on the servlet context of src/main/webapp. */
    public static ActionServlet struts(ServletContext servletContext) throws Exception {
        MockServletConfig config = new MockServletConfig(servletContext, "action");
        config.addInitParameter("config", "/WEB-INF/struts-config.xml,/WEB-INF/struts-config-rules.xml,/WEB-INF/struts-config-fcm.xml");
        ActionServlet servlet = new ActionServlet();
        servlet.init(config);
        return servlet;
    }
}
