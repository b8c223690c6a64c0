package com.ralnoro.finserv.creditfraud.webapp.taglib;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.common.util.Formatter;
import com.ralnoro.finserv.creditfraud.rules.domain.EstimationMetrics;
import com.ralnoro.finserv.creditfraud.webapp.security.enforcement.ErrorMessageSanitizer;

import java.util.Date;

import org.owasp.esapi.ESAPI;

/**
 * Public functions that can be used in JSTL and EL expressions. The formatter bean is obtained
 * from the application registry when the class is loaded.
 */
public class Functions {

	/**
	 * Resolved once, when the class is initialized, so the application registry must be ready
	 * before any page first calls one of these functions.
	 */
	private static Formatter formatter = (Formatter) AppRegistryFactory.getAppRegistry().getBean("formatter");
	
	public static String applyPattern(String text, String pattern)
	{
		return formatter.applyPattern(text, pattern);
	}
	
	/** Escaping for attributes in JavaScript. */
	public static String escapeForScript( String string ) {
		return ESAPI.encoder().encodeForJavaScript(string);
	}
	
	public static String alternative(String msg, String genericMsg)	{
		return ErrorMessageSanitizer.alternative(msg, genericMsg);
	}
	
	public static String getLabelFromColumnName(String columnName)
	{
		return StringUtils.getLabelFromColumnName(columnName);
	}
	
	public static String camelize( String name )
	{
	    return StringUtils.camelize(name);
	}
	
    public static String getBaseMetricName(String metric)
    {
        return EstimationMetrics.getBaseMetricName(metric);
    }
    
	/** Tests if a time is after the current time. */
	public static boolean isFutureTime(Date date) {
		// A null date is never future, past or present. All three checks share this rule.
		if (date == null) {
			return false;
		}
		// The comparison is strict, so a date equal to the current millisecond is neither future
		// nor past.
		return date.getTime() > (new Date()).getTime();
	}
	
	/** Tests if a time is before the current time. */
	public static boolean isPastTime(Date date) {
		if (date == null) {
			return false;
		}
		return date.getTime() < (new Date()).getTime();
	}
	
	/** Tests if a date is within the delta from now. Note: the delta is in milliseconds.*/
	public static boolean isPresentTime(Date date, long delta) {
		if (date == null) {
			return false;
		}
		long now = (new Date()).getTime();
		// Both bounds are inclusive. For example, a delta of 5000 accepts dates from now-5000 ms
		// to now+5000 ms. A delta of 0 matches only the current millisecond, and a negative delta
		// matches nothing.
		return (date.getTime() >= (now - delta)) && (date.getTime() <= (now + delta));
	}

}
