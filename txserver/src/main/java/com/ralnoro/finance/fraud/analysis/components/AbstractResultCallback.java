/*
 * Abstract ResultCallback base that implements none of its methods itself.
 */
package com.ralnoro.finance.fraud.analysis.components;

public abstract class AbstractResultCallback<T> implements ResultCallback<T> {
}
