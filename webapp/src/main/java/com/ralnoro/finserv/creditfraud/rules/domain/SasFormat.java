/*
 * Describes one SAS format or informat family by its name key, its legal width and decimal ranges
 * and its special options, and checks user-entered specifications against the families registered
 * for the class. The constructor checks every field of a definition and leaves type null when it
 * rejects one. Two static maps, one for formats and one for informats, hold the families by key.
 * They start null and must be supplied through setLegalFormats and setLegalInformats before
 * getErrorMessage or getTimeStampType runs. Both static methods parse a specification such as
 * COMMA10.2 with FORMAT_PATTERN and look up its key. getErrorMessage then compares the width and
 * decimals with the stored ranges, and getTimeStampType reads the date and time options.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SasFormat {
	public static final String FORMAT_TYPE = "Format";
	public static final String INFORMAT_TYPE = "Informat";
	public static final String SPECIAL_OPT_D_LESS_THAN_W = "requiresD<W"; // Decimal value must be < width
	public static final String SPECIAL_OPT_DATETIME = "isDatetime";
	public static final String SPECIAL_OPT_TIME = "isTime";
	public static final String SPECIAL_OPT_DATE = "isDate";
	public static final String SPECIAL_OPTS = SPECIAL_OPT_D_LESS_THAN_W + " " + SPECIAL_OPT_DATE + " " + SPECIAL_OPT_DATETIME + " " + SPECIAL_OPT_TIME; // All valid special options, separated by blanks

	/**
	 * The three alternatives are tried in order: a name of two or more characters ending in a
	 * letter (groups 1-3), a single letter (groups 4-6), or no name at all (empty group 7, width
	 * 8, decimals 9). Because a name must end with a letter, digits before the width stay in the
	 * name, so B8601DA8. gives name B8601DA and width 8.
	 */
	public static final Pattern FORMAT_PATTERN = Pattern.compile("(\\$?[A-Z][A-Z0-9]*[A-Z])([0-9]*)\\.([0-9]*)|(\\$?[A-Z])([0-9]*)\\.([0-9]*)|()([0-9]+)\\.([0-9]*)");	// Matches named formats ending with w.d and plain numeric formats such as 8.2

	/**
	 * Null until setLegalFormats is called, and the static lookups below dereference it without a
	 * null check.
	 */
	private static Map<String,SasFormat> legalFormats = null; // Key is format name without width and decimals
	private static Map<String,SasFormat> legalInformats = null; // Key is informat name without width and decimals
	private static final Logger log = LogManager.getLogger(SasFormat.class.getName());
	/**
	 * Read once at class load, so a later change of log level has no effect here; the output it
	 * guards is written at info level.
	 */
	private static boolean _isDebug = log.isDebugEnabled(); // Precalculate because it is checked many times in this class
	
	private String originalName;
	private String key;
	private String type;
	private Integer wMin;
	private Integer wMax;
	private Integer dMin;
	private Integer dMax;
	private String specialOpts;
	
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
	
	public SasFormat(){
		
	}
	/**
	 * Any exception from validation is logged and not rethrown, including NumberFormatException
	 * from a non-numeric width or decimal string, so the caller gets an object whose type is null.
	 * Fields assigned before the failing check, such as key and originalName, keep their values.
	 */
	public SasFormat(String originalName, String type, String wMinStr, String wMaxStr, String dMinStr, String dMaxStr, String specialOpts) {
		try {
			validateAndSetLegalFormats(originalName, type, wMinStr, wMaxStr, dMinStr, dMaxStr, specialOpts);
		} catch (Exception ex) {
			log.error(ex + " in SasFormat: originalName=" + originalName + " type=" + type + " wMin=" + wMinStr + " wMax=" + wMaxStr + " dMin=" + dMinStr + " dMax=" + dMaxStr + " specialOpts=" + specialOpts);
			log.error(ex.getMessage());
			ex.printStackTrace();
			this.type = null; // Prevent use of an invalid format
		}
	}
	
	/**
	 * Each field is assigned only after its own check passes, in this order: key from the name
	 * suffix, then type, then the four bounds, then the special options. For example, DOLLARw.d
	 * with type Format gets key DOLLAR.
	 */
	private void validateAndSetLegalFormats(String originalName, String type, String wMinStr, String wMaxStr, String dMinStr, String dMaxStr, String specialOpts) {
		if (originalName == null)
			throw new IllegalArgumentException("SAS format/informat name is missing: originalName=" + originalName + " type=" + type + " wMinStr=" + wMinStr + " wMaxStr=" + wMaxStr + " dMinStr=" + dMinStr + " dMaxStr=" + dMaxStr + " specialOpts=" + specialOpts);

		if (originalName.endsWith("w.d")) { // Strip the trailing "w.d" (letters w and d)
			key = originalName.substring(0, originalName.length() - 3);
		} else if (originalName.endsWith("w.")) { // Strip the trailing "w." (letter w)
			key = originalName.substring(0, originalName.length() - 2);
		} else {
			throw new IllegalArgumentException("SAS format/informat name does not end with w.d or w. originalName=" + originalName + " type=" + type + " wMinStr=" + wMinStr + " wMaxStr=" + wMaxStr + " dMinStr=" + dMinStr + " dMaxStr=" + dMaxStr + " specialOpts=" + specialOpts);
		}

		this.originalName = originalName;
		
		// The comparison is exact and case-sensitive, so "format" is rejected.
		if (type == null || ! (FORMAT_TYPE.equals(type) || INFORMAT_TYPE.equals(type))) 
			throw new IllegalArgumentException("SAS format/informat type " + type + " is not one of " + FORMAT_TYPE + " or " + INFORMAT_TYPE + " originalName=" + originalName + " type=" + type + " wMinStr=" + wMinStr + " wMaxStr=" + wMaxStr + " dMinStr=" + dMinStr + " dMaxStr=" + dMaxStr + " specialOpts=" + specialOpts);
		this.type = type;

		// For a character family the minimum width must be exactly 1, and the decimal bounds may
		// only be blank or 0. Blank strings leave dMin and dMax null, which getErrorMessage reads
		// as "decimals not allowed".
		if (originalName.startsWith("$")) { // Character formats have a width only
			wMin = getValidWD(wMinStr, 1, 1, type, originalName, "wMin", false);
			wMax = getValidWD(wMaxStr, 1, 32767, type, originalName, "wMax", false);
			dMin = getValidWD(dMinStr, 0, 0, type, originalName, "dMin", true);
			dMax = getValidWD(dMaxStr, 0, 0, type, originalName, "dMax", true);
		} else { // Numeric formats/informats have a decimal value such as 8.2
			// For numeric families the bounds are themselves range-checked: wMin 1-21, wMax 4-200
			// (4-32767 for names starting with WORD), dMin 0-2 and dMax 2-63. For example, a wMax
			// of 300 is rejected for COMMAw.d but accepted for WORDSw.
			wMin = getValidWD(wMinStr, 1, 21, type, originalName, "wMin", false);
			
			// WORD formats allow widths above 200
			wMax = getValidWD(wMaxStr, 4, (originalName.toUpperCase().startsWith("WORD")?32767:200), type, originalName, "wMax", false);
			dMin = getValidWD(dMinStr, 0, 2, type, originalName, "dMin", true);
			dMax = getValidWD(dMaxStr, 2, 63, type, originalName, "dMax", true);
		}
		
		// A null option string is treated as no options.
		if (specialOpts == null)
			specialOpts = "";
		// A string longer than all known options joined together cannot be valid, so it is
		// rejected before the per-character loop.
		if (specialOpts.length() > SPECIAL_OPTS.length())
			throw new IllegalArgumentException("Invalid SAS format/informat value for specialOpts: " + specialOpts + " originalName=" + originalName + " type=" + type + " wMinStr=" + wMinStr + " wMaxStr=" + wMaxStr + " dMinStr=" + dMinStr + " dMaxStr=" + dMaxStr + " specialOpts=" + specialOpts);

		for (int ii = 0; ii < specialOpts.length(); ii++) {
			String opt = specialOpts.substring(ii, ii);
			if (!SPECIAL_OPTS.contains(opt))
				throw new IllegalArgumentException("Unrecognized SAS format/informat specialOpt value: " + opt + " originalName=" + originalName + " type=" + type + " wMinStr=" + wMinStr + " wMaxStr=" + wMaxStr + " dMinStr=" + dMinStr + " dMaxStr=" + dMaxStr + " specialOpts=" + specialOpts);
		}
		
		if (type.equals(INFORMAT_TYPE) && specialOpts.length() > 0) // Not legal with informats
			throw new IllegalArgumentException("SpecialOpts not legal with INFORMAT: " + specialOpts + " originalName=" + originalName + " type=" + type + " wMinStr=" + wMinStr + " wMaxStr=" + wMaxStr + " dMinStr=" + dMinStr + " dMaxStr=" + dMaxStr + " specialOpts=" + specialOpts);

		// Stored after null was turned into an empty string, so an instance that passed validation
		// has a non-null specialOpts for the contains checks below.
		this.specialOpts = specialOpts;
		
	}
	
	/**
	 * Returns null for an empty or blank string when nullOK is true, and throws otherwise. A
	 * non-empty string is parsed and must lie within wdMin..wdMax inclusive: with bounds 2-63, a
	 * dMax of 2 passes and 1 fails as below range. The remaining parameters only feed the error
	 * messages.
	 */
	private Integer getValidWD(String wdStr, Integer wdMin, Integer wdMax, String type, String originalName, String wdName, boolean nullOK) {
		Integer wd = null;
		if (StringUtil.isEmptyIgnoreSpace(wdStr)) {
			if (!nullOK)
				throw new IllegalArgumentException("Null value for SAS " + type + " " + originalName + " " + wdName + ": " + wdStr + " wdStr=" + wdStr + " wdMin=" + wdMin + " wdMax=" + wdMax + " type=" + type + " originalName=" + originalName + " wdName=" + wdName);
		} else {
			// Non-numeric text makes parseInt throw NumberFormatException, which the constructor
			// catches along with the range errors.
			wd = Integer.parseInt(wdStr);
			if (wd < wdMin)
				throw new IllegalArgumentException("Invalid value for SAS " + type + " " + originalName + " " + wdName + "=" + wdStr + " is below the legal range (" + wdMin + "-" + wdMax + ") for " + wdName + ": wdStr=" + wdStr + " wdMin=" + wdMin + " wdMax=" + wdMax + " type=" + type + " originalName=" + originalName + " wdName=" + wdName);				
			if (wd > wdMax)
				throw new IllegalArgumentException("Invalid value for SAS " + type + " " + originalName + " " + wdName + "=" + wdStr + " is above the legal range (" + wdMin + "-" + wdMax + ") for " + wdName + ": wdStr=" + wdStr + " wdMin=" + wdMin + " wdMax=" + wdMax + " type=" + type + " originalName=" + originalName + " wdName=" + wdName);				
		}		
		return wd;
	}
	
	/**
	 * @return Error message or null if no problems
	 */
	public static String getErrorMessage(String type, String formatSpecification) {
		// Every message below comes from this resource bundle, and each key takes the lower-case
		// type label and the original specification as arguments.
		ResourceBundleUtil resourceBundleUtil = AppRegistryFactory.getAppRegistry().getResourceBundleUtil();
		// A bad type or an empty specification is a caller error and throws; an invalid
		// specification instead returns a message.
		if (!(FORMAT_TYPE.equals(type) || INFORMAT_TYPE.equals(type))) 
			throw new IllegalArgumentException("Type is not " + FORMAT_TYPE + " or " + INFORMAT_TYPE + " for getErrorMessage(" + type + "," + formatSpecification + ")");
		
		if (StringUtil.isEmptyIgnoreSpace(formatSpecification)) 
			throw new IllegalArgumentException("Format/informat name is missing for getErrorMessage(" + type + "," + formatSpecification + ")");

		String typeLabel = type.toLowerCase();
		
		
		// Uppercasing and trimming let entries such as " comma10.2" match, while the messages
		// still quote the text as entered.
		Matcher matcher = FORMAT_PATTERN.matcher(formatSpecification.toUpperCase().trim());
		if (!matcher.matches()) 
			return resourceBundleUtil.getString(new ResourceEntry("rules.format.unrecog.specification.fmt.txt", new String[]{typeLabel, formatSpecification})); // Cannot check the width or decimals because not in expected format
		
		// Only one alternative can match, so the branches below read exactly one group triple.
		// DOLLAR12.2 gives key DOLLAR, w "12" and d "2". E8. gives key E, w "8" and d empty. 8.2
		// gives an empty key from group 7, w "8" and d "2".
		String key = matcher.group(1);
		String wStr;
		String dStr;
		if (key == null) { // Matched one of the other two alternatives in FORMAT_PATTERN
			key = matcher.group(4);
			if (key == null) { // Matched third alternative in FORMAT_PATTERN
				key = matcher.group(7);
				wStr = matcher.group(8);
				dStr = matcher.group(9);
			} else { // Matched middle group in FORMAT_PATTERN
				wStr = matcher.group(5);
				dStr = matcher.group(6);
			}
		} else { // Matched first group in FORMAT_PATTERN
			wStr = matcher.group(2);
			dStr = matcher.group(3);
		}
		// An empty digit run becomes null, so E8. has d null and COMMA.2 has w null with d 2.
		Integer w = (!StringUtil.isEmptyIgnoreSpace(wStr)) ? Integer.valueOf(Integer.parseInt(wStr)) : null;
		Integer d = (!StringUtil.isEmptyIgnoreSpace(dStr)) ? Integer.valueOf(Integer.parseInt(dStr)) : null; 
		if (_isDebug) log.info("Key=" + key + " w=" + w + " " + wStr + " d=" + d + " " + dStr);
		
		if (key == null)
			return getReturnedMessage(resourceBundleUtil.getString(new ResourceEntry("rules.format.unable.to.match.fmt.txt", new String[]{typeLabel, formatSpecification})), matcher, key, wStr, dStr); 

		// Decimals without a width, as in COMMA.2, are rejected before any lookup.
		if (w == null && d != null)
			return getReturnedMessage(resourceBundleUtil.getString(new ResourceEntry("rules.format.invalid.no.width.fmt.txt", new String[]{typeLabel, formatSpecification})), matcher, key, wStr, dStr);
		
		// The lookup uses the name alone, so families must be registered under names without width
		// and decimals.
		SasFormat fmt = (type.equals(INFORMAT_TYPE)) ? legalInformats.get(key) : legalFormats.get(key);
		
		if (_isDebug) log.info("fmt=" + fmt);
		
		if (fmt == null)
			return getReturnedMessage(resourceBundleUtil.getString(new ResourceEntry("rules.format.unrecognized.fmt.txt", new String[]{typeLabel, formatSpecification})), matcher, key, wStr, dStr);
		else {
			// A bare name such as DOLLAR. is accepted once its family is known; the later checks
			// apply only to parts that were given.
			if (w == null)
				return null;
			// Both width bounds are inclusive: with wMin 1 and wMax 200, a width of 201 fails the
			// max check and a width of 200 passes.
			if (w < fmt.getwMin()) 
				return getReturnedMessage(resourceBundleUtil.getString(new ResourceEntry("rules.format.width.must.greater.than.min.fmt.txt", new String[]{String.valueOf(w), typeLabel, formatSpecification, String.valueOf(fmt.getwMin())}))
										, matcher, key, wStr, dStr); 
			if (w > fmt.getwMax())
				return getReturnedMessage(resourceBundleUtil.getString(new ResourceEntry("rules.format.width.must.less.than.max.fmt.txt", new String[]{String.valueOf(w), typeLabel, formatSpecification, String.valueOf(fmt.getwMax())}))
										, matcher, key, wStr, dStr);

			if (d == null)
				return null;

			Integer legalMin = fmt.getdMin();
			Integer legalMax = fmt.getdMax();
			// Character families, whose blank decimal bounds were stored as null, reject any
			// decimals, so $CHAR8.2 gets this message.
			if (legalMin == null || legalMax == null) // If no values for decimals 
				return getReturnedMessage(resourceBundleUtil.getString(new ResourceEntry("rules.format.decimal.not.allowed.fmt.txt", new String[]{typeLabel, formatSpecification})), matcher, key, wStr, dStr);
			else {
				if (d < legalMin)
					return getReturnedMessage(resourceBundleUtil.getString(new ResourceEntry("rules.format.decimal.must.greater.than.min.fmt.txt", new String[]{String.valueOf(d), typeLabel, formatSpecification, String.valueOf(fmt.getdMin())}))
											, matcher, key, wStr, dStr);
				if (d > legalMax)
					return getReturnedMessage(resourceBundleUtil.getString(new ResourceEntry("rules.format.decimal.must.less.than.max.fmt.txt", new String[]{String.valueOf(d), typeLabel, formatSpecification, String.valueOf(fmt.getdMax())}))
											, matcher, key, wStr, dStr);
				// This check runs last and only for families that carry requiresD<W. With that
				// option, width 5 and decimals 5 fail because 5 is not below 5, while width 5 and
				// decimals 4 pass.
				if (d >= w && fmt.getSpecialOpts().contains(SPECIAL_OPT_D_LESS_THAN_W))
					return getReturnedMessage(resourceBundleUtil.getString(new ResourceEntry("rules.format.decimal.must.less.than.width.fmt.txt", new String[]{String.valueOf(d), typeLabel, formatSpecification, String.valueOf(w)}))
											, matcher, key, wStr, dStr);
			}
		}		
		return null;
	}

	/**
	 * Returns msg unchanged. Its only other work is debug logging of the key, width, decimals and
	 * all nine capture groups, which shows which alternative matched.
	 */
	private static String getReturnedMessage(String msg, Matcher matcher, String key, String wStr, String dStr) {
		if (_isDebug) log.info(msg + " key=" + key + " w=" + wStr + " d=" + dStr + " groups=" + matcher.group(1) + "," + matcher.group(2) + "," + matcher.group(3) + "," +  matcher.group(4) + "," +  matcher.group(5) + "," +  matcher.group(6) + "," + matcher.group(7) + "," +  matcher.group(8) + "," +  matcher.group(9));
		return msg;
	}
	
	public static Map<String, SasFormat> getLegalFormats() {
		return legalFormats;
	}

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

	public String getSpecialOpts() {
		return specialOpts;
	}

	public boolean isDate() {
		// Both sides are padded with blanks so that isDate matches only as a whole blank-separated
		// option. A plain contains would also be true for isDatetime, which begins with isDate.
		return ((" " + getSpecialOpts() + " ").contains(" " + SPECIAL_OPT_DATE + " "));
	}
	
	public boolean isTime() {
		// A plain contains is enough here: the match is case-sensitive, and no other option text
		// contains isTime.
		return (getSpecialOpts().contains(SPECIAL_OPT_TIME));
	}

	public boolean isDatetime() {
		return (getSpecialOpts().contains(SPECIAL_OPT_DATETIME));
	}

	/**
	 * Returns DATETIME, TIME or DATE, or an empty string for an unknown family or one without such
	 * options. The checks run in that order, so a family with several options reports the first.
	 * Unlike getErrorMessage this method does not trim, and any type other than Format is looked
	 * up among the informats.
	 */
	public static String getTimeStampType(String type, String formatSpecification) {
		Matcher matcher = FORMAT_PATTERN.matcher(formatSpecification.toUpperCase());
		// An unmatched specification is logged and thrown here, not returned as a message.
		if (!matcher.matches()) {
			String msg = "No match for " + type + " " + formatSpecification + "in getTimeStampType()";
			log.error(msg);
			throw new IllegalArgumentException(msg);
		}
		
		String key = matcher.group(1);
		if (key == null)
			key = matcher.group(4);
		// Plain numbers such as 8.2 end up with the empty key, which is also what group 7 holds
		// for them.
		if (key == null)
			key = "";
		SasFormat fmt = (FORMAT_TYPE.equals(type)) ? legalFormats.get(key) : legalInformats.get(key);
		if (fmt == null)
			return "";
		if (fmt.isDatetime())
			return "DATETIME";
		if (fmt.isTime())
			return "TIME";
		if (fmt.isDate())
			return "DATE";
		return "";
	}
	
}
