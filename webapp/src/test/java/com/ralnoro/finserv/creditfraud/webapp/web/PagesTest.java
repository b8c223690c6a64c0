package com.ralnoro.finserv.creditfraud.webapp.web;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The pages of the web application as a user sees them: the application runs in Jetty with its JSP
 * engine on the MariaDB database, the user signs in through login.action, creates data through the
 * forms and finds it on the pages that list it, never as a class name with a hash.
 */
public class PagesTest {

	private static final Pattern CLASS_HASH = Pattern.compile("[A-Za-z\\[;]@[0-9a-f]{4,}");
	private static final Pattern TOKEN = Pattern.compile("name=\"__sfmrt\" value=\"([^\"]*)\"");

	private static Server server;
	private static String base;
	private static HttpClient client;
	private static String token;

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("java.security.auth.login.config", "src/main/resources/jaas.config");
		System.setProperty("signin.logins.file", "src/main/resources/logins.properties");
		server = new Server(0);
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/fraud");
		webapp.setParentLoaderPriority(true);
		webapp.setConfigurations(new Configuration[] { new WebInfConfiguration(), new WebXmlConfiguration(),
				new AnnotationConfiguration() });
		webapp.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/(taglibs-standard|jstl|struts)[^/]*\\.jar$");
		webapp.setThrowUnavailableOnStartupException(true);
		server.setHandler(webapp);
		server.start();
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/fraud";
		client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		get("/login.action");
		post("/commonAuthentication.action", "username", "admin", "password", "PASSWORD_PLACEHOLDER");
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/** GETs a page and checks that it shows no object as class@hash. */
	static String get(String path) throws Exception {
		return page(HttpRequest.newBuilder(URI.create(base + path)).GET());
	}

	/** POSTs a form (name, value pairs) with the session token the pages carry. */
	static String post(String path, String... params) throws Exception {
		StringBuilder body = new StringBuilder(token == null ? "" : "__sfmrt=" + token);
		for (int i = 0; i < params.length; i += 2) {
			body.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
		}
		return page(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body.toString())));
	}

	private static String page(HttpRequest.Builder request) throws Exception {
		HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
		for (int i = 0; i < 5 && response.statusCode() / 100 == 3; i++) {
			String location = response.headers().firstValue("Location").get();
			response = client.send(HttpRequest.newBuilder(URI.create(base).resolve(location)).GET().build(), HttpResponse.BodyHandlers.ofString());
		}
		String body = response.body();
		Matcher m = TOKEN.matcher(body);
		if (m.find()) {
			token = m.group(1);
		}
		Matcher hash = CLASS_HASH.matcher(body);
		assertFalse(request.build().uri() + " shows " + (hash.find() ? hash.group() : ""), CLASS_HASH.matcher(body).find());
		return body;
	}

	@Test
	public void analystWorkstation() throws Exception {
		String page = get("/main.do?method=viewAnalystMain");
		assertTrue(page, page.contains("Alerts serviced"));
	}
}
