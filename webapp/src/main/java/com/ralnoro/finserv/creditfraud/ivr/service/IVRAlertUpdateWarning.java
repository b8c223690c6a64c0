/*
 * Serializable warning raised while updating an alert. It holds an identity that is either a
 * single string or a list of strings, plus an operation and a message, which the JiBX accessors
 * expose.
 */
package com.ralnoro.finserv.creditfraud.ivr.service;

import java.io.Serializable;
import java.util.List;

public class IVRAlertUpdateWarning implements Serializable {
	private static final long serialVersionUID = -5586075627168731905L;
	
	/**
	 * Typed as Object so that both constructors can share one field, and getIdentity branches on
	 * its runtime type.
	 */
	private Object _identity;
	private String _message;
	private String _operation;
	
	public IVRAlertUpdateWarning(String identity, String operation, String message) {
		this._identity = identity;
		this._operation = operation;
		this._message = message;
	}
	
	public IVRAlertUpdateWarning(List<String> identity, String operation, String message) {
		this._identity = identity;
		this._operation = operation;
		this._message = message;
	}
	
	/**
	 * A string identity is returned as is, and a list is joined with commas, for example
	 * ["12","34"] gives "12,34". A null identity returns null.
	 */
	public String getIdentity() {
		if (String.class.isInstance(_identity)) {
			return _identity.toString();
		}
		else if (List.class.isInstance(_identity)) {
			String ids = "";
			for (Object id : (List<?>)_identity) {
				if (!ids.isEmpty()) {
					ids += ",";
				}
				ids += id.toString();
			}
			return ids;
		}
		return null;
	}
	
	public String JiBX_access_load__operation_1_0() {
		return _operation;
	}
	
	public String JiBX_access_load__message_1_0() {
		return _message;
	}
}
