package com.ralnoro.finserv.creditfraud.webapp.taglib;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.common.util.Formatter;

import org.owasp.esapi.ESAPI;

/**
 * Static entry points for EL functions; all share one formatter.
 */
public class Functions
{
    /**
     * Resolved once when the class loads, so the application registry must already be able to
     * supply "formatter" at first use.
     */
    private static Formatter formatter = (Formatter) AppRegistryFactory.getAppRegistry().getBean("formatter");

    public static String applyPattern(String text, String pattern)
    {
        return formatter.applyPattern(text, pattern);
    }
    
    /**
     * Escapes the characters in a <code>String</code> using JavaScript String rules.
     * @param text Text to escape
     * @return Escaped text
     */
    public static String escapeForScript(String text)
    {
        // Meant for text placed inside a JavaScript string literal in a page.
        return ESAPI.encoder().encodeForJavaScript(text);
    }
}
