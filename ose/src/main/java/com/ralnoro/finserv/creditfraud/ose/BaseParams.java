/*
 * Holds a component's parameters in three concurrent maps: plain and hidden ones keyed by short
 * name, and settable ones keyed by the qualified name from pName. Parameters are read from
 * Properties by narrowing keys first by task tag and then by impl tag, and the resulting subset
 * goes to use(Properties), which subclasses override. Subclasses read single values through
 * checkProperty, where a non-empty JVM system property named after the qualified name takes
 * precedence. Each put also records type, qualified name and value in imap. setPropValue changes
 * the atomic holders in place by qualified name. The impl tag maps to a task id through
 * ProcessorContext, and that id drives the is* checks and the property type.
 */
package com.ralnoro.finserv.creditfraud.ose;

import com.ralnoro.finserv.creditfraud.ose.process.ProcessorContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

/**
 * The <code>BaseParams</code> class is the base of all *Params classes.
 * <p>
 * <code>BaseParams</code> contains utilities:
 * <ul>
 * <li>to help initialize the *Params classes using a Properties file
 * <li>return param information: a sorted view, a list, and name-value strings of params
 * <li>to help append a tag in a consistent way
 * <li>a basic implementation of writable, hidden and plain params
 * <li>records info of set params in a {@link BaseParamsInfoSet}
 * </ul>
 */
public class BaseParams extends InitTracer {

  public static Logger log = Logger.getLogger(BaseParams.class);

  /**
   * Labels used only when building log and trace text; ANYTAG and TAGINFOTAG hold the same text.
   */
  public static final String TAGINFO = "taginfo";
  public static final String TAGINFOIMPL = "impl";
  public static final String TAGINFOTAG = "tag";
  public static final String ANYTAG = "tag";
  public static final String FULLNAME = "fullname";
  public static final String ROOTNAME = "root";

  /**
   * Category labels returned by both getPropType forms and passed as the type to put, which
   * records them in imap.
   */
  public static final String PropType_TESTINGONY = "TESTINGONLY";
  public static final String PropType_error = "Error/Tracing";
  public static final String PropType_db = "Database";
  public static final String PropType_output = "Output";
  public static final String PropType_score = "Score";
  public static final String PropType_meas = "Meas";
  public static final String PropType_system = "System";
  public static final String PropType_input = "Input";
  public static final String PropType_util = "Util";

  /**
   * Picks a category by precedence: the input tests first, then post-processing output, then the
   * exact score id, then measurement, then error; any other id stays System. For example, an id
   * that passes isPostProcAnyTask but neither input test returns Output.
   */
  public static String getPropType(int k) {
    String proptype = PropType_system;
    if (ProcessorContext.isInputTask(k) || ProcessorContext.isInputPoolTask(k)) {
      proptype = PropType_input;
    } else {
      if (ProcessorContext.isPostProcAnyTask(k)) {
        proptype = PropType_output;
      } else {
        if (k == 60000002) {
          proptype = PropType_score;
        } else {
          if (ProcessorContext.isMeasProp(k)) {
            proptype = PropType_meas;
          } else {
            if (ProcessorContext.isErrorProp(k)) {
              proptype = PropType_error;
            }
          }
        }
      }
    }
    // Applied after the whole chain, so this id yields System even if an earlier branch matched
    // it.
    if (k == 500000000) {
      proptype = PropType_system;
    }
    return proptype;
  }

  /**
   * Looks up the unqualified name s, so callers must pass Properties already narrowed to this impl
   * and task (see use). A non-empty system property wins over it, and its name is a fixed prefix
   * plus pName(s). Returns null for null p or empty s, even when an override exists. Otherwise it
   * returns the untrimmed Properties value, which may be null.
   */
  public String checkProperty(Properties p, String s) {
    if (p == null)
      return null;
    if (StringUtil.isEmpty(s))
      return null;
    String ip = p.getProperty(s);
    String sysName = "sas.finserv.creditfraud.ose." + pName(s);
    if (getTraceParam(log))
      log.info("    checking " + getTagInfoString(s) + "using system name " + sysName);
    // For example, with name rate, impl X and task T, the override key is the prefix followed by
    // rate.X.T.
    String sss = System.getProperty(sysName);
    if (!StringUtil.isEmpty(sss)) {
      log.info("  overriding " + toStringValFromTo(pName(s), ip, sss));
      return sss;
    }
    if (StringUtil.isEmpty(ip)) {
      if (getTraceParam(log))
        log.info("val notfound " + getTagInfoString(s) + "using base name " + s);
    } else {
      if (getTraceParam(log))
        log.info("   val found " + toStringNameVal(pName(s), ip));
    }
    return ip;
  }

  /**
   * @param p
   * @param s
   * @return properties that Start with s, stripped of s and a period
   */
  public static Properties findPrefixedProperties(Properties p, String s) {
    return findTaggedProperties(p, s, false);
  }

  /**
   * Suffix-mode shorthand: with s = T, key a.b.T is returned as a.b.
   */
  public static Properties findTaggedProperties(Properties p, String s) {
    return findTaggedProperties(p, s, true);
  }

  /**
   * find properties with a tag at the end of a Properties name, .TAG, or at its start, TAG., if not issuffix
   * 
   * @param p
   *          p
   * @param s
   *          s
   * @return properties
   */
  public static Properties findTaggedProperties(Properties p, String s, boolean issuffix) {
    // A new Properties is always returned and p is only read; null p or blank s gives an empty
    // result.
    Properties l = new Properties();

    if (p != null && !StringUtil.isEmpty(s)) {
      // The tag is trimmed and the dot is added on the matching side, so tag T matches x.T as a
      // suffix or T.x as a prefix, but never xT.
      String suffix = new String(s);
      suffix = suffix.trim();
      if (StringUtil.isEmpty(suffix))
        return l;
      if (issuffix) {
        suffix = "." + suffix;
      } else {
        suffix += ".";
      }
      for (Object n : p.keySet()) {
        String ns = new String((String) n);
        Object val = p.get(ns);
        if (val == null)
          continue;
        // Keys are trimmed before matching, so a key of " x.T " still yields x.
        ns = ns.trim();
        if (StringUtil.isEmpty(ns)) {
          continue;
        }
        String copy = null;
        if (issuffix) {
          if (ns.endsWith(suffix))
            copy = new String(ns.substring(0, ns.length() - suffix.length()));
        } else {
          if (ns.startsWith(suffix))
            copy = new String(ns.substring(suffix.length(), ns.length()));
        }
        // A key that is only the tag with its dot, such as .T, strips to nothing and is dropped.
        if (StringUtil.isEmpty(copy))
          continue;
        if (getTraceParam(log))
          log.info("        note found tagged property " + copy + " using tag " + s);
        // If two keys reduce to the same name, the one seen later in keySet iteration replaces the
        // earlier one.
        l.put(copy, val);
      }
      return l;
    } else {
      return l;
    }
  }

  /**
   * Returns the remainder of every key that starts with s plus a dot. For example, s = root and
   * key root.a.b give a.b. Keys are trimmed first, so two keys that differ only by surrounding
   * spaces give the same entry twice. Returns an empty list for null p or blank s.
   */
  public static List<String> getTags(Properties p, String s) {
    List<String> l = new ArrayList<String>();

    if (p != null && !StringUtil.isEmpty(s)) {
      if (getTraceParam(log))
        log.info("        note getTags for " + toStringNameVal(ROOTNAME, s) + p.toString());

      String prefix = new String(s);
      prefix = prefix.trim();
      if (StringUtil.isEmpty(prefix))
        return l;
      prefix = prefix + ".";
      if (StringUtil.isEmpty(prefix))
        return l;

      for (Object n : p.keySet()) {
        String ns = new String((String) n);
        ns = ns.trim();
        if (StringUtil.isEmpty(ns))
          continue;
        if (ns.startsWith(prefix)) {
          String copy = new String(ns.substring(prefix.length()));
          if (getTraceParam(log))
            log.info(
                "        note getTags found " + toStringNameVal(ANYTAG, copy) + "using " + toStringNameVal(ROOTNAME, s));
          // A key that is exactly the prefix, such as root., is logged but not added.
          if (StringUtil.isEmpty(copy))
            continue;
          l.add(copy);
        }
      }
      return l;
    } else {
      return l;
    }
  }

  /**
   * Tracing is on when the global SystemContext flag is set, when no logger is given, or when the
   * logger has TRACE enabled. Callers use it to gate their verbose info logging.
   */
  public static boolean getTraceParam(Logger l) {
    if (SystemContext.getTraceParam())
      return true;
    else
      if (l == null)
        return true;
      else
        if (l.isTraceEnabled())
          return true;
    return false;
  }

  /**
   * Renders each entry as key=value in the map's iteration order, and callers pass a sorted
   * TreeMap. With showDelim, every piece is wrapped in colons, giving :key:=:value:, the same
   * shape as nameValueString. Values are trimmed, and entries whose text is blank or the word null
   * are left out.
   */
  public static List<String> getParamsAsList(Map<String, Object> map, boolean showDelim) {
    List<String> result = new ArrayList<String>();
    StringBuilder sb = null;

    Iterator<String> keyIter = map.keySet().iterator();
    while (keyIter.hasNext()) {
      String key = keyIter.next();
      String value = map.get(key).toString();
      if (StringUtil.isEmptyIgnoreSpace(value) || value.equals("null")) {
        // don't show
      } else {
        sb = new StringBuilder();
        value = value.trim();
        if (showDelim) {
          sb.append(":");
        }
        sb.append(key);
        if (showDelim) {
          sb.append(":");
        }
        sb.append("=");
        if (showDelim) {
          sb.append(":");
        }
        sb.append(value);
        if (showDelim) {
          sb.append(":");
        }
        result.add(sb.toString());
      }
    }
    return result;
  }

  /**
   * @param b
   *          b
   * @param doWritable
   *          doWritable
   * 
   * @return a copy of the map in the Params of the TreeMap type
   */
  public static Map<String, Object> getParamsAsMap(BaseParams b, boolean doWritable, boolean doHidden) {
    TreeMap<String, Object> sorted = new TreeMap<String, Object>();
    ConcurrentHashMap<String, Object> set = null;
    // Writable wins over hidden: doWritable = true selects _wparams whatever doHidden is.
    if (doWritable) {
      set = b._wparams;
    } else {
      if (doHidden) {
        set = b._hparams;
      } else {
        set = b._params;
      }
    }
    for (String k : set.keySet()) {
      Object value = set.get(k);
      // Writable keys are already qualified names; plain and hidden keys are short and are
      // qualified here through pName.
      String useKey = k;
      if (!doWritable)
        useKey = b.pName(k);
      Object prev = sorted.put(useKey, value);
      if (prev != null) {
        log.warn("duplicate property clobbering another one");
      }
    }
    return sorted;
  }

  /**
   * Add properties to a properties list
   * 
   * @param p
   *          p
   * @param b
   *          b
   * @param useFullName
   *          useFullName
   * @param doWritable
   *          doWritable
   * @return a properties with all the elements from the param added to it
   */
  private static Properties addAsProperties(Properties p, BaseParams b, boolean useFullName, boolean doWritable, boolean doHidden) {
    ConcurrentHashMap<String, Object> set = null;
    if (doWritable) {
      set = b._wparams;
    } else {
      if (doHidden) {
        set = b._hparams;
      } else {
        set = b._params;
      }
    }
    for (String k : set.keySet()) {
      Object value = set.get(k);
      String useKey = k;
      if (!doWritable && useFullName) {
        useKey = b.pName(k);
      }
      // setProperty returns the earlier value, so a key added by an earlier call, such as the same
      // name in both plain and hidden, is overwritten and a warning is logged.
      Object prev = p.setProperty(useKey, value.toString());
      if (prev != null) {
        log.warn("duplicate property clobbering another one: getParamsAsProperties");
      }
    }
    return p;
  }

  //
  // SOME STATICS
  //
  public static String nameValueString(String name, Object value) {
    StringBuilder sb = new StringBuilder();
    sb.append(":");
    if (name != null) {
      sb.append(name);
    }
    sb.append(":=:");
    if (value != null) {
      sb.append(value.toString());
    }
    sb.append(":");
    return sb.toString();
  }

  //
  // INSTANCE
  //
  public int taskTagIndex = 0;
  /**
   * Together with implTag, this qualifies names in pName and selects properties in use; implTag
   * alone sets the task id behind the is* checks.
   */
  public String taskTag = null;
  public String implTag = null;
  /**
   * put stores the same value object in _wparams as in _params or _hparams, so an in-place set
   * through setPropValue is seen through either map.
   */
  public ConcurrentHashMap<String, Object> _params = new ConcurrentHashMap<String, Object>();
  public ConcurrentHashMap<String, Object> _hparams = new ConcurrentHashMap<String, Object>();
  public ConcurrentHashMap<String, Object> _wparams = new ConcurrentHashMap<String, Object>();

  public BaseParams() {
  }

  /**
   * Copies the tags and the plain params only, so hidden, writable and imap start empty. The value
   * references are shared, so atomic holders are shared with p.
   */
  public BaseParams(BaseParams p) {
    this.implTag = p.implTag;
    this.taskTag = p.taskTag;
    this.taskTagIndex = p.taskTagIndex;
    for (String pname : p._params.keySet()) {
      this._params.put(pname, p._params.get(pname));
    }
  }

  /**
   * @param doWritable
   *          doWritable
   * @param showDelim
   *          showDelim
   * @return a list of name=value strings of the selected params
   */
  public List<String> getParamsAsList(boolean doWritable, boolean doHidden, boolean showDelim) {
    Map<String, Object> sorted = BaseParams.getParamsAsMap(this, doWritable, doHidden);
    return BaseParams.getParamsAsList(sorted, showDelim);
  }

  /**
   * @return a properties file representing the plain and hidden params
   */
  public Properties getParamsAsSimpleProperties() {
    // Plain params are added first, then hidden ones; a hidden name equal to a plain one
    // overwrites it with a warning. Keys stay short because useFullName is false.
    Properties p = new Properties();
    Properties p2 = BaseParams.addAsProperties(p, this, false, false, false);
    Properties p3 = BaseParams.addAsProperties(p2, this, false, false, true);
    return p3;
  }

  /**
   * @param doWritable
   *          doWritable
   * @return A list of the names of the selected params
   */
  public List<String> getParamNames(boolean doWritable, boolean doHidden) {
    // Writable names come back as stored (already qualified); the others are qualified through
    // pName, the same way getParamsAsMap does it.
    List<String> names = new ArrayList<String>();
    ConcurrentHashMap<String, Object> set = null;
    if (doWritable) {
      set = _wparams;
    } else {
      if (doHidden) {
        set = this._hparams;
      } else {
        set = this._params;
      }
    }
    for (String k : set.keySet()) {
      if (doWritable) {
        names.add(k);
      } else {
        names.add(pName(k));
      }
    }
    return names;
  }

  /**
   * Writable lookups use the name as given, because _wparams keys are qualified names. For plain
   * or hidden, the text before the first dot is taken as the short name. Its value is returned
   * only if pName rebuilds exactly the given name. With impl X and task T, a.X.T returns a's value
   * but a.X returns null.
   */
  public Object getPropUsingFullName(boolean doWritable, boolean doHidden, String name) {
    if (StringUtil.isEmpty(name))
      return null;

    if (doWritable)
      return _wparams.get(name);

    Map<String, Object> pmap = _params;
    if (doHidden)
      pmap = _hparams;

    String[] parts = name.split("\\.");
    Object val = pmap.get(parts[0]);
    if (val == null)
      return null;

    String fullName = pName(parts[0]);
    if (name.equals(fullName))
      return val;

    return null;
  }

  public boolean hasAnyHiddenProps() {
    return this._hparams.size() > 0;
  }

  public boolean hasAnyProps() {
    return this._params.size() > 0;
  }

  public boolean hasAnyWritableProps() {
    return this._wparams.size() > 0;
  }

  /**
   * put all the information on a single line
   * 
   * @param l
   *          l
   */
  public void logParams(Logger l) {
    l.info(this.toString());
  }

  /**
   * put each param on a new info line
   * 
   * @param l
   *          l
   */
  public void logParamsAsList(Logger l) {
    logParamsAsList(l, false, false);
  }

  /**
   * Logs one line per param with colon delimiters, sorted by qualified name.
   */
  public void logParamsAsList(Logger l, boolean doWritable, boolean showHidden) {
    List<String> plist = getParamsAsList(doWritable, showHidden, true);
    for (String s : plist) {
      LogHelper.logMessage(l, s);
    }
  }

  /**
   * Each of these checks maps implTag to a task id through ProcessorContext and compares it with
   * one fixed id; a null implTag gives false. The command and score ids here match the special
   * cases in getPropType(int).
   */
  public boolean isCommand() {
    if (implTag == null)
      return false;
    if (500000000 == ProcessorContext.getTaskId(implTag).intValue())
      return true;
    return false;
  }

  public boolean isScore() {
    if (implTag == null)
      return false;
    if (60000002 == ProcessorContext.getTaskId(implTag).intValue())
      return true;
    return false;
  }

  public boolean isSync() {
    if (implTag == null)
      return false;
    if (200000000 == ProcessorContext.getTaskId(implTag).intValue()) {
      return true;
    }
    return false;
  }

  public boolean isAsync() {
    if (implTag == null) {
      return false;
    }
    if (300000000 == ProcessorContext.getTaskId(implTag).intValue()) {
      return true;
    }
    return false;
  }

  public boolean isBatch() {
    if (implTag == null) {
      return false;
    }
    if (400000000 == ProcessorContext.getTaskId(implTag).intValue()) {
      return true;
    }
    return false;
  }

  /**
   * Classifies these params by the task of the impl tag
   */
  public String getPropType() {
    if (isAlertQ() || isObdeQ() || isSumQ() || isLogQ()) {
      return PropType_output;
    } else {
      if (isSync() || isAsync() || isBatch()) {
        return PropType_input;
      } else {
        if (isScore()) {
          return PropType_score;
        } else {
          return PropType_system;
        }
      }
    }
  }

  public boolean isAlertQ() {
    if (implTag == null) {
      return false;
    }
    if (ProcessorContext.isAlertTask(ProcessorContext.getTaskId(implTag))) {
      return true;
    }
    return false;
  }

  public boolean isPostProcQ() {
    if (implTag == null)
      return false;
    if (ProcessorContext.getTaskId(implTag).intValue() == 600000002) {
      return true;
    }
    return false;
  }

  /**
   * True only for ids in the alert-any set but not the plain alert set, so it is never true
   * together with isAlertQ.
   */
  public boolean isAlertQSaf() {
    if (implTag == null)
      return false;
    if (ProcessorContext.isAlertTask(ProcessorContext.getTaskId(implTag))) {
      return false;
    }
    return (ProcessorContext.isAlertAnyTask(ProcessorContext.getTaskId(implTag)));
  }

  public boolean isSumQ() {
    if (implTag == null) {
      return false;
    }
    if (ProcessorContext.isDataSumTask(ProcessorContext.getTaskId(implTag))) {
      return true;
    }
    return false;
  }

  public boolean isObdeQ() {
    if (implTag == null) {
      return false;
    }
    if (ProcessorContext.isObdeTask(ProcessorContext.getTaskId(implTag))) {
      return true;
    }
    return false;
  }

  public boolean isLogQ() {
    if (implTag == null) {
      return false;
    }
    if (ProcessorContext.isDataLogTask(ProcessorContext.getTaskId(implTag))) {
      return true;
    }
    return false;
  }

  /**
   * Unlike the is* checks, there is no null guard, so a null implTag goes on to ProcessorContext.
   */
  public int getTaskId() {
    return ProcessorContext.getTaskId(implTag);
  }

  /**
   * This check and isAutoSafQ compare the impl tag text itself, not a task id.
   */
  public boolean isControllerQ() {
    if (implTag == null)
      return false;
    if ("PostProcQ".equals(implTag)) {
      return true;
    }
    return false;
  }

  public boolean isAutoSafQ() {
    if (implTag == null)
      return false;
    if ("AutoSafQ".equals(implTag)) {
      return true;
    }
    return false;
  }

  public boolean isBasicInput() {
    return isSync() || isAsync() || isBatch();
  }

  public boolean isBasicOutput() {
    return isAlertQ() || isObdeQ() || isSumQ() || isLogQ();
  }

  /**
   * @param name
   *          name
   * @return The property name of the param followed by the impl tag and possibly the task tag
   */
  protected String pName(String name) {
    if (implTag != null) {
      if (taskTag != null) {
        return name + "." + implTag + "." + taskTag;
      }
      return name + "." + implTag;
    }
    if (taskTag != null) {
      System.err.println("SHOULDNOT BE HERE " + name + "." + taskTag);
      return name + "." + taskTag;
    }
    return name;

  }

  /**
   * @param name
   *          name
   * 
   * @return The local name of the param prepended by the impl tag
   */
  protected String lName(String name) {
    // Display label with the impl first, for example X rate.
    if (implTag != null) {
      return implTag + " " + name;
    }
    if (taskTag != null) {
      System.err.println("SHOULDNOT BE HERE " + name + "." + taskTag);
      return name + "." + taskTag;
    }
    return name;
  }

  //
  // SPECIFIC PARSE HELPERS
  //
  public void parseInt(Properties p, String name, AtomicInteger d) {
    // Each parse helper leaves its holder untouched when the value is missing or blank, so the
    // holder's current value acts as the default. Text is trimmed before parsing, and a
    // non-numeric value makes parseInt or parseLong throw NumberFormatException.
    String s = this.checkProperty(p, name);
    if (s != null && !StringUtil.isEmptyIgnoreSpace(s)) {
      int i = Integer.parseInt(s.trim());
      d.set(i);
    }
  }

  public void parseLong(Properties p, String name, AtomicLong d) {
    String s = this.checkProperty(p, name);
    if (s != null && !StringUtil.isEmptyIgnoreSpace(s)) {
      long i = Long.parseLong(s.trim());
      d.set(i);
    }
  }

  public void parseBoolean(Properties p, String name, AtomicBoolean d) {
    String s = this.checkProperty(p, name);
    if (s != null && !StringUtil.isEmptyIgnoreSpace(s)) {
      // Any text other than true, in any case, sets the holder to false rather than leaving it as
      // it was.
      boolean i = Boolean.parseBoolean(s.trim());
      d.set(i);
    }
  }

  public void parseString(Properties p, String name, AtomicReference<String> d) {
    String s = this.checkProperty(p, name);
    if (s != null && !StringUtil.isEmptyIgnoreSpace(s)) {
      d.set(s.trim());
    }
  }

  /**
   * Unlike the holder variant, the returned text is not trimmed, and d is returned when the value
   * is missing or blank.
   */
  public String parseString(Properties p, String name, String d) {
    String rtn = d;
    String s = this.checkProperty(p, name);
    if (s != null && !StringUtil.isEmptyIgnoreSpace(s)) {
      rtn = s;
    }
    return rtn;
  }

  //
  // SPECIFIC ADD HELPERS
  //

  private BaseParamsInfoSet.bpinfo put(String type, String name, Object val, boolean issettable, boolean ishidden) {

    // A non-null val is stored under the short name in _hparams or _params and, if settable, also
    // under the qualified name in _wparams. A warning is logged whenever a key is replaced.
    // imap.putInfo is called even when val is null, though nothing is then stored in the maps.
    if (val != null) {
      Object prev = null;
      if (ishidden) {
        prev = _hparams.put(name, val);
      } else {
        prev = _params.put(name, val);
      }
      if (prev != null) {
        log.warn("REPLACING property " + type + " " + tagInfo() + " " + name + " val=" + val + ", new val=" + prev.toString());
      }
      prev = null;
      if (issettable) {
        // The key is fixed by the tags at the time of the put, so tags must be set first (use sets
        // them before calling the subclass) for setPropValue's lookups to match.
        prev = _wparams.put(pName(name), val);
      }
      if (prev != null) {
        log.warn("REPLACING writable property " + type + " " + tagInfo() + " " + name + " val=" + val + ", new val=" + prev.toString());
      }
    }
    BaseParamsInfoSet.bpinfo bp = this.imap.putInfo(type, pName(name), val);
    return bp;
  }

  public BaseParamsInfoSet.bpinfo put(String name, Object val) {
    return put(this.getPropType(), name, val);
  }

  public BaseParamsInfoSet.bpinfo put(String type, String name, Object val) {
    return put(type, name, val, false, false);
  }

  public BaseParamsInfoSet.bpinfo putHidden(String name, Object val) {
    return put(this.getPropType(), name, val, false, true);
  }

  /**
   * Hidden and optionally settable; putWritable below stores in the plain map and is always
   * settable.
   */
  public BaseParamsInfoSet.bpinfo putHidden(String name, Object val, boolean isSettable) {
    return put(this.getPropType(), name, val, isSettable, true);
  }

  public BaseParamsInfoSet.bpinfo putWritable(String name, Object val) {
    return put(this.getPropType(), name, val, true, false);
  }

  public BaseParamsInfoSet.bpinfo putWritable(String type, String name, Object val) {
    return put(type, name, val, true, false);
  }

  /**
   * Each typed setPropValue finds the writable holder by qualified name. It throws code 8301 when
   * no holder exists and 8304 when the holder is another atomic type. Otherwise the holder is set
   * in place, changing the same object held in _params or _hparams.
   */
  public void setPropValue(String name, Boolean value) throws OseCodedException {
    Object p = getPropUsingFullName(true, false, name);
    if (p == null) {
      throw new OseCodedException("8301", "0000", nameValueString(name, value));
    }
    if (!(p instanceof AtomicBoolean)) {
      throw new OseCodedException("8304", "0000", nameValueString(name, value));
    }
    ((AtomicBoolean) p).set(value);
  }

  public void setPropValue(String name, Integer value) throws OseCodedException {
    Object p = getPropUsingFullName(true, false, name);
    if (p == null) {
      throw new OseCodedException("8301", "0000", nameValueString(name, value));
    }
    if (!(p instanceof AtomicInteger)) {
      throw new OseCodedException("8304", "0000", nameValueString(name, value));
    }
    ((AtomicInteger) p).set(value);
  }

  public void setPropValue(String name, Long value) throws OseCodedException {
    Object p = getPropUsingFullName(true, false, name);
    if (p == null) {
      throw new OseCodedException("8301", "0000", nameValueString(name, value));
    }
    if (!(p instanceof AtomicLong)) {
      throw new OseCodedException("8304", "0000", nameValueString(name, value));
    }
    ((AtomicLong) p).set(value);
  }

  /**
   * Converts text to the type of the holder found under the qualified name, and an empty name
   * throws 8302. Empty text logs a warning and is treated as an empty string. That gives 0 for
   * integer and long holders, a failure for boolean holders, and an empty string for string
   * holders. Parse failures throw 8306, 8307 or 8308, and an unknown holder type throws 8305.
   */
  public void setPropValue(String name, String v) throws OseCodedException {
    if (StringUtil.isEmpty(name)) {
      throw new OseCodedException("8302");
    }
    if (StringUtil.isEmpty(v)) {
      log.warn(new OseCodedException("8303", "0000", nameValueString(name, "")));
      v = "";
    }
    String value = v.trim();
    Object p = getPropUsingFullName(true, false, name);
    if (p == null) {
      throw new OseCodedException("8301", "0000", nameValueString(name, value));
    }
    if (p instanceof AtomicInteger) {
      Integer i = null;
      if (StringUtil.isEmpty(value)) {
        i = 0;
      } else {
        try {
          i = Integer.parseInt(value);
        } catch (Exception e) {
          throw new OseCodedException("8306", "0000", nameValueString(name, value), e);
        }
      }
      // Hands off to the typed overload, which repeats the lookup and type check before setting.
      setPropValue(name, i);
    } else {
      if (p instanceof AtomicLong) {
        Long i = null;
        if (StringUtil.isEmpty(value)) {
          i = 0L;
        } else {
          try {
            i = Long.parseLong(value);
          } catch (Exception e) {
            throw new OseCodedException("8307", "0000", nameValueString(name, value), e);
          }
        }
        setPropValue(name, i);
      } else {
        if (p instanceof AtomicBoolean) {
          Boolean i = null;
          // Requires an exact lowercase match, so TRUE is rejected here even though
          // Boolean.parseBoolean would accept it.
          if (value.equals("false") || value.equals("true")) {
            // continue
          } else {
            throw new OseCodedException("8308", "0000", nameValueString(name, value));
          }
          try {
            i = Boolean.parseBoolean(value);
          } catch (Exception e) {
            throw new OseCodedException("8308", "0000", nameValueString(name, value), e);
          }
          setPropValue(name, i);
        } else {
          if (p instanceof AtomicReference) {
            AtomicReference<?> temp = (AtomicReference<?>) p;
            Object val = temp.get();
            if (val instanceof String) {
              ((AtomicReference<String>) p).set(value);
            }
          } else {
            throw new OseCodedException("8305", "0000", nameValueString(name, value));
          }
        }
      }
    }
  }

  public String getTagInfoString() {
    StringBuilder sb = new StringBuilder();
    sb.append(toStringNameVal(TAGINFO, tagInfo().trim()));
    return sb.toString();
  }

  /**
   * Used in checkProperty trace lines: the tag info, then the short name, then its qualified pName
   * form.
   */
  public String getTagInfoString(String s) {
    StringBuilder sb = new StringBuilder();
    sb.append(toStringNameVal(TAGINFO, tagInfo().trim()));
    sb.append(s);
    sb.append(" ");
    sb.append(toStringNameVal(FULLNAME, pName(s)));
    return sb.toString();
  }

  /**
   * Gives "impl task " or "impl " with a trailing space, or "" with no tags, so callers can
   * prepend it directly.
   */
  protected String tagInfo() {
    if (implTag != null) {
      if (taskTag != null) {
        return implTag + " " + taskTag + " ";
      }
      return implTag + " ";
    }
    if (taskTag != null) {
      return "OHNO: " + taskTag + " ";
    }
    return "";
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(tagInfo());
    sb.append(this.getClass().getSimpleName());
    sb.append(" ");
    // Shows plain params only, in ConcurrentHashMap order and without sorting.
    sb.append(this._params.toString());
    return sb.toString();
  }

  public String toStringFiltered(String filter) {
    StringBuilder sb = new StringBuilder();
    sb.append(tagInfo());
    sb.append(this.getClass().getSimpleName());
    sb.append(" ");
    TreeMap<String, Object> sorted = new TreeMap<String, Object>();
    sorted.putAll(_params);
    Iterator<String> keyIter = sorted.keySet().iterator();
    while (keyIter.hasNext()) {
      String key = keyIter.next();
      String value = sorted.get(key).toString();
      // With verbose reports on, every entry is shown whatever the filter. Otherwise an entry
      // appears only when its key and value are non-blank and the key contains filter.
      if (SystemContext.getUseVerboseReports() || !(StringUtil.isEmptyIgnoreSpace(value) ||
          StringUtil.isEmptyIgnoreSpace(key) || !key.contains(filter))) {
        sb.append(key + "=" + value + " ");
      }
    }
    return sb.toString();
  }

  public String toStringNoEmptyParams() {
    StringBuilder sb = new StringBuilder();
    sb.append(tagInfo());
    sb.append(this.getClass().getSimpleName());
    sb.append(" ");
    TreeMap<String, Object> sorted = new TreeMap<String, Object>();
    sorted.putAll(_params);
    Iterator<String> keyIter = sorted.keySet().iterator();
    while (keyIter.hasNext()) {
      String key = keyIter.next();
      String value = sorted.get(key).toString();
      // With verbose reports off, entries whose value text is blank are left out.
      if (SystemContext.getUseVerboseReports() || !StringUtil.isEmptyIgnoreSpace(value)) {
        sb.append(key + "=" + value + " ");
      }
    }
    return sb.toString();
  }

  // ///////////////////////////////
  //
  // use to change property --- use(p) - all props in p get changed, but p is unchanged
  // ---- use(p,t) all props tagged by t in p get changed, but p is unchanged and t represents the impl in use
  // ---- use(p,it,tag,id) all params specifically selected for tag, then impl; if missing, use existing
  //
  //
  // USE(p)
  //

  /**
   * This method is used to change properties. Subclasses override it to read their params.
   * 
   * @param p
   *          p
   */
  public void use(Properties p) {
    // Subclass overrides receive p already narrowed to short names, so they read values by short
    // name through checkProperty.
    if (p == null) {
      return;
    }
    if (getTraceParam(log)) {
      log.info("      interp " + this.getTagInfoString() + p.toString());
    }
  }

  /**
   * Sets implTag from t, keeps only keys that end in .t with that suffix removed, and passes them
   * to use(ip). The filter uses t itself rather than implTag. A null p makes use receive null, and
   * use returns without reading anything.
   */
  public void use(Properties p, String t) {
    // if t is != null, then implTag is changed.
    if (t != null) {
      implTag = t.trim();
    }
    Properties ip = null;
    if (p != null) {
      ip = this.findTaggedProperties(p, t);
    }
    if (getTraceParam(log)) {
      log.info("  imp interp " + toStringNameVal(TAGINFOIMPL, implTag) + this.getTagInfoString() + String.valueOf(ip));
    }
    this.use(ip);
  }

  /**
   * Re-reads p using whatever impl tag is current.
   */
  public void useTagged(Properties p) {
    use(p, implTag);
  }

  /**
   * Narrows in two passes: first to keys ending in .task, stripped, then among those to keys
   * ending in .impl, stripped. So rate.X.T with impl X and task T yields rate, which matches
   * pName's name.impl.task order. A blank tag or impl keeps the current value, and taskTagIndex
   * changes only when impl is given.
   */
  public void use(Properties p, String it, String tag, int id) {

    if (!StringUtil.isEmpty(tag)) {
      taskTag = tag.trim();
    }
    if (!StringUtil.isEmpty(it)) {
      taskTagIndex = id;
      implTag = it.trim();
    }
    // Tags are set above before filtering and before use(subset), so pName inside the subclass's
    // checkProperty calls builds names with the new tags.
    Properties tagged = this.findTaggedProperties(p, taskTag);
    if (getTraceParam(log)) {
      log.info("  tag interp " + toStringNameVal(TAGINFOTAG, taskTag) + this.getTagInfoString() + tagged.toString());
    }
    Properties subset = this.findTaggedProperties(tagged, implTag);
    if (getTraceParam(log)) {
      log.info("  imp interp " + toStringNameVal(TAGINFOIMPL, implTag) + this.getTagInfoString() + subset.toString());
    }
    this.use(subset);

  }

  /**
   * use(new Properties())
   * 
   * @param t
   *          t
   */
  public void useNull(String t) {
    // Subclass reads then find nothing in the empty Properties, so only system-property overrides
    // read through checkProperty can supply values.
    this.use(new Properties(), t);
  }

  /**
   * @return a sorted map of the param info
   */
  private TreeMap<String, BaseParamsInfoSet.bpinfo> toCSVMap() {
    return this.imap.toCSVMap();
  }

  /**
   * information recorded for each param that is put
   */
  public BaseParamsInfoSet imap = new BaseParamsInfoSet();

  /**
   * @param propName
   *          property name
   * @return the description of the property, by default its name
   */
  protected static String getDescription(String propName) {
    return propName;
  }

}
