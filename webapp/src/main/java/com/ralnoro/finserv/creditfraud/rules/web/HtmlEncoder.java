package com.ralnoro.finserv.creditfraud.rules.web;

import org.springframework.web.util.HtmlUtils;

/**
 * HTML encoding of request values the rules actions echo back (in place of
 * ESAPI.encoder().encodeForHTML, which needs an ESAPI.properties the application does not have).
 */
public final class HtmlEncoder {

	private HtmlEncoder() {
	}

	/** The value with HTML special characters escaped; null stays null. */
	public static String encodeForHTML(String value) {
		return value == null ? null : HtmlUtils.htmlEscape(value);
	}
}
