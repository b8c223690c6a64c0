/*
 * Drives the web application's start-up listener and its authentication filter through Spring's
 * mock servlet objects, checking login, logout, session renewal, HTTP Basic sign-in, working
 * business unit choice and refusal of mutating requests without the session token. A one-time
 * setup sets two system properties, builds a mock servlet context over the webapp directory, runs
 * the context listener and initialises a single DualAuthenticationFilter. Every test then shares
 * that context and filter. Tests build requests with the request helper so all paths share one
 * context path, and most first post to the login action and reuse the session it leaves on the
 * request.
 */
package com.ralnoro.finserv.creditfraud.webapp.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Base64;

import javax.servlet.ServletContextEvent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authentication.http.AuthenticationHttpCleanupFilter;
import com.ralnoro.finserv.common.security.authentication.http.CommonLogonFilter;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;
import com.ralnoro.finserv.common.security.authorization.UserContextHolder;

/**
 * Start-up of the web application and login, through the application's own listener and
 * filters on the MariaDB database (127.0.0.1:3306, root): the servlet context is filled, a user logs
 * in with the internal authentication service, a wrong password is refused, HTTP Basic goes through
 * the sign-in service, a mutating request (REST, Struts action) without the CSRF token is refused, and
 * the user logs out. Login gives the session a new id; a failed request leaves no user on the thread.
 */
public class StartupAndLoginTest {

    /**
     * Form logins post this value as the admin password; the Basic test puts its own credentials
     * straight into the header instead.
     */
    private static final String PASSWORD = "PASSWORD_PLACEHOLDER";

    /**
     * Static, so it is filled once by the listener in the setup and then shared: every request,
     * session and filter config in the tests is built on it.
     */
    private static MockServletContext servletContext;
    /**
     * One instance serves every test, so its init runs only once and any state it keeps carries
     * from one test to the next.
     */
    private static DualAuthenticationFilter authenticationFilter;

    /**
     * Runs once before any test, in a fixed order: system properties first, so they are set before
     * the listener and filter start; then the context and listener; and the filter last, on the
     * context the listener has already filled.
     */
    @BeforeClass
    public static void startApplication() throws Exception {
        System.setProperty("java.security.auth.login.config", "src/main/resources/jaas.config");
        System.setProperty("signin.logins.file", "src/main/resources/logins.properties");
        // The resource base is resolved through the file system loader, so it is relative to the
        // working directory the tests run in.
        servletContext = new MockServletContext("src/main/webapp", new org.springframework.core.io.FileSystemResourceLoader());
        new AppInitContextListener().contextInitialized(new ServletContextEvent(servletContext));

        MockFilterConfig config = new MockFilterConfig(servletContext, "authenticationFilter");
        config.addInitParameter("basicAuthenticationService", "basicAuthenticationService");
        // Whitelist entries are separated by a space; the login tests post to the second path
        // while they have no signed-in session.
        config.addInitParameter("whitelist", "/login.action /commonAuthentication.action");
        authenticationFilter = new DualAuthenticationFilter();
        authenticationFilter.init(config);
    }

    /**
     * URI, context path and servlet path are kept consistent; for example, "/rest/rules" gives URI
     * "/fraud/rest/rules", context "/fraud" and servlet path "/rest/rules".
     */
    private static MockHttpServletRequest request(String method, String path) {
        MockHttpServletRequest request = new MockHttpServletRequest(servletContext, method, "/fraud" + path);
        request.setContextPath("/fraud");
        request.setServletPath(path);
        return request;
    }

    @Test
    public void startFillsServletContext() {
        // Reads attributes the listener left on the context; no filter takes part in this test.
        assertEquals("Fraud Management", servletContext.getAttribute("productName"));
        assertEquals("1.0-SNAPSHOT", servletContext.getAttribute("applicationBuildID"));
    }

    @Test
    public void userLogsInAndOut() throws Exception {
        MockHttpServletRequest login = request("POST", "/commonAuthentication.action");
        login.addParameter("username", "admin");
        login.addParameter("password", PASSWORD);
        MockHttpServletResponse response = new MockHttpServletResponse();
        MockFilterChain chain = new MockFilterChain();
        authenticationFilter.doFilter(login, response, chain);

        // MockFilterChain keeps the request only when it is invoked, so a non-null value shows the
        // filter passed the request on rather than stopping it.
        assertNotNull("the request goes on to the start page", chain.getRequest());
        // Passing false returns the session that login made, without creating a fresh one.
        MockHttpSession session = (MockHttpSession) login.getSession(false);
        assertEquals("admin", session.getAttribute("username"));
        assertNotNull(session.getAttribute("PRINCIPAL"));
        assertNotNull("a CSRF token is kept for the session", session.getAttribute(CSRFProtectionAspect.SESSION_TOKEN));

        MockHttpServletRequest logout = request("GET", "/logout.action");
        logout.setSession(session);
        // Logout goes through the cleanup filter rather than the authentication filter; it is
        // configured here with local authentication on and is expected to forward to the
        // logged-out page and invalidate the session.
        MockFilterConfig config = new MockFilterConfig(servletContext, "authenticationCleanupFilter");
        config.addInitParameter("localAuthentication", "true");
        AuthenticationHttpCleanupFilter cleanup = new AuthenticationHttpCleanupFilter();
        cleanup.init(config);
        MockHttpServletResponse logoutResponse = new MockHttpServletResponse();
        cleanup.doFilter(logout, logoutResponse, new MockFilterChain());
        assertEquals("/loggedOut.jsp", logoutResponse.getForwardedUrl());
        assertTrue(session.isInvalid());
    }

    @Test
    public void loginGivesTheSessionANewId() throws Exception {
        // The session exists before login, with an id known in advance, so the test can tell
        // whether login replaced it.
        MockHttpSession session = new MockHttpSession(servletContext);
        String before = session.getId();
        MockHttpServletRequest login = request("POST", "/commonAuthentication.action");
        login.setSession(session);
        login.addParameter("username", "admin");
        login.addParameter("password", PASSWORD);
        authenticationFilter.doFilter(login, new MockHttpServletResponse(), new MockFilterChain());

        assertEquals("admin", login.getSession(false).getAttribute("username"));
        // The session read after login is compared with the id captured before it, so keeping the
        // old id fails the test.
        assertNotEquals("the signed-in session does not keep the id it had before login", before, login.getSession(false).getId());
    }

    @Test
    public void failedRequestLeavesNoUserOnTheThread() throws Exception {
        MockHttpServletRequest login = request("POST", "/commonAuthentication.action");
        login.addParameter("username", "admin");
        login.addParameter("password", PASSWORD);
        authenticationFilter.doFilter(login, new MockHttpServletResponse(), new MockFilterChain());

        // This request reuses the signed-in session. MockFilterChain runs CommonLogonFilter first
        // and then the servlet, which always throws, so the failure happens while a user is bound
        // to the thread.
        MockHttpServletRequest page = request("GET", "/index.jsp");
        page.setSession(login.getSession(false));
        CommonLogonFilter logon = new CommonLogonFilter();
        logon.setUserSessionFactory(new com.ralnoro.svcs.authentication.helper.UserSessionFactory());
        System.setProperty("platform.local.user", "admin");
        try {
            authenticationFilter.doFilter(page, new MockHttpServletResponse(), new MockFilterChain(new javax.servlet.http.HttpServlet() {
                @Override
                protected void service(javax.servlet.http.HttpServletRequest req, javax.servlet.http.HttpServletResponse res) {
                    throw new IllegalStateException("page failed");
                }
            }, logon));
            // Reached only if something in the filters catches the servlet's exception instead of
            // letting it propagate.
            fail("the page's failure reaches the container");
        } catch (IllegalStateException expected) {
        }
        // After the failure, reading the user context must throw AuthorizationException; a
        // returned context means the user stayed on the thread.
        try {
            UserContextHolder.getUserContext();
            fail("the platform user context stays on the thread");
        } catch (AuthorizationException expected) {
        }
        try {
            ((AuthorizationManager) AppRegistryFactory.getAppRegistry().getBean("authorizationManager")).getUsername();
            fail("the signed-in user stays bound to the thread");
        } catch (AuthorizationException expected) {
        }
    }

    @Test
    public void workingBusinessUnitIsOneOfTheUsersUnits() throws Exception {
        MockHttpServletRequest login = request("POST", "/commonAuthentication.action");
        login.addParameter("username", "admin");
        login.addParameter("password", PASSWORD);
        authenticationFilter.doFilter(login, new MockHttpServletResponse(), new MockFilterChain());
        MockHttpSession session = (MockHttpSession) login.getSession(false);

        // The authorization filter sits behind the authentication filter in the chain, ending in
        // an empty servlet, so only the filters act on the request.
        AuthorizationFilter authorization = new AuthorizationFilter();
        authorization.init(new MockFilterConfig(servletContext, "authorizationFilter"));

        MockHttpServletRequest page = request("GET", "/index.jsp");
        page.setSession(session);
        // A value of -1 is taken and stored in the session as a Long; the test does not depend on
        // what that unit is.
        page.addParameter("workingBuId", "-1");
        authenticationFilter.doFilter(page, new MockHttpServletResponse(),
                new MockFilterChain(new javax.servlet.http.HttpServlet() { }, authorization));
        assertEquals(Long.valueOf(-1), session.getAttribute("workingBuId"));

        MockHttpServletRequest foreign = request("GET", "/index.jsp");
        foreign.setSession(session);
        // A unit id the admin is not expected to hold; the test only checks that it was not
        // stored, not which value remains in the session.
        foreign.addParameter("workingBuId", "987654321");
        authenticationFilter.doFilter(foreign, new MockHttpServletResponse(),
                new MockFilterChain(new javax.servlet.http.HttpServlet() { }, authorization));
        assertTrue("a unit the user does not hold is not taken",
                !Long.valueOf(987654321L).equals(session.getAttribute("workingBuId")));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        MockHttpServletRequest login = request("POST", "/commonAuthentication.action");
        login.addParameter("username", "admin");
        login.addParameter("password", "wrong");
        MockHttpServletResponse response = new MockHttpServletResponse();
        MockFilterChain chain = new MockFilterChain();
        authenticationFilter.doFilter(login, response, chain);

        // A refused login ends the chain: nothing is passed on, the response forwards to the login
        // page (a relative path), and the error text is set as a request attribute.
        assertNull("the request stops at the login page", chain.getRequest());
        assertEquals("login.jsp", response.getForwardedUrl());
        assertEquals("Invalid user name or password.", login.getAttribute("loginError"));
    }

    @Test
    public void basicLoginGoesThroughTheSignInService() throws Exception {
        MockHttpServletRequest ok = request("GET", "/rest/businessunits");
        // HTTP Basic carries "user:password" encoded in Base64. No session is set, so the outcome
        // depends on the header alone.
        ok.addHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes("UTF-8")));
        MockFilterChain chain = new MockFilterChain();
        authenticationFilter.doFilter(ok, new MockHttpServletResponse(), chain);
        assertNotNull(chain.getRequest());

        MockHttpServletRequest bad = request("GET", "/rest/businessunits");
        bad.addHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:nope".getBytes("UTF-8")));
        MockHttpServletResponse refused = new MockHttpServletResponse();
        chain = new MockFilterChain();
        authenticationFilter.doFilter(bad, refused, chain);
        // Wrong Basic credentials get a 401 status and the chain is not called.
        assertEquals(401, refused.getStatus());
        assertNull(chain.getRequest());
    }

    @Test
    public void strutsActionTakesAPostOnlyWithTheSessionToken() throws Exception {
        MockHttpServletRequest login = request("POST", "/commonAuthentication.action");
        login.addParameter("username", "admin");
        login.addParameter("password", PASSWORD);
        authenticationFilter.doFilter(login, new MockHttpServletResponse(), new MockFilterChain());
        MockHttpSession session = (MockHttpSession) login.getSession(false);
        // The Struts servlet from the support class ends both chains, so the request reaches the
        // action only if the filter lets it through.
        javax.servlet.Servlet struts = WebTestSupport.struts(servletContext);

        // The forged post has the signed-in session but no token parameter; it is expected to end
        // at the error page with no redirect.
        MockHttpServletRequest forged = request("POST", "/userAdmin.do");
        forged.setSession(session);
        forged.addParameter("method", "createRole");
        MockHttpServletResponse refused = new MockHttpServletResponse();
        authenticationFilter.doFilter(forged, refused, new MockFilterChain(struts));
        assertEquals("/common/error.jsp", refused.getForwardedUrl());
        assertNull(refused.getRedirectedUrl());

        MockHttpServletRequest page = request("POST", "/userAdmin.do");
        page.setSession(session);
        page.addParameter("method", "createRole");
        // The token sent by the client is the one the login stored in the session, under the
        // parameter name the aspect reads.
        page.addParameter(CSRFProtectionAspect.CLIENT_TOKEN_NAME, (String) session.getAttribute(CSRFProtectionAspect.SESSION_TOKEN));
        MockHttpServletResponse created = new MockHttpServletResponse();
        authenticationFilter.doFilter(page, created, new MockFilterChain(struts));
        // String.valueOf turns a missing redirect into "null", so the assertion fails and shows
        // that value rather than throwing a NullPointerException.
        assertTrue(String.valueOf(created.getRedirectedUrl()), String.valueOf(created.getRedirectedUrl()).contains("treeSelectedRole="));
    }

    @Test
    public void mutatingRequestWithoutCsrfTokenIsRefused() throws Exception {
        // The session is built by hand with a known token and no signed-in user; the
        // XMLHttpRequest header marks the post as an AJAX call to the REST path.
        MockHttpSession session = new MockHttpSession(servletContext);
        session.setAttribute(CSRFProtectionAspect.SESSION_TOKEN, "token-1");
        MockHttpServletRequest post = request("POST", "/rest/rules");
        post.setSession(session);
        post.addHeader("x-requested-with", "XMLHttpRequest");
        MockHttpServletResponse response = new MockHttpServletResponse();
        MockFilterChain chain = new MockFilterChain();
        authenticationFilter.doFilter(post, response, chain);
        // The post carries no token, so it is expected to get a 401 status and the chain is never
        // called.
        assertEquals(401, response.getStatus());
        assertNull(chain.getRequest());
    }
}
