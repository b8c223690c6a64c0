package com.ralnoro.finserv.creditfraud.webapp.taglib;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.common.util.Formatter;
import com.ralnoro.finserv.creditfraud.rules.domain.EstimationMetrics;
import com.ralnoro.finserv.creditfraud.webapp.security.enforcement.ErrorMessageSanitizer;

import org.owasp.esapi.ESAPI;

/**
 * Class for defining static functions to be exposed in the JSP
 */
public class Functions {

	/**
	 * Looked up once when the class loads and shared by every JSP call that goes through these
	 * functions.
	 */
	private static Formatter formatter;

	static {
		// Runs at class load, so the app registry must already supply the "formatter" bean before
		// any page uses these functions. If it cannot, the class fails to initialize.
		formatter = (Formatter) AppRegistryFactory.getAppRegistry().getBean("formatter");
	}

	/**
	 * Apply the given pattern to the given text; the text may be the label of
	 * a message or it might be a message placeholder.  For example:
	 * <pre>
	 * colTxtMask = Functions.applyPattern("some_label", pattern);
	 * msgBuffer.append(Functions.applyPattern("alert.message.rules.match", piAlertDetails));
	 * </pre>
	 * @param text The label or placeholder
	 * @param pattern A pattern to use for the new value
	 * @return a new value
	 */
	public static String applyPattern(String text, String pattern) {
		return formatter.applyPattern(text, pattern);
	}

	/**
	 * Encode a string using OWASP encodeForJavaScript() function.
	 * 
	 * @param text
	 * @return an encoded string
	 */
	public static String escapeForScript(String text) {
		// The result is escaped for use inside JavaScript, such as a quoted string in a script
		// block or an event handler, not for HTML body text.
		return ESAPI.encoder().encodeForJavaScript(text);
	}

	/**
	 * Delegate to ErrorMessageSanitizer.alternative.
	 * 
	 * @param def
	 * @param alternative
	 * @return string
	 */
	public static String alternative(String def, String alternative) {
		return ErrorMessageSanitizer.alternative(def, alternative);
	}

	/**
	 * Converts the values of column name that contain technology specifics to
	 * the same values, but technology neutral.
	 * @param text The text to clean up
	 * @return a String the technology-neutral label version of the column name
	 */
	public static String getLabelFromColumnName(String text) {
		return StringUtils.getLabelFromColumnName(text);
	}

	/**
	 * Converts the values of column name that contain an underscore to a
	 * camelCase string by dropping the underscore and upcasing the character
	 * following the underscore.
	 * @param text The text to convert
	 * @return a camelCase string
	 */
	public static String camelize(String text) {
		return StringUtils.camelize(text);
	}

	/**
	 * Get the base metric name from a "computed" metric name such as cr_type_Avg (should return cr_type)
	 * <p>
	 * If the name is not a "computed" metric name it is returned unaltered
	 * @param metricName
	 * @return A metric base name
	 */
	public static String getBaseMetricName(String metricName) {
		return EstimationMetrics.getBaseMetricName(metricName);
	}
}
