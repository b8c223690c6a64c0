package com.ralnoro.finserv.creditfraud.webapp.security.enforcement;

import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.owasp.esapi.StringUtilities;

/**
 * Simple path validation to prevent path traversal. This checks for illegal characters using blacklists.
 */
public class PathValidator extends ListBaseValidator {
    private static final Log log = LogFactory.getLog(PathValidator.class);

    public PathValidator() {
        super(SecurityRiskConstants.RISK_PATH_TRAVERSAL);
        // Two dots, literal or %2e in any mix, followed by a slash or backslash, literal or
        // percent-encoded.
        _blackPatternList.add(Pattern.compile("(?:\\.|%2e){2}(?:/|\\\\|%2F|%5c)", Pattern.CASE_INSENSITIVE)); // .. or %2e%2e (encoded)
        _blackPatternList.add(Pattern.compile("%00|0x00")); // Null-byte
    }

    /**
     * Only strips control characters; the black lists are not consulted here.
     */
    public String sanitize(String filename) {
        return StringUtilities.stripControls(filename);
    }
}
