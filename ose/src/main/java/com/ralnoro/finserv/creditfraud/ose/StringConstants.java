/*
 * Separator and literal strings shared across logging and reports, and inherited by
 * OseLogConstants. BRACKETOPEN and BRACKETCLOSE include a space outside the bracket, so text
 * placed between them comes out as " [x] ".
 */
package com.ralnoro.finserv.creditfraud.ose;

public interface StringConstants {

	public final static String COLONSEP = ":";
	public final static String BRACKETOPEN = " [";
	public final static String BRACKETCLOSE = "] ";
	public final static String COMMASEP = ",";
	public final static String COMMASPACESEP = ", ";
	public final static String DOTSEP = ".";
	public final static String EQSEP = "=";
	public final static String QUOTESEP = "'";
	public final static String SPACECOMMASEP = " ,";
	public final static String SPACESEP =" ";
	
	/**
	 * Holds the same colon as COLONSEP.
	 */
	public final static String WRAPSEP=":";
	
	public final static String NOPREFIX = "";
	public final static String NOSPACE = "";
	public final static String NOMOREINFO = "";

	public final static String STRBYTES = "bytes";
	public final static String STRNULL = "null";
	public final static String STRFALSE = "false";
	public final static String STRTRUE = "true";
	public final static String STRZERO = "0";
}
