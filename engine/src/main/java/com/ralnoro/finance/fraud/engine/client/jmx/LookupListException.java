/*
 * Unchecked exception holding a LookupListErrorCode, set directly or taken from a
 * SubmitAllTaskException's return status; the enum maps integers to constants, sending unmapped
 * ones to UNKNOWN_FAILURE.
 */
package com.ralnoro.finance.fraud.engine.client.jmx;

import com.ralnoro.finance.fraud.engine.sas.SubmitAllTaskException;

import java.util.HashMap;
import java.util.Map;

public class LookupListException extends RuntimeException 
{
	private static final long serialVersionUID = 1L;
	
	public static enum LookupListErrorCode
	{
		COULD_NOT_OBTAIN_LOCK(-1),
		NO_LOOKUP_LIST_DEFINED(1),
		LOOKUP_LIST_NOT_FOUND(2),
		UNDERLYING_LOOKUP_LIST_INVALID(3),
		UPDATE_FAILURE(4),		
		LOOKUPLIST_ENTRY_NOT_FOUND(6),
		UNKNOWN_FAILURE(9999);
		
		private static final Map<Integer, LookupListErrorCode> codeToError;		
		private final int code; 
		
		/**
		 * Filled once at class load from values(); duplicate codes would let the later constant
		 * overwrite the earlier.
		 */
		static
		{
			codeToError = new HashMap<Integer, LookupListErrorCode>();
			for (LookupListErrorCode err: LookupListErrorCode.values())
			{
				codeToError.put(err.code, err);
			}
		}
		
		private LookupListErrorCode(int code) 
		{
			this.code = code;
		}
		
		public static LookupListErrorCode getError(int code)
		{
			LookupListErrorCode err = codeToError.get(code);
			// Example: getError(5) finds no constant for 5 and returns UNKNOWN_FAILURE.
			if (err == null)
			{
				err = UNKNOWN_FAILURE;
			}
			return err;
		}
	}
	
	private final LookupListErrorCode errorCode;

	public LookupListException(LookupListErrorCode errCode) {
		super();
		errorCode = errCode;
	}
	
	public LookupListException(Throwable t) {
		super();
		// Other throwables, and null, give UNKNOWN_FAILURE; the cause itself is not stored, since
		// super() takes no arguments.
		if (t instanceof SubmitAllTaskException)
		{
			SubmitAllTaskException e = (SubmitAllTaskException)t;
			errorCode = LookupListErrorCode.getError(e.getReturnStatus());
		}
		else
		{
			errorCode = LookupListErrorCode.UNKNOWN_FAILURE;
		}
	}

	public LookupListErrorCode getErrorCode() 
	{
		return errorCode;
	}
}
