/*
 * Holds per-risk allow and deny lists of exact strings and regexes and checks values against them.
 * It logs a security warning tagged with the risk type on a blacklist hit or a whitelist miss.
 * Subclasses fill the protected lists directly in their constructors, and callers can extend them
 * through the chainable add methods.
 */
package com.ralnoro.finserv.creditfraud.webapp.security.enforcement;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ListBaseValidator {
    private static final Log log = LogFactory.getLog(ListBaseValidator.class);

    /**
     * The add methods store string entries trimmed and upper-cased, and both checks normalize the
     * value the same way, so string lookups are case-insensitive. The pattern lists hold compiled
     * regexes.
     */
    protected List<Pattern> _blackPatternList;
    protected List<Pattern> _whitePatternList;
    protected List<String> _blackStringList;
    protected List<String> _whiteStringList;
    protected String _riskType;

    private ListBaseValidator() {
        _blackPatternList = new ArrayList<Pattern>();
        _whitePatternList = new ArrayList<Pattern>();
        _blackStringList = new ArrayList<String>();
        _whiteStringList = new ArrayList<String>();
    }

    public ListBaseValidator(String riskType) {
        this();
        _riskType = riskType;
    }

    /**
     * Null is never whitelisted. An exact string hit is tried first; otherwise a pattern must
     * match the whole untrimmed value, so " abc" fails "[a-z]+". A miss logs a warning with
     * "WhiteList" in the pattern slot.
     */
    public boolean isInWhiteList(String value) {
        if (value == null) {
            return false;
        }

        if (_whiteStringList.contains(value.trim().toUpperCase())) {
            return true;
        }

        for (Pattern p : _whitePatternList) {
            if (p.matcher(value).matches()) {
                return true;
            }
        }

        if (log.isWarnEnabled()) {
            log.warn(SecurityRiskConstants.formatRiskWarning(_riskType, "WhiteList", value));
        }

        return false;
    }

    /**
     * Unlike the whitelist, a pattern hit anywhere in the value blacklists it, while string
     * entries still need exact equality. After addBlackString(" drop "), "Drop" is caught by the
     * string list but "drop table" is not.
     */
    public boolean isInBlackList(String value) {
        if (value == null) {
            return false;
        }

        if (_blackStringList.contains(value.trim().toUpperCase())) {
            if (log.isWarnEnabled()) {
                log.warn(SecurityRiskConstants.formatRiskWarning(_riskType, "BlackList", value));
            }
            return true;
        }

        for (Pattern p : _blackPatternList) {
            if (p.matcher(value).find()) {
                if (log.isWarnEnabled()) {
                    log.warn(SecurityRiskConstants.formatRiskWarning(_riskType, p.toString(), value));
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Null patterns are skipped, and a malformed regex throws PatternSyntaxException from
     * Pattern.compile. Every adder returns this so calls can be chained.
     */
    public ListBaseValidator addBlackPattern(String pattern) {
        if (log.isDebugEnabled()) {
            log.debug("Adding to BlackList: " + pattern);
        }

        if (pattern != null) {
            _blackPatternList.add(Pattern.compile(pattern));
        }

        return this;
    }

    public ListBaseValidator addBlackPattern(String pattern, int flag) {
        if (log.isDebugEnabled()) {
            log.debug("Adding to BlackList: " + pattern);
        }

        if (pattern != null) {
            _blackPatternList.add(Pattern.compile(pattern, flag));
        }

        return this;
    }

    public ListBaseValidator addBlackString(String item) {
        if (log.isDebugEnabled()) {
            log.debug("Adding to BlackList: " + item);
        }

        if (item != null) {
            _blackStringList.add(item.trim().toUpperCase());
        }

        return this;
    }

    public ListBaseValidator addWhitePattern(String pattern) {
        if (log.isDebugEnabled()) {
            log.debug("Adding to WhiteList: " + pattern);
        }

        if (pattern != null) {
            _whitePatternList.add(Pattern.compile(pattern));
        }

        return this;
    }

    public ListBaseValidator addWhitePattern(String pattern, int flag) {
        if (log.isDebugEnabled()) {
            log.debug("Adding to WhiteList: " + pattern);
        }

        if (pattern != null) {
            _whitePatternList.add(Pattern.compile(pattern, flag));
        }

        return this;
    }

    public ListBaseValidator addWhiteString(String item) {
        if (log.isDebugEnabled()) {
            log.debug("Adding to WhiteList: " + item);
        }

        if (item != null) {
            _whiteStringList.add(item.trim().toUpperCase());
        }

        return this;
    }
}
