/*
 * Holds the allowed width (w) and decimal (d) ranges of one SAS format or informat, and checks
 * format specifications typed by users against a shared table of these entries. Each entry is
 * built once through the constructor, which checks its own bounds and options; if any check fails,
 * the entry's type is set to null. Callers must fill the static format and informat maps through
 * the setters before calling getErrorMessage or getTimeStampType, because both read those maps
 * directly. A specification is split by FORMAT_PATTERN into a name key, w and d. That key selects
 * an entry, whose ranges and special options then decide the error message or timestamp kind.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.util.StringUtil;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.util.MessageResources;

/**
 * This class represents an object with the attributes associated with a SAS
 * format/informat. The format/informat specifications are validated to impose
 * a minimal set of upper/lower bounds on w and d for each input.
 * Null is used for a d value that is not allowed.
 *
 * SasFormats are held in a Map keyed by format/informat name, so their
 * attributes are set only once, in the constructor.
 */
public class SasFormat {

    /**
     * The constructor and getErrorMessage compare type to these two values with equals, so the
     * match is case-sensitive and "format" is rejected.
     */
    public static final String FORMAT_TYPE = "Format";
    public static final String INFORMAT_TYPE = "Informat";

    /**
     * specialOpts holds these tokens separated by spaces; SPECIAL_OPTS joins all four with single
     * spaces, and its length is the longest options string the constructor accepts.
     */
    public static final String SPECIAL_OPT_D_LESS_THAN_W = "requiresD<W";
    public static final String SPECIAL_OPT_DATETIME = "isDatetime";
    public static final String SPECIAL_OPT_TIME = "isTime";
    public static final String SPECIAL_OPT_DATE = "isDate";
    public static final String SPECIAL_OPTS =
            SPECIAL_OPT_D_LESS_THAN_W + " " + SPECIAL_OPT_DATE + " " + SPECIAL_OPT_DATETIME + " " + SPECIAL_OPT_TIME;

    /**
     * Groups 1-3, 4-6 and 7-9 give the name, w and d for the three alternatives in turn.
     * "DOLLAR12.2" fills 1-3 as DOLLAR, 12, 2; "F8.2" fails the first alternative, which needs a
     * name of at least two characters ending in a letter, and fills 4-6. "8.2" fills 7-9, with an
     * empty name in group 7.
     */
    public static final Pattern FORMAT_PATTERN = Pattern.compile(
        "(\\$?[A-Z][A-Z0-9]*[A-Z])([0-9]*)\\.([0-9]*)" +      // likely format name
        "|(\\$?[A-Z])([0-9]*)\\.([0-9]*)" +                   // single-letter format name
        "|()([0-9]+)\\.([0-9]*)"                              // w.d w/o format name
    );

    /**
     * Keyed by the name without its w.d suffix; both maps stay null until setLegalFormats and
     * setLegalInformats are called.
     */
    private static Map<String, SasFormat> legalFormats = null;
    private static Map<String, SasFormat> legalInformats = null;

    private static final Log log = LogFactory.getLog(SasFormat.class.getName());
    /**
     * Read once when the class loads, so later changes to the log level do not change this flag;
     * the debug output is written at info level.
     */
    private static boolean _isDebug = log.isDebugEnabled();

    private String originalName;
    /** Derived from originalName without w.d or w. (to use as a Map key) */
    private String key;

    private String type;
    /**
     * Inclusive bounds on w and d for this entry; dMin and dMax are null when the entry was
     * defined with no d value.
     */
    private Integer wMin;
    private Integer wMax;
    private Integer dMin;
    private Integer dMax;
    /**
     * Space-delimited option tokens, or "" when the constructor was given null.
     */
    private String specialOpts;

    /**
     * Leaves every field null, including type and specialOpts.
     */
    public SasFormat() {
    }

    /**
     * Constructor
     *
     * @param originalName name; must end with w.d or w.
     * @param type type, must be one of FORMAT_TYPE or INFORMAT_TYPE
     * @param wMinStr minimum width
     * @param wMaxStr maximum width
     * @param dMinStr minimum decimal digits, or null if does not allow a d value
     * @param dMaxStr maximum decimal digits, or null if does not allow a d value
     * @param specialOpts null OK, otherwise any combination of special options in proper format
     */
    public SasFormat(String originalName, String type, String wMinStr, String wMaxStr,
            String dMinStr, String dMaxStr, String specialOpts){

        // Fields are assigned as each check passes, so a failure part-way leaves the earlier
        // fields set.
        try {
            validateAndSetLegalFormats(originalName, type, wMinStr, wMaxStr, dMinStr, dMaxStr, specialOpts);

        } catch (Exception ex) {
            log.error(ex + " in SasFormat: originalName=" + originalName +
                    " type=" + type + " wMin=" + wMinStr + " wMax=" + wMaxStr +
                    " dMin=" + dMinStr + " dMax=" + dMaxStr + " specialOpts=" + specialOpts);
            log.error(ex.getMessage());
            ex.printStackTrace();
            // Even after this, key and originalName may still hold values, for example when only
            // the width bounds failed.
            this.type = null;  // Signals that we have an unrecognized format/informat
        }
    }

    private void validateAndSetLegalFormats(String originalName, String type, String wMinStr, String wMaxStr,
            String dMinStr, String dMaxStr, String specialOpts) {

        if (originalName == null) {
            throw new IllegalArgumentException("SAS format/informat name is missing: originalName=" +
                    originalName + " type=" + type + " wMinStr=" + wMinStr + " wMaxStr=" + wMaxStr +
                    " dMinStr=" + dMinStr + " dMaxStr=" + dMaxStr + " specialOpts=" + specialOpts);
        }

        // "DOLLARw.d" gives the key "DOLLAR", and "$CHARw." gives "$CHAR".
        if (originalName.endsWith("w.d")) {
            key = originalName.substring(0, originalName.length() - 3);
        } else if (originalName.endsWith("w.")) {
            key = originalName.substring(0, originalName.length() - 2);
        } else {
            throw new IllegalArgumentException("SAS format/informat name does not end with w.d or w. originalName=" +
                originalName + " type=" + type + " wMinStr=" + wMinStr + " wMaxStr=" + wMaxStr +
                " dMinStr=" + dMinStr + " dMaxStr=" + dMaxStr + " specialOpts=" + specialOpts);
        }

        this.originalName = originalName;

        if (type == null || (!FORMAT_TYPE.equals(type) && !INFORMAT_TYPE.equals(type))) {
            throw new IllegalArgumentException("SAS format/informat type " + type + " is not one of " +
                FORMAT_TYPE + " or " + INFORMAT_TYPE + " originalName=" + originalName + " type=" + type +
                " wMinStr=" + wMinStr + " wMaxStr=" + wMaxStr + " dMinStr=" + dMinStr + " dMaxStr=" +
                dMaxStr + " specialOpts=" + specialOpts);
        }

        this.type = type;

        // Names starting with "$" must have wMin exactly 1 and wMax from 1 to 32767, and d must be
        // blank or 0.
        if (originalName.startsWith("$")) {
            wMin = getValidWD(wMinStr, 1, 1, type, originalName, "wMin", false);
            wMax = getValidWD(wMaxStr, 1, 32767, type, originalName, "wMax", false);
            dMin = getValidWD(dMinStr, 0, 0, type, originalName, "dMin", true);
            dMax = getValidWD(dMaxStr, 0, 0, type, originalName, "dMax", true);

        } else {
            wMin = getValidWD(wMinStr, 1, 21, type, originalName, "wMin", false);
            // A name starting with WORD, in any case, may have wMax up to 32767; other numeric
            // names are capped at 200.
            wMax = getValidWD(wMaxStr, 4, originalName.toUpperCase().startsWith("WORD") ? 32767 : 200,
                                     type, originalName, "wMax", false);
            dMin = getValidWD(dMinStr, 0, 2, type, originalName, "dMin", true);
            dMax = getValidWD(dMaxStr, 2, 63, type, originalName, "dMax", true);
        }


        // validate specialOpts
        if (specialOpts == null) {
            specialOpts = "";
        }
        // An options string longer than all four tokens joined together is rejected before its
        // tokens are scanned.
        if (specialOpts.length() > SPECIAL_OPTS.length()) {
            throw new IllegalArgumentException("Invalid SAS format/informat value for specialOpts: " + specialOpts +
                    " originalName=" + originalName + " type=" + type + " wMinStr=" + wMinStr + " wMaxStr=" + wMaxStr +
                    " dMinStr=" + dMinStr + " dMaxStr=" + dMaxStr + " specialOpts=" + specialOpts);
        }
        for (int ii = 0; ii < specialOpts.length(); ii++) {
            String opt = specialOpts.substring(ii, ii);
            if (!SPECIAL_OPTS.contains(opt)) {
                throw new IllegalArgumentException("Unrecognized SAS format/informat specialOpt value: " + opt +
                        " originalName=" + originalName + " type=" + type + " wMinStr=" + wMinStr + " wMaxStr=" + wMaxStr +
                        " dMinStr=" + dMinStr + " dMaxStr=" + dMaxStr + " specialOpts=" + specialOpts);
            }
        }
        // Informats may not carry special options, so any stored informat has an empty
        // specialOpts.
        if (type.equals(INFORMAT_TYPE) && specialOpts.length() > 0) {
            throw new IllegalArgumentException("SpecialOpts not legal with INFORMAT: " + specialOpts +
                    " originalName=" + originalName + " type=" + type + " wMinStr=" + wMinStr + " wMaxStr=" + wMaxStr +
                    " dMinStr=" + dMinStr + " dMaxStr=" + dMaxStr + " specialOpts=" + specialOpts);
        }
        this.specialOpts = specialOpts;
    }

    /**
     * A blank wdStr gives null when nullOK, and otherwise throws. Non-numeric text makes parseInt
     * throw NumberFormatException, which the constructor's catch also handles. The bounds are
     * inclusive: dMax "63" passes for a numeric name, but "64" throws.
     */
    private Integer getValidWD(String wdStr, Integer wdMin, Integer wdMax, String type,
            String originalName, String wdName, boolean nullOK) {

        Integer wd = null;

        if (StringUtil.isEmptyIgnoreSpace(wdStr)) {
            if (!nullOK) {
                throw new IllegalArgumentException("Null value for SAS " + type + " " + originalName + " " +
                    wdName + ": " + wdStr + " wdStr=" + wdStr + " wdMin=" + wdMin + " wdMax=" + wdMax +
                    " type=" + type + " originalName=" + originalName + " wdName=" + wdName);
            }
        } else {
            wd = Integer.parseInt(wdStr);
            if (wd < wdMin) {
                throw new IllegalArgumentException("Invalid value for SAS " + type + " " + originalName + " " +
                    wdName + "=" + wdStr + " is below the legal range (" + wdMin + "-" + wdMax + ") for " +
                    wdName + ": wdStr=" + wdStr + " wdMin=" + wdMin + " wdMax=" + wdMax +
                    " type=" + type + " originalName=" + originalName + " wdName=" + wdName);
            }
            if (wd > wdMax) {
                throw new IllegalArgumentException("Invalid value for SAS " + type + " " + originalName + " " +
                    wdName + "=" + wdStr + " is above the legal range (" + wdMin + "-" + wdMax + ") for " +
                    wdName + ": wdStr=" + wdStr + " wdMin=" + wdMin + " wdMax=" + wdMax +
                    " type=" + type + " originalName=" + originalName + " wdName=" + wdName);
            }
        }
        return wd;
    }

    /**
     * Parses a format/informat specification into its name, w and d parts and
     * validates them against the legal formats/informats.
     *
     * @param type type, must be one of "Format" or "Informat"
     * @param formatSpecification format specification
     * @return error message if unable to interpret properly, otherwise null
     */
    public static String getErrorMessage(String type, String formatSpecification) {

        final MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");

        // A bad type or a blank specification throws instead of returning a message, so callers
        // must check these first.
        if (!FORMAT_TYPE.equals(type) && !INFORMAT_TYPE.equals(type)) {
            throw new IllegalArgumentException("Type is not " + FORMAT_TYPE + " or " + INFORMAT_TYPE +
                " for getErrorMessage(" + type + "," + formatSpecification + ")");
        }
        if (StringUtil.isEmptyIgnoreSpace(formatSpecification)) {
            throw new IllegalArgumentException("Format/informat name is missing for getErrorMessage(" +
                type + "," + formatSpecification + ")");
        }

        String typeLabel = type.toLowerCase();

        // The specification is uppercased and trimmed before matching, so " dollar12.2" is read as
        // DOLLAR12.2.
        Matcher matcher = FORMAT_PATTERN.matcher(formatSpecification.toUpperCase().trim());
        if (!matcher.matches()) {
            return msgs.getMessage("rules.format.unrecog.specification.txt", typeLabel, formatSpecification);
        }

        // Find which alternative of the pattern matched
        String key = matcher.group(1);
        // Whichever alternative matched supplies the key, w and d; for "8.2" the key is the empty
        // string, so the lookup uses "" as its key.
        String wStr;
        String dStr;
        if (key == null) {
            key = matcher.group(4);
            if (key == null) {  // third alternative (w.d without a name)
                key = matcher.group(7);  // always empty
                wStr = matcher.group(8);
                dStr = matcher.group(9);
            } else {
                wStr = matcher.group(5);
                dStr = matcher.group(6);
            }
        } else {
            wStr = matcher.group(2);
            dStr = matcher.group(3);
        }

        // Empty digit groups give null, so "DOLLAR." yields w and d both null.
        Integer w = !StringUtil.isEmptyIgnoreSpace(wStr) ? Integer.parseInt(wStr) : null;
        Integer d = !StringUtil.isEmptyIgnoreSpace(dStr) ? Integer.parseInt(dStr) : null;

        if (_isDebug) {
            log.info("Key=" + key + " w=" + w + " " + wStr + " d=" + d + " " + dStr);
        }

        if (key == null) {
            return getReturnedMessage(msgs.getMessage("rules.format.unable.to.match.txt", typeLabel, formatSpecification),
                matcher, key, wStr, dStr);
        }
        // Checked before the lookup, so "DOLLAR.2" is rejected even when DOLLAR is unknown.
        if (w == null && d != null) {
            return getReturnedMessage(msgs.getMessage("rules.format.invalid.no.width.txt", typeLabel, formatSpecification),
                matcher, key, wStr, dStr);
        }

        // The key comes from the uppercased specification, so an entry is found only if its map
        // key is uppercase.
        SasFormat fmt = type.equals(INFORMAT_TYPE) ? legalInformats.get(key) : legalFormats.get(key);

        if (_isDebug) {
            log.info("fmt=" + fmt);
        }

        if (fmt == null) {
            return getReturnedMessage(msgs.getMessage("rules.format.unrecognized.txt", typeLabel, formatSpecification),
                matcher, key, wStr, dStr);
        }
        // A name with no width, such as "DOLLAR.", is accepted without any range checks.
        if (w == null) {
            return null;
        }
        // For an entry with wMin 1 and wMax 200, "DOLLAR201.2" fails here, while "DOLLAR200.2"
        // goes on to the decimal checks.
        if (w < fmt.getwMin()) {
            return getReturnedMessage(msgs.getMessage("rules.format.width.must.greater.than.min.txt", w, typeLabel,
                formatSpecification, fmt.getwMin()), matcher, key, wStr, dStr);
        }
        if (w > fmt.getwMax()) {
            return getReturnedMessage(msgs.getMessage("rules.format.width.must.less.than.max.txt", w, typeLabel,
                formatSpecification, fmt.getwMax()), matcher, key, wStr, dStr);
        }
        if (d == null) {
            return null;
        }
        Integer legalMin = fmt.getdMin();
        Integer legalMax = fmt.getdMax();
        // A null d bound means the entry takes no decimals, so any d at all is refused.
        if (legalMin == null || legalMax == null) {
            return getReturnedMessage(msgs.getMessage("rules.format.decimal.not.allowed.txt", typeLabel, formatSpecification),
                matcher, key, wStr, dStr);
        }
        if (d < legalMin) {
            return getReturnedMessage(msgs.getMessage("rules.format.decimal.must.greater.than.min.txt", d, typeLabel,
                formatSpecification, fmt.getdMin()), matcher, key, wStr, dStr);
        }
        if (d > legalMax) {
            return getReturnedMessage(msgs.getMessage("rules.format.decimal.must.less.than.max.txt", d, typeLabel,
                formatSpecification, fmt.getdMax()), matcher, key, wStr, dStr);
        }
        // With requiresD<W set, "COMMA5.5" is rejected because d equals w, but "COMMA5.4" passes.
        if (d >= w && fmt.getSpecialOpts().contains(SPECIAL_OPT_D_LESS_THAN_W)) {
            return getReturnedMessage(msgs.getMessage("rules.format.decimal.must.less.than.width.txt", d, typeLabel,
                formatSpecification, w), matcher, key, wStr, dStr);
        }
        return null;
    }

    /**
     * Returns msg unchanged; when debug is on, it also logs all nine pattern groups so you can see
     * which alternative matched.
     */
    private static String getReturnedMessage(String msg, Matcher matcher, String key, String wStr, String dStr) {
        if (_isDebug) {
            log.info(msg + " key=" + key + " w=" + wStr + " d=" + dStr + " groups=" +
                matcher.group(1) + "," + matcher.group(2) + "," + matcher.group(3) + "," +
                matcher.group(4) + "," + matcher.group(5) + "," + matcher.group(6) + "," +
                matcher.group(7) + "," + matcher.group(8) + "," + matcher.group(9));
        }
        return msg;
    }

    public static Map<String, SasFormat> getLegalFormats() {
        return legalFormats;
    }

    /**
     * Replaces the whole map reference; entries are not copied or merged.
     */
    public static synchronized void setLegalFormats(Map<String, SasFormat> legalFormats) {
        SasFormat.legalFormats = legalFormats;
    }

    public static Map<String, SasFormat> getLegalInformats() {
        return legalInformats;
    }

    public static synchronized void setLegalInformats(Map<String, SasFormat> legalInformats) {
        SasFormat.legalInformats = legalInformats;
    }

    public String getOriginalName() {
        return originalName;
    }

    public String getKey() {
        return key;
    }

    public String getType() {
        return type;
    }

    public Integer getwMin() {
        return wMin;
    }

    public Integer getwMax() {
        return wMax;
    }

    public Integer getdMin() {
        return dMin;
    }

    public Integer getdMax() {
        return dMax;
    }

    /**
     * Returns the special options of this format/informat, a space-delimited
     * combination of the values in SPECIAL_OPTS.
     *
     * @return special opts
     */
    public String getSpecialOpts() {
        return specialOpts;
    }

    /**
     * The option string is padded with spaces so that only a whole "isDate" token counts; a plain
     * contains would also match inside "isDatetime".
     */
    public boolean isDate() {
        return (" " + getSpecialOpts() + " ").contains(" " + SPECIAL_OPT_DATE + " ");
    }

    public boolean isTime() {
        return getSpecialOpts().contains(SPECIAL_OPT_TIME);
    }

    public boolean isDatetime() {
        return getSpecialOpts().contains(SPECIAL_OPT_DATETIME);
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("originalName=" + getOriginalName() + ", ");
        sb.append("key=" + getKey() + ", ");
        sb.append("type=" + getType() + ", ");
        sb.append("wMin=" + getwMin() + ", ");
        sb.append("wMax=" + getwMax() + ", ");
        sb.append("dMin=" + getdMin() + ", ");
        sb.append("dMax=" + getdMax() + ", ");
        sb.append("specialOpts=" + getSpecialOpts());
        return sb.toString();
    }

    /**
     * Calculates SAS TimeStamp type
     *
     * @param type
     * @param formatSpecification
     * @return "DATE", "TIME", "DATETIME" or an empty string
     */
    public static String getTimeStampType(String type, String formatSpecification) {

        // Unlike getErrorMessage, the specification is not trimmed, so surrounding spaces make the
        // match fail and this method throws.
        Matcher matcher = FORMAT_PATTERN.matcher(formatSpecification.toUpperCase());
        if (!matcher.matches()) {
            String msg = "No match for " + type + " " + formatSpecification + "in getTimeStampType()";
            log.error(msg);
            throw new IllegalArgumentException(msg);
        }

        // Find which alternative of the pattern matched
        String key = matcher.group(1);
        if (key == null) {
            key = matcher.group(4);  // second alternative (optional '$' and a single letter, never digits)
        }
        // For the third alternative, the key is the empty string from group 7; null is replaced
        // with "" so the map lookup always gets a non-null key.
        if (key == null) {
            key = "";
        }

        // Any type other than FORMAT_TYPE, including unexpected strings, is looked up among the
        // informats.
        SasFormat fmt = FORMAT_TYPE.equals(type) ? legalFormats.get(key) : legalInformats.get(key);

        if (fmt == null) {
            return "";
        } else if (fmt.isDatetime()) {
            return "DATETIME";
        } else if (fmt.isTime()) {
            return "TIME";
        } else if (fmt.isDate()) {
            return "DATE";
        } else {
            return "";
        }
    }
}
