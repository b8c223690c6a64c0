package com.ralnoro.finserv.creditfraud.common.taglib;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.common.util.Formatter;

import org.owasp.esapi.ESAPI;

/**
 * collection of functions for use by tag library in the JSP pages.<br>
 * See taglibs.tld for an overview of function signatures.<br>
 * Function names must be unique.
 *
 */
public class Functions {

    /**
     * Looked up once, when this class is first initialized. Later changes in the registry are not
     * seen here.
     */
    private static Formatter formatter =
            (Formatter) AppRegistryFactory.getAppRegistry().getBean("formatter");

    /**
     * Any handling of null text or pattern is left to Formatter.applyPattern.
     */
    public static String applyPattern(String text, String pattern) {
        return formatter.applyPattern(text, pattern);
    }

    /**
     * Applies JavaScript escaping to strings destined for use in scripts.
     *
     * @param text the string to be encoded
     * @return the string with escapes applied
     */
    public static String escapeForScript(String text) {
        // Encodes for a JavaScript string context, not HTML. Use it only for values placed inside
        // script literals.
        return ESAPI.encoder().encodeForJavaScript(text);
    }

}
