package com.ralnoro.finserv.creditfraud.fcm.taglib;

import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.fcm.util.MaskingUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.owasp.esapi.ESAPI;

/**
 * This Tag off loads and provides a convenience method for Date and String to
 * be masked or escaped when necessary for Masking Functionality.
 *
 */
public class DataMaskingSupport extends TagSupport {
    private static final long serialVersionUID = -4149841555919504022L;

    private Object object;
    private boolean escapeForScript;
    private String maskType;
    private String datePattern;

    public DataMaskingSupport() {
        super();
        init();
    }

    @Override
    public int doStartTag() throws JspException {
        try {
            this.pageContext.getOut().write(maskData());
        } catch (IOException e) {
            e.toString();
        }
        return (SKIP_BODY);
    }

    @Override
    public void release() {
        super.release();
        init();
    }

    /**
     * sets the java object
     *
     * @param value
     *            java object
     */
    public void setValue(Object obj) {
        this.object = obj;
    }

    /**
     * Setter for escaping to create scripting data ( javascript )
     *
     * @param boolean value
     */
    public void setEscapeForScript(boolean b) {
        this.escapeForScript = b;
    }

    public void setMaskType(String maskType) {
        this.maskType = maskType;
    }

    /**
     * datePattern is not cleared here, so a pattern set once stays on the instance
     * across reuse.
     */
    private void init() {
        this.object = null;
        this.maskType = null;
        this.escapeForScript = false;
    }

    /**
     * 1. The default behavior is to NOT SCRIPT encode the data so to be used in
     * HTML Page 2. if the form has indicated that scripting is necessary to
     * process using JavaScript for the data property they will declare
     * escapeForScript.
     *
     */
    private String maskData() throws JspException {
        String data = "";
        // The attribute is searched across all scopes. Only the string "true", in any case, turns
        // masking on; a missing attribute means no masking. A non-String attribute fails the cast.
        boolean mask = Boolean.valueOf((String) pageContext.findAttribute("mask")).booleanValue();

        if (mask) {
            // Dates are handled with the date pattern, and other objects through toString. A null
            // object renders as "".
            if (object instanceof Date) {
                data = MaskingUtil.getMaskedDate((Date) object, getDatePattern(), this.maskType);
            } else if (object != null) {
                data = MaskingUtil.getMaskedString(object.toString(), this.maskType);
            }
        } else {
            if (object instanceof Date) {
                SimpleDateFormat sdf = new SimpleDateFormat(getDatePattern());
                // Unmasked dates are always formatted in the GMT zone, not the server default.
                sdf.setTimeZone(DateUtil.GMT_TIMEZONE);
                data = sdf.format(object);
            } else {
                if (object != null) {
                    data = object.toString();
                }
            }
        }

        // Output is always encoded after masking: for JavaScript when escapeForScript is set,
        // otherwise for HTML.
        return escapeForScript ? ESAPI.encoder().encodeForJavaScript(data) : ESAPI.encoder().encodeForHTML(data);
    }

    /**
     * With no pattern set, the page's "dateFormat" attribute is looked up on each call.
     */
    private String getDatePattern() {
        if (datePattern == null) {
            return (String) pageContext.findAttribute("dateFormat");
        }
        return datePattern;
    }

    public void setDatePattern(String datePattern) {
        this.datePattern = datePattern;
    }
}
