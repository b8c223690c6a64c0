/*
 * Screens error text before it reaches users, logs or standard error. alternative returns a
 * caller-supplied replacement, and logs a warning, when the message matches the stack-frame
 * pattern or any of the database-error patterns. The logging and printing helpers HTML-encode
 * messages with the OWASP ESAPI encoder. buildStackTraceString renders a throwable's cause chain,
 * and both printStackTraceSafe and the three-argument logErrorSafe use it.
 */
package com.ralnoro.finserv.creditfraud.webapp.security.enforcement;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.owasp.esapi.reference.DefaultEncoder;

/**
 * sanitization of error messages which shouldn't reveal the individual details
 * about the internal errors of the system to end users.
 * <p>
 * allows to print or log stack traces that are not escaped by the underlying logger
 * and therefore can reveal sensitive data
 */
public class ErrorMessageSanitizer {

	private static final Logger log = LogManager.getLogger(ErrorMessageSanitizer.class);

	/**
	 * A null msg is returned unchanged. For example, "failed\n\tat com.x.Foo.bar(Foo.java:10)"
	 * matches the frame pattern and "ORA-00942 table missing" matches the third database pattern,
	 * so in both cases alternativeMsg is returned instead.
	 */
	public static String alternative(String msg, String alternativeMsg) {
		if ((msg != null) && (containsStackTrace(msg) || containsSqlException(msg))) {
			// The check skips building the warning text when WARN is disabled.
			if (log.isWarnEnabled()) {
				log.warn(SecurityRiskConstants.formatRiskWarning("ErrorHandling.RevealDetails", msg, 200));
			}
			return alternativeMsg;
		}
		else return msg;
	}

	public static void printStackTraceSafe(Throwable t) {
		if (t == null) return;
		System.err.print(buildStackTraceString(t));
	}

	public static void logErrorSafe(Logger log, String message) {
		if ((log == null) || !log.isErrorEnabled()) return;
		// Encoding for HTML keeps markup or control characters in the message from passing into
		// the log output as written.
		log.error(DefaultEncoder.getInstance().encodeForHTML(message));
	}

	public static void logErrorSafe(Logger log, String message, Throwable t) {
		// Unlike the two-argument overload, a null Throwable here makes the call a no-op, so the
		// message is not logged either.
		if ((t == null) || (log == null) || !log.isErrorEnabled()) return;
		log.error(
			DefaultEncoder.getInstance().encodeForHTML(message) + CRLF + buildStackTraceString(t)
		);
	}

	private static boolean containsStackTrace(String msg) {
		// find() matches anywhere in the text, so a single frame line embedded in a longer message
		// is enough.
		return _pattern.matcher(msg).find();
	}

	private static boolean containsSqlException(String msg) {
		for (Pattern p : _dbErrorBlackList) {
			if (p.matcher(msg).find()) return true;
		}
		return false;
	}

	private static String buildStackTraceString(Throwable t) {
		DefaultEncoder.getInstance();
		StringBuilder st = new StringBuilder();
		// Walks from t through each getCause(), prefixing every cause after the first with "Caused
		// by: ". Only the exception messages are HTML-encoded; stack frames are appended via their
		// toString.
		for (Throwable e = t; e != null; e = e.getCause()) {
			if (e != t) st.append("Caused by: ");
			st.append(e.getClass().getName()).append(" ").
				append(DefaultEncoder.getInstance().encodeForHTML(e.getMessage())).append(CRLF);
			for (StackTraceElement elem : e.getStackTrace()) {
				st.append("\tat ").append(elem.toString()).append(CRLF);
			}
		}
		return st.toString();
	}

	private static final String CRLF = "\r\n";

	// java stack traces
	private static final Pattern _pattern = Pattern
		.compile("\\s+at\\s+(?:[a-zA-Z]\\w*\\.)+[a-zA-Z]\\w*\\(.+\\)");

	// sql and database exceptions and error codes
	private static final List<Pattern> _dbErrorBlackList = Arrays.asList(
		Pattern.compile("com\\.ralnoro\\.finserv\\.creditfraud\\.common\\.persistence\\.DataAccessRuntimeException"),
		Pattern.compile("java\\.sql\\.\\w+(?:Exception|Warning)"),
		Pattern.compile("SQLCODE[:=\\s]+-?[0-9]{3,5}|ORA-[0-9]{5}")
	);
}
