/*
 * Binds a string value as a JDBC parameter or writes it as a literal; both paths read value(txn),
 * which returns the stored value unless a subclass overrides it.
 */
package com.ralnoro.finance.fraud.engine.sql.param;

import com.ralnoro.finance.fraud.engine.sql.ColumnInfo;
import com.ralnoro.finance.fraud.engine.sql.SqlConnection;
import com.ralnoro.finance.fraud.engine.sql.SqlParam;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class StringParameter extends SqlParam {

    private final String value;

    public StringParameter(ColumnInfo cinfo, String value) {
        super(cinfo);
        this.value = value;
    }

    /**
     * Stores an empty string; the value actually used comes from value(txn).
     */
    protected StringParameter(ColumnInfo cinfo) {
        this(cinfo, "");
    }

    protected String value(Transaction txn) {
        return value;
    }

    @Override
    public final int setParameter0(int param, PreparedStatement stmt, Transaction txn, SqlConnection cnxn)
            throws SQLException {
        stmt.setString(param, value(txn));
        return param + 1;
    }

    @Override
    protected final void appendLiteral0(Transaction txn, StringBuilder sb, SqlConnection cnxn) {
        appendLiteral(sb, value(txn));
    }
}
