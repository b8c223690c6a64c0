/*
 * Writes transaction ids into a field as a two-byte server id followed by a zero-padded record
 * number taken from a database sequence. start encodes the server id once for each Encoding and
 * chooses a Sequence variant from the sequence's increment: a block handed out locally, a batch of
 * emulated values, or one query per id. assignTransactionId then writes into the transaction's
 * segment bytes.
 */
package com.ralnoro.finance.fraud.engine.meh;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.TransactionIdFactory;
import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.io.OSEAssertionException;
import com.ralnoro.finance.fraud.engine.meh.sql.SQLMEH;
import com.ralnoro.finance.fraud.engine.meh.sql.SQLMEHConnection;
import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class MEHTransactionIdFactory extends TransactionIdFactory {
	private static final Logger logger = Logger.getLogger(MEHTransactionIdFactory.class);
	private final SQLMEH meh;
	private final byte[][] serverIdByEncoding;

	public MEHTransactionIdFactory(SQLMEH meh) {
		this.meh = meh;
		serverIdByEncoding = new byte[Encoding.VALUE_COUNT][];
	}

	private Sequence recordIds;

	private byte serverId;

	@Override
	public void start(StartContext ctx) throws Exception {
		super.start(ctx);
		String s = Byte.toString(serverId);
		// Pads a one-digit id to two characters, e.g. 7 becomes "07", so each encoding yields
		// exactly two bytes.
		if (s.length() == 1) {
			s = "0" + s;
		}
		assert s.length() == 2;
		for (Encoding e : Encoding.values()) {
			byte[] b = serverIdByEncoding[e.ordinal()] = s.getBytes(e.charset);
			assert b.length == 2;
		}
		recordIds = createSequence();
	}

	/**
	 * A database increment above 1 means each fetched value reserves a block. With increment 1, a
	 * configured emulated increment above 1 fetches that many values per query instead; otherwise
	 * each id costs one query.
	 */
	private Sequence createSequence() throws SQLException {
		final MEHDatabase db = meh.database;
		int inc = getSequenceIncrement();
		if (inc == 1) {
			inc = emulateIncrement();
			if (inc > 1) {
				String sql = db.type.getSequenceSelectSQL(db.schema, db.transactionIdSequenceName, inc);
				return new SequenceList(sql, inc);
			}
			return new Sequence(db);
		}
		return new SequenceBlock(db, inc);
	}

	private int emulateIncrement() {
		return meh.getConfig().transactionIdFactoryEmulateIncrement;
	}

	@Override
	public void assignTransactionId(final ServerTransaction txn, final Field field) {
		final Encoding encoding = txn.getEncoding();
		final byte[] encodedServerId = serverIdByEncoding[encoding.ordinal()];
		int offset = field.offset;
		byte[] bytes = txn.getSegment(field.segmentType);
		assert bytes != null: field.segmentType+" missing";
		bytes[offset] = encodedServerId[0];
		bytes[offset + 1] = encodedServerId[1];
		offset += 2;
		final long recordId = recordIds.next();
		final byte[] id = Long.toString(recordId).getBytes(encoding.charset);
		final int idLen = id.length;
		// The two bytes of server id come out of the field length. A shorter number is left-padded
		// with the encoding's zero; a longer one keeps only its last digits. E.g. field length 8
		// leaves 6: 1234 is written as 001234, and 12345678 skips 2 digits to write 345678.
		final int availLen = field.length - 2;
		int i = 0;
		if (idLen < availLen) {
			final int padding = availLen - idLen;
			Arrays.fill(bytes, offset, offset + padding, encoding.zero);
			offset += padding;
		} else {
			i = idLen - availLen;
		}
		for (; i < idLen; i++) {
			bytes[offset++] = id[i];
		}
		if (logger.isTraceEnabled()) {
			StringBuilder sb = new StringBuilder();
			field.decodeTrim(txn, sb);
			logger.trace(sb);
		}
	}

	/**
	 * Reads the sequence's increment. With no row it throws; the statement is closed and the
	 * connection released on every path.
	 */
	private int getSequenceIncrement() throws SQLException {
		MEHDatabase db = meh.database;
		String seq = db.transactionIdSequenceName;
		String schema = db.schema;
		String sql = db.type.getSequenceSelectIncrementSQL(schema, seq);
		SQLMEHConnection cnxn = (SQLMEHConnection) meh.getConnection();
		try {
			Statement stmt = cnxn.getConnection().createStatement();
			try {
				if (logger.isDebugEnabled()) {
					logger.debug(cnxn.stringValue + sql);
				}
				final ResultSet rs = stmt.executeQuery(sql);
				if (rs.next() == false) {
					throw new ConfigurationException("sequence not found: " + schema + "." + seq);
				}
				final int rv = rs.getInt(1);
				if (logger.isInfoEnabled()) {
					logger.info(schema + "." + seq + " increments by " + rv);
				}
				assert rs.next() == false;
				return rv;
			} finally {
				stmt.close();
			}
		} finally {
			cnxn.release();
		}
	}

	class Sequence {
		final String sql;

		Sequence(MEHDatabase db) {
			this(db.type.getSequenceSelectSQL(db.transactionIdSequenceName, db.schema));
		}

		public Sequence(String sql) {
			this.sql = sql;
			if (logger.isDebugEnabled()) {
				logger.debug(sql);
			}
		}

		/**
		 * Subclasses override this to take more than one value from the same query.
		 */
		long next(ResultSet rs) throws SQLException {
			if (rs.next()) {
				return rs.getLong(1);
			} else {
				throw new ConfigurationException("no rows");
			}
		}

		/**
		 * A failed query shuts the connection down before the MEHException is thrown; release runs
		 * in every case.
		 */
		long next() {
			SQLMEHConnection cnxn = (SQLMEHConnection) meh.getConnection();
			try {
				if (logger.isTraceEnabled()) {
					logger.trace(cnxn.stringValue + sql);
				}
				PreparedStatement ps = cnxn.getTransactionIdSelectStatement(sql);
				ResultSet rs = ps.executeQuery();
				long rv = next(rs);
				rs.close();
				return rv;
			} catch (SQLException x) {
				logger.error(sql, x);
				cnxn.shutdown();
				throw new MEHException("transaction record id", x);
			} finally {
				cnxn.release();
			}
		}
	}

	class SequenceBlock extends Sequence {
		private final int increment;
		private long lastValue;
		private long nextValue;

		SequenceBlock(MEHDatabase db, int increment) {
			super(db);
			this.increment = increment;
		}

		@Override
		synchronized long next() {
			final long rv = ++nextValue;
			return (rv <= lastValue) ? rv : super.next();
		}

		@Override
		long next(ResultSet rs) throws SQLException {
			assert this.nextValue == this.lastValue + 1;
			final long rv = super.next(rs);
			// the fetched value owns the block rv .. rv + increment - 1
			nextValue = rv;
			lastValue = rv + increment - 1;
			return rv;
		}
	}

	class SequenceList extends Sequence {
		private final long[] longs;
		private int next;

		SequenceList(String sql, int emulatedIncrement) {
			super(sql);
			longs = new long[emulatedIncrement];
			// Starting next at the array length makes the first call query the database.
			next = longs.length;
		}

		@Override
		synchronized long next() {
			return (next < longs.length) ? longs[next++] : super.next();
		}

		@Override
		long next(ResultSet rs) throws SQLException {
			// The query must return exactly emulatedIncrement rows. The first value is returned at
			// once, so next resumes at index 1.
			assert next == longs.length;
			int row = 0;
			while (rs.next()) {
				longs[row++] = rs.getLong(1);
			}
			if (row != longs.length) {
				throw new OSEAssertionException(row + " != " + longs.length);
			}
			next = 1;
			return longs[0];
		}
	}
}
