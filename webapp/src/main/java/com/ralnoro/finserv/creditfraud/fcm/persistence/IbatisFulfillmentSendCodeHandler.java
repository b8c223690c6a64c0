/*
 * Converts the entity identification send code between a database string and a Java Boolean. Every
 * read path returns true only for "S", so "N", any other text and a null column all read as false.
 * Writes store "S" for true and "N" for false.
 */
package com.ralnoro.finserv.creditfraud.fcm.persistence;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.ibatis.type.JdbcType;
import org.apache.ibatis.type.TypeHandler;

/**
 * Handles the conversion between the Boolean (for java) and String
 * (for database) for the entity identification send code.
 */
public class IbatisFulfillmentSendCodeHandler implements TypeHandler {
    private static final String SEND = "S";
    /**
     * Used only when writing, because reads test only for SEND.
     */
    private static final String NO_SEND = "N";
    
    /**
     * {@inheritDoc}
     */
    public Object valueOf(String s) {
        return SEND.equals(s);
    }

    /**
     * {@inheritDoc}
     */
    public Object getResult(ResultSet rs, String columnLabel) throws SQLException {
        String value = rs.getString(columnLabel);
        return SEND.equals(value);
    }

    /**
     * {@inheritDoc}
     */
    public Object getResult(ResultSet rs, int columnIndex) throws SQLException {
        String value = rs.getString(columnIndex);
        return SEND.equals(value);
    }

    /**
     * {@inheritDoc}
     */
    public Object getResult(CallableStatement cs, int columnIndex) throws SQLException {
        String value = cs.getString(columnIndex);
        return SEND.equals(value);
    }

    /**
     * {@inheritDoc}
     */
    public void setParameter(PreparedStatement ps, int parameterIndex, Object parameter, JdbcType jdbcType) throws SQLException {
        Boolean b = (Boolean) parameter;
        // Precondition: the parameter must be a non-null Boolean, or the cast or the unboxing
        // fails.
        ps.setString(parameterIndex, b ? SEND : NO_SEND);
    }

}
