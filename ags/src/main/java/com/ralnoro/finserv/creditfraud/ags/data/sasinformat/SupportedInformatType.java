package com.ralnoro.finserv.creditfraud.ags.data.sasinformat;

/**
 * Supported input formats
 */
public enum SupportedInformatType
{
	/**
	 * Declaration order is the lookup order and the first matching prefix wins, so S370FIBU must
	 * precede S370FIB, whose prefix also matches "s370fibu".
	 */
	CHAR("$char", new InformatCHAR()), 
	UTF8("$utf8", new InformatUTF8X()), 
	E("e", new InformatE()),
	F("number", new InformatF()), 
	IEEE("ieee", new InformatIEEE()),
	RB("rb", new InformatRB()),
	S370FIBU("s370fibu", new InformatS370FIBU()),
	S370FIB("s370fib", new InformatS370FIB()),
	S370FRB("s370frb", new InformatS370FRB()),
	TIME("time", new InformatTIME()), 
	YYMMDD("yymmdd", new InformatYYMMDD()), 
	YYMMN("yymmn", new InformatYYMMN()), 
	MMDDYY("mmddyy", new InformatMMDDYY());

	private String beginsWith;
	private SASInformat parser;

	private SupportedInformatType(String beginsWith, SASInformat parser)
	{
		this.beginsWith = beginsWith;
		// One parser instance per constant is shared by every caller.
		this.parser = parser;
	}

	/**
	 * Get the string which matches part of the input format
	 * @return Initial (upper or lower case) string of the input format
	 */
	public String getBeginsWith()
	{
		return beginsWith;
	}

	/**
	 * Get the parser for this format
	 * @return The parser which can parse an object from this data type
	 */
	public SASInformat getParser()
	{
		return parser;
	}

	/**
	 * Get the SupportedSASInFormat corresponding to a string
	 * @param informatType Input format
	 * @return SupportedSASInFormat that could be matched from a list of supported formats
	 */
	public static SupportedInformatType getSASInFormat(String informatType)
	{
		// Returns null when nothing matches; an empty string throws at the digit check.
		for (SupportedInformatType format : values())
		{
			// Canonical form
			if (informatType.toLowerCase().startsWith(format.getBeginsWith().toLowerCase()))
			{
				return format;
			}
			// Handle old-style numbers (e.g., 30.)
			else if (format.getBeginsWith().equals("number")
					&& informatType.substring(0, 1).compareTo("0") >= 0
					&& informatType.substring(0, 1).compareTo("9") <= 0)
			{
				// A leading digit, as in "30." or "8.2", selects F.
				return format;
			}
		}
		return null;
	}
}
