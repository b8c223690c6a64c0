package com.ralnoro.finserv.creditfraud.common.persistence;

import com.ibatis.sqlmap.client.extensions.ParameterSetter;
import com.ibatis.sqlmap.client.extensions.ResultGetter;
import com.ralnoro.finserv.common.util.StringUtil;

import java.sql.SQLException;
import java.sql.Time;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This TypeHandler is intended to be used or extended for SQL TIME types. The value has a time and no date.
 * It is used by the ORM framework to convert a Date into its parts and vise-versa.
 */
public class IbatisTimeTypeHandler extends IbatisTimestampTypeHandler {

    /**
     * Shadows the parent's FORMAT. Example: valueOf("13:45:00") gives that time on 1970-01-01 GMT.
     */
    protected static final String FORMAT = "HH:mm:ss";

    public Object getResult(ResultGetter getter) throws SQLException {
        // Read with the GMT calendar. wasNull is only meaningful after the read.
        Time date = getter.getTime(GMTCalendar);
        if (getter.wasNull()) {
        	return null;
        }
        return date;
    }

    public void setParameter(ParameterSetter setter, Object parameter) throws SQLException {
        // The parameter must be a java.util.Date. A null or another type throws.
        setter.setTime(new Time(((Date)parameter).getTime()), GMTCalendar);       
    }

    public Object valueOf(String s) {
        if (StringUtil.isEmptyIgnoreSpace(s)) {
            return null;
        }
        SimpleDateFormat formatter = new SimpleDateFormat(FORMAT);
        formatter.setTimeZone(GMT);
        // Lenient parsing rolls over. Example: "25:00:00" becomes 01:00:00 on the following day.
        formatter.setLenient(true);
        try {
            return formatter.parse(s);
        } catch (ParseException e) {
            return null;
        }
    }

}
