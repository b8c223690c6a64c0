package com.ralnoro.finance.fraud.engine.client.utils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * <code>BeanProperty</code> identifies a Java Bean property.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface BeanProperty {
}
