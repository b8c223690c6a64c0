/*
 * Screens error text and stack traces before they reach users or logs. alternative swaps out any
 * message that looks like a stack frame or a database error and logs a clipped warning.
 * printStackTraceSafe and logErrorSafe render messages HTML-encoded through ESAPI and share
 * buildStackTraceString for the cause chain.
 */
package com.ralnoro.finserv.creditfraud.webapp.security.enforcement;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.owasp.esapi.Encoder;
import org.owasp.esapi.reference.DefaultEncoder;

public class ErrorMessageSanitizer {
    private static final Log log = LogFactory.getLog(ErrorMessageSanitizer.class);
    private static final String CRLF = "\r\n";

    /**
     * Matches a frame such as " at com.x.Foo.bar(Foo.java:10)": whitespace, "at", a name with at
     * least one dot, and non-empty parentheses. Because find() is used, the frame can appear
     * anywhere in the message.
     */
    private static final Pattern _pattern = Pattern.compile(
            "\\s+at\\s+(?:[a-zA-Z]\\w*\\.)+[a-zA-Z]\\w*\\(.+\\)"); // Starts with ' at'
    /**
     * A hit on any one of these marks a message as a database error: the persistence exception's
     * class name, a java.sql type ending in Exception or Warning, or a code such as "SQLCODE=-803"
     * or "ORA-" followed by five digits.
     */
    private static final List<Pattern> _dbErrorBlackList = Arrays.asList(
            Pattern.compile("com\\.ralnoro\\.finserv\\.creditfraud\\.common\\.persistence\\.DataAccessRuntimeException"),
            Pattern.compile("java\\.sql\\.\\w+(?:Exception|Warning)"),
            Pattern.compile("SQLCODE[:=\\s]+-?[0-9]{3,5}|ORA-[0-9]{5}"));

    /**
     * Returns alternativeMsg when msg trips either check and logs msg clipped to 200 characters; a
     * null or clean msg comes back unchanged.
     */
    public static String alternative(String msg, String alternativeMsg) {
        if (msg != null && (containsStackTrace(msg) || containsSqlException(msg))) {
            if (log.isWarnEnabled()) {
                log.warn(SecurityRiskConstants.formatRiskWarning(
                        SecurityRiskConstants.RISK_ERROR_HANDLING_REVEAL_DETAILS, msg, 200));
            }
            return alternativeMsg;
        } else {
            return msg;
        }
    }

    public static void printStackTraceSafe(Throwable t) {
        if (t == null) {
            return;
        }

        System.err.print(buildStackTraceString(t));
    }

    public static void logErrorSafe(Log log, String message) {
        if (log == null || !log.isErrorEnabled()) {
            return;
        }

        log.error(DefaultEncoder.getInstance().encodeForHTML(message));
    }

    /**
     * Unlike the two-argument form, this logs nothing at all, not even the message, when t is
     * null.
     */
    public static void logErrorSafe(Log log, String message, Throwable t) {
        if (t == null || log == null || !log.isErrorEnabled()) {
            return;
        }

        log.error(DefaultEncoder.getInstance().encodeForHTML(message) + CRLF + buildStackTraceString(t));
    }

    private static boolean containsStackTrace(String msg) {
        return _pattern.matcher(msg).find();
    }

    private static boolean containsSqlException(String msg) {
        for (Pattern p : _dbErrorBlackList) {
            if (p.matcher(msg).find()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Walks t and then each cause in order, prefixing each cause with "Caused by: ". Class names
     * and frames are written as they are and only the messages are HTML-encoded; every line ends
     * in CRLF.
     */
    private static String buildStackTraceString(Throwable t) {
        Encoder encoder = DefaultEncoder.getInstance();
        StringBuilder st = new StringBuilder();
        for (Throwable e = t; e != null; e = e.getCause()) {
            if (e != t) {
                st.append("Caused by: ");
            }

            st.append(e.getClass().getName()).append(" ").append(encoder.encodeForHTML(e.getMessage())).append(CRLF);
            for (StackTraceElement elem : e.getStackTrace()) {
                st.append("\tat ").append(elem.toString()).append(CRLF);
            }
        }
        return st.toString();
    }
}
