/*
 * Writes a single data value into the JSP page as escaped text. The value and its settings come
 * either from separate tag attributes or all at once from a DetailProperty through setDetail. At
 * output time formatData picks a branch from the lowercase data type and reads its pattern from a
 * page attribute named after the type. It masks the result when the page-scope "mask" attribute is
 * "true", then encodes it for HTML or JavaScript. Both init and release clear every field, so a
 * reused handler does not carry over values from an earlier use.
 */
package com.ralnoro.finserv.creditfraud.fcm.taglib;

import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.fcm.util.DetailProperty;
import com.ralnoro.finserv.creditfraud.fcm.util.MaskingUtil;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.owasp.esapi.ESAPI;

/**
 * This class provides data value formatting support.
 * The output of a data value will first be formatted according to its data type.
 * The output will then be escaped for either HTML or JavaScript.
 */
public class DataValueSupport extends TagSupport {
    private static final long serialVersionUID = -575698867996565575L;

    /**
     * Raw value to format; when it or dataType is null, formatData outputs the default value
     * instead.
     */
    private Object      object;
    private String      dataType;
    private String      defaultValue;
    private boolean     escapeForScript;
    private String      maskType;
    private TimeZone    timeZone;

    public DataValueSupport() {
        init();
    }

    @Override
    public int doStartTag() throws JspException {
        try {
            // The tag has no body to process, so the encoded value is its entire output.
            pageContext.getOut().write(formatData());
        } catch (IOException e) {
            e.toString();
        }
        return SKIP_BODY;
    }

    @Override
    public void release() {
        super.release();
        // Clearing the fields after super.release means a pooled handler starts its next use
        // without the previous attribute values.
        init();
    }

    public void setValue(Object obj) {
        object = obj;
    }

    public void setDataType(String dataType) {
        // Lowercasing lets formatData match "currency", "numeric", "date" and so on whatever case
        // the page used; passing null here throws NullPointerException.
        this.dataType = dataType.toLowerCase();
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setDetail(DetailProperty obj) {
        // Resetting first means attributes set before setDetail are dropped, and a null detail
        // leaves every field cleared.
        init();
        if (obj != null) {
            // getObject turns the stored string into a typed value such as a Double or Date, which
            // the numeric and date branches below need.
            object = obj.getObject(); // Object
            defaultValue = obj.getValue(); // String
            dataType = obj.getType(); // String
            maskType = obj.getMaskingType(); // String
        }
    }

    /**
     * Escape for script.
     *
     * @param b
     *      Escape for script if true
     */
    public void setEscapeForScript(boolean b) {
        escapeForScript = b;
    }

    public void setMaskType(String maskType) {
        this.maskType = maskType;
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    private TimeZone getTimeZone() {
        // A tag that was given no zone renders dates in GMT.
        return timeZone != null ? timeZone : DateUtil.GMT_TIMEZONE;
    }

    private void init() {
        object          = null;
        defaultValue    = null;
        dataType        = null;
        escapeForScript = false;
        maskType        = null;
        timeZone        = null;
    }

    /**
     * Format data based on its type.
     *
     * @return The formatted data
     * @throws JspException
     */
    private String formatData() throws JspException {
        // The default, or "" when there is none, stays as the output when the value or type is
        // missing, or when formatting throws before the result is assigned.
        String formatted = (defaultValue == null ? "" : defaultValue);

        // Boolean.valueOf gives true only for the string "true" in any case, so a missing
        // attribute means no masking.
        boolean mask = Boolean.valueOf((String)pageContext.findAttribute("mask"));
        if (object != null && dataType != null) {
            try {
                // Numeric format                    
                if (("currency".equals(dataType)) || ("numeric".equals(dataType))) {
                    // The pattern comes from the page attribute "currencyFormat" or
                    // "numericFormat"; for example, the pattern "#,##0.00" turns 1234.5 into
                    // "1,234.50". A value that is not a Number throws, and the exception is caught
                    // below.
                    DecimalFormat dc = new DecimalFormat((String)pageContext.findAttribute(dataType+"Format"));
                    formatted = dc.format(object);
                    if (mask) {
                        formatted = MaskingUtil.getMaskedString(formatted, maskType);
                    }
                }
                // Typical Date format.
                else if ((dataType.indexOf("date") > -1) || (dataType.indexOf("time") > -1)) {
                    String dateTimeFormatStr = (String)pageContext.findAttribute("dateTimeFormat");
                    // "datetime" and "timestamp" both use the shared "dateTimeFormat" pattern; any
                    // other date type, such as "date", reads "<type>Format".
                    if (!("datetime".equals(dataType)) && !("timestamp".equals(dataType))) {
                        dateTimeFormatStr = (String)pageContext.findAttribute(dataType+"Format");
                    }
                    if (mask) {
                        // The zone from getTimeZone is applied only in the unmasked branch below.
                        formatted = MaskingUtil.getMaskedDate((Date)object, dateTimeFormatStr, maskType);
                    }
                    else {
                        SimpleDateFormat dateTimeFormatter = new SimpleDateFormat();
                        dateTimeFormatter.applyPattern(dateTimeFormatStr);
                        dateTimeFormatter.setTimeZone(getTimeZone());
                        formatted = dateTimeFormatter.format(object);
                    }
                }
                // Plain String format                   
                else {
                    formatted = object.toString();
                    if (mask) {   
                        formatted = MaskingUtil.getMaskedString(formatted, maskType);            	
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Both branches encode the string, so the default value is escaped as well.
        return escapeForScript ? ESAPI.encoder().encodeForJavaScript(formatted) : ESAPI.encoder().encodeForHTML(formatted);
    }
}
