/*
 * Binds a field's decoded millisecond time as a SQL TIME or writes it as a TIME'...' literal.
 * Nulls are set with the column's database-specific type code when the connection's database is
 * Oracle.
 */
package com.ralnoro.finance.fraud.engine.sql.param;

import com.ralnoro.finance.fraud.engine.sql.ColumnInfo;
import com.ralnoro.finance.fraud.engine.sql.DatabaseType;
import com.ralnoro.finance.fraud.engine.sql.SqlConnection;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Time;

import oracle.jdbc.OraclePreparedStatement;

public class TimeFieldParameter extends FieldParameter {

    public TimeFieldParameter(ColumnInfo column, Field field) {
        super(column, field);
    }

    @Override
    protected int setParameter0(int param, PreparedStatement stmt, Transaction txn, SqlConnection cnxn)
            throws SQLException {
        // A new Time is created for each bind; the literal path instead reuses the connection's
        // Time instance.
        Time time = new Time(field.decodeMilliTime(txn));
        stmt.setTime(param, time);
        return param + 1;
    }

    @Override
    protected void appendLiteral0(Transaction txn, StringBuilder sb, SqlConnection cnxn) {
        sb.append("TIME'");
        // Changes the connection's shared Time object instead of creating one; Time.toString gives
        // hh:mm:ss, so the output looks like TIME'13:05:00'.
        Time time = cnxn.time;
        time.setTime(field.decodeMilliTime(txn));
        sb.append(time);
        sb.append('\'');
    }

    @Override
    protected int setNull(int param, PreparedStatement stmt, SqlConnection cnxn) throws SQLException {
        // Oracle statements get the column's database-specific type code through the Oracle
        // interface, and other databases get the generic JDBC type. The cast requires the
        // statement to be an OraclePreparedStatement.
        if (cnxn.database.type == DatabaseType.ORACLE) {
            OraclePreparedStatement oracleStmt = (OraclePreparedStatement) stmt;
            oracleStmt.setNull(param, columnInfo.databaseSpecificType);
        } else {
            stmt.setNull(param, columnInfo.sqlType);
        }
        return param + 1;
    }
}
