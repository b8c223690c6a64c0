package com.ralnoro.finserv.common.util;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks an element that is not expected to be null.
 */
@Documented
@Retention(value = RetentionPolicy.RUNTIME)
public @interface Nonnull
{
}
