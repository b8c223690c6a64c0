/*
 * Binds a byte array to JDBC parameters and reads it back from result set columns. setParameters
 * binds starting at a parameter index and returns the index after the last one it used, and fetch
 * rebuilds the bytes starting at a column. BASE64_MULTI_CHAR_COLS spreads Base64 text over a fixed
 * run of 12 string columns, BYTE_ARRAY uses one binary column and BLOB reads a blob column. The
 * overload that takes a connection can define Oracle column types before binding.
 */
package com.ralnoro.finance.fraud.engine.meh.sql;

import com.ralnoro.finance.fraud.engine.client.TransactionExecutionException;
import com.ralnoro.finance.fraud.engine.meh.MEHException;
import com.ralnoro.finance.fraud.engine.sql.SqlConnection;
import com.ralnoro.finance.fraud.transaction.TransactionContext;

import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import oracle.jdbc.OraclePreparedStatement;

import org.apache.commons.codec.binary.Base64;

public enum SQLByteStorage {

	BASE64_MULTI_CHAR_COLS {
		@Override
		public byte[] fetch(TransactionContext ctx, ResultSet rs, int col)
		        throws SQLException {
			final StringBuilder sb = ctx.getStringBuilder();
			// Reads at most 12 columns and stops at the first null, matching setParameters, which
			// nulls every column past the text.
			final int end = col + 12;
			for (; col < end; ++col) {
				final String s = rs.getString(col);
				if (s == null)
					break;
				sb.append(s);
			}
			// The concatenated pieces form one Base64 string, which is decoded back to the stored
			// bytes.
			return Base64.decodeBase64(sb.toString());
		}

		@Override
		public int setParameters(PreparedStatement ps, int param, byte[] bytes)
		        throws SQLException {
			// Base64 grows data by 4/3: 30000 bytes become 40000 chars, filling 10 columns of 4000
			// and leaving 2 null.
			bytes = Base64.encodeBase64(bytes);
			final int len = bytes.length;
			final int endParam = param + 12;

			// The limit is checked before anything is bound, so an oversized value leaves no
			// parameters half set. 48000 chars fills all 12 columns.
			if (len > 48000) {
				throw new MEHException("segment too big: " + len);
			}

			for (int i = 0, r = len; r > 0;) {
				final int sz = Math.min(r, 4000);
				ps.setString(param++, new String(bytes, i, sz));
				i += sz;
				r -= sz;
			}

			while (param < endParam) {
				ps.setString(param++, null);
			}
			// Always param + 12 whatever the length, so the next field's parameter index is fixed.
			return endParam;
		}

		@Override
		public int setParameters(final PreparedStatement ps,
		        final int paramIndex, final byte[] bytes,
		        final SqlConnection cnxn) throws SQLException {
			final byte[] newBytes = Base64.encodeBase64(bytes);
			final int len = newBytes.length;
			int lindex = paramIndex;
			final int endParam = lindex + 12;

			if (len > 48000) {
				throw new MEHException("segment too big: " + len);
			}

			for (int partial = 0, z = len; z > 0;) {
				final int sz = Math.min(z, 4000);

                // When this flag is set, ps must be an OraclePreparedStatement or the cast fails.
                if (cnxn.database.isSetOracleLength()) {
                    ((OraclePreparedStatement) ps).defineColumnType(lindex,
                            Types.VARCHAR, 4000);
                }
                ps.setString(lindex++, new String(newBytes, partial, sz));
                partial += sz;
				z -= sz;
			}

			while (lindex < endParam) {
                /*
                 * Unused columns get an explicit null; with Oracle the column
                 * type is defined before binding.
                 */
                if (cnxn.database.isSetOracleLength()) {
                    ((OraclePreparedStatement) ps).defineColumnType(lindex,
                            Types.VARCHAR, 4000);
                }

                // Unlike the overload above, unused columns are bound with setNull and an explicit
                // VARCHAR type.
                ps.setNull(lindex++, Types.VARCHAR);
			}
			return endParam;
		}
	},

	BLOB {
		@Override
		public byte[] fetch(TransactionContext ctx, ResultSet rs, int col)
		        throws SQLException {
			final Blob blob = rs.getBlob(col);
			if (blob != null) {
				// The length is cast to int, Blob positions start at 1, and a null column gives
				// null.
				final int len = (int) blob.length();
				return blob.getBytes(1, len);
			}
			return null;
		}

		@Override
		public int setParameters(PreparedStatement ps, int col, byte[] bytes)
		        throws SQLException {
			throw new TransactionExecutionException("TODO");
		}

        @Override
        public int setParameters(PreparedStatement ps, int col, byte[] bytes,
                                 SqlConnection cnxn) throws SQLException {
            throw new TransactionExecutionException("TODO");
        }
    },

	BYTE_ARRAY {
		@Override
		public byte[] fetch(TransactionContext ctx, ResultSet rs, int col)
		        throws SQLException {
			return rs.getBytes(col);
		}

		@Override
		public int setParameters(PreparedStatement ps, int col, byte[] bytes)
		        throws SQLException {
			// Binds one binary parameter, so the returned index is col + 1.
			ps.setBytes(col++, bytes);
			return col;
		}

        @Override
        public int setParameters(PreparedStatement ps, int col, byte[] bytes,
                                 SqlConnection cnxn) throws SQLException {
            // The connection is not used.
            return setParameters(ps, col, bytes);
        }
    },

	MULTI_CHAR_COLS {
		@Override
		public byte[] fetch(TransactionContext ctx, ResultSet rs, int col)
		        throws SQLException {
			final StringBuilder sb = ctx.getStringBuilder();
			sb.ensureCapacity(30000);
			final int colCnt = rs.getMetaData().getColumnCount();
			for (int c = col; c < colCnt; ++c) {
				final String s = rs.getString(c);
				if (s == null)
					break;
				sb.append(s);
			}
			throw new TransactionExecutionException("TODO");
		}

		@Override
		public int setParameters(PreparedStatement ps, int col, byte[] bytes)
		        throws SQLException {
			throw new TransactionExecutionException("TODO");
		}

        @Override
        public int setParameters(PreparedStatement ps, int col, byte[] bytes,
                                 SqlConnection cnxn) throws SQLException {
            throw new TransactionExecutionException("TODO");
        }
    };

	public abstract byte[] fetch(TransactionContext ctx, ResultSet rs, int col)
	        throws SQLException;

	/**
	 * Returns the index of the first parameter left unbound.
	 */
	public abstract int setParameters(PreparedStatement ps, int col,
	        byte[] bytes) throws SQLException;

    public abstract int setParameters(PreparedStatement ps, int col,
                                      byte[] bytes, SqlConnection cnxn) throws SQLException;
}
