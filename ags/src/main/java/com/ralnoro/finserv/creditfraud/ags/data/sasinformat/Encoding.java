package com.ralnoro.finserv.creditfraud.ags.data.sasinformat;

import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;

/**
 * Character and numeric encoding for data input type.
 */
public enum Encoding
{
	/** Numeric type: ASCII, Character set: ASCII */
	ASCII("ascii", "A"),
	/** Numeric type: EBCDIC, Character set: EBCDIC (1047) */
	EBCDIC("cp1047", "E");

	/** Character set name */
	private String charsetName;

	/** Character encoding used by SAS */
	private String vxxEncoding;

	/** Blank character in character set */
	private byte blank;

	/**
	 * Derives the blank byte from the charset, so missing values use that charset's own space
	 * character.
	 */
	private Encoding(String charsetName, String vxxEncoding)
	{
		this.charsetName = charsetName;
		this.vxxEncoding = vxxEncoding;
		// Must come after charsetName is set, since getBytes encodes with it.
		blank = getBytes(" ")[0];
	}

	/**
	 * Get the character set name
	 * @return Character set name
	 */
	public final String getCharsetName()
	{
		return charsetName;
	}

	/**
	 * Get the character encoding used by SAS
	 * @return Character encoding
	 */
	public final String getVxxEncoding()
	{
		return vxxEncoding;
	}

	/**
	 * Override the character set name
	 * @param charsetName New character set name
	 */
	public void setCharsetName(String charsetName)
	{
		this.charsetName = charsetName;
		// Enum constants are shared, so this affects every user; blank is recomputed to match the
		// new charset.
		blank = getBytes(" ")[0];
	}

	/**
	 * Translate the input string to a byte array in the character set of this Encoding
	 * @param input Input string
	 * @return Byte array in character set encoding
	 */
	public final byte[] getBytes(String input)
	{
		try
		{
			return input.getBytes(charsetName);
		} catch (UnsupportedEncodingException uee)
		{
			// Unchecked, so an unknown name also throws from the constructor and from
			// setCharsetName.
			throw new RuntimeException(MessageFormat.format(
					"''{0}'' is not a recognized character set name in this Java Virtual Machine", charsetName));
		}
	}

	/**
	 * Return the single byte value of the blank character in this character set
	 * @return Blank character
	 */
	public final byte getBlank()
	{
		return blank;
	}

	/**
	 * Return SAS numeric missing value for the number of bytes requested
	 * @param bytes Number of bytes for the requested value
	 * @return SAS numeric missing value in input character set
	 */
	public final byte[] getNumericMissing(int bytes)
	{
		return getCharacterMissing(bytes);
	}

	/**
	 * Return SAS character missing value for the number of bytes requested
	 * @param bytes Number of bytes for the requested value
	 * @return SAS character missing value in input character set
	 */
	public final byte[] getCharacterMissing(int bytes)
	{
		// Zero gives an empty array; a negative count throws NegativeArraySizeException.
		byte[] missing = new byte[bytes];
		for (int i = 0; i < bytes; ++i)
		{
			missing[i] = blank;
		}
		return missing;
	}
}
