package com.ralnoro.finserv.creditfraud.common.persistence;

import com.ibatis.sqlmap.client.extensions.ParameterSetter;
import com.ibatis.sqlmap.client.extensions.ResultGetter;
import com.ibatis.sqlmap.client.extensions.TypeHandlerCallback;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This TypeHandler is intended to be used with the Objects that have a varity of types.
 * It is used by the ORM framework to convert objects whose type is determined by metadata.
 */
public class IbatisObjectTypeHandler implements TypeHandlerCallback {
	private static final Log log = LogFactory.getLog(IbatisObjectTypeHandler.class);
	
	private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

    public Object getResult(ResultGetter getter) throws SQLException {
        // Date and time columns are read with the GMT calendar; anything else as a plain object.
    	ResultSet rs = getter.getResultSet();
    	int columnIndex = getter.getColumnIndex();
    	// An index of 0 means the mapping supplied only a column name, so it is resolved with
    	// findColumn before reading metadata.
    	if (columnIndex == 0) {
    		columnIndex = rs.findColumn(getter.getColumnName());
    	}
    	// The column's SQL type from the result-set metadata picks the getter. DATE, TIME and
    	// TIMESTAMP are read with GMT, as in the dedicated handlers.
    	int type = rs.getMetaData().getColumnType(columnIndex);
    	if (type == java.sql.Types.DATE) {
    		return getter.getDate(Calendar.getInstance(GMT));
    	} else if (type == java.sql.Types.TIME) {
    		return getter.getTime(Calendar.getInstance(GMT));
    	} else if (type ==  java.sql.Types.TIMESTAMP) {
    		return getter.getTimestamp(Calendar.getInstance(GMT));
    	} else {
    		return getter.getObject();
    	}    	
    }

    public void setParameter(ParameterSetter setter, Object parameter) throws SQLException {
    	// setObject is given no calendar, so java.util.Date values use the server's zone. This is
    	// logged at info on every such call.
    	if (parameter instanceof Date) {
    		log .info("******* Parameter is a java.util.Date.  The server's default timezone will be used.");
    	}
    	setter.setObject(parameter);
    }

    public Object valueOf(String s) {
        // Strings are returned unchanged.
        return s;
    }

}
