/*
 * Converts Date fields to and from "yyyy-MM-dd" text in GMT during Castor mapping. A formatter is
 * built per call, so no formatter instance is shared between threads. Blank input and text that
 * fails to parse both become null, with the failure logged.
 */
package com.ralnoro.finserv.creditfraud.fcm.xml.castor.handler;

import com.ralnoro.finserv.common.util.StringUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.exolab.castor.mapping.GeneralizedFieldHandler;

public class DateHandler extends GeneralizedFieldHandler {
 
    protected final Log log = LogFactory.getLog(DateHandler.class);

    private static final String FORMAT = "yyyy-MM-dd";   
    /**
     * Fixing GMT on both format and parse makes a round trip return the same text whatever the
     * server time zone.
     */
    private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

    public Object convertUponGet(Object value) {

        if (value == null) {
            return null;
        }

        SimpleDateFormat formatter = new SimpleDateFormat(FORMAT);
        formatter.setTimeZone(GMT);
        Date date = (Date) value;

        return formatter.format(date);
    }

    public Object convertUponSet(Object value) {

        if ( ( value == null) ||
             (StringUtil.isEmptyIgnoreSpace(value.toString()) ) ) {
            return null;
        }
        
        try {
            SimpleDateFormat formatter = new SimpleDateFormat(FORMAT);
            // Strict parsing rejects out-of-range parts such as month 13 instead of rolling them
            // into the next year.
            formatter.setLenient(false);
            formatter.setTimeZone(GMT);

            // The result is midnight GMT of the given day.
            Date date =  formatter.parse(value.toString());            
            return date;

        } catch (ParseException px) {

            if (log.isErrorEnabled()) {
                // The message says "time" although this handler parses dates; the exception is
                // logged and null returned.
                log.error("Invalid time value:  " + value + ".  Value should be formatted as " + FORMAT, px);
            }
        }
       
        return null;
    }

    public Class<Date> getFieldType() {
        return Date.class;
    }

    @Override
    public String toString() {

        return "DateHandler format:  " + FORMAT;

    }
}
