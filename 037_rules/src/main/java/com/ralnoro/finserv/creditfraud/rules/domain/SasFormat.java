/*
 * Holds one SAS format or informat definition and checks user-typed format specifications against
 * two shared static tables of such definitions. Each instance records a name key, a required width
 * range (w), an optional decimal range (d) and space-separated special options. The constructor
 * never throws; it leaves type null when any check fails. The tables are installed with
 * setLegalFormats and setLegalInformats and must be set before getErrorMessage or getTimeStampType
 * run, because both look keys up in them directly. getErrorMessage splits a specification with
 * FORMAT_PATTERN, finds its definition by key and compares the parsed w and d with that
 * definition's ranges.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.util.StringUtil;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.util.MessageResources;

public class SasFormat {

    /** Used as fmt.getType() indicate object is a SAS Format */
    public static final String FORMAT_TYPE = "Format";

    /** Used as fmt.getType() indicate object is a SAS Informat */
    public static final String INFORMAT_TYPE = "Informat";

    /** Used as one of the special opts in fmt.getSpecialOpts() */
    public static final String SPECIAL_OPT_D_LESS_THAN_W = "requiresD<W";

    /** Used as one of the special opts in fmt.getSpecialOpts() */
    public static final String SPECIAL_OPT_DATETIME = "isDatetime";

    /** Used as one of the special opts in fmt.getSpecialOpts() */
    public static final String SPECIAL_OPT_TIME = "isTime";

    /** Used as one of the special opts in fmt.getSpecialOpts() */
    public static final String SPECIAL_OPT_DATE = "isDate";

    /** All special opts as one space-separated string */
    public static final String SPECIAL_OPTS = SPECIAL_OPT_D_LESS_THAN_W + " " 
    		+ SPECIAL_OPT_DATE + " " + SPECIAL_OPT_DATETIME + " " + SPECIAL_OPT_TIME;

    /**
     * Three alternatives, tried on an upper-cased specification. The first is a name of two or
     * more characters that starts and ends with a letter, then width digits, a dot and decimal
     * digits: DOLLAR12.2 gives groups 1-3 as DOLLAR, 12, 2. The second is a one-letter name: Z5.2
     * gives groups 4-6 as Z, 5, 2. The third has no name and needs at least one width digit: 8.2
     * gives an empty group 7, then 8 and 2. Width and decimal digits may be empty in the first two
     * alternatives.
     */
    public static final Pattern FORMAT_PATTERN = 
    		Pattern.compile("([A-Z][A-Z0-9]*[A-Z])([0-9]*)"
    		+ "\\.([0-9]*)|([A-Z])([0-9]*)\\.([0-9]*)|()([0-9]+)\\.([0-9]*)");

    /**
     * Keyed by the name part that FORMAT_PATTERN extracts from an upper-cased specification, so
     * definitions must be stored under upper-case keys to be found.
     */
    private static Map<String, SasFormat> legalFormats = null;
    private static Map<String, SasFormat> legalInformats = null;

    private static final Log log = LogFactory.getLog(SasFormat.class.getName());
    /**
     * Read once when the class loads, so a later change to the log level does not switch the extra
     * logging on or off.
     */
    private static boolean _isDebug = log.isDebugEnabled();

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
    
    /** Empty constructor (for beans use) */
    public SasFormat() {
    }

    /** Build one SasFormat object; on invalid input the type is left null */
    public SasFormat(String originalName, String type, 
    		String wMinStr, String wMaxStr, 
            String dMinStr, String dMaxStr, String specialOpts) {
        // Every validation failure, including a NumberFormatException from a non-numeric width or
        // decimal, is caught here, so construction always completes.
        try {
            validateAndSetLegalFormats(originalName, type, wMinStr, wMaxStr, dMinStr, dMaxStr, specialOpts);
        } catch (Exception ex) {
            log.error(ex + " in SasFormat: "
                    + "originalName=" + originalName + " type=" + type
                    + " wMin=" + wMinStr + " wMax=" + wMaxStr + " dMin=" + dMinStr + " dMax=" + dMaxStr
                    + " specialOpts=" + specialOpts);
            log.error(ex.getMessage());
            ex.printStackTrace();
            // A null type marks the instance as invalid; fields assigned before the failing check,
            // such as key and originalName, keep their values.
            this.type = null;
        }
    }

    /** Validate one Format or Informat and set its properties on this object */
    private void validateAndSetLegalFormats(String originalName, String type, 
    		String wMinStr, String wMaxStr, 
            String dMinStr, String dMaxStr, String specialOpts) {

        if (originalName == null) {
            throw new IllegalArgumentException("SAS format/informat name is missing: "
                    + "originalName=" + originalName + " type=" + type
                    + " wMinStr=" + wMinStr + " wMaxStr=" + wMaxStr + " dMinStr=" + dMinStr + " dMaxStr=" + dMaxStr
                    + " specialOpts=" + specialOpts);
        }
        // The key is the name without its suffix: DOLLARw.d gives DOLLAR and BESTw. gives BEST.
        // The suffix test is case-sensitive, so an upper-case W is rejected.
        if (originalName.endsWith("w.d")) {
            key = originalName.substring(0, originalName.length() - 3);
        } else if (originalName.endsWith("w.")) {
            key = originalName.substring(0, originalName.length() - 2);
        } else {
            throw new IllegalArgumentException("SAS format/informat name does not end with w.d or w. "
                    + "originalName=" + originalName + " type=" + type
                    + " wMinStr=" + wMinStr + " wMaxStr=" + wMaxStr + " dMinStr=" + dMinStr + " dMaxStr=" + dMaxStr
                    + " specialOpts=" + specialOpts);
        }

        this.originalName = originalName;

        // Only the two exact constants are accepted.
        if (type == null || (!(FORMAT_TYPE.equals(type) || INFORMAT_TYPE.equals(type)))) {
            throw new IllegalArgumentException("SAS format/informat type " + type + " is not one of " 
            		+ FORMAT_TYPE + " or " + INFORMAT_TYPE + " originalName=" + originalName
                    + " type=" + type + " wMinStr=" + wMinStr + " wMaxStr=" + wMaxStr
                    + " dMinStr=" + dMinStr + " dMaxStr=" + dMaxStr + " specialOpts=" + specialOpts);
        }
        this.type = type;

        // Both width bounds are required: wMin must lie in 1-21 and wMax in 4-200.
        wMin = getValidWD(wMinStr, 1, 21, type, originalName, "wMin", false);
        // Names beginning with WORD, in any case, may have wMax up to 32767 instead of 200.
        wMax = getValidWD(wMaxStr, 4, (originalName.toUpperCase().startsWith("WORD") ? 32767 : 200), 
        		type, originalName, "wMax", false);

        // Decimal bounds are optional: a blank dMin or dMax is stored as null, which
        // getErrorMessage reads as "no decimals allowed". When present, dMin must lie in 0-2 and
        // dMax in 2-63.
        dMin = getValidWD(dMinStr, 0, 2, type, originalName, "dMin", true);
        dMax = getValidWD(dMaxStr, 2, 63, type, originalName, "dMax", true);

        // A missing option string becomes empty, so the is* tests never see null on a successful
        // build.
        if (specialOpts == null) {
            specialOpts = "";
        }
        // The option string may be no longer than all four options joined with single spaces.
        if (specialOpts.length() > SPECIAL_OPTS.length()) {
            throw new IllegalArgumentException("Invalid SAS format/informat value for specialOpts: " + specialOpts
                    + " originalName=" + originalName + " type=" + type
                    + " wMinStr=" + wMinStr + " wMaxStr=" + wMaxStr + " dMinStr=" + dMinStr + " dMaxStr=" + dMaxStr
                    + " specialOpts=" + specialOpts);
        }
        for (int ii = 0; ii < specialOpts.length(); ii++) {
            String opt = specialOpts.substring(ii, ii);
            if (!SPECIAL_OPTS.contains(opt)) {
                throw new IllegalArgumentException("Unrecognized SAS format/informat specialOpt value: " + opt
                        + " originalName=" + originalName + " type=" + type
                        + " wMinStr=" + wMinStr + " wMaxStr=" + wMaxStr + " dMinStr=" + dMinStr + " dMaxStr=" + dMaxStr
                        + " specialOpts=" + specialOpts);
            }
        }
        // Only formats may carry special options; an informat with any option text is rejected.
        if (type.equals(INFORMAT_TYPE) && specialOpts.length() > 0) {
            throw new IllegalArgumentException("SpecialOpts not legal with INFORMAT: " + specialOpts
                    + " originalName=" + originalName + " type=" + type
                    + " wMinStr=" + wMinStr + " wMaxStr=" + wMaxStr + " dMinStr=" + dMinStr + " dMaxStr=" + dMaxStr
                    + " specialOpts=" + specialOpts);
        }
        this.specialOpts = specialOpts;
    }

    /**
     * Parses one bound and checks it against the inclusive range wdMin to wdMax, or returns null
     * when the string is blank and nullOK allows it.
     */
    private Integer getValidWD(String wdStr, Integer wdMin, Integer wdMax, 
    		String type, String originalName, String wdName, boolean nullOK) {
        Integer wd = null;

        // A string that is empty or only spaces counts as missing.
        if (StringUtil.isEmptyIgnoreSpace(wdStr)) {
            if (!nullOK) {
                throw new IllegalArgumentException("Null value for SAS " + type + " " + originalName
                        + " " + wdName + ": " + wdStr + " wdStr=" + wdStr + " wdMin=" + wdMin + " wdMax=" + wdMax
                        + " type=" + type + " originalName=" + originalName + " wdName=" + wdName);
            }
        } else {
            // A non-numeric string throws NumberFormatException here and reaches the constructor's
            // catch.
            wd = Integer.parseInt(wdStr);
            if (wd < wdMin) {
                throw new IllegalArgumentException("Invalid value for SAS " + type + " " + originalName
                        + " " + wdName + "=" + wdStr + " is below the legal range (" + wdMin + "-" + wdMax
                        + ") for " + wdName + ": wdStr=" + wdStr + " wdMin=" + wdMin + " wdMax=" + wdMax
                        + " type=" + type + " originalName=" + originalName + " wdName=" + wdName);
            }
            if (wd > wdMax) {
                throw new IllegalArgumentException("Invalid value for SAS " + type + " " + originalName
                        + " " + wdName + "=" + wdStr + " is above the legal range (" + wdMin + "-" + wdMax
                        + ") for " + wdName + ": wdStr=" + wdStr + " wdMin=" + wdMin + " wdMax=" + wdMax
                        + " type=" + type + " originalName=" + originalName + " wdName=" + wdName);
            }
        }
        return wd;
    }

    /**
     * Returns null when the specification is acceptable, otherwise a localized message text.
     * Throws IllegalArgumentException when type is neither constant or when the specification is
     * blank.
     */
    public static String getErrorMessage(String type, String formatSpecification) {
        MessageResources msgs = MessageResources
        		.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");
        if ((!FORMAT_TYPE.equals(type)) && (!INFORMAT_TYPE.equals(type))) {
            throw new IllegalArgumentException("Type is not " + FORMAT_TYPE + " or " + INFORMAT_TYPE
                    + " for getErrorMessage(" + type + "," + formatSpecification + ")");
        }
        if (StringUtil.isEmptyIgnoreSpace(formatSpecification)) {
            throw new IllegalArgumentException("Format/informat name is missing for getErrorMessage(" + type + ","
                    + formatSpecification + ")");
        }
        String typeLabel = type.toLowerCase();

        // The trimmed, upper-cased form is matched as a whole string; messages still quote the
        // specification as the user typed it.
        Matcher matcher = FORMAT_PATTERN.matcher(formatSpecification.toUpperCase().trim());

        if (!matcher.matches()) {
            return msgs.getMessage("rules.format.unrecog.specification.txt", typeLabel, formatSpecification);
        }
        // Group 1 is filled only by the first alternative and group 4 only by the second;
        // otherwise the third alternative matched and groups 7-9 apply.
        String key = matcher.group(1);
        String wStr;
        String dStr;
        if (key == null) {
            key = matcher.group(4);
            if (key == null) {
                key = matcher.group(7);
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
        // An empty digit run means that part was not given, for example the width in BEST.2 or the
        // decimals in BEST12.
        Integer w = !StringUtil.isEmptyIgnoreSpace(wStr) ? Integer.valueOf(Integer.parseInt(wStr)) : null;
        Integer d = !StringUtil.isEmptyIgnoreSpace(dStr) ? Integer.valueOf(Integer.parseInt(dStr)) : null;
        if (_isDebug) {
            log.info("Key=" + key + " w=" + w + " " + wStr + " d=" + d + " " + dStr);
        }

        if (key == null) {
            return getReturnedMessage(msgs.getMessage("rules.format.unable.to.match.txt", typeLabel, 
            		formatSpecification), matcher, key, wStr, dStr);
        }
        // A decimal with no width, as in DOLLAR.2, is rejected before the key is looked up.
        if ((w == null) && (d != null)) {
            return getReturnedMessage(msgs.getMessage("rules.format.invalid.no.width.txt", typeLabel,
                    formatSpecification), matcher, key, wStr, dStr);
        }
        // An Informat type searches the informat table; a Format type searches the format table.
        SasFormat fmt = INFORMAT_TYPE.equals(type) ? legalInformats.get(key) : legalFormats.get(key);
        if (_isDebug) {
            log.info("fmt=" + fmt);
        }
        if (fmt == null) {
            return getReturnedMessage(msgs.getMessage("rules.format.unrecognized.txt", typeLabel, 
            		formatSpecification), matcher, key, wStr, dStr);
        } else if (w == null) {
            // A known name with no width is accepted without checking decimals.
            return null;
        } else if (w < fmt.getwMin()) {
            return getReturnedMessage(msgs.getMessage("rules.format.width.must.greater.than.min.txt",
                    w, typeLabel, formatSpecification, fmt.getwMin()), matcher, key, wStr, dStr);
        } else if (w > fmt.getwMax()) {
            return getReturnedMessage(msgs.getMessage("rules.format.width.must.less.than.max.txt",
                    w, typeLabel, formatSpecification, fmt.getwMax()), matcher, key, wStr, dStr);
        } else if (d == null) {
            // A width in range with no decimals is accepted.
            return null;
        } else {
            Integer legalMin = fmt.getdMin();
            Integer legalMax = fmt.getdMax();
            // A definition without both decimal bounds allows no decimals at all.
            if ((legalMin == null) || (legalMax == null)) {
                return getReturnedMessage(msgs.getMessage("rules.format.decimal.not.allowed.txt",
                        typeLabel, formatSpecification), matcher, key, wStr, dStr);
            }
            if (d < legalMin) {
                return getReturnedMessage(msgs.getMessage("rules.format.decimal.must.greater.than.min.txt",
                        d, typeLabel, formatSpecification, fmt.getdMin()), matcher, key, wStr, dStr);
            }
            if (d > legalMax) {
                return getReturnedMessage(msgs.getMessage("rules.format.decimal.must.less.than.max.txt",
                        d, typeLabel, formatSpecification, fmt.getdMax()), matcher, key, wStr, dStr);
            }
            // With the requiresD<W option, decimals must be fewer than the width: for Z5.5, d=5 >=
            // w=5 gives this message, while Z5.4 passes.
            if ((d >= w) && fmt.getSpecialOpts().contains(SPECIAL_OPT_D_LESS_THAN_W)) {
                return getReturnedMessage(msgs.getMessage("rules.format.decimal.must.less.than.width.txt",
                        d, typeLabel, formatSpecification, w), matcher, key, wStr, dStr);
            }
        }
        return null;
    }

    /**
     * Returns msg unchanged; the matcher and parsed parts are used only for the debug trace of all
     * nine groups.
     */
    private static String getReturnedMessage(String msg, 
    		Matcher matcher, String key, String wStr, String dStr) {
        if (_isDebug) {
            log.info(msg + " key=" + key + " w=" + wStr + " d=" + dStr + " groups=" + matcher.group(1)
                    + "," + matcher.group(2) + "," + matcher.group(3) + "," + matcher.group(4) + ","
                    + matcher.group(5) + "," + matcher.group(6) + "," + matcher.group(7) + "," + matcher.group(8)
                    + "," + matcher.group(9));
        }
        return msg;
    }

    public static Map<String, SasFormat> getLegalFormats() {
        return legalFormats;
    }

    public static synchronized void setLegalFormats(final Map<String, SasFormat> legalFormats) {
        SasFormat.legalFormats = legalFormats;
    }

    public static Map<String, SasFormat> getLegalInformats() {
        return legalInformats;
    }

    public static synchronized void setLegalInformats(final Map<String, SasFormat> legalInformats) {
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

    public String getSpecialOpts() {
        return specialOpts;
    }

    /**
     * Padding with spaces matches whole options only, so an option string of isDatetime does not
     * count as isDate even though it contains that text.
     */
    public boolean isDate() {
        return (" " + getSpecialOpts() + " ").contains(" " + SPECIAL_OPT_DATE + " ");
    }

    /**
     * A plain substring test is enough here because isTime is not part of any other option name.
     */
    public boolean isTime() {
        return getSpecialOpts().contains(SPECIAL_OPT_TIME);
    }

    public boolean isDatetime() {
        return getSpecialOpts().contains(SPECIAL_OPT_DATETIME);
    }

    /**
     * Classifies a specification as DATETIME, TIME, DATE or an empty string, based on its
     * definition's special options. A specification that does not match FORMAT_PATTERN throws
     * IllegalArgumentException.
     */
    public static String getTimeStampType(String type, String formatSpecification) {
        // Unlike getErrorMessage, the specification is not trimmed, so surrounding spaces prevent
        // a match.
        Matcher matcher = FORMAT_PATTERN.matcher(formatSpecification.toUpperCase());
        if (!matcher.matches()) {
            String msg = "No match for " + type + " " + formatSpecification + "in getTimeStampType()";
            log.error(msg);
            throw new IllegalArgumentException(msg);
        }
        String key = matcher.group(1);
        // The third pattern alternative leaves groups 1 and 4 null, so such specifications are
        // looked up under an empty key.
        if (key == null) {
            key = matcher.group(4);
        }
        if (key == null) {
            key = "";
        }
        // A Format type searches the format table; any other type value searches the informat
        // table.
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

    /**
     * Set only by the validating constructor; an instance from the empty constructor keeps them
     * all null, and its isTime and isDatetime would then throw NullPointerException.
     */
    private String originalName;
    private String key;
    private String type;
    private Integer wMin;
    private Integer wMax;
    private Integer dMin;
    private Integer dMax;
    private String specialOpts;
    
}
