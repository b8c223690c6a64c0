package com.ralnoro.finserv.creditfraud.webapp.web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Audit annotation for Aspect audit handling
 */
@Target(value = ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Audit {
	
	/**
	 * @return action type in audit log
	 */
	String action();

}
