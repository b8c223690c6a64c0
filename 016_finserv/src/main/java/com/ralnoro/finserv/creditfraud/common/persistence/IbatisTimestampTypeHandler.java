package com.ralnoro.finserv.creditfraud.common.persistence;

import com.ibatis.sqlmap.client.extensions.ParameterSetter;
import com.ibatis.sqlmap.client.extensions.ResultGetter;
import com.ibatis.sqlmap.client.extensions.TypeHandlerCallback;
import com.ralnoro.finserv.common.util.StringUtil;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * This TypeHandler is intended to be used or extended for SQL TIMESTAMP types. The value has both date and time.
 * It is used by the ORM framework to convert a Date into its parts and vise-versa.
 */
public class IbatisTimestampTypeHandler implements TypeHandlerCallback {

	/**
	 * Static fields are not overridden, so subclasses declare their own FORMAT and also override
	 * valueOf to use it.
	 */
	protected static final String FORMAT = "yyyy/MM/dd HH:mm:ss";
    
    protected static final TimeZone GMT = TimeZone.getTimeZone("GMT");   
    /**
     * GMT and GMTCalendar are shared by all subclasses. The handlers here create a new Calendar on each call.
     */
    protected static final Calendar GMTCalendar = Calendar.getInstance(GMT);

    public Object getResult(ResultGetter getter) throws SQLException {
        // Read relative to GMT. wasNull is only meaningful after the read.
        Timestamp date = getter.getTimestamp(Calendar.getInstance(GMT));
        if (getter.wasNull()) {
        	return null;
        }
        return date;
    }

    public void setParameter(ParameterSetter setter, Object parameter) throws SQLException {
        // The parameter must be a java.util.Date. A null or another type throws.
        setter.setTimestamp(new Timestamp(((Date)parameter).getTime()), Calendar.getInstance(GMT));       
    }

    public Object valueOf(String s) {
        // A blank or whitespace-only string gives null, as does an unparseable one below.
        if (StringUtil.isEmptyIgnoreSpace(s)) {
            return null;
        }
        SimpleDateFormat formatter = new SimpleDateFormat(FORMAT);
        formatter.setTimeZone(GMT);
        // Lenient parsing rolls over. Example: "2009/01/01 24:00:00" becomes "2009/01/02
        // 00:00:00".
        formatter.setLenient(true);
        try {
            return formatter.parse(s);
        } catch (ParseException e) {
            return null;
        }
    }

}
