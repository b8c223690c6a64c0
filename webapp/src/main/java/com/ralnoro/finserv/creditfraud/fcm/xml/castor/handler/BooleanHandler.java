/*
 * Maps Boolean fields to "Y"/"N" in XML and back again; null stays null both ways.
 */
package com.ralnoro.finserv.creditfraud.fcm.xml.castor.handler;

import org.exolab.castor.mapping.GeneralizedFieldHandler;

public class BooleanHandler extends GeneralizedFieldHandler {

    private static final String N = "N";
    private static final String Y = "Y";

    public Object convertUponGet(Object value) {

        if (value == null) {
            return null;
        }
        Boolean b = (Boolean) value;
 
        return (b ? Y : N);
    }

    public Object convertUponSet(Object value) {

        if (value == null) {
            return null;
        }

        // Only "Y", in any case, gives true; "N", "yes" and empty text all give false.
        if (Y.equalsIgnoreCase(value.toString()) ) {

            return Boolean.TRUE;
        }

        return Boolean.FALSE;

    }

    public Class<Boolean> getFieldType() {
        return Boolean.class;
    }
}
