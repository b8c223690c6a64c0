/*
 * Carries an error code from a server response, mapped from its short code to an enum constant;
 * codes not in the table map to UNKNOWN_FAILURE.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ApplicationException;

import java.util.HashMap;
import java.util.Map;

public class OSEServiceException extends ApplicationException {
	
	public enum OSEServiceErrorCode { 
		TRANS_QUEUE_FULL("08"), 
		NOT_ACCEPTED("10"), 
	 	SIZE_TOO_LARGE("1C"), 
		ABEND("20"), 
		NO_SERVER_AVAIL("24"), 
		ENGINE_INVALID("46"), 
		SERVER_INVALID("50"), 
		UNKNOWN_FAILURE("UNKNOWN"); 
	
		private static final Map<String, OSEServiceErrorCode> codeToError;
		
		static {
			// Built once when the enum loads, from every constant's code.
			codeToError = new HashMap<String, OSEServiceErrorCode>();
			for (OSEServiceErrorCode err : OSEServiceErrorCode.values()) {
				codeToError.put(err.code, err);
			}
		}
		
		public static OSEServiceErrorCode getError (String code) {
			OSEServiceErrorCode err = codeToError.get(code);
			if (err == null) {
				err = UNKNOWN_FAILURE;
			}
			return err;
		}

		private final String code;		
		
		private OSEServiceErrorCode(String code) {
			this.code = code;
		}
	}
	
	private final OSEServiceErrorCode code;
	
	public OSEServiceException(String errorCode) {
		super();        
        assert (errorCode != null && errorCode.length() == 2);
        // The code is upper-cased first, so "1c" matches SIZE_TOO_LARGE; the length assertion only
        // runs when assertions are enabled, and a null code throws NullPointerException here.
        code = OSEServiceErrorCode.getError(errorCode.toUpperCase());
	}
	
	public OSEServiceErrorCode getErrorCode() {		
		return code;
	}
	
}
