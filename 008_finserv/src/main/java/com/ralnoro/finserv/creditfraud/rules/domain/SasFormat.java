/*
 * Validates SAS format and informat definitions and checks user-entered format specifications
 * against them. Each instance is built from a definition name such as "DOLLARw.d", a type, width
 * and decimal bounds given as strings, and option flags; the constructor validates these and
 * derives a lookup key. Two static maps of legal formats and informats, installed through the
 * setters, are shared by every caller. getErrorMessage and getTimeStampType parse a specification
 * with FORMAT_PATTERN and look up its name in the map for the type. They then return a localized
 * error text (null when valid) or a timestamp category; both need the maps set first.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.util.StringUtil;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.util.MessageResources;

public class SasFormat
{
  /**
   * Accepted type values; any other type is rejected by the constructor, getErrorMessage and, in
   * effect, getTimeStampType, which treats every non-Format type as an informat.
   */
  public final static String FORMAT_TYPE = "Format";
  public final static String INFORMAT_TYPE = "Informat";
  
  /**
   * Shared registries read by getErrorMessage and getTimeStampType; they stay null until the
   * setters run, so calling either static method earlier fails with a NullPointerException.
   */
  private static Map<String,SasFormat> _legalFormats = null;
  private static Map<String,SasFormat> _legalInformats = null;

  // Some formats/informats require that d be less than w.

  public final static String SPECIAL_OPT_D_LESS_THAN_W = "requiresD<W";
  public final static String SPECIAL_OPT_DATETIME = "isDatetime";
  public final static String SPECIAL_OPT_TIME = "isTime";
  public final static String SPECIAL_OPT_DATE = "isDate";

  /**
   * Space-separated list of all recognized special options.
   */
  public final static String SPECIAL_OPTS = SPECIAL_OPT_D_LESS_THAN_W + " " + SPECIAL_OPT_DATE + " " + SPECIAL_OPT_DATETIME + " " + SPECIAL_OPT_TIME;
  
  /* Valid format names:
  *  String: $name
  *  Expression: name
  *  w.d: w.       -- for most formats
  */
  
  public final static Pattern  FORMAT_PATTERN  = Pattern.compile("(\\$?[A-Z][A-Z0-9]*[A-Z])([0-9]*)\\.([0-9]*)|(\\$?[A-Z])([0-9]*)\\.([0-9]*)|()([0-9]+)\\.([0-9]*)");
  
  private static final Log log = LogFactory.getLog(SasFormat.class.getName());
  /**
   * Read once at class load, so later log-level changes do not switch debug output on or off; that
   * output is written at info level.
   */
  private static boolean _isDebug = log.isDebugEnabled();

  private String originalName;
  /**
   * Definition name with its trailing "w.d" or "w." removed, so "DOLLARw.d" gives "DOLLAR", the
   * same form FORMAT_PATTERN extracts from "DOLLAR10.2".
   */
  private String key;
  private String type;
  
  /**
   * Inclusive bounds that a specification's width must fall within.
   */
  private Integer wMin;
  private Integer wMax;
  /**
   * Inclusive decimal bounds; null when the definition left them blank, which getErrorMessage
   * reads as "no decimal allowed".
   */
  private Integer dMin;
  private Integer dMax;
  
  /**
   * Normalized to an empty string when not given, so it is non-null on any definition that passed
   * validation.
   */
  private String specialOpts;
  
  /**
   * Used when debug logging prints a looked-up definition in getErrorMessage.
   */
  public String toString()
  {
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
   * Leaves every field null, including type and specialOpts.
   */
  public SasFormat()
  {
  }

	/**
	 * Never throws on a bad definition: any failure is logged and type is set to null, so callers
	 * can spot a rejected definition through getType() returning null. Fields assigned before the
	 * failing check keep their values.
	 */
	public SasFormat(String originalName, String type, String wMinStr, String wMaxStr,
                   String dMinStr, String dMaxStr, String specialOpts)
  {
    try
    {
      validateAndSetLegalFormats(originalName, type, wMinStr, wMaxStr, dMinStr, dMaxStr, specialOpts);
    }
    catch (Exception ex)
    {
      log.error(ex + " in SasFormat: originalName=" + originalName + " type=" + type + " wMin=" + wMinStr + " wMax=" + wMaxStr + " dMin=" + dMinStr + " dMax=" + dMaxStr + " specialOpts=" + specialOpts);
      log.error(ex.getMessage());
      ex.printStackTrace();
      this.type = null;
    }
  }

  /**
   * Checks run in order (name, type, width and decimal bounds, options), and the first failure
   * throws.
   */
  private void validateAndSetLegalFormats(String originalName, String type, String wMinStr, String wMaxStr,
                                          String dMinStr, String dMaxStr, String specialOpts)
  {
    if (originalName == null)
      throw new IllegalArgumentException("SAS format/informat name is missing: originalName=" + originalName +
                                         " type=" + type + " wMinStr=" + wMinStr + " wMaxStr=" + wMaxStr +
                                         " dMinStr=" + dMinStr + " dMaxStr=" + dMaxStr + " specialOpts=" + specialOpts);

    // "DOLLARw.d" and "DOLLARw." both yield key "DOLLAR"; a name with neither suffix, such as
    // "DOLLAR", is rejected.
    if (originalName.endsWith("w.d"))
      key = originalName.substring(0, originalName.length() - 3);
    else if (originalName.endsWith("w."))
      key = originalName.substring(0, originalName.length() - 2);
    else
      throw new IllegalArgumentException("SAS format/informat name does not end with w.d or w. " +
                                         "originalName=" + originalName + " type=" + type + " wMinStr=" + wMinStr +
                                         " wMaxStr=" + wMaxStr + " dMinStr=" + dMinStr + " dMaxStr=" + dMaxStr +
                                         " specialOpts=" + specialOpts);
    this.originalName = originalName;

    if (type == null || (!FORMAT_TYPE.equals(type) && !INFORMAT_TYPE.equals(type)))
    {
      throw new IllegalArgumentException("SAS format/informat type " + type + " is not one of " + FORMAT_TYPE + " or " + INFORMAT_TYPE +
                                         " originalName=" + originalName +
                                         " type=" + type + " wMinStr=" + wMinStr +
                                         " wMaxStr=" + wMaxStr + " dMinStr=" + dMinStr +
                                         " dMaxStr=" + dMaxStr + " specialOpts=" + specialOpts);
    }
    this.type = type;
    // A leading "$" marks a character format: minimum width must be exactly 1, maximum width 1 to
    // 32767, and both decimal bounds blank or 0.
    if (originalName.startsWith("$"))
    {
      // String format
      wMin   = getValidWD(wMinStr, 1, 1,     type, originalName, "wMin", false);
      wMax   = getValidWD(wMaxStr, 1, 32767, type, originalName, "wMax", false);
      dMin   = getValidWD(dMinStr, 0, 0,     type, originalName, "dMin",  true);
      dMax   = getValidWD(dMaxStr, 0, 0,     type, originalName, "dMax",  true); 
    }
    else
    {
      // non-String format
      wMin   = getValidWD(wMinStr, 1,  21, type, originalName, "wMin", false);
      // Names starting with WORD, in any case, may allow a maximum width up to 32767 instead of
      // 200. For example, a wMaxStr of "300" passes for "WORDSw." but is above range for
      // "DOLLARw.d".
      wMax   = getValidWD(wMaxStr, 4, originalName.toUpperCase().startsWith("WORD") ? 32767 : 200, type, originalName, "wMax", false);
      dMin   = getValidWD(dMinStr, 0,  2, type, originalName, "dMin",  true); 
      dMax   = getValidWD(dMaxStr, 2, 63, type, originalName, "dMax",  true);   
    }

    // Normalizing null here keeps getSpecialOpts non-null, which the d-less-than-w check in
    // getErrorMessage depends on.
    if (specialOpts == null)
      specialOpts = "";
    // Any option string longer than the full space-separated list of recognized options is
    // rejected.
    if (specialOpts.length() > SPECIAL_OPTS.length())
      throw new IllegalArgumentException("Invalid SAS format/informat value for specialOpts: " + specialOpts + 
                                         " originalName=" + originalName + " type=" + type + " wMinStr=" + wMinStr + 
                                         " wMaxStr=" + wMaxStr + " dMinStr=" + dMinStr + " dMaxStr=" + dMaxStr + 
                                         " specialOpts=" + specialOpts);   
    for (int ii = 0; ii < specialOpts.length(); ii++)
    {
      String opt = specialOpts.substring(ii, ii);
      if (!SPECIAL_OPTS.contains(opt))
      {
        throw new IllegalArgumentException("Unrecognized SAS format/informat specialOpt value: " + opt + 
                                           " originalName=" + originalName + " type=" + type + " wMinStr=" + wMinStr + 
                                           " wMaxStr=" + wMaxStr + " dMinStr=" + dMinStr + " dMaxStr=" + dMaxStr + 
                                           " specialOpts=" + specialOpts);
      }
    }
    // specialOpts are only allowed for formats (not informats)
    if (type.equals(INFORMAT_TYPE) && specialOpts.length() > 0)
    {
      throw new IllegalArgumentException("SpecialOpts not legal with INFORMAT: " + specialOpts +
                                         " originalName=" + originalName + " type=" + type + " wMinStr=" + wMinStr + 
                                         " wMaxStr=" + wMaxStr + " dMinStr=" + dMinStr + " dMaxStr=" + dMaxStr + 
                                         " specialOpts=" + specialOpts);   
    }
    this.specialOpts = specialOpts;
  }
  
  /**
   * A blank string returns null when nullOK is set and throws otherwise. Any other string is
   * parsed with Integer.parseInt, whose NumberFormatException reaches the constructor's catch, and
   * is then checked against the inclusive range. For example, "0" against 1..21 is below range.
   */
  private Integer getValidWD(String wdStr, Integer wdMin, Integer wdMax, 
                            String type, String originalName, String wdName, boolean nullOK)
  {
    Integer wd = null;
    if (StringUtil.isEmptyIgnoreSpace(wdStr))
    {
      if (!nullOK)
        throw new IllegalArgumentException("Null value for SAS " + type + " " + originalName + " " + wdName + ": " + wdStr +
                                           " wdStr=" + wdStr + " wdMin=" + wdMin + " wdMax=" + wdMax + " type=" + type + 
                                           " originalName=" + originalName + " wdName=" + wdName);
    }
    else
    {
      wd = Integer.parseInt(wdStr);
      if (wd < wdMin)
        throw new IllegalArgumentException("Invalid value for SAS " + type + " " + originalName + " " + wdName + "=" + wdStr + 
                                           " is below the legal range (" + wdMin + "-" + wdMax + ") for " + wdName + 
                                           ": wdStr=" + wdStr + " wdMin=" + wdMin + " wdMax=" + wdMax + 
                                           " type=" + type + " originalName=" + originalName + " wdName=" + wdName);
      if (wd > wdMax)
        throw new IllegalArgumentException("Invalid value for SAS " + type + " " + originalName + " " + wdName + "=" + wdStr + 
                                           " is above the legal range (" + wdMin + "-" + wdMax + ") for " + wdName + 
                                           ": wdStr=" + wdStr + " wdMin=" + wdMin + " wdMax=" + wdMax + 
                                           " type=" + type + " originalName=" + originalName + " wdName=" + wdName);
    }
    return wd;
  }

  /**
   * Returns null when the specification is acceptable for the given type and a localized message
   * otherwise. A bad type or blank specification throws instead. The specification is upper-cased
   * and trimmed before matching, so "dollar10.2 " is parsed like "DOLLAR10.2".
   */
  public static String getErrorMessage(String type, String formatSpecification)
	{
    MessageResources msgs = (MessageResources) MessageResources.getMessageResources(
       "com.ralnoro.finserv.application-resources-creditfraud");
    String msg;
    
    if (!FORMAT_TYPE.equals(type) && !INFORMAT_TYPE.equals(type))
      throw new IllegalArgumentException("Type is not Format or Informat for getErrorMessage(" + type + "," + formatSpecification + ")");
    if (StringUtil.isEmptyIgnoreSpace(formatSpecification))
      throw new IllegalArgumentException("Format/informat name is missing for getErrorMessage(" + type + "," + formatSpecification + ")");
    String typeLabel = type.toLowerCase();
    Matcher  matcher  = FORMAT_PATTERN.matcher(formatSpecification.toUpperCase().trim());
    String key;
    String wStr;
    String dStr;
    if (matcher.matches())
    {
      // break pattern down into key (format name), width, and decimal, regardless of where in match
      // they might be
      key = matcher.group(1);
      if (key == null)
      {
        key = matcher.group(4);
        if (key == null)
        {
          key = matcher.group(7);
          wStr = matcher.group(8);
          dStr = matcher.group(9);
        }
        else
        {
          wStr = matcher.group(5);
          dStr = matcher.group(6);
        }
      }
      else
      {
        wStr = matcher.group(2);
        dStr = matcher.group(3);
      }
      // Empty width or decimal groups become null, so "DATE." yields w and d both null.
      Integer w = (!StringUtil.isEmptyIgnoreSpace(wStr) ? Integer.valueOf(Integer.parseInt(wStr)) : null);
      Integer d = (!StringUtil.isEmptyIgnoreSpace(dStr) ? Integer.valueOf(Integer.parseInt(dStr)) : null);
      if (_isDebug)
        log.info("Key=" + key + " w=" + w + " " + wStr + " d=" + d + " " + dStr);

      if (key == null)
      {
        msg = msgs.getMessage("rules.format.unable.to.match.fmt.txt", typeLabel, formatSpecification);
        return getReturnedMessage(msg, matcher, key, wStr, dStr);
      }
      else if (w == null && d != null) // note it's okay if d is null. it's not okay if w is null, and d is not null
      {
        // For example "COMMA.2" gives w null and d 2 and is rejected here, whereas "COMMA." with
        // no decimal falls through to the lookup.
        msg = msgs.getMessage("rules.format.invalid.no.width.fmt.txt", typeLabel, formatSpecification);
        return getReturnedMessage(msg, matcher, key, wStr, dStr);
      }
      else
      {
        // The key is already upper-case, so map keys must be upper-case to be found.
        SasFormat fmt = (type.equals(INFORMAT_TYPE) ? _legalInformats.get(key) : _legalFormats.get(key));
        if (_isDebug)
          log.info("fmt=" + fmt);
        if (fmt == null)
        {
          msg = msgs.getMessage("rules.format.unrecognized.fmt.txt", typeLabel, formatSpecification);
          return getReturnedMessage(msg, matcher, key, wStr, dStr);
        }
        else if (w == null)
        {
          // With no width only the name is checked, so "DATE." is valid whenever DATE is
          // registered.
          return null; // w not specified
        }
        else if (w < fmt.getwMin())
        {
          // Width bounds are inclusive: with wMax 200, w 200 passes and w 201 gets the
          // above-maximum message.
          msg = msgs.getMessage("rules.format.width.must.greater.than.min.fmt.txt", w, typeLabel, formatSpecification, fmt.getwMin());
          return getReturnedMessage(msg, matcher, key, wStr, dStr);
        }
        else if (w > fmt.getwMax())
        {
          msg = msgs.getMessage("rules.format.width.must.less.than.max.fmt.txt", w, typeLabel, formatSpecification, fmt.getwMax());
          return getReturnedMessage(msg, matcher, key, wStr, dStr);
        }
        else if (d == null)
        {
          return null; // d not specified (e.g. ddmmyy)
        }
        else // d is specified.  fmt.getdMin() or fmt.getdMax() may be null
        {
          // Decimal bounds are inclusive too: with dMin 0 and dMax 2, "X10.2" passes and "X10.3"
          // is rejected.
          Integer legalMin = fmt.getdMin();
          Integer legalMax = fmt.getdMax();
          if (legalMin == null || legalMax == null)
          {
            // d is specified, but fmt is not allowed to have decimal
            msg = msgs.getMessage("rules.format.decimal.not.allowed.fmt.txt", typeLabel, formatSpecification);
            return getReturnedMessage(msg, matcher, key, wStr, dStr);
          }
          else if (d < legalMin)
          {              
            msg = msgs.getMessage("rules.format.decimal.must.greater.than.min.fmt.txt", d, typeLabel, formatSpecification, fmt.getdMin());
            return getReturnedMessage(msg, matcher, key, wStr, dStr);
          }
          else if (d > legalMax)
          {
            msg = msgs.getMessage("rules.format.decimal.must.less.than.max.fmt.txt", d, typeLabel, formatSpecification, fmt.getdMax());
            return getReturnedMessage(msg, matcher, key, wStr, dStr);
          }
          else if (d >= w && fmt.getSpecialOpts().contains(SPECIAL_OPT_D_LESS_THAN_W))
          {
            // For example "X5.5" on a definition carrying requiresD<W fails here because d 5 is
            // not below w 5, while "X6.5" passes.
            msg = msgs.getMessage("rules.format.decimal.must.less.than.width.fmt.txt", d, typeLabel, formatSpecification, w);
            return getReturnedMessage(msg, matcher, key, wStr, dStr);
          }
        }
        return null;
      }
    }
    else
    {
      // Reached when no alternative matches, e.g. "10" with no dot or "DOLLAR10.2X".
      msg = msgs.getMessage("rules.format.unrecog.specification.fmt.txt", typeLabel, formatSpecification);        
    }

    return msg;
  }

  /**
   * Passes the message through unchanged; in debug mode it also logs all nine pattern groups to
   * show which alternative matched.
   */
  private static String getReturnedMessage(String msg, Matcher matcher, String key, String wStr, String dStr)
  {
    if (_isDebug)
    {
      log.info(msg +
               " key=" + key + " w=" + wStr + " d=" + dStr +
               " groups=" + 
          matcher.group(1) + "," + matcher.group(2) + "," + matcher.group(3) + "," +
          matcher.group(4) + "," + matcher.group(5) + "," + matcher.group(6) + "," +
          matcher.group(7) + "," + matcher.group(8) + "," + matcher.group(9));
    }
    return msg;
  }

  public static Map<String,SasFormat> getLegalFormats()
  {
    return _legalFormats;
  }

  /**
   * The setters are synchronized but the getters and the static checks read the fields without
   * locking. Each call replaces the whole map reference.
   */
  public static synchronized void setLegalFormats(Map<String,SasFormat> legalFormats)
  {
    _legalFormats = legalFormats;
  }

  public static Map<String,SasFormat> getLegalInformats()
  {
    return _legalInformats;
  }

  public static synchronized void setLegalInformats(Map<String,SasFormat> legalInformats)
  {
    _legalInformats = legalInformats;
  }

  public String getOriginalName()
  {
    return originalName;
  }

  public String getKey()
  {
    return key;
  }

  public String getType()
  {
    return type;
  }

  public Integer getwMin()
  {
    return wMin;
  }

  public Integer getwMax()
  {
    return wMax;
  }

  public Integer getdMin()
  {
    return dMin;
  }

  public Integer getdMax()
  {
    return dMax;
  }

  public String getSpecialOpts()
  {
    return specialOpts;
  }
  
  /**
   * Padding with spaces makes this a whole-word match, so "isDatetime" alone does not count as
   * isDate even though it contains that text.
   */
  public boolean isDate()
  {
    return (" " + getSpecialOpts() + " ").contains(" " + SPECIAL_OPT_DATE + " ");
  }
  
  public boolean isTime()
  {
    return getSpecialOpts().contains(SPECIAL_OPT_TIME);
  }
  
  public boolean isDatetime()
  {
    return getSpecialOpts().contains(SPECIAL_OPT_DATETIME);
  }

  /**
   * Unlike getErrorMessage this does not trim the specification, and it throws rather than
   * returning a message when the pattern fails to match. Datetime is tested before time and date,
   * and unknown names or plain formats give an empty string.
   */
  public static String getTimeStampType(String type, String formatSpecification)
  {
    Matcher matcher = FORMAT_PATTERN.matcher(formatSpecification.toUpperCase());
    if (!matcher.matches())
    {
      String msg = "No match for " + type + " " + formatSpecification + "in getTimeStampType()";
      log.error(msg);
      throw new java.lang.IllegalArgumentException(msg);
    }
    String key = matcher.group(1); // multi-character name
    if (key == null)
    {
      key = matcher.group(4); // single-character name
    }
    if (key == null)
    {
      // A numeric-only specification such as "12.2" is looked up under the empty name.
      key = ""; // numeric-only specification
    }
    SasFormat fmt = (FORMAT_TYPE.equals(type)) ? (SasFormat) _legalFormats.get(key) : (SasFormat) _legalInformats.get(key);
    if (fmt == null)
    {
      return "";
    }
    else if (fmt.isDatetime())
    {
      return "DATETIME";
    }
    else if (fmt.isTime())
    {
      return "TIME";
    }
    else if (fmt.isDate())
    {
      return "DATE";
    }
    else
    {
      return "";
    }
  }
}
