package com.ralnoro.finance.fraud.engine.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Source-only marker annotation. */
@Retention( RetentionPolicy.SOURCE )
public @interface Pre44M1 {}
