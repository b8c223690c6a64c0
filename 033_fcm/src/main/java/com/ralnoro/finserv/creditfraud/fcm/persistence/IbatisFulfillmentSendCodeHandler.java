/*
 * Maps a Boolean property to a one-letter column code for iBATIS. True is written as S and false
 * as N. On reading, only S gives true, so N, null or any other value reads back as false.
 */
package com.ralnoro.finserv.creditfraud.fcm.persistence;

import com.ibatis.sqlmap.client.extensions.ParameterSetter;
import com.ibatis.sqlmap.client.extensions.ResultGetter;
import com.ibatis.sqlmap.client.extensions.TypeHandlerCallback;

import java.sql.SQLException;

public class IbatisFulfillmentSendCodeHandler implements TypeHandlerCallback {
	
	private static final String SEND = "S";
	private static final String NO_SEND = "N";
	
	public void setParameter(ParameterSetter setter, Object parameter) throws SQLException {
		Boolean b = (Boolean)parameter;
		setter.setString(b.booleanValue() ? SEND : NO_SEND);
	}

	public Object getResult(ResultGetter getter) throws SQLException {
		String value = getter.getString();
		
		return SEND.equals(value);
	}

	public Object valueOf(String s) {
		return SEND.equals(s);
	}

}
