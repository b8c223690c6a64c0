package com.ralnoro.finserv.creditfraud.fcm.taglib;

import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.fcm.util.DetailProperty;
import com.ralnoro.finserv.creditfraud.fcm.util.MaskingUtil;

import java.io.IOException;
import java.sql.Time;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.owasp.esapi.ESAPI;

/**
 * This Tag off loads the work of accessing a java objects' attributes and
 * providing a common solution for Date and String Functionality. the defined
 * lookup value will provide the data to be described.
 * 
 */
public class DataValueSupport extends TagSupport {
	private static final long serialVersionUID = -575698867996565575L;

	private Object object;
    private String dataType;
	private String defaultValue;
	private boolean escapeForScript;
	private String maskType;
	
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
     * @param value java object
     */
    public void setValue(Object obj) {
        this.object = obj;
    }

    /**
     * sets the data type, stored in lower case
     * 
     * @param dataType data type
     */
    public void setDataType(String dataType) {
        // Types are lower-cased so the exact comparisons below match "Currency" or "DATE". A null
        // type throws here.
        this.dataType = dataType.toLowerCase();
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * All fields are reset first, so values set earlier on the tag are discarded; a null detail
     * leaves everything cleared. The type taken from the detail is used as given, not lower-cased.
     */
    public void setDetail(DetailProperty obj) {
        init();
        if (obj != null) {
            this.object = obj.getObject();
            this.defaultValue = obj.getValue();
            this.dataType = obj.getType();
            this.maskType = obj.getMaskingType();
        }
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

    private void init() {
		 object = null;
        defaultValue = null;
		 dataType = null;
		 escapeForScript = false;
		 maskType = null;
    }

    /**
     * 1. The default behavior is to NOT SCRIPT encode the data so to be used in
     * HTML Page 2. if the form has indicated that scripting is necessary to
     * process using JavaScript for the data property they will declare
     * escapeForScript.
     * 
     *  It Also provides masking for Date or Not Date
     *  - Currency
     *  - Numeric
     *
     *  1. Format is null and Value is null = use Default Value
     *  2. Format is null and Value is not null = use default Value
     *  3. Format is not null and Value is null = use Default Value ( "" when none )
     *  4. Format is not null and Value is not null = use Value
     *  
     */
    private String formatData() throws JspException {
        // The default, or "" when none is set, is what renders when the object or type is null or
        // when formatting throws.
        String data = (defaultValue == null) ? "" : defaultValue;
        boolean mask = Boolean.valueOf((String) pageContext.findAttribute("mask")).booleanValue();

        if ( (object != null) && (dataType != null) ) {
              try {
                  if ("currency".equals(dataType) || "numeric".equals(dataType)) {
                      // The pattern comes from the attribute named after the type, e.g.
                      // "currencyFormat" or "numericFormat".
                      DecimalFormat dc = new DecimalFormat((String) pageContext.findAttribute(dataType + "Format"));
                      data = dc.format(object);
                      if (mask) {
                   	   data = MaskingUtil.getMaskedString(data, this.maskType);
                      }
                  } else if ((dataType.indexOf("date") > -1) || (dataType.indexOf("time") > -1)) {
                      String pattern = (String) pageContext.findAttribute("dateTimeFormat");
                      if (!("datetime".equals(dataType))) {
                          pattern = (String) pageContext.findAttribute(dataType + "Format");
                      }
                      if (mask) {
                          // The masked path casts to Date, so a non-Date object throws and the
                          // default is kept.
                          data = MaskingUtil.getMaskedDate((Date) object, pattern, this.maskType);
                      } else {
                          SimpleDateFormat formatter = new SimpleDateFormat();
                          formatter.applyPattern(pattern);
                          // Every type except "time" is formatted in GMT. For "time", only a
                          // java.sql.Time value is left in the default zone.
                          if (!("time".equals(dataType))) {
                              formatter.setTimeZone(DateUtil.GMT_TIMEZONE);
                          } else if(Time.class.isInstance(object)) {
                         	 // java.sql.Time keeps the default time zone
                          } else { 
                              formatter.setTimeZone(DateUtil.GMT_TIMEZONE);                        	  
                          }
                          data = formatter.format(object);
                      }
                  } else {
                	   data = object.toString();
                	   if (mask) {
                    	   data = MaskingUtil.getMaskedString(data, this.maskType);
                       }
                  }
              } catch (Exception e) {
                  // After a failure, data keeps whatever it held at that point, normally the
                  // default, and rendering continues.
                  e.printStackTrace();
              }
		}

        // Encoding is applied on every path, including to the default value.
        return (escapeForScript) ? ESAPI.encoder().encodeForJavaScript(data) : ESAPI.encoder().encodeForHTML(data);
	}
	
}
