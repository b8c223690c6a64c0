package com.ralnoro.finserv.creditfraud.fcm.web.util;

import org.apache.commons.lang.StringEscapeUtils;
import org.extremecomponents.util.HtmlBuilder;

/**
 * HtmlBuilder that escapes the attribute values it writes (value and title), so data shown in a
 * table cannot inject markup.
 */
public class XssAwareHtmlBuilder extends HtmlBuilder {

	public XssAwareHtmlBuilder() {
		super();
	}

	@Override
	public HtmlBuilder value(String value) {
		return super.value(value == null ? null : StringEscapeUtils.escapeHtml(value));
	}

	@Override
	public HtmlBuilder title(String title) {
		return super.title(title == null ? null : StringEscapeUtils.escapeHtml(title));
	}
}
