/*
 * Declares a memberless annotation; without @Retention, reflection cannot see it.
 */
package com.ralnoro.finance.fraud.engine.util;

public @interface Ode42M1 {
}
