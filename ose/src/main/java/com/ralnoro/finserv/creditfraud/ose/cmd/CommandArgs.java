package com.ralnoro.finserv.creditfraud.ose.cmd;

import com.ralnoro.finserv.creditfraud.ose.StringConstants;
import com.ralnoro.finserv.creditfraud.ose.StringHelper;
import com.ralnoro.finserv.creditfraud.ose.StringUtil;
import com.ralnoro.finserv.creditfraud.ose.SystemContext;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * parses and reports options that can take values
 * assumes first arg is command, and remaining are options, given in any order
 *
 */
public class CommandArgs implements BaseCommandConstants, StringConstants {
	protected static final Logger log = Logger.getLogger(CommandArgs.class);
	
	/**
	 * get argument from command line at given index
	 * @param argv
	 * @param i
	 * @return
	 */
	private static String getCmdArg(final String[] argv, final int i) {
		// Returns null past the end, and parse relies on this to stop.
		if (argv.length <= i) {
			return null;
		}
		return argv[i];
	}
	
	public static boolean getTraceInit() {
		return SystemContext.getTraceInit();
	}
	
	/**
	 * is this arg prefaced by the command prefix of 'arg'
	 * @param arg
	 * @return
	 */
	public static boolean isArg(final String arg, final String s) {
		// Prefix test where only s is trimmed. isArg("export", "ex ") is true, but an arg with
		// leading blanks never matches.
		if (arg.startsWith(s.trim())) {
			return true;
		}
		return false;
	}
	
	/**
	 * is this command prefaced by the command prefix of 'cmdVal'
	 * @param cmd
	 * @return
	 */
	public static boolean isCmd(final String cmd, final String s) {
		// A prefix match lets an abbreviation select a command. isCmd("showall", "show") is true.
		if (cmd.startsWith(s.trim())) {
			return true;
		}
		return false;
	}
	
	/**
	 * is this primary sub command prefaced by the command prefix of 'cmdVal'
	 * @param cmd
	 * @return
	 */
	public static boolean isCmd1(final String cmd, final String s) {
		if (cmd.startsWith(s.trim())) {
			return true;
		}
		return false;
	}

	/**
	 * convenience wrapper to start string compare without start chars
	 * @param opt
	 * @return
	 */
	public static boolean isOpt(final String opt, final String s) {
		// Leading "+" and "-" chars are skipped and the rest must equal the name, so
		// isOpt("+showinv", "show") is false.
		String name = opt;
		while (name.startsWith("+") || name.startsWith("-")) {
			name = name.substring(1);
		}
		if (name.equals(s.trim())) {
			return true;
		}
		return false;
	}
	public static boolean isOptMinus(final String opt, final String s) {
		// The "-" may sit anywhere in opt, so "+a-b" counts as both a plus and a minus option.
		if (opt.contains(CMDOPTPREFIX) && isOpt(opt, s)) {
			return true;
		}
		return false;
	}

	public static boolean isOptPlus(final String opt, final String s) {
		if (opt.contains(CMDOPTPREFIXPLUS) && isOpt(opt, s)) {
			return true;
		}
		return false;
	}

	/**
	 * append the string and the value 'false'
	 * @param optname
	 * @return
	 */
	public static String toCmdOptEqualsFalse(final String optname) {
		// The result contains "=", so parse stores it as a name=value option. It is read through
		// getOptVal, not hasOptPlus.
		return optname + "=" + "false";
	}

	/**
	 * append the string and the value 'true'
	 * @param optname
	 * @return
	 */
	public static String toCmdOptEqualsTrue(final String optname) {
		return optname + "=" + "true";
	}
	
	/**
	 * create name=value or "name=" as a command line option
	 * @param optname
	 * @param optVal
	 * @return
	 */
	public static String toCmdOptEqualsVal(final String optname, final String optVal) {
		StringBuilder sb = new StringBuilder();
		sb.append(optname);
		sb.append("=");
		// A null or empty value gives "name=". getOptVal then returns null for it, because split
		// drops the trailing empty field.
		if (!StringUtil.isEmpty(optVal)) {
			sb.append(optVal);
		}
		return sb.toString();
	}
	
	/**
	 * produce a minus option 
	 * @param s
	 * @return
	 */
	public static String toCmdOptMinus(final String s) {
		return "-" + s;
	}

	/**
	 * produce a plus option 
	 * @param s
	 * @return
	 */
	public static String toCmdOptPlus(final String s) {
		return "+" + s;
	}
	
	/**
	 * arguments without the = chars
	 */
	private final List<String> argList = new ArrayList<>();
	
	/**
	 * list of options prefixed by + or -
	 */
	private final List<String> optBool = new ArrayList<>();

	/**
	 * list of option name=optValue
	 */
	public final List<String> optEq = new ArrayList<>();

	/**
	 * add an argument to the list
	 * @param s
	 */
	private void addArg(final String s) {
		argList.add(s);
	}
	
	/**
	 * add a name=value as an option property
	 * @param s
	 */
	public void addOptEq(final String s) {
		optEq.add(s);
	}

	/**
	 * add a + option
	 * @param s
	 */
	public void addOptPlus(final String s) {
		// Pass the bare name; the "+" is added here.
		optBool.add("+" + s);
	}

	/**
	 * get the argument at the given index
	 * @param idx
	 * @return
	 */
	public String getArg(final int idx) {
		// idx must not be negative. An index past the end gives null.
		if (idx < argList.size()) {
			return argList.get(idx);
		}
		return null;
	}
	/**
	 * Returns the internal list, so changes made by the caller affect later lookups.
	 */
	public List<String> getOptEq() {
		return optEq;
	}
	
	/**
	 * get the value of the named option - only checks = options, not +
	 * the option is split at the = char and the right hand side returned,
	 * or null if there is no value
	 * @param optname
	 * @return
	 */
	public String getOptVal(final String optname) {
		for(final String s : optEq) {
			String[] split = s.split("=");
			String name = null;
			// A bare "=" splits into an empty array, hence the length check. The first entry with
			// the name wins, and the value runs to the end of the entry: "data=a=b" gives "a=b".
			if (split.length > 0) {
				name = split[0];
			}
			if (name == null) {
				continue;
			}
			if (!name.equals(optname)) {
				continue;
			}
			String val = null;
			if (split.length > 1) {
				val = s.substring(name.length() + 1);
			}
			return val;
		}
		return null;
	}
	
	/**
	 * argument at index exists
	 */
	public boolean hasArg(final int idx) {
		String s = getArg(idx);
		if (s != null) {
			return true;
		}
		return false;
	}

	/**
	 * find the named option even if it has a + or -
	 * @param optval
	 * @return
	 */
	public boolean hasOpt(final String optval) {
		if (StringUtil.isEmpty(optval)) {
			return false;
		}
		for(final String opt : optBool) {
			if (isOpt(opt, optval)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * true if a - option matches the name
	 * @return
	 */
	public boolean hasOptMinus(final String libopt) {
		if (StringUtil.isEmpty(libopt)) {
			return false;
		}
		for(final String opt : optBool) {
			if (isOptMinus(opt, libopt)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * true if a + option matches the name
	 * @return
	 */
	public boolean hasOptPlus(final String libopt) {
		if (StringUtil.isEmpty(libopt)) {
			return false;
		}
		for(final String opt : optBool) {
			if (isOptPlus(opt, libopt)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * see if the named required option has a value
	 * @param optname
	 * @return
	 */
	public boolean hasOptVal(final String optname) {
		for(final String s : optEq) {
			String[] split = s.split("=");
			String name = null;
			if (split.length > 0) {
				name = split[0];
			}
			if (name == null) {
				continue;
			}
			if (!name.equals(optname)) {
				continue;
			}
			String val = null;
			if (split.length > 1) {
				val = split[1];
			}
			// Keeps scanning after a same-named entry with no value, so "a=" followed by "a=1"
			// makes this true.
			if (!StringUtil.isEmpty(val)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * command is present
	 * @param s
	 * @return
	 */
	public boolean isCmd(final String s) {
		if (StringUtil.isEmpty(s)) {
			return false;
		}
		String arg = null;
		if (argList.size() > 0) {
			// works only if program name is not in this list
			arg = getArg(0);
		}
		if (StringUtil.isEmpty(arg)) {
			return false;
		}
		// Options never enter argList, so index 0 is the first plain word wherever the options
		// appear. For "x=1 +y show" the command is "show".
		return isCmd(arg, s);
	}
	
	/**
	 * primary sub command is present - works only if program name is not in this list
	 * @param s
	 * @return
	 */
	public boolean isCmd1(final String s) {
		if (StringUtil.isEmpty(s)) {
			return false;
		}
		String arg = null;
		if (argList.size() > 1) {
			arg = getArg(1);
		}
		if (StringUtil.isEmpty(arg)) {
			return false;
		}
		return isCmd1(arg, s);
	}

	/**
	 * internal trace during constructor
	 * @param msg
	 */
	public void note(final String msg) {
		// init stuff before trace loggers
		if (getTraceInit()) {
			System.out.println(msg);
		}		
	}

	/**
	 * convenience wrapper for setOpt call
	 * @param oname
	 * @param oval
	 */
	public void noteSettingOpt(final String oname, final String oval) {
		note(" setting opt " + StringHelper.toStringNameVal(oname, oval));
	}
	
	/**
	 * parse the incoming args
	 * @param argv
	 */
	public void parse(final String[] argv) {
		int argc = 0;
		String arg = getCmdArg(argv, argc++);
		// Stops at the first null or empty element, so words after an empty argument are ignored.
		// Each call appends to the existing lists.
		while (!StringUtil.isEmpty(arg)) {
			// The "=" test comes first, so "-x=1" is stored as a name=value option named "-x", and
			// getOptVal("x") does not find it.
			if (arg.contains("=")) {
				optEq.add(arg);
			} else if (arg.startsWith("-") || arg.startsWith("+")) {
				// if option has a + or a -
				optBool.add(arg);
			} else {
				// this is a real command line argument
				addArg(arg);
			}
			arg = getCmdArg(argv, argc++);
		}
	}

	/**
	 * set the flag given by the option - true if we saw +opt, false
	 * if we saw -opt, if neither, no change
	 * @param optval
	 * @param b
	 * @return true if a + option was found
	 */
	public boolean setOpt(final String optval, final AtomicBoolean b) {
		return setOpt(optval, _OPTNONE, b);
	}
	
	public boolean setOpt(final String optval, final String propval, final AtomicBoolean b) {
		// Plus is checked before minus, so when both "+x" and "-x" are given the flag ends up
		// true. Returns true only for plus. False means minus or absent, and b is left unchanged
		// when absent.
		if (!StringUtil.isEmpty(optval) && hasOptPlus(optval)) {
			// is an opt, skips over the property value - if it's set
			b.set(true);
			noteSettingOpt(optval, "true");
			return true;
		}
		if (!StringUtil.isEmpty(propval) && hasOptPlus(propval)) {
			b.set(true);
			noteSettingOpt(propval, "true");
			return true;
		}
		// defintion is we must not call minus with empty string, would conflict with "skip plus"
		if (!StringUtil.isEmpty(optval) && hasOptMinus(optval)) {
			b.set(false);
			noteSettingOpt(optval, "false");
			return false;
		}
		if (!StringUtil.isEmpty(propval) && hasOptMinus(propval)) {
			b.set(false);
			noteSettingOpt(propval, "false");
			return false;
		}
		return false;
	}

	public boolean setOptViaPropName(final String propval, final AtomicBoolean b) {
		return setOpt(_OPTNONE, propval, b);
	}
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		for(final String s : argList) {
			sb.append(" ");
			// The labels match the getArg indexes.
			sb.append(StringHelper.toStringNameVal(new Integer(i).toString(), s));
			i++;
		}
		sb.append(StringHelper.toStringNameVal("opts", optBool.toString()));
		sb.append(" ");
		sb.append(optEq.toString());
		return sb.toString();
	}
	
}
