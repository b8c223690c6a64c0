package com.ralnoro.finserv.creditfraud.common.web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Custom annotation for auditing Struts actions using DispatchActions
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Audit {
    /**
     * Read at runtime by the audit aspect and logged as the MDC "action" entry.
     */
    String action(); // this is an annotation element, not a field
}
