/*
 * Payload parameter for older message layouts that stores, in all the given columns, the joined
 * bytes of every present build-number segment. The constructor takes the whole column set and then
 * clears it. It then asks the API for fields named v00_build_num, v01_build_num and so on until
 * the first name it cannot find. A transaction applies only when at least one of those fields is
 * present. Binding sizes the buffer in a first pass and fills it in a second, and both passes skip
 * missing fields.
 */
package com.ralnoro.finance.fraud.engine.sql.param;

import com.ralnoro.finance.fraud.engine.sql.ColumnInfo;
import com.ralnoro.finance.fraud.engine.sql.DatabaseType;
import com.ralnoro.finance.fraud.engine.sql.SqlConnection;
import com.ralnoro.finance.fraud.transaction.MessageApiEncoding;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.TreeSet;

public final class Pre42PayloadParameter extends PayloadParameter {

    private final Field[] fields;

    public Pre42PayloadParameter(TreeSet<ColumnInfo> cols, MessageApiEncoding apie, DatabaseType type) {
        super(cols, apie, type);
        // Every column belongs to this parameter, so the caller's set is emptied.
        cols.clear();

        ArrayList<Field> found = new ArrayList<Field>();

        // Stops at the first gap: if v02_build_num is not found, v03_build_num is never looked up.
        for (int i = 0;; i++) {
            final String name = String.format("v%02d_build_num", i);
            final Field field = apie.api.findField(name);
            if (field == null)
                break;
            found.add(field);
        }
        fields = found.toArray(new Field[found.size()]);
    }

    @Override
    public boolean appliesTo(Transaction txn) {
        for (Field f : fields) {
            if (!f.isMissing(txn))
                return true;
        }
        return false;
    }

    @Override
    protected int setParameter0(int param, PreparedStatement stmt, Transaction txn, SqlConnection cnxn)
            throws SQLException {
        int len = 0;
        for (Field field : fields) {
            if (field.isMissing(txn))
                continue;
            len += txn.getSegment(field.segmentType).length;
        }
        assert len > 0;

        // Whole segments are copied in field order; present segments of 40 and 60 bytes give a
        // 100-byte buffer, with the second segment starting at offset 40.
        final byte[] buf = txn.context.byteArrayFactory.getByteArray(len);
        int offset = 0;
        for (Field field : fields) {
            if (field.isMissing(txn))
                continue;
            final byte[] seg = txn.getSegment(field.segmentType);
            System.arraycopy(seg, 0, buf, offset, seg.length);
            offset += seg.length;
        }
        assert offset == len;
        return storage.setParameters(stmt, param, buf);
    }
}
