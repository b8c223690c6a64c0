/*
 * Collects the outcome of a batch alert update. Exceptions are keyed by the request identity and
 * warning lists by alert id.
 */
package com.ralnoro.finserv.creditfraud.ivr.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IVRAlertsUpdateResult {
	private Map<Object, IVRAlertUpdateException> _exceptions = new HashMap<Object, IVRAlertUpdateException>();
	private Map<Long, List<IVRAlertUpdateWarning>> _warnings = new HashMap<Long, List<IVRAlertUpdateWarning>>();
	
	/**
	 * Keyed by Object, so lookups depend on the identity's equals and hashCode. Adding the same
	 * identity twice keeps only the last exception.
	 */
	public void addException(Object identity, IVRAlertUpdateException exception) {
		_exceptions.put(identity, exception);
	}
	
	/**
	 * Replaces rather than appends to any warning list already stored for the same alert id.
	 */
	public void addWarnings(Long alertId, List<IVRAlertUpdateWarning> warnings) {
		_warnings.put(alertId, warnings);
	}
	
	public IVRAlertUpdateException getException(Object identity) {
		return _exceptions.get(identity);
	}
	
	/**
	 * Returns null when no warnings were recorded for the id.
	 */
	public List<IVRAlertUpdateWarning> getWarnings(Long alertId) {
		return _warnings.get(alertId);
	}
	
	public boolean hasExceptions() {
		return !_exceptions.isEmpty();
	}
	
	public boolean hasWarnings() {
		return !_warnings.isEmpty();
	}
}
