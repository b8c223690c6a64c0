package com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.core;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers for PDF export of extremecomponents tables.
 */
public final class PdfTableUtils {

	private PdfTableUtils() {
	}

	/**
	 * Returns the locale of the request; localeName, when not empty,
	 * names a locale ("en_US") that is used instead.
	 */
	public static Locale getLocale(HttpServletRequest request, String localeName) {
		if (localeName != null && localeName.trim().length() > 0) {
			String[] parts = localeName.trim().split("_");
			return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
		}
		Locale locale = request != null ? request.getLocale() : null;
		return locale != null ? locale : Locale.getDefault();
	}
}
