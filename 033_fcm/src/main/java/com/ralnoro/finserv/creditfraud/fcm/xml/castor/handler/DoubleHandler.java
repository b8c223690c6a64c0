/*
 * Converts Double field values to and from text during Castor XML mapping. On output it formats
 * with a decimal pattern taken from configuration. On input it parses text, and turns blank or
 * unparseable values into null. The pattern is read once, when the class loads, and every instance
 * uses it.
 */
package com.ralnoro.finserv.creditfraud.fcm.xml.castor.handler;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.service.ConfigurationService;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.exolab.castor.mapping.GeneralizedFieldHandler;

public class DoubleHandler extends GeneralizedFieldHandler { 

    protected final Log log = LogFactory.getLog(DoubleHandler.class);

    /**
     * Default pattern: up to ten fraction digits, no grouping, and trailing zeros dropped, so 2.50
     * becomes "2.5" and 3.0 becomes "3".
     */
    private static String _numericPattern = "#.##########";

    static {
        ConfigurationService cs = (ConfigurationService) AppRegistryFactory.getAppRegistry().getBean("configurationService");
        // The configured "webapp.numeric.pattern" replaces the default only when the property
        // supplies one, and the application registry must be available at class load.
        _numericPattern = cs.getSystemPropertyValue("webapp.numeric.pattern", _numericPattern);     

    }

    public Object convertUponGet(Object value) {

        if (value == null) {
            return null;
        }

        // Locale.ROOT keeps '.' as the decimal separator whatever the server locale, and a new
        // formatter is built on each call.
        DecimalFormat formatter = new DecimalFormat(_numericPattern, DecimalFormatSymbols.getInstance(Locale.ROOT));    
        Double num = (Double) value;

        return formatter.format(num);
    }

    public Object convertUponSet(Object value) {

        if (value == null ||
            StringUtil.isEmptyIgnoreSpace(value.toString()) ) {
            return null;
        }

        try { 
            // A NumberFormatException is logged and yields null, so bad input leaves the field
            // empty instead of aborting the unmarshal.
            return Double.valueOf(value.toString());

        } catch (NumberFormatException nfe) {
            if (log.isErrorEnabled()) {
                log.error("Invalid double value:  " + value, nfe );         
            }
            return null;        
        }

    }

    @Override
    public Class<Double> getFieldType() {
        return Double.class;
    }

}
