/*
 * Detects SQL injection text through blacklist regexes inherited from ListBaseValidator. It also
 * offers two ways to build SQL text: doubling quotes in a single value, or filling a template
 * through ESAPI's PreparedString.
 */
package com.ralnoro.finserv.creditfraud.webapp.security.enforcement;

import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.owasp.esapi.PreparedString;
import org.owasp.esapi.codecs.MySQLCodec;

public class SqlValidator extends ListBaseValidator {
    private static final Log log = LogFactory.getLog(SqlValidator.class);

    /**
     * With init false the blacklist starts empty for callers to fill through addBlackPattern. With
     * init true it gets the seven patterns below, each checked with find(), so a hit anywhere in
     * the value counts.
     */
    public SqlValidator(boolean init) {
        super(SecurityRiskConstants.RISK_INJECTION_SQL);

        if (init) {
            _blackPatternList.add(Pattern.compile("-{2,}")); // Consecutive hyphens (SQL comment)
            // Catches tautologies such as "x' OR 1=1" or "or 'a'='a", case-insensitively.
            _blackPatternList.add(Pattern.compile("OR[\\s\\(]+(?:[+-]?[\\d\\.]+|'.*')\\s*(?:=|LIKE)\\s*(?:[+-]?[\\d\\.]+|'.*)",
                    Pattern.CASE_INSENSITIVE)); // OR-conditions

            _blackPatternList.add(Pattern.compile("[;\\(\\s]*SELECT\\s+.+\\s+FROM\\s+",
                    Pattern.CASE_INSENSITIVE));
            _blackPatternList.add(Pattern.compile("[;\\(\\s]*INSERT\\s+INTO\\s+",
                    Pattern.CASE_INSENSITIVE));
            _blackPatternList.add(Pattern.compile("[;\\(\\s]*UPDATE\\s+.+\\s+SET\\s+",
                    Pattern.CASE_INSENSITIVE));
            _blackPatternList.add(Pattern.compile("[;\\(\\s]*DELETE\\s+FROM\\s+",
                    Pattern.CASE_INSENSITIVE));
            _blackPatternList.add(Pattern.compile("[;\\(\\s]*(?:CREATE|DROP|ALTER|TRUNCATE)\\s+TABLE\\s+\\w+",
                    Pattern.CASE_INSENSITIVE));
        }
    }

    // Escapes single quotes and blanks out "--"; only applies to string literals
    public String sanitizeParam(String param) {
        if (param != null) {
            // Quotes are doubled before dashes are blanked, so "a'--b" becomes "a'' b" and "---"
            // becomes " -".
            return param.replaceAll("'", "''").replaceAll("--", " ");
        }
        return param;
    }

    /**
     * Fills each '?' in sqlTemplate in order, with params[0] at position 1, encoding the values in
     * the codec's ANSI mode.
     */
    public String getPreparedString(String sqlTemplate, String[] params) {
        PreparedString query = new PreparedString(sqlTemplate, new MySQLCodec(MySQLCodec.Mode.ANSI));
        int i = 0;
        for (String param : params) {
            i++;
            query.set(i, param);
        }

        return query.toString();
    }
}
