package com.ralnoro.finserv.common.util;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks an element that may be null.
 */
@Documented
@Retention(value = RetentionPolicy.RUNTIME)
public @interface Nullable
{
}
