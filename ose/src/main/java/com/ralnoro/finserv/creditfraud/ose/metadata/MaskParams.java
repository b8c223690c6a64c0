/*
 * Holds a shared, name-keyed table of masking rules and applies them to field values.
 * use(Properties) clears the table and registers seven built-in sets, each with a regex and a
 * replacement. It then adds or updates a set for every tag found under maskRegEx in the
 * properties. getMaskedString looks a set up by name and uses its option to choose how to mask:
 * replace the whole value, star alternate characters, or apply a regex replaceFirst. The table is
 * static, so use must have run before masking returns anything but the trimmed input.
 */
package com.ralnoro.finserv.creditfraud.ose.metadata;

import com.ralnoro.finserv.creditfraud.ose.BaseParams;
import com.ralnoro.finserv.creditfraud.ose.StringUtil;
import com.ralnoro.finserv.creditfraud.ose.SystemContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

/**
 *
 * Warning: This class is NOT thread safe
 */
public class MaskParams extends BaseParams
{
  protected final static org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(MaskParams.class);
  private static MaskParams _instance;
  /**
   * Static and sorted by name, so every caller shares one table; use(Properties) clears and
   * refills it.
   */
  private final static Map<String, MaskPropertySet> _maskmap = new TreeMap<String, MaskPropertySet>();

  public static final String MASK_OPTION_ALL = "MaskAll";
  public static final String MASK_OPTION_DOM = "MaskEmailDomain";
  public static final String MASK_OPTION_END = "MaskEnd";
  public static final String MASK_OPTION_LONG = "MaskLong";
  public static final String MASK_OPTION_MID = "MaskMiddle";
  public static final String MASK_OPTION_NONE = "NONE";
  public static final String MASK_OPTION_START = "MaskStart";
  public static final String MASK_OPTION_USR = "MaskEmailUser";

  private static final String MASK_REGEX_ALL = "^.*$";
  private static final String MASK_REGEX_DOM = "(^.+)@.+$";  // only mask the domain
  /**
   * Keeps the last four characters, so "1234567890" becomes "****7890"; a value shorter than four
   * characters does not match and stays as it is.
   */
  private static final String MASK_REGEX_START = "^.*(.{4})$";
  /**
   * Needs at least eight characters: "1234567890123456" becomes "1234****3456", while a
   * seven-character value is left unmasked.
   */
  private static final String MASK_REGEX_MID = "^(.{4})(.*)(.{4})$";
  /**
   * Keeps the first four characters, so "1234567890" becomes "1234****".
   */
  private static final String MASK_REGEX_END = "^(.{4}).*$";
  private static final String MASK_REGEX_USR = "^.+@(.+)$";  // only mask the start/user

  private static final String MASK_REPL_ALL = "*********";
  private static final String MASK_REPL_DOM = "$1@*****.***";
  private static final String MASK_REPL_START = "****$1";
  private static final String MASK_REPL_MID = "$1****$3";
  private static final String MASK_REPL_END = "$1****";
  private static final String MASK_REPL_USR = "*******@$1";
  private static final String MASK_REPL_LONG = "* * * * * ";

  public static final String PmaskRegEx = "maskRegEx";
  public static final String PmaskRepl = "maskRepl";

  public static MaskParams getInstance()
  {
    if (_instance == null)
      _instance = new MaskParams();
    return _instance;
  }

  /**
   * Masks the value with the mask set registered under the given mask type,
   * if field masking is enabled.
   */
  public static String getMaskedString(String maskType, String tomask)
  {
    // Creates the singleton if needed; only use(Properties) fills the mask table.
    getInstance();
    if (tomask == null)
      return null;
    // When masking is switched off, the value comes back as given and untrimmed, unlike the other
    // non-null paths.
    if (!SystemContext.MaskFieldValues.get())
      return tomask;
    MaskPropertySet mo = null;
    if (!StringUtil.isEmpty(maskType))
      mo = _maskmap.get(maskType);
    String masked = tomask;

    // An empty or unknown mask type is reported on standard error, and the value is returned only
    // trimmed.
    if (mo == null)
      System.err.println("cannot find mask for " + maskType);

    if (mo != null)
    {
      try
      {
        log.trace("masking value USING " + mo);
        // maskOption holds the set's own name (see addMaskProp), so the built-in names select
        // these branches. MaskAll ignores the value and returns the configured replacement, and
        // any other name except NONE goes through the set's compiled pattern.
        if (MASK_OPTION_ALL.equals(mo.maskOption.get()))
        {
          masked = mo.maskRepl.get();
        }
        else if (MASK_OPTION_LONG.equals(mo.maskOption.get()))
        {
          masked = maskLong(tomask);
        }
        else if (!MASK_OPTION_NONE.equals(mo.maskOption.get()))
        {
          masked = maskString(tomask, mo.pattern, mo.maskRepl.get());
        }
      }
      catch (IndexOutOfBoundsException e)
      {
        // The mask type is printed and the exception rethrown, so the caller still sees the
        // failure.
        System.err.println("IOOBE " + maskType.toString());
        throw e;
      }
    }
    return masked.trim();
  }

  private static MaskPropertySet getMaskProp(String code)
  {
    return _maskmap.get(code);
  }

  private static String maskString(String value, Pattern regex, String replacement)
  {
    if (value == null)
      return null;
    // Only the first match is replaced; a value the pattern does not match is returned trimmed but
    // otherwise unchanged.
    return regex.matcher(MaskParams.trim(value)).replaceFirst(replacement);
  }

  /**
   * Stars every character at an even index and keeps the odd ones, so "123456" becomes "*2*4*6"
   * and the length stays the same.
   */
  private static String maskLong(String secretinfo)
  {
    if (secretinfo == null)
      return null;
    StringBuilder sb = new StringBuilder();
    for (int pos = 0; pos < secretinfo.length(); pos++)
    {
      String chr = secretinfo.substring(pos, pos + 1);
      if (!StringUtil.isEmpty(chr) && ((pos % 2) == 1))
        sb.append(chr);
      else if (StringUtil.isEmpty(chr))
        sb.append(chr);
      else
        sb.append("*");
    }
    return sb.toString();
  }

  static String trim(String s)
  {
    if (s == null)
      return "";
    return s.trim();
  }

  private MaskParams()
  {

  }

  /**
   * The option is set to the set's name, which is what getMaskedString compares against the
   * MASK_OPTION names.
   */
  private synchronized MaskPropertySet addMaskProp(String name)
  {
    MaskPropertySet p = new MaskPropertySet(name);
    p.maskOption.set(name);
    _maskmap.put(name, p);
    return p;
  }

  private synchronized MaskPropertySet addMaskProp(String name, String regex, String replacement)
  {
    // setRegexp recompiles the pattern together with the regex string, since masking reads the
    // compiled pattern and not maskRegEx.
    MaskPropertySet p = addMaskProp(name);
    p.setRegexp(regex);
    p.maskRepl.set(replacement);
    return p;
  }

  class MaskPropertySet extends BaseParams
  {

    MaskPropertySet(String name)
    {

    }
    public final AtomicReference<String> maskOption = new AtomicReference<String>();
    public final AtomicReference<String> maskRegEx = new AtomicReference<String>();
    public final AtomicReference<String> maskRepl = new AtomicReference<String>();
    public Pattern pattern = null;

    /**
     * Reads maskRegEx and maskRepl from the properties and recompiles the pattern from the regex
     * now held. It then records both under System so later parsing sees them.
     */
    @Override
    public void use(Properties p)
    {
      super.use(p);
      parseString(p, "maskRegEx", maskRegEx);
      parseString(p, "maskRepl", maskRepl);
      pattern = Pattern.compile(maskRegEx.get());

      // set properties for future parsing
      put("System", PmaskRegEx, maskRegEx);
      put("System", PmaskRepl, maskRepl);
    }

    public void setRegexp(String exp)
    {
      maskRegEx.set(exp);
      pattern = Pattern.compile(maskRegEx.get());
    }
  }

  /**
   * Returns a new list of the current sets, so clearing the table later does not empty the
   * returned list.
   */
  public List<BaseParams> getAllParamSets()
  {
    List<BaseParams> pl = new ArrayList<BaseParams>();
    pl.addAll(_maskmap.values());
    return pl;
  }

  @Override
  public void use(Properties p)
  {
    _maskmap.clear();
    MaskPropertySet mps = addMaskProp(MASK_OPTION_ALL, MASK_REGEX_ALL, MASK_REPL_ALL);
    mps.use(p, MASK_OPTION_ALL);
    mps = addMaskProp(MASK_OPTION_LONG, MASK_REGEX_ALL, MASK_REPL_LONG);
    mps.use(p, MASK_OPTION_LONG);
    mps = addMaskProp(MASK_OPTION_DOM, MASK_REGEX_DOM, MASK_REPL_DOM);
    mps.use(p, MASK_OPTION_DOM);
    mps = addMaskProp(MASK_OPTION_END, MASK_REGEX_END, MASK_REPL_END);
    mps.use(p, MASK_OPTION_END);
    mps = addMaskProp(MASK_OPTION_MID, MASK_REGEX_MID, MASK_REPL_MID);
    mps.use(p, MASK_OPTION_MID);
    mps = addMaskProp(MASK_OPTION_START, MASK_REGEX_START, MASK_REPL_START);
    mps.use(p, MASK_OPTION_START);
    mps = addMaskProp(MASK_OPTION_USR, MASK_REGEX_USR, MASK_REPL_USR);
    mps.use(p, MASK_OPTION_USR);

    // Every name tagged with maskRegEx in the properties gets a set. A name that matches a
    // built-in reuses that set, so its properties are applied over the defaults.
    List<String> masknames = getTags(p, PmaskRegEx);
    for (String k : masknames)
    {
      MaskPropertySet ep = getMaskProp(k);
      if (ep == null)
        ep = addMaskProp(k);
      ep = getMaskProp(k);
      ep.use(p, k);
    }
  }
}
