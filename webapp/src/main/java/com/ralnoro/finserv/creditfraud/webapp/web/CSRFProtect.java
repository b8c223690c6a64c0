package com.ralnoro.finserv.creditfraud.webapp.web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * <p>
 * Marks action methods for Cross-Site Request Forgery protection.
 * </p>
 * <p>
 * 1) If the session-token and client-token do not match, throw an exception (AuthorizationException)
 * 2) If HTTP POST is not used for the requested servlet/method, throw an exception (AuthorizationException)
 * </p>
 */
@Target(ElementType.METHOD)
public @interface CSRFProtect {
}
