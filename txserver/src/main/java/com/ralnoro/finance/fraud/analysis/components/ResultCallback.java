/*
 * Receives results singly or in lists, with a flush operation.
 */
package com.ralnoro.finance.fraud.analysis.components;

import java.util.List;

public interface ResultCallback<T> {
	void callback(T result);
	void callback(List<T> result);
	void flush();
}
