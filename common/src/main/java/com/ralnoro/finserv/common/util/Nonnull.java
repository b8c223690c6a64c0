package com.ralnoro.finserv.common.util;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * This method required a non null parameter.                            
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface Nonnull {

}
