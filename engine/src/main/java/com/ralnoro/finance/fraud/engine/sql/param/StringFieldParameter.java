/*
 * Binds a field's trimmed, decoded text as a string parameter, or writes it into SQL as a
 * single-quoted, escaped literal.
 */
package com.ralnoro.finance.fraud.engine.sql.param;

import com.ralnoro.finance.fraud.engine.sql.ColumnInfo;
import com.ralnoro.finance.fraud.engine.sql.SqlConnection;
import com.ralnoro.finance.fraud.engine.sql.SqlUtils;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class StringFieldParameter extends FieldParameter {

    public StringFieldParameter(ColumnInfo column, Field field) {
        super(column, field);
    }

    @Override
    protected int setParameter0(int param, PreparedStatement stmt, Transaction txn, SqlConnection cnxn)
            throws SQLException {
        // The connection's shared builder is reused, so it is cleared first, and the text is
        // turned into a String before the statement receives it.
        StringBuilder sb = cnxn.sb;
        sb.setLength(0);
        field.decodeTrim(txn, sb);
        stmt.setString(param, sb.toString());
        return param + 1;
    }

    @Override
    protected void appendLiteral0(Transaction txn, StringBuilder sb, SqlConnection cnxn) {
        sb.append('\'');
        // Escaping starts at prevLen, just after the opening quote, so the SQL already in sb is
        // left as it is.
        final int prevLen = sb.length();
        field.decodeTrim(txn, sb);
        SqlUtils.escapeSql(sb, prevLen);
        sb.append('\'');
    }
}
