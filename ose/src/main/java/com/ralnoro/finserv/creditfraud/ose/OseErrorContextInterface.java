/*
 * Declares the throttled logging calls offered by OseErrorContext: info, warn and error calls
 * keyed by an error-code string or an OseCodedException. It also declares exception throttles that
 * return whether the message was actually logged.
 */
package com.ralnoro.finserv.creditfraud.ose;

import org.apache.log4j.Logger;

public interface OseErrorContextInterface {
	void throttleError(Logger l, String error_code, String moreInfo);

	void throttleError(Logger l, OseCodedException e, String moreInfo);

	void throttleInfo(Logger l, String error_code, String moreInfo);

	void throttleInfo(Logger l, OseCodedException e, String moreInfo);

	void throttleWarn(Logger l, String error_code, String moreInfo);

	void throttleWarn(Logger l, OseCodedException e, String moreInfo);

	boolean throttleException(Logger l, Exception e, String error_code, String info1, String moreInfo);

	boolean throttleException(Logger l, Exception e, String error_code, String info1, String moreInfo, boolean showstacktrace);
	
	boolean throttleExceptionWarn(Logger l, Exception e, String error_code, String info1, String moreInfo);

}
