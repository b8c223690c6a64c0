package com.ralnoro.finserv.creditfraud.bpi.transaction;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A class to parse API versions and compare them.
 * <p/>
 * A version has the form MAJOR.MINOR.SUFFIX, where each part is a number.
 * Surrounding white space is ignored. Any input that does not have this form
 * (including <code>null</code>) is treated as version 0.0.0.
 * <p/>
 * APIVersion does not support:
 * <ul>
 * <li>Pre-release versions such as 1.0.0-alpha, 1.0.0-alpha.1,
 * 1.0.0-0.3.7</li>
 * <li>Build metadata such as 1.0.0-alpha+001</li>
 * </ul>
 * </p>
 */
public class APIVersion implements Comparable<APIVersion> {

	/**
	 * Anchored at both ends, so trailing text such as "1.0.0-alpha" fails and yields 0.0.0. Digit
	 * runs too large for an int still match, and then parseInt throws NumberFormatException.
	 */
	private final static Pattern API_PATTERN = Pattern.compile("^\\s*(\\d+)\\.(\\d+)\\.(\\d+)\\s*$");

	private final int majorVersion;
	private final int minorVersion;
	private final int suffix;

	/**
	 * Constructor.
	 *
	 * @param input
	 *            a version string
	 */
	public APIVersion(String input) {
		// A null input becomes "", which fails the pattern and gives 0.0.0.
		if (input == null)
			input = "";
		Matcher m = API_PATTERN.matcher(input);
		if (m.matches()) {
			majorVersion = Integer.parseInt(m.group(1));
			minorVersion = Integer.parseInt(m.group(2));
			suffix = Integer.parseInt(m.group(3));
		} else {
			majorVersion = 0;
			minorVersion = 0;
			suffix = 0;
		}
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Prints the parsed numbers, not the input. Unparseable input prints "0.0.0", and " 01.2.3
		// " prints "1.2.3".
		StringBuffer sb = new StringBuffer();
		sb.append(majorVersion);
		sb.append('.').append(minorVersion);
		sb.append('.').append(suffix);
		String output = sb.toString();
		return output;
	}

	/**
	 * @return the majorVersion
	 */
	public int getMajorVersion() {
		return majorVersion;
	}

	/**
	 * @return the minorVersion
	 */
	public int getMinorVersion() {
		return minorVersion;
	}

	/**
	 * @return the suffix
	 */
	public int getSuffix() {
		return suffix;
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Uses the same three fields as equals, so equal versions hash alike.
		final int prime = 31;
		int result = 1;
		result = prime * result + majorVersion;
		result = prime * result + minorVersion;
		result = prime * result + suffix;
		return result;
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		APIVersion other = (APIVersion) obj;
		if (majorVersion != other.majorVersion)
			return false;
		if (minorVersion != other.minorVersion)
			return false;
		if (suffix != other.suffix)
			return false;
		return true;
	}

	/**
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(APIVersion that) {
		// Compares numerically, part by part, so 1.10.0 is greater than 1.9.5. A null argument
		// throws NullPointerException.
		if (this.majorVersion > that.majorVersion) {
			return 1;
		} else if (this.majorVersion < that.majorVersion) {
			return -1;
		}
		// If major is the same we continue to next value
		if (this.minorVersion > that.minorVersion) {
			return 1;
		} else if (this.minorVersion < that.minorVersion) {
			return -1;
		}
		// If major and minor are the same we continue to next value
		if (this.suffix > that.suffix) {
			return 1;
		} else if (this.suffix < that.suffix) {
			return -1;
		}
		// If major, minor, and suffix are the same we return 0
		return 0;
	}
}
