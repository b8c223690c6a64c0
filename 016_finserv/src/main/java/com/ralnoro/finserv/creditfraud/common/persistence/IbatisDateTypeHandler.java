package com.ralnoro.finserv.creditfraud.common.persistence;

import com.ibatis.sqlmap.client.extensions.ParameterSetter;
import com.ibatis.sqlmap.client.extensions.ResultGetter;
import com.ralnoro.finserv.common.util.StringUtil;

import java.sql.Date;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * This TypeHandler is intended to be used or extended for SQL DATE types. The value has a date and no time.
 * It is used by the ORM framework to convert a Date into its parts and vise-versa.
 */
public class IbatisDateTypeHandler extends IbatisTimestampTypeHandler {

    /**
     * Shadows the parent's FORMAT, and valueOf below parses dates only. Example: "2009/03/15"
     * becomes midnight GMT of that day.
     */
    protected static final String FORMAT = "yyyy/MM/dd";

    public Object getResult(ResultGetter getter) throws SQLException {
        // Read with the GMT calendar so the date is not shifted by the JVM's default zone. wasNull
        // is only meaningful after the read.
        Date date = getter.getDate(GMTCalendar);
        if (getter.wasNull()) {
        	return null;
        }
        return date;
    }

    public void setParameter(ParameterSetter setter, Object parameter) throws SQLException {
        // The parameter must be a java.util.Date. A null or another type throws.
        setter.setDate(new Date(((java.util.Date)parameter).getTime()), GMTCalendar);       
    }

    public Object valueOf(String s) {
        if (StringUtil.isEmptyIgnoreSpace(s)) {
            return null;
        }
        SimpleDateFormat formatter = new SimpleDateFormat(FORMAT);
        formatter.setTimeZone(GMT);
        // Lenient parsing rolls out-of-range fields over. Example: "2009/02/30" becomes March 2.
        formatter.setLenient(true);
        try {
            return formatter.parse(s);
        } catch (ParseException e) {
            return null;
        }
    }

}
