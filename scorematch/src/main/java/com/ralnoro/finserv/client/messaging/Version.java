package com.ralnoro.finserv.client.messaging;

/**
 * This class contains data members and methods for manipulating a Three Dots
 * release/version number of the form 02.08.02.
 *
 */
public class Version implements Comparable<Version> {
	
	/**
	 * Version of the Three Dots Message API.
	 */
	public final static Version MESSAGE_API_VERSION = Version.parse("04.02.05");

	/**
	 * Parses a Three Dots version number into a Version instance.
	 * 
	 * @param input String of the form "04.02.05"
	 */
	public static Version parse(String input) {
		// State 0 reads the release, 1 the major version and 2 the minor version. For example,
		// "04.02.05" gives 4, 2 and 5. Parts that are missing stay 0, so "4" gives 04.00.00 and ""
		// gives 00.00.00. A third dot throws.
		Version version = new Version();
		int state = 0;
		
		// Leading and trailing whitespace is ignored. Whitespace inside the string throws.
		String s = input.trim();
		int n = s.length();
		for (int i = 0 ; i < n ; i++) {
			char ch = s.charAt(i);
			switch (state) {
			case 0:
				if (ch == '.') {
					state++;
				} else if (Character.isDigit(ch)) {
					version.release *= 10;
					version.release += Character.digit(ch, 10);
				} else {
					throw new NumberFormatException(
							String.format("%s is not a valid version number", s));
				}
				break;
			case 1:
				if (ch == '.') {
					state++;
				} else if (Character.isDigit(ch)) {
					version.majorVersion *= 10;
					version.majorVersion += Character.digit(ch, 10);
				} else {
					throw new NumberFormatException(
							String.format("%s is not a valid version number", s));
				}
				break;
			case 2:
				if (Character.isDigit(ch)) {
					version.minorVersion *= 10;
					version.minorVersion += Character.digit(ch, 10);
				} else {
					throw new NumberFormatException(
							String.format("%s is not a valid version number", s));
				}
				break;
			}
		}
		return version;
	}
	
	/**
	 * All fields start at 0, which parse relies on for parts that are never given.
	 */
	private Version() {
		// Use the static parse method to create an instance of this class.
		super();
	}
	
	private int release;
	private int majorVersion;
	private int minorVersion;
	
	/**
	 * Returns the release number, such as 4 for release 4.
	 */
	public int getRelease() { return this.release; }
	/**
	 * Returns the 2 digit major version number, as in 04.*.**
	 */
	public int getMajorVersion() { return this.majorVersion; }
	public int getMinorVersion() { return this.minorVersion; }
	
	@Override
	public String toString() {
		// Each part is padded to two digits, so parse("4.2.5") prints "04.02.05". Values above 99
		// print wider.
		return String.format("%02d.%02d.%02d", 
				this.release, this.majorVersion, this.minorVersion);
	}

	/**
	 * Compares this Version object with the specified object for order. Returns 
	 * -1, 0, or 1 as this object is less than, equal to, or greater than the 
	 * specified object.
	 */
	@Override
	public int compareTo(Version o) {
		// Compares release first, then major version, then minor version. This matches equals, so
		// compareTo returns 0 exactly when equals is true.
		int result = 0;
		
		if (o.release > this.release) {
			result = -1;
		} else if (o.release < this.release) {
			result = 1;
		} else if (o.majorVersion > this.majorVersion) {
			result = -1;
		} else if (o.majorVersion < this.majorVersion) {
			result = 1;
		} else if (o.minorVersion > this.minorVersion) {
			result = -1;
		} else if (o.minorVersion < this.minorVersion) {
			result = 1;
		} else {
			result = 0;
		}
		return result;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses the same three fields as equals, so equal versions hash the same.
		result = prime * result + this.majorVersion;
		result = prime * result + this.minorVersion;
		result = prime * result + this.release;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Version other = (Version) obj;
		if (this.majorVersion != other.majorVersion)
			return false;
		if (this.minorVersion != other.minorVersion)
			return false;
		if (this.release != other.release)
			return false;
		return true;
	}
}
