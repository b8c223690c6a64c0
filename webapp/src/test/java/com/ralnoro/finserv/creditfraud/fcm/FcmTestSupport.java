package com.ralnoro.finserv.creditfraud.fcm;

import com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManager;

import java.lang.reflect.Proxy;

import javax.sql.DataSource;

import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Test wiring of the fcm services: the signed-in user is a row of FCM_USER (every privilege is
 * granted).
 */
public final class FcmTestSupport {

	private static ClassPathXmlApplicationContext context;

	private FcmTestSupport() {
	}

	/** The fcm beans of finserv-fcm.xml on the MariaDB database, loaded once per test run. */
	public static synchronized ClassPathXmlApplicationContext context() {
		if (context == null) {
			context = new ClassPathXmlApplicationContext("fcm-test-context.xml");
		}
		return context;
	}

	public static AuthorizationManager authorizationManager(final DataSource dataSource, final String username) {
		final JdbcTemplate jdbc = new JdbcTemplate(dataSource);
		return (AuthorizationManager) Proxy.newProxyInstance(FcmTestSupport.class.getClassLoader(),
				new Class<?>[] { AuthorizationManager.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getUsername":
						return username;
					case "getUserID":
						return jdbc.queryForObject("SELECT USER_ID FROM FCM_USER WHERE USERNAME = ?", Long.class, username);
					case "toString":
						return "user " + username;
					default:
						return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
					}
				});
	}
}
