/*
 * Stores a byte array in a single SQL column in one of three ways: as Base64 text, as text using
 * the platform default charset, or as raw bytes. fetch reads one ResultSet column back into bytes.
 * setParameters binds one PreparedStatement parameter and returns the next index, so callers can
 * chain bindings across columns.
 */
package com.ralnoro.finance.fraud.engine.sql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.codec.binary.Base64;

public enum BitStorage {
		BASE64 {
			@Override
			public byte[] fetch (ResultSet rs, int col) throws SQLException {
				String s = rs.getString(col);
				return Base64.decodeBase64(s);
			}
			@Override
			public int setParameters (PreparedStatement ps, int param, byte[] bytes) throws SQLException {
				byte[] encoded = Base64.encodeBase64(bytes);
				ps.setString(param, new String(encoded));
				return param+1;
			}
		},
		STRING {
			@Override
			public byte[] fetch (ResultSet rs, int col) throws SQLException {
				String s = rs.getString(col);
				// A SQL NULL reads as null rather than as an empty array.
				return s == null ? null : s.getBytes();
			}
			@Override
			public int setParameters (PreparedStatement ps, int param, byte[] bytes) throws SQLException {
				// Bytes pass through the platform default charset here and again in fetch, so the
				// round trip depends on that charset.
				ps.setString(param, new String(bytes));
				return param+1;
			}
		},
		BYTES {
			@Override
			public byte[] fetch (ResultSet rs, int col) throws SQLException {
				return rs.getBytes(col);
			}
			@Override
			public int setParameters (PreparedStatement ps, int param, byte[] bytes) throws SQLException {
				ps.setBytes(param, bytes);
				return param+1;
			}
		};
		public abstract byte[] fetch (ResultSet rs, int col) throws SQLException;
		public abstract int setParameters (PreparedStatement ps, int param, byte[] bytes) throws SQLException;
	}
