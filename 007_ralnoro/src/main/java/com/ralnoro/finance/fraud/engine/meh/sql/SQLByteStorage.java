/*
 * Maps a segment's byte array to and from JDBC columns in one of three layouts. Each constant
 * implements both directions: fetch reads a segment from a ResultSet starting at a column and
 * returns null when no segment is stored, and setParameters binds the bytes to a PreparedStatement
 * starting at a parameter index. setParameters returns the next free parameter index, so the
 * caller can keep binding after it.
 */
package com.ralnoro.finance.fraud.engine.meh.sql;

import com.ralnoro.finance.fraud.engine.client.TransactionExecutionException;
import com.ralnoro.finance.fraud.engine.meh.MEHException;
import com.ralnoro.finance.fraud.transaction.util.ThreadLocalStringBuilder;

import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.annotation.CheckForNull;

import org.apache.commons.codec.binary.Base64;

/**
 * Structure used to store segment cache in the meh table.
 *
 */
public enum SQLByteStorage {
    /** Store the segment byte[] Base64 encoded, split over several character columns. */
    BASE64_MULTI_CHAR_COLS {
        // Each segment always takes this many consecutive columns, or parameters, of up to 4000
        // characters, which caps the encoded text at 32000 characters.
        final static private int NUMBER_OF_COLUMNS = 8;

        @Override
        public byte[] fetch(ResultSet rs, int col) throws SQLException {
            StringBuilder sb = stringBuilder.get();
            // A null first column means no segment is stored, so fetch returns null. A later null
            // ends the data, because setParameters fills the unused columns with nulls.
            for (int c = col, e = c + NUMBER_OF_COLUMNS; c < e; c++) {
                String s = rs.getString(c);
                if (s != null)
                    sb.append(s);
                else if (c == col)
                    return null;
                else
                    break;
            }
            return Base64.decodeBase64(sb.toString());
        }

        @Override
        public int setParameters(PreparedStatement ps, int param, byte[] bytes) throws SQLException {
            bytes = Base64.encodeBase64(bytes);

            int len = bytes.length;

            int endParam = param + NUMBER_OF_COLUMNS;
            // For example, 10000 input bytes encode to 13336 characters. These are bound as 4000,
            // 4000, 4000 and 1336, and the remaining four parameters are set to null. An empty
            // input binds eight nulls, which fetch reads back as null.
            if (len > 4000 * NUMBER_OF_COLUMNS)
                throw new MEHException("segment too big: " + len);

            int i = 0, sz;
            for (int r = len; r > 0; r -= sz) {
                sz = Math.min(r, 4000);
                // Base64 output is ASCII, so each byte becomes exactly one character of the chunk.
                ps.setString(param++, new String(bytes, i, sz));
                i += sz;
            }

            while (param < endParam)
                ps.setString(param++, null);
            return endParam;
        }
    },
    /** Store the segment byte[] in BLOB. */
    BLOB {
        @Override
        public byte[] fetch(ResultSet rs, int col) throws SQLException {
            Blob blob = rs.getBlob(col);
            if (blob != null) {
                // The length is cast to int, and Blob positions start at 1, so this reads the
                // whole value.
                int len = (int) blob.length();
                return blob.getBytes(1, len);
            } else
                return null;
        }

        @Override
        public int setParameters(PreparedStatement ps, int param, byte[] bytes) throws SQLException {
            throw new TransactionExecutionException("TODO");
        }
    },
    /** Store the segment byte[] in BINARY. */
    BYTE_ARRAY {
        @Override
        public byte[] fetch(ResultSet rs, int col) throws SQLException {
            return rs.getBytes(col);
        }

        @Override
        public int setParameters(PreparedStatement ps, int param, byte[] bytes) throws SQLException {
            // This layout always consumes exactly one parameter.
            ps.setBytes(param++, bytes);
            return param;
        }
    },
    ;

    /**
     * The builder is shared by all constants and held per thread.
     */
    private static final ThreadLocalStringBuilder stringBuilder = new ThreadLocalStringBuilder();

    @CheckForNull
    public abstract byte[] fetch(ResultSet rs, int col) throws SQLException;

    /**
     * @return the next free parameter index
     */
    public abstract int setParameters(PreparedStatement ps, int param, byte[] bytes) throws SQLException;
}
