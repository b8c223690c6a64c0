package com.ralnoro.finserv.creditfraud.ose;

import java.text.DecimalFormat;

public class StringHelper implements StringConstants
{
	/**
	 * Performs an analysis on the segment acronym and identifies the segment type
	 * @param acro The segment acronym
	 * @return the segment type determined from analysis of the segment acronym,
	 * Constants.OseSegType.Other if this method cannot determine the type
	 * from the segment acronym
	 */
	public static Constants.OseSegType getSegType(String acro)
	{
		if ( StringUtil.isEmpty(acro) )
			return Constants.OseSegType.Other;

		// Only three-character acronyms qualify, one letter followed by two digits;
		// whitespace-only or null input already returned Other above.
		if ( acro.length() != 3 )
			return Constants.OseSegType.Other;

		// must be followed by 2 numbers
		String digits = acro.substring(1,3);
		// Character.isDigit accepts any Unicode decimal digit, not only ASCII 0-9.
		if ( !StringUtil.isDigit(digits) )
			return Constants.OseSegType.Other;

		// The letter prefix is matched case-insensitively, so "z07" and "Z07" both give Znn.
		if ( acro.startsWith("Z") || acro.startsWith("z") )
			return Constants.OseSegType.Znn;

		else if ( acro.startsWith("V") || acro.startsWith("v") )
			return Constants.OseSegType.Vnn;

		else if ( acro.startsWith("L") || acro.startsWith("l") )
			return Constants.OseSegType.Lnn;

		return Constants.OseSegType.Other;

	}

	/**
	 * @return a new segment instance for the given acronym
	 */
	public static Constants.OseSegInstance getSegInstance(String acro )
	{
		return new Constants.OseSegInstance(acro);
	}

	/**
	 * The maximum of three integer digits drops high-order digits instead of widening: 5 gives
	 * "005", 1234 gives "234".
	 */
	public static String padThreeDigits(int d)
	{
        DecimalFormat twoDForm = new DecimalFormat();
        twoDForm.setMinimumIntegerDigits(3);
        twoDForm.setMaximumIntegerDigits(3);

        return twoDForm.format(d);
	}


	/**
	 * Same truncation rule as padThreeDigits: 7 gives "07", 123 gives "23".
	 */
	public static String padTwoDigits(int d)
	{
        DecimalFormat twoDForm = new DecimalFormat();
        twoDForm.setMinimumIntegerDigits(2);
        twoDForm.setMaximumIntegerDigits(2);

        return twoDForm.format(d);
	}

	/**
	 * Convert the given string to a String comma separated value field.  This can be used to
	 * generate a comma separated value line for the resulting string.
	 */
	public static String toStringCommaSep(String msg )
	{
		StringBuilder sb = new StringBuilder();
		if ( msg != null )
		{
			String m = msg.toString();
			// Embedded commas become spaces so the value stays one field; a null value still
			// yields a lone "," and keeps the column count.
			String result = m.replaceAll(",", " ");
			sb.append(result);
		}
		sb.append(",");
		return sb.toString();
	}

	/**
	 * Create String representation of values changing at runtime, as in "X set to ....".
	 */
	public static String toStringValFromTo(String name, Object val1, Object val2)
	{
		StringBuilder sb = new StringBuilder();
		String sval1 = "";
		String sval2 = "";
		if ( val1 != null ) sval1 = val1.toString();
		if ( val2 != null ) sval2 = val2.toString();

		// The String overload wraps both values, so name "x" from 1 to 2 renders "x=:1: set to :2:
		// ".
		sb.append(StringHelper.toStringNameVal(name, sval1));
		sb.append("set to ");
		sb.append(StringHelper.toStringWrapped(sval2.toString()));

		return sb.toString();
	}

	public static String toStringNameVal( String name, byte[] val )
	{
		return toStringNameVal(name,val,false);
	}

	public static String toStringNameVal( String name, byte[] val, boolean ascsv )
	{
		String bval = ByteUtils.toHex(val);
		return toStringNameVal(name,bval,ascsv);
	}

	public static String toStringNameVal( String name, boolean val )
	{
		return toStringNameVal(name,val,false);
	}

	public static String toStringNameVal( String name, boolean val, boolean ascsv )
	{
		String sval = new Boolean(val).toString();
		return toStringNameVal(name,sval,ascsv);
	}

	public static String toStringNameVal( String name, long val )
	{
		return toStringNameVal(name,val,false);
	}

	public static String toStringNameVal( String name, long val, boolean ascsv )
	{
		String sval = new Long(val).toString();
		return toStringNameVal(name,sval,ascsv);
	}

	public static String toStringNameVal( String name, String val )
	{
		return toStringNameVal(name,val,false);
	}

	public static String toStringNameVal( String name, Object val )
	{
		return toStringNameVal(name,val,false);
	}

	public static String toStringNameVal( String name, Object val, boolean ascsv )
	{
		String sval = "";
		if ( val != null ) sval = val.toString();
		// Values reaching this overload as Object are never wrapped in colons, unlike the String
		// overload, which wraps them.
		return toStringNameVal(name,sval,ascsv,false);
	}

	public static String toStringNameVal( String name, String val, boolean ascsv )
	{
		return toStringNameVal(name,val,ascsv,true);
	}

	public static String toStringNameVal( String name, String val, boolean ascsv, boolean wrapped )
	{
		StringBuilder sb = new StringBuilder();

		// In CSV mode the name and the wrapped flag are ignored and only the value field is
		// emitted.
		if ( ! ascsv)
		{
			sb.append(name);
			sb.append("=");
			if ( wrapped )
				sb.append(StringHelper.toStringWrapped(val));
			else
				sb.append(val);
			sb.append(" ");
		}
		else
		{
			sb.append(StringHelper.toStringCommaSep(val));
		}

		return sb.toString();
	}

	public static String toStringNameValOptional( String name, String val )
	{
		return toStringNameValOptional(name,val,false);
	}

	public static String toStringNameValOptional( String name, String val, boolean ascsv )
	{
		StringBuilder sb = new StringBuilder();

		if ( ! ascsv)
		{
			// An empty or whitespace-only value outputs nothing in name=value mode, while CSV mode
			// below still emits an empty field so columns stay aligned.
			if ( StringUtil.isEmpty(val) )
				return sb.toString();

			sb.append(name);
			sb.append("=");
			sb.append(StringHelper.toStringWrapped(val));
			sb.append(" ");
		}
		else
		{
			sb.append(StringHelper.toStringCommaSep(val));
		}

		return sb.toString();
	}

	public static String toStringWrapped( String msg )
	{
		StringBuilder sb = new StringBuilder();
		// Colons mark the value's bounds so leading or trailing spaces stay visible; null renders
		// as "::".
		sb.append(":");
		if ( msg != null )
			sb.append(msg);
		sb.append(":");
		return sb.toString();
	}

	@SuppressWarnings("unused")
	private StringHelper()
	{
		// prevents instantiation of this utility class
	}

}
