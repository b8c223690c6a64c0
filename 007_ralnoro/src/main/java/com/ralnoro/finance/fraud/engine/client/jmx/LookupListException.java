/*
 * Carries a `LookupListErrorCode` instead of a message or cause. A code is either given directly
 * or derived from a thrown `Throwable`. Numeric status codes are turned into enum constants
 * through a lookup table that is built once when the enum class is initialised.
 */
package com.ralnoro.finance.fraud.engine.client.jmx;

import com.ralnoro.finance.fraud.engine.sas.SubmitAllTaskException;

import java.util.HashMap;
import java.util.Map;

public class LookupListException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public enum LookupListErrorCode {
		COULD_NOT_OBTAIN_LOCK (-1),
		NO_LOOKUP_LIST_DEFINED (1),
		LOOKUP_LIST_NOT_FOUND (2),
		UNDERLYING_LOOKUP_LIST_INVALID (3),
		UPDATE_FAILURE (4),
		LOOKUPLIST_ENTRY_NOT_FOUND (6),
		UNKNOWN_FAILURE (9999);

		/**
		 * Filled by the static block from every constant, keyed by its numeric code, so lookups do
		 * not scan `values()`.
		 */
		private static final Map<Integer, LookupListErrorCode> codeToError = new HashMap<>();
		static {
			for (LookupListErrorCode err : LookupListErrorCode.values()) {
				codeToError.put(err.code, err);
			}
		}


		private final int code;

		private LookupListErrorCode(int code) {
			this.code = code;
		}

		/**
		 * Any code without a constant, such as 5, resolves to `UNKNOWN_FAILURE` rather than null.
		 */
		public static LookupListErrorCode getError(int code) {
			LookupListErrorCode err = codeToError.get(code);
			if (err == null) {
				err = UNKNOWN_FAILURE;
			}
			return err;
		}
	}


	private final LookupListErrorCode errorCode;

	public LookupListException(LookupListErrorCode errCode) {
		super();
		this.errorCode = errCode;
	}

	public LookupListException(Throwable t) {
		// The no-argument `super()` keeps neither the cause nor its message; only the derived
		// error code survives.
		super();

		if (t instanceof SubmitAllTaskException) {
			// The task's return status is mapped through `getError`, so an unmapped status becomes
			// `UNKNOWN_FAILURE`.
			this.errorCode = LookupListErrorCode.getError(((SubmitAllTaskException) t).getReturnStatus());
		} else {
			this.errorCode = LookupListErrorCode.UNKNOWN_FAILURE;
		}
	}

	public LookupListErrorCode getErrorCode() {
		return errorCode;
	}

}
