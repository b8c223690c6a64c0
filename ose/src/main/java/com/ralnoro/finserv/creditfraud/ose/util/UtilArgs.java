/*
 * Static helpers match command-line tokens against a trimmed key and build option tokens such as
 * "-name", "+name" and "name=value"; the class also inherits CommandArgs and the UtilConstants
 * strings.
 */
package com.ralnoro.finserv.creditfraud.ose.util;

import com.ralnoro.finserv.creditfraud.ose.StringUtil;
import com.ralnoro.finserv.creditfraud.ose.cmd.CommandArgs;

public class UtilArgs extends CommandArgs implements UtilConstants {

	/**
	 * Prefix test: the key is trimmed first, so "meta " matches the token "metadata" as well as
	 * "meta".
	 */
	public static boolean isArg(String arg, String s) {
		if (arg.startsWith(s.trim()))
			return true;
		return false;
	}

	public static boolean isCmd(String cmd, String s) {
		if (cmd.startsWith(s.trim()))
			return true;
		return false;
	}

	public static boolean isCmd1(String cmd, String s) {
		if (cmd.startsWith(s.trim()))
			return true;
		return false;
	}

	/**
	 * Substring test, so "-orgs" and "+orgs" both match "orgs"; the minus and plus variants also
	 * require the sign somewhere in the token.
	 */
	public static boolean isOpt(String opt, String s) {
		if (opt.contains(s.trim()))
			return true;
		return false;
	}

	public static boolean isOptMinus(String opt, String s) {
		if (opt.contains("-") && isOpt(opt, s))
			return true;
		return false;
	}

	public static boolean isOptPlus(String opt, String s) {
		if (opt.contains("+") && isOpt(opt, s))
			return true;
		return false;
	}

	public static String toCmdOptEqualsFalse(String s) {
		return s + "=" + "false";
	}

	public static String toCmdOptEqualsTrue(String s) {
		return s + "=" + "true";
	}

	public static String toCmdOptEqualsVal(String s, String val) {
		StringBuilder sb = new StringBuilder();
		sb.append(s);
		sb.append("=");
		if (!StringUtil.isEmpty(val)) {
			sb.append(val);
		}
		return sb.toString();
	}

	public static String toCmdOptMinus(String s) {
		return "-" + s;
	}

	public static String toCmdOptPlus(String s) {
		return "+" + s;
	}

	/**
	 * Package-private, so only classes in this package can create instances directly.
	 */
	UtilArgs() {

	}

}
