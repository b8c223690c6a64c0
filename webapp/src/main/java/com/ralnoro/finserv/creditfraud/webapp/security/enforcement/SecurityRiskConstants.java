/*
 * Builds the one-line security warnings that the enforcement classes log, from a risk type, an
 * optional pattern and the offending text, which can be clipped.
 */
package com.ralnoro.finserv.creditfraud.webapp.security.enforcement;

public class SecurityRiskConstants {
    static final String RISK_WARNING_FORMAT = "***** SECURITY RISK WARNING - Detected %s : %s";
    static final String RISK_WARNING_FORMAT_WITH_RISK_PATTERN = "***** SECURITY RISK WARNING - Detected %s with %s : %s";

    static final String RISK_ERROR_HANDLING_REVEAL_DETAILS = "ErrorHandling.RevealDetails";
    static final String RISK_INJECTION_SQL = "Injection.SQL";
    static final String RISK_PATH_TRAVERSAL = "PathTraversal";

    static String formatRiskWarning(String riskType, String source) {
        return String.format(RISK_WARNING_FORMAT, riskType, source);
    }

    /**
     * The overloads differ by the type of the third argument: (risk, "WhiteList", value) picks
     * this pattern form, while (risk, msg, 200) picks the clipping form.
     */
    static String formatRiskWarning(String riskType, String pattern, String source) {
        return String.format(RISK_WARNING_FORMAT_WITH_RISK_PATTERN, riskType, pattern, source);
    }

    static String formatRiskWarning(String riskType, String source, int len) {
        return String.format(RISK_WARNING_FORMAT, riskType, clip(source, len));
    }

    static String formatRiskWarning(String riskType, String pattern, String source, int len) {
        return String.format(RISK_WARNING_FORMAT_WITH_RISK_PATTERN, riskType, pattern, clip(source, len));
    }

    /**
     * Text shorter than len passes unchanged; otherwise the first len characters get "..."
     * appended, so a 200-character message with len 200 becomes 203 characters. Null stays null
     * and prints as "null" through String.format.
     */
    static String clip(String msg, int len) {
        return msg == null ? null : (msg.length() < len ? msg : msg.substring(0, len) + "...");
    }
}
