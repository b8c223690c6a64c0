/*
 * Maps EntityType values to and from a string column for iBATIS. Reads turn the column text into
 * an EntityType with EntityType.valueOf. Writes store type.getType(), so a value round-trips only
 * if valueOf accepts what getType returns.
 */
package com.ralnoro.finserv.creditfraud.webapp.persistence;

import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.ibatis.type.JdbcType;
import org.apache.ibatis.type.TypeHandler;

public class IbatisEntityTypeHandler implements TypeHandler {

    /**
     * Converts a plain string from the mapping configuration with the same valueOf lookup that the
     * read methods use.
     */
    public Object valueOf(String s) {
        return EntityType.valueOf(s);
    }

    public Object getResult(ResultSet rs, String columnName) throws SQLException {
        String name = rs.getString(columnName);
        return EntityType.valueOf(name);
    }

    public Object getResult(ResultSet rs, int columnIndex) throws SQLException {
        String name = rs.getString(columnIndex);
        return EntityType.valueOf(name);
    }

    public Object getResult(CallableStatement cs, int columnIndex) throws SQLException {
        String name = cs.getString(columnIndex);
        return EntityType.valueOf(name);
    }

    public void setParameter(PreparedStatement ps, int i, Object parameter, JdbcType jdbcType) throws SQLException {
        if (parameter == null) {
            // 12 is java.sql.Types.VARCHAR, so a null parameter is bound as a null string.
            ps.setNull(i, 12);
        } else {
            // Going through toString lets the parameter be either an EntityType or its name as a
            // string, since both resolve through valueOf.
            EntityType type = EntityType.valueOf(parameter.toString());
            ps.setString(i, type.getType());
        }
    }

}
