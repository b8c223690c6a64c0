/*
 * Binds a field's decoded millisecond time as a SQL TIMESTAMP, and leaves the format of the
 * literal form to the connection.
 */
package com.ralnoro.finance.fraud.engine.sql.param;

import com.ralnoro.finance.fraud.engine.sql.ColumnInfo;
import com.ralnoro.finance.fraud.engine.sql.SqlConnection;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

public class TimestampFieldParameter extends FieldParameter {

    public TimestampFieldParameter(ColumnInfo column, Field field) {
        super(column, field);
    }

    @Override
    protected int setParameter0(int param, PreparedStatement stmt, Transaction txn, SqlConnection cnxn)
            throws SQLException {
        // The decoded value is in epoch milliseconds, which the Timestamp constructor takes as it
        // is.
        final Timestamp ts = new Timestamp(field.decodeMilliTime(txn));
        stmt.setTimestamp(param, ts);
        return param + 1;
    }

    @Override
    protected void appendLiteral0(Transaction txn, StringBuilder sb, SqlConnection cnxn) {
        // The connection chooses the literal syntax, so this class holds no format of its own.
        cnxn.appendTimestampAsLiteral(sb, field.decodeMilliTime(txn));
    }
}
