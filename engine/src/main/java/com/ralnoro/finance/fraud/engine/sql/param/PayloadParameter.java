/*
 * Binds the variable-data part of a transaction segment as one binary parameter that covers one or
 * more columns. The public constructor takes from the given column set every column whose name
 * matches the database type's pattern. It also records the segment's fixed header length and its
 * length field, and works out nullability from the chosen columns. At bind time setParameter0
 * copies the bytes after the header into a buffer from the transaction's byte-array factory and
 * hands them to the database type's default storage, which returns the next parameter index.
 * Rendering as literal SQL always writes the database type's fixed literal value, not the payload.
 */
package com.ralnoro.finance.fraud.engine.sql.param;

import com.ralnoro.finance.fraud.engine.meh.sql.SQLByteStorage;
import com.ralnoro.finance.fraud.engine.sql.ColumnInfo;
import com.ralnoro.finance.fraud.engine.sql.DatabaseType;
import com.ralnoro.finance.fraud.engine.sql.SqlConnection;
import com.ralnoro.finance.fraud.engine.sql.SqlParam;
import com.ralnoro.finance.fraud.transaction.MessageApiEncoding;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;
import com.ralnoro.finance.fraud.transaction.field.codec.FieldCodec;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Reads the payload, copies it into a byte array and binds that array to the statement.
 */
public class PayloadParameter extends SqlParam {

    /**
     * Storage strategy taken from the database type; it is package-visible so the subclass can
     * bind its own buffer through it.
     */
    final SQLByteStorage storage;

    private final SegmentType segmentType;

    /**
     * Length field inside the segment; at bind time it is only compared, by an assertion, against
     * the payload length computed from the segment size.
     */
    private final Field vxxLength;

    /**
     * Size of the segment's fixed header; the bytes from this offset to the end form the payload.
     * The package constructor sets it to -1.
     */
    private final int headerLength;

    private final ColumnInfo[] columns;

    private final String literalValue;

    private final boolean allowsNull;

    public PayloadParameter(TreeSet<ColumnInfo> cols, MessageApiEncoding apie, SegmentType segmentType,
            DatabaseType type) {
        super("");
        // The table name comes from the first column in the set's sort order, so cols must not be
        // empty.
        tableName = cols.iterator().next().tableName;
        this.storage = type.defaultStorage;
        this.segmentType = segmentType;
        vxxLength = apie.api.getField("v00_variable_data_length");
        headerLength = apie.api.getSegment(segmentType).getLength();
        // constructColumns removes the matched columns from cols, which leaves only the unmatched
        // ones in the caller's set.
        columns = constructColumns(cols, type);
        allowsNull = allowsNull(Arrays.asList(columns));

        literalValue = type.vxxLiteralValue;
    }

    /**
     * Package constructor that keeps every given column and looks up no header length or length
     * field; segmentType and vxxLength stay null.
     */
    PayloadParameter(TreeSet<ColumnInfo> cols, MessageApiEncoding apie, DatabaseType type) {
        super("");
        tableName = cols.iterator().next().tableName;
        storage = type.defaultStorage;
        segmentType = null;
        vxxLength = null;
        headerLength = -1;
        assert !cols.isEmpty();
        columns = cols.toArray(new ColumnInfo[cols.size()]);
        allowsNull = allowsNull(cols);

        literalValue = type.vxxLiteralValue;
    }

    /**
     * True only if every column allows null; an empty collection gives true.
     */
    private static boolean allowsNull(Collection<ColumnInfo> cols) {
        for (ColumnInfo col : cols)
            if (!col.allowsNull)
                return false;
        return true;
    }

    @Override
    public int appendColumnNames(StringBuilder sb, String delimiter) {
        // Writes the names separated by delimiter and returns how many it wrote. For columns a and
        // b with delimiter ", " it appends "a, b" and returns 2. Needs at least one column.
        final int n = columns.length;
        sb.append(columns[0].columnName);
        for (int i = 1; i < n; i++) {
            sb.append(delimiter).append(columns[i].columnName);
        }
        return columns.length;
    }

    /**
    * 
    * @param cols This method removes all found columns from the collection.
    * @return The columns that refer to the VXX header component.
    */
    private ColumnInfo[] constructColumns(TreeSet<ColumnInfo> cols, DatabaseType type) {
        assert !cols.isEmpty();
        final String regex = type.vxxColumnNamePattern;
        final ArrayList<ColumnInfo> result = new ArrayList<ColumnInfo>(cols.size());
        // An explicit iterator is used so that matched entries can be removed from the TreeSet
        // during the loop.
        for (Iterator<ColumnInfo> itr = cols.iterator(); itr.hasNext();) {
            ColumnInfo cinfo = itr.next();
            if (cinfo.columnName.matches(regex)) {
                result.add(cinfo);
                itr.remove();
            }
        }
        assert !result.isEmpty();
        return result.toArray(new ColumnInfo[result.size()]);
    }

    @Override
    protected void appendLiteral0(Transaction txn, StringBuilder sb, SqlConnection cnxn) {
        sb.append(literalValue);
    }

    @Override
    protected int setParameter0(int param, PreparedStatement stmt, Transaction txn, SqlConnection cnxn)
            throws SQLException {
        final byte[] seg = txn.getSegment(segmentType);

        // Example: a 200-byte segment with a 64-byte header gives a 136-byte payload copied from
        // offset 64.
        final int payloadLen = seg.length - headerLength;
        assert vxxLength.codec.decodeInt(vxxLength.offset, seg, txn.getEncoding()) == payloadLen : vxxLength.codec.decodeInt(vxxLength.offset, seg,
                txn.getEncoding())
                + " != " + payloadLen;
        assert payloadLen > 0 : "writing empty payload?! payloadLen=" + payloadLen;
        final byte[] payload = txn.context.byteArrayFactory.getByteArray(payloadLen);
        System.arraycopy(seg, headerLength, payload, 0, payloadLen);

        // The storage returns the next free parameter index, and that index is this method's
        // result.
        return storage.setParameters(stmt, param, payload, cnxn);
    }

    @Override
    public boolean appliesTo(Transaction txn) {
        return true;
    }

    @Override
    public boolean allowsNull() {
        return allowsNull;
    }
}
