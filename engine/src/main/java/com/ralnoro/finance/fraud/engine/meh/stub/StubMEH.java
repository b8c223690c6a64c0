/*
 * A MEH whose connections never touch a database: fetching calls addSegment with the transaction
 * on each of its MEH segments, and storing does nothing. getConnection lazily builds and caches
 * one connection for all callers, while the pool builds its own through the same createConnection.
 * Table stats come from the database's table list, and transaction ids come from an in-memory
 * counter.
 */
package com.ralnoro.finance.fraud.engine.meh.stub;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.TransactionIdFactory;
import com.ralnoro.finance.fraud.engine.client.utils.Pool;
import com.ralnoro.finance.fraud.engine.meh.MEH;
import com.ralnoro.finance.fraud.engine.meh.MEHConfig;
import com.ralnoro.finance.fraud.engine.meh.MEHConnection;
import com.ralnoro.finance.fraud.engine.meh.MEHDatabase;
import com.ralnoro.finance.fraud.engine.meh.TableStats;
import com.ralnoro.finance.fraud.engine.sas.meta.MEHSegment;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.beans.ConstructorProperties;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A MEH that operates completely in the JVM instead of using a remote database.
 */
public class StubMEH extends MEH<MEHConnection, MEHConfig> {

	private MEHConnection	connection;

	@ConstructorProperties("database")
	public StubMEH(final MEHDatabase db) {
		super(db,new MEHConfig(),new MEH.Stats());
	}

	@Override
	protected MEHConnection createConnection() {
		return new MEHConnection(){

			@Override
			protected void fetch(ServerTransaction txn) {
				// Visits every segment of every group in place of a database read.
				for (MEHSegment[] segments : txn.getMEHSegments()) {
					for (MEHSegment seg : segments) {
						seg.addSegment(txn);
					}
				}
			}

			@Override
			protected StubMEH getMEH() {
				return StubMEH.this;
			}

			@Override
			protected void store(ServerTransaction t) {
			}
		};
	}

	@Override
	public synchronized MEHConnection getConnection() {
		// Records zero elapsed nanoseconds for wait, since no pool is waited on here.
		stats.wait.addElapsedNanos(0L);
		// The method is synchronized, so concurrent first calls create only one connection.
		if (connection == null) {
			this.connection = createConnection();
		}
		return connection;
	}

	@Override
	protected Pool<MEHConnection> constructPool() {
		return new Pool<MEHConnection>(1,false,1,1){

			@Override
			protected MEHConnection create() {
				return StubMEH.this.createConnection();
			}

			@Override
			public void recycle(MEHConnection conn) {
			}
		};
	}

	@Override
	public void shutdown() { }

	@Override
	public TableStats[] fetchStats() {
		final int	tableCnt = database.tables.length;
		final TableStats[] result = new TableStats[tableCnt];
		for (int t=0; t < tableCnt; t++) {
			result[t] = new TableStats(database.tables[t]);
		}
		return result;
	}

	@Override
	public TransactionIdFactory getTransactionIdFactory() {
		// Each call makes a new factory with its own counter, so ids start at 1 per factory.
		return new TransactionIdFactory(){
			private final AtomicLong	lastId = new AtomicLong();

			@Override
			public void assignTransactionId(ServerTransaction txn, Field field) {
				field.setLong(txn, lastId.incrementAndGet());
			}
		};
	}

}
