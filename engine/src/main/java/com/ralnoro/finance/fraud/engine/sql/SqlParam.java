/*
 * Base for the value that one column gets when a transaction row is written, either as a
 * PreparedStatement parameter or as a quoted SQL literal. Subclasses supply the value through
 * setParameter0 and appendLiteral0, and appliesTo decides per transaction whether the value is
 * written or replaced by NULL or nothing. Equality, hashing and natural order go by name, while
 * the static comparator orders by column metadata.
 */
package com.ralnoro.finance.fraud.engine.sql;

import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Comparator;

public abstract class SqlParam implements Comparable<SqlParam>
{
    public static final SqlParam[] EMPTY_ARRAY = new SqlParam[0];

    /**
     * Orders params without column info first, then columns that reject NULL, then nullable ones,
     * with ties settled by case-insensitive column name. For example, b (no info), x (nullable)
     * and A (NOT NULL) sort as b, A, x.
     */
    public static final Comparator<SqlParam> comparator = new Comparator<SqlParam>() {
        @Override public int compare(SqlParam o1, SqlParam o2) {
            ColumnInfo col1, col2;
            col1 = o1.columnInfo;
            if (col1 == null) {
                if (o2.columnInfo != null) { return -1; }
            }
            else {
                col2 = o2.columnInfo;
                if (col2 == null) { return 1; }
                if (col1.allowsNull) {
                    if (!col2.allowsNull) { return 1; }
                }
                else if (col2.allowsNull) { return -1; }
            }
            return String.CASE_INSENSITIVE_ORDER.compare(o1.columnName, o2.columnName);
        }
    };
    /**
     * name is the param's identity for equals, hashCode and compareTo; columnName is what goes
     * into SQL.
     */
    public final String name;
    public final String columnName;
    protected ColumnInfo columnInfo;
    public String tableName;

    protected void appendLiteral(StringBuilder sb, CharSequence val)
    {
        // A null value appends nothing, not even quotes.
        if (val != null) {
            sb.append('\'').append(val).append('\'');
        }
    }

    protected SqlParam(ColumnInfo columnInfo)
    {
        // Both fields hold the same interned column name from the metadata.
        name = columnName = columnInfo.columnName.intern();
        setColumnInfo(columnInfo);
    }

    /**
    Leaves the column info unset; setColumnInfo() must be called
    before any method that uses the column info.
     */
    public SqlParam(String columnName)
    {
        this.name = columnName;
        this.columnName = columnName;
    }

    protected SqlParam(String columnName, String name)
    {
        this.columnName = columnName.intern();
        this.name = name.intern();
    }

    public final void setColumnInfo(ColumnInfo columnInfo)
    {
        // The column name must match exactly, including case.
        assert (this.columnName == null || this.columnName.equals(columnInfo.columnName));
        this.columnInfo = columnInfo;
        this.tableName = columnInfo.tableName.intern();
    }

    @Override
    public final int hashCode()
    {
        return name.hashCode();
    }

    @Override
    public final boolean equals(Object o)
    {
        // Two params with the same name are equal, whatever their column, table or subclass.
        return name.equals(((SqlParam) o).name);
    }

    @Override
    public final int compareTo(SqlParam o)
    {
        return name.compareTo(o.name);
    }

    public final void appendLiteral(Transaction txn, StringBuilder sb, SqlConnection cnxn)
    {
        if (appliesTo(txn)) {
            appendLiteral0(txn, sb, cnxn);
        }
    }

    protected abstract void appendLiteral0(Transaction txn, StringBuilder sb, SqlConnection cnxn);

    public boolean appliesTo(Transaction txn) {
        return true;
    }

    @Override
    public final String toString()
    {
        return name;
    }

    public int setParameter(int param, PreparedStatement stmt, Transaction txn, SqlConnection cnxn) throws SQLException
    {
        // Returns the next free parameter index: at index 3, a param that does not apply writes
        // NULL there and returns 4.
        if (appliesTo(txn)) {
            return setParameter0(param, stmt, txn, cnxn);
        }
        return setNull(param, stmt, cnxn);
    }

    public boolean checkParameter(Transaction txn)
    {
        return appliesTo(txn);
    }

    protected abstract int setParameter0(int param, PreparedStatement stmt, Transaction txn, SqlConnection cnxn) throws SQLException;
    public int appendColumnNames(StringBuilder sb, String delimiter)
    {
        sb.append(columnName);
        // Returns how many column names were appended, which is one here.
        return 1;
    }

    public SegmentType getSegmentType() { throw new UnsupportedOperationException(); }
    public boolean allowsNull()
    {
        // A param without column info counts as nullable.
        return columnInfo == null || columnInfo.allowsNull;
    }

    public int setNull(int param, PreparedStatement stmt) throws SQLException
    {
        // Needs columnInfo set, since its sqlType names the NULL's type.
        stmt.setNull(param, columnInfo.sqlType);
        return param+1;
    }

    protected int setNull(int param, PreparedStatement stmt, SqlConnection cnxn) throws SQLException
    {
        // The connection is not used; the result is the same param + 1.
        setNull(param, stmt);
        return param + 1;
    }
}
