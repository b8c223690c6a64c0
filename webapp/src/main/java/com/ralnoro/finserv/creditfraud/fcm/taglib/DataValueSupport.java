/*
 * Writes one data value into the JSP page as text, formatted according to its data type, masked
 * when the page asks for masking, and optionally turned into a hyperlink. The tag's attributes are
 * held in fields, either through the individual setters or all at once through setDetail. The
 * constructor, release and setDetail each call init to clear those fields. Page-scope attributes
 * supply the "mask" flag and the format patterns named after the data type. doStartTag calls
 * formatData, which builds the string and always finishes by encoding it for HTML or JavaScript,
 * except when it returns a hyperlink tag early.
 */
package com.ralnoro.finserv.creditfraud.fcm.taglib;

import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.fcm.ClientDataType;
import com.ralnoro.finserv.creditfraud.fcm.util.DetailProperty;
import com.ralnoro.finserv.creditfraud.fcm.util.Hyperlink;
import com.ralnoro.finserv.creditfraud.fcm.util.MaskingUtil;

import java.io.IOException;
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
	private String defaultValue;
	private String dataType;
	private boolean escapeForScript;
	private String maskType;
	/**
	 * Used only for unmasked date and time output; getTimeZone falls back to GMT while this is
	 * null.
	 */
	private TimeZone timeZone;
	private String href;
	
	public DataValueSupport () {
		init ();
	}
	
	/* (non-Javadoc)
	 * @see javax.servlet.jsp.tagext.TagSupport#doStartTag()
	 */
	@Override
	public int doStartTag() throws JspException {
		try {
			pageContext.getOut().write(formatData());
		}
		catch (IOException e) { e.toString(); }
		// The tag has no body, so all of its output comes from formatData.
		return SKIP_BODY;
	}
	
	@Override
	public void release() {
		super.release();
		// Clears every attribute so a reused tag instance starts with no values from its previous
		// use.
		init ();
	}
	
	public void setValue(Object obj) { this.object = obj; }
	/**
	 * The value must be non-null. Lower-casing keeps the page attribute name built from it
	 * consistent, so "Currency" and "currency" both look up "currencyFormat".
	 */
	public void setDataType (String dataType) { this.dataType = dataType.toLowerCase(); }
	public void setDefaultValue (String defaultValue) { this.defaultValue = defaultValue; }
	
	public void setDetail (DetailProperty obj) {
		// Everything is cleared first, so any attribute set before this call is lost, including
		// escapeForScript, timeZone and href.
		init ();
		if (obj != null) {
			this.object = obj.getObject();
			this.defaultValue = obj.getValue();
			this.dataType = obj.getType();
			this.maskType = obj.getMaskingType();
		}
	}
	
	public void setEscapeForScript (boolean b) { this.escapeForScript = b; }
	public void setMaskType (String maskType) { this.maskType = maskType; }
	public void setTimeZone (TimeZone timeZone) { this.timeZone = timeZone; }
	
	/**
	 * @return the timezone for this request.
	 */
	private TimeZone getTimeZone () {
		return (this.timeZone != null ? this.timeZone : DateUtil.GMT_TIMEZONE);
	}

	/**
	 * @param href the href to set
	 */
	public void setHref(String href) {
		this.href = href;
	}

	private void init () {
		this.object = null;
		this.defaultValue = null;
		this.dataType = null;
		this.escapeForScript = false;
		this.maskType = null;
		this.timeZone = null;
		this.href = null;
	}
	
	/**
	 * Starts from the default value, or "" when there is none. It replaces that only when both the
	 * object and the data type are set, and it picks the conversion by the ClientDataType that the
	 * type string converts to.
	 */
	private String formatData () throws JspException {
		String s = (defaultValue == null ? "" : defaultValue);
		// Boolean.valueOf returns false for a missing attribute and true only for the text "true"
		// in any case, so masking is off unless the page turns it on.
		boolean mask = Boolean.valueOf((String)pageContext.findAttribute("mask"));
		if (object != null && dataType != null) {
		ClientDataType type = ClientDataType.convert(dataType);
		try {
			boolean masked = false;
			switch(type) {
				case CHARACTER :
				case STRING :
					s = object.toString();
					if (mask && maskType != null) {
						s = MaskingUtil.getMaskedString(s, maskType);
						masked = true;
					}
				break;
				case NUMBER :
				case NUMERIC :
				case CURRENCY :
					// The pattern is read from the attribute named after the lower-cased type, for
					// example "numberFormat", "numericFormat" or "currencyFormat".
					DecimalFormat dc = new DecimalFormat ((String)pageContext.findAttribute(dataType+"Format"));
					s = dc.format(object);
					if (mask && maskType != null) {
						s = MaskingUtil.getMaskedString(s, maskType);
						masked = true;
					}
				break;
				case DATE :
				case DATETIME :
				case TIME :
				case TIMESTAMP :
					// TIMESTAMP and DATETIME share the "dateTimeFormat" pattern. DATE and TIME use
					// "dateFormat" and "timeFormat", which are built from the type name.
					String format = (!ClientDataType.TIMESTAMP.equals(type) && !ClientDataType.DATETIME.equals(type)) ? dataType + "Format" : "dateTimeFormat";
					String pattern = (String)pageContext.findAttribute(format);
					if (mask && maskType != null) {
						s = MaskingUtil.getMaskedDate((Date)object, pattern, maskType);
						masked = true;
					}
					else {
						// Only this unmasked branch applies the tag's time zone. The masked branch
						// passes only the pattern and the mask type.
						SimpleDateFormat formatter = new SimpleDateFormat();
						formatter.applyPattern(pattern);
						formatter.setTimeZone(getTimeZone());
						s = formatter.format(object);
					}
				break;
				case HYPERLINK:
					s = object.toString();
					if (mask && maskType != null) {
						s = MaskingUtil.getMaskedString(s, maskType);
						masked = true;
					}
					else {
						Hyperlink hyperlink = Hyperlink.parse(s);
						if (hyperlink != null) {
							// A value that parses as a hyperlink is returned directly as a tag,
							// without the encoding step at the end of the method.
							return hyperlink.getHyperlinkTag();
						}
					}					
				break;
				default:
					s = object.toString();
					if (mask && maskType != null) {
						s = MaskingUtil.getMaskedString(s, maskType);
						masked = true;
					}
				break;
			}
			
			// An href is never applied to a masked value. The link tag built around s is returned
			// without the final encode step.
			if (!masked && href != null) {
				Hyperlink hyperlink = Hyperlink.parse(href);
				if (hyperlink != null) {
					return hyperlink.getHyperlinkTag(s);
				}
			}
		}
		catch (Exception e) {
			// On any failure, s keeps the last value assigned before the failure, which is the
			// default value unless a formatting step had already replaced it.
			e.printStackTrace();
			// Write nothing rather than a value that should have been masked.
			if (mask && maskType != null) {
				s = "";
			}
		}
		}
		// escapeForScript chooses JavaScript encoding for values placed inside script, and HTML
		// encoding otherwise.
		return (escapeForScript ? ESAPI.encoder().encodeForJavaScript(s) : ESAPI.encoder().encodeForHTML(s));
	}
}
