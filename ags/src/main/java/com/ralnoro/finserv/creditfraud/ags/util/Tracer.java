package com.ralnoro.finserv.creditfraud.ags.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Some static methods that will write to standard out the message when the boolean flag is true.
 * Provides a wrapper for displaying trace information.
 *
 */
public class Tracer
{
	/**
	 * Time of day only, to the millisecond; no date is printed.
	 */
	private static final SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss.SSS");
	public static void log(String line, boolean showMessage){
		
		if(showMessage){
			System.out.println(formatter.format(new Date()) + " " + line);
		}
	}
	
	public static void err(String line){
		
		System.err.println(formatter.format(new Date()) + " ERROR: " + line);
	}
	
	public static void log(String line, Object obj, int len, boolean showMessage){
		
		// Same as the five-argument form with an offset of 0.
		log(line, obj, 0, len, showMessage);
	}
	
	public static void log(String line, Object obj, int offset, int len, boolean showMessages){
		
		// The hex text is built before the flag is checked, even when nothing is printed.
		log(line+StringUtils.toHex(obj, offset, len), showMessages);
	}
}
