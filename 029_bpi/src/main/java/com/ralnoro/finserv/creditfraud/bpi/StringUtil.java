package com.ralnoro.finserv.creditfraud.bpi;

/**
 * Useful string utility methods.
 */
public class StringUtil {

	/**
	 * Return a single string containing individual strings separated by a space.
	 * Ignore null and blank strings.
	 * @param args string array to concatenate
	 * @return a single string
	 */
	public static String concatenate(String[] args) {
		StringBuffer sb = new StringBuffer();
		// A null array throws NullPointerException. Each piece is trimmed, and the final trim
		// drops the leading space. Example: {" a ", null, "", "b"} gives "a b", and empty input
		// gives "".
		for (String arg : args) {
			if (arg != null) {
				String trimmed = arg.trim();
				if (!trimmed.equals("")) {
					sb.append(' ');
					sb.append(trimmed);
				}
			}
		}
		String s = sb.toString().trim();
		return s;
	}
}
