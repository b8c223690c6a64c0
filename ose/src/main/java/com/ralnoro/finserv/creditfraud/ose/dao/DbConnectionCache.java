package com.ralnoro.finserv.creditfraud.ose.dao;

import com.ralnoro.finserv.creditfraud.ose.LogHelper;
import com.ralnoro.finserv.creditfraud.ose.OseLogConstants;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionMetadata;
import com.ralnoro.finserv.creditfraud.ose.process.TransactionMeas;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.apache.log4j.Logger;

/**
 * maintain saved db connections
 *
 */
public class DbConnectionCache implements OseLogConstants {

	public static Logger log = Logger.getLogger(DbConnectionCache.class);

	/**
	 * Created on the first makeConnections or refreshConnections, using the size current at that
	 * moment. Later changes to initsize do not resize it.
	 */
	final AtomicReference<AtomicReferenceArray<MehAccess>> connReady = new AtomicReference<>();
	final AtomicInteger dbLockTimeout;
	final DbParams dbparams;
	final DbServerContext dbsctx;
	final AtomicInteger initsize;
	final AtomicReference<TransactionMetadata> meta = new AtomicReference<>();
	final AtomicInteger minsize;
	final int taskid;
	
	/**
	 * The AtomicInteger arguments are kept as shared references, so the caller's later changes to
	 * timeout, size and minimum take effect here.
	 */
	public DbConnectionCache(final int t, final DbServerContext sctx, DbParams dbp, final AtomicInteger timout, final AtomicInteger size, 
			final AtomicInteger minlevel, TransactionMetadata m) {
		taskid = t;
		dbsctx = sctx;
		dbparams = dbp;
		meta.set(m);
		initsize = size;
		minsize = minlevel;
		dbLockTimeout = timout;
	}

	/**
	 * must be synched so can't open all at the same time for the same transaction
	 * @return
	 * @throws SQLException
	 */
	synchronized private MehAccess connect(final boolean isretry, final boolean isreprep, final TransactionMeas meas) throws SQLException {
		// finishTask sits in finally so every startTask is paired with it, even when the connect
		// fails.
		meas.startTask(20000001, isretry, isreprep);
		MehAccess lmeh = null;
		lmeh = new MehAccess(dbsctx, dbparams, meta.get());
		try {
			lmeh.connect(dbLockTimeout);
		} catch (SQLException sqe) {
			// Closes the half-built MehAccess before rethrowing, so a failed connect does not
			// leave it open.
			lmeh.close();
			throw sqe;
		} finally {
			meas.finishTask(20000001, isretry, isreprep);			
		}
		return lmeh;
	}
	
	/**
	 * synchronized 'cause it mucks with its internal state
	 * get a null connection if repurposed or connection has not
	 * yet been initialized, check and cull the null while we iterate
	 * and get a null (and cull)
	 * @return
	 */
	synchronized private MehAccess getCachedConnection() {
		MehAccess c = null;
		final int size = initsize.get();
		AtomicReferenceArray<MehAccess> conns = connReady.get();
		if (conns == null) {
			return null;
		}
		// A size of 0 or less disables the cache, and every getConnection then opens a new
		// connection.
		if (size <= 0) {
			return null;
		}
		for(int i=0;i<size && i<conns.length();i++) {
			// getAndSet hands the connection to the caller and empties the slot, taking slots from
			// the lowest index first. This class refills slots only in makeConnections and
			// refreshConnections.
			c = conns.getAndSet(i, null);
			if (c != null) {
				log.trace("returning cached connection  " + toString());
				return c;
			}
		}
		return c;
	}
	/**
	 * the connection for this transaction, if it is cached then use it,
	 * we don't bother too much about lock contention
	 * NOTE: this code itself does not manage the pool of 
	 * db connections, just get / open a connection 
	 */
	synchronized MehAccess getConnection(boolean isretry, boolean isreprep, TransactionMeas meas) throws SQLException {
		// A freshly opened connection is returned without being placed in the cache. This method
		// and connect both hold the cache lock, so other callers wait behind an open in progress.
		MehAccess meh = getCachedConnection();
		if (meh != null) {
			return meh;
		}
		return connect(isretry, isreprep, meas);
	}
	
	synchronized private AtomicReferenceArray<MehAccess> getConnectionList() {
		AtomicReferenceArray<MehAccess> conns = connReady.get();
		if (conns != null) {
			return conns;
		}
		final int size = initsize.get();
		if (size <= 0) {
			return null;
		}
		conns = new AtomicReferenceArray<MehAccess>(size);
		connReady.set(conns);
		return conns;
	}

	synchronized public void logConnections(final Logger l) {
		AtomicReferenceArray<MehAccess> conns = connReady.get();
		if (conns == null) {
			log.info("no cache " + toString());
			return;
		}
		l.info(toString());
		final int num = conns.length();
		for(int i=0;i<num;i++) {
			MehAccess c = conns.get(i);
			if (c != null) {
				log.info(i + " " + c.toString());
			}
		}
	}

	/**
	 * connect
	 * fill the connection pool for this transaction
	 * normally happens at startup - MUST be synched so other
	 * calls don't get messed up
	 * @param traceit
	 * @return
	 */
	synchronized List<TransactionMeas> makeConnections(boolean traceit) throws SQLException {
		// If a connect throws, slots already filled stay filled and the exception propagates
		// without the measurement list.
		AtomicReferenceArray<MehAccess> conns = getConnectionList();
		List<TransactionMeas> measlist = new ArrayList<TransactionMeas>();
		if (conns == null) {
			return measlist;
		}
		final int num = conns.length();
		for(int i=0;i<num;i++) {
			final MehAccess meh = conns.get(i);
			if (meh == null) {
				if (traceit || log.isTraceEnabled()) {
					LogHelper.logMessageDoing(log, "  db opening ", i + "/" + num + " " + toString());
				}
				final TransactionMeas meas = TransactionMeas.create();
				final MehAccess c = connect(false, false, meas);
				conns.set(i, c);
				measlist.add(meas);
			}
		}
		return measlist;
	}

	/**
	 * refresh
	 * keep the connections that are already complete, add the ones that
	 * are configured but not yet created (could be caused by config change,
	 * or by a connection expiring or failing)
	 * @param traceit
	 * @return the measurements for the connections opened
	 */
	synchronized List<TransactionMeas> refreshConnections(boolean traceit) throws SQLException {
		AtomicReferenceArray<MehAccess> conns = getConnectionList();
		List<TransactionMeas> measlist = new ArrayList<TransactionMeas>();
		if (conns == null) {
			return measlist;
		}
		int open = 0;
		int opened = 0;
		final int num = conns.length();
		// Works from the highest slot downward and stops once minsize slots are open, counting
		// slots that were already open. With 8 slots, minimum 3 and slots 7 and 6 open, only slot
		// 5 is opened and slots 0 to 4 stay empty.
		for(int i = num - 1;(i >= 0 && (open < minsize.get()));i--) {
			final MehAccess meh = conns.get(i);
			if (meh != null) {
				open ++;
			} else {
				if (traceit || log.isTraceEnabled()) {
					LogHelper.logMessageDoing(log, "  db opening ", i + "/" + num + " " + toString());
				}
				final TransactionMeas meas = TransactionMeas.create();
				final MehAccess c = connect(false, false, meas);
				conns.set(i, c);
				measlist.add(meas);
				open ++;
				opened ++;
			}				
		}
		if (((opened > 0) && traceit) || log.isTraceEnabled()) {
			LogHelper.logMessageDoing(log, "   db opened ", open + " " + toString());					
		}
		return measlist;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(dbsctx.getName());
		sb.append(" ");
		sb.append(getClass().getSimpleName());
		sb.append(" size=");
		sb.append(initsize.get());
		sb.append(" min=");
		sb.append(minsize.get());
		sb.append(" ");
		// Requires the metadata passed to the constructor to be non-null.
		sb.append(meta.get().getBuildNumsSorted().toString());
		AtomicReferenceArray<MehAccess> conns = connReady.get();
		if (conns == null) {
			return sb.toString();
		}
		final int num = conns.length();
		sb.append(" ");
		sb.append(":");
		for(int i=0;i<num;i++) {
			final MehAccess meh = conns.get(i);
			// "-" marks an empty slot and "o" a held connection. Four slots with the two lowest
			// taken print ":--oo:".
			if (meh == null) {
				sb.append("-");
			} else {
				sb.append("o");
			}
		}
		sb.append(":");
		return sb.toString();
	}
}
