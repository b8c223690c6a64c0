/*
 * Writes one value into a JSP page, formatted according to a lowercase data type. "currency" and
 * "numeric" values use a DecimalFormat pattern taken from a page-scoped attribute. Types
 * containing "date" or "time" use a SimpleDateFormat pattern. Any other type is written with
 * toString(). When the page attribute "mask" is "true", the text is passed through MaskingUtil
 * with the configured mask type. The result is always HTML-encoded, or JavaScript-encoded when
 * escapeForScript is set. Attributes come from the individual setters or all at once from a
 * DetailProperty.
 */
package com.ralnoro.finserv.creditfraud.fcm.taglib;

import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.fcm.util.DetailProperty;
import com.ralnoro.finserv.creditfraud.fcm.util.MaskingUtil;

import java.io.IOException;
import java.sql.Time;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.owasp.esapi.ESAPI;

public class DataValueSupport extends TagSupport {
	private static final long serialVersionUID = -575698867996565575L;
	
	private Object object;
	private String dataType;
	private String defaultValue;
	private boolean escapeForScript;
	private String maskType;
	private TimeZone timeZone;


	public DataValueSupport() {
		super();
		init();
	}


	public int doStartTag() throws JspException {

		try {
			pageContext.getOut().write(formatData());
		} catch (IOException e) {
			e.toString();
		}

		return 0;
	}


	@Override
	public void release() {
		super.release();
		init();
	}


	public void setValue(Object obj) {
		this.object = obj;
	}


	public void setDataType(String dataType) {
		// Lowercasing lets "Currency" or "DATE" match the lowercase comparisons in formatData.
		this.dataType = dataType.toLowerCase();
	}


	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}


	public void setDetail(DetailProperty obj) {
		// init() clears everything first, so attributes set before setDetail are discarded, and
		// fields the DetailProperty does not supply end up null.
		init();

		if (obj != null) {
			this.object = obj.getObject();
			this.defaultValue = obj.getValue();
			this.dataType = obj.getType();
			this.maskType = obj.getMaskingType();
		}
	}


	public void setEscapeForScript(boolean b) {
		this.escapeForScript = b;
	}


	public void setMaskType(String maskType) {
		this.maskType = maskType;
	}


	public void setTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;
	}


	private TimeZone getTimeZone() {
		// With no zone set, dates are rendered in GMT rather than the server's default zone.
		return (this.timeZone != null) ? this.timeZone : DateUtil.GMT_TIMEZONE;
	}


	private void init() {
		this.object = null;
		this.defaultValue = null;
		this.dataType = null;
		this.escapeForScript = false;
		this.maskType = null;
		this.timeZone = null;
	}


	private String formatData() throws JspException {
		// The default value, or "" when none is given, is written when the value or type is
		// missing, and also when formatting throws, because the catch below leaves it unchanged.
		String formatted = (this.defaultValue == null) ? "" : this.defaultValue;
		// findAttribute searches page, request, session and application scope. Boolean.valueOf
		// returns true only for "true" in any case, so a missing attribute means no masking.
		boolean mask = Boolean.valueOf((String) pageContext.findAttribute("mask"));

		if ((this.object != null) && (this.dataType != null)) {
			try {
				if (("currency".equals(this.dataType)) || ("numeric".equals(this.dataType))) {
					// The pattern attribute is named after the type, for example "currencyFormat"
					// or "numericFormat".
					DecimalFormat dc = new DecimalFormat((String) pageContext.findAttribute(this.dataType + "Format"));

					formatted = dc.format(this.object);

					if (mask) {
						formatted = MaskingUtil.getMaskedString(formatted, this.maskType);
					}
				} else if ((this.dataType.indexOf("date") > -1) || (this.dataType.indexOf("time") > -1)) {
					String pattern = (String) pageContext.findAttribute("dateTimeFormat");

					// For example, "datetime" and "timestamp" keep "dateTimeFormat", while "date"
					// reads "dateFormat".
					if (!"datetime".equals(this.dataType) && !"timestamp".equals(this.dataType)) {
						// other date/time types use their own format attribute
						pattern = (String) pageContext.findAttribute(this.dataType + "Format");
					}

					if (mask) {
						formatted = MaskingUtil.getMaskedDate((Date) this.object, pattern, this.maskType);
					} else {
						SimpleDateFormat formatter = new SimpleDateFormat();
						formatter.applyPattern(pattern);
						
						// Every case sets the zone except a java.sql.Time value with type "time".
						if (!"time".equals(this.dataType)) {
							formatter.setTimeZone(getTimeZone());
						} else if (!Time.class.isInstance(this.object)) {
							// java.sql.Time values keep the formatter's default zone
							formatter.setTimeZone(getTimeZone());
						}

						formatted = formatter.format(this.object);
					}
				} else {
					// string
					formatted = this.object.toString();

					if (mask) {
						formatted = MaskingUtil.getMaskedString(formatted, this.maskType);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Encoding is applied to every path, including the default value.
		return (this.escapeForScript) ? ESAPI.encoder().encodeForJavaScript(formatted) : ESAPI.encoder().encodeForHTML(formatted);
	}

}
