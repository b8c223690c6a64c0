/*
 * Binds one JDBC connection to a transaction's MEH segments: fetch selects each table's segment
 * rows through lazily prepared statements and may insert stub rows for keyed segments not found,
 * and store later writes updates or deletes, then commits or rolls back. The per-table map
 * segmentToMEHSegment carries state between these steps: initMap fills it during fetch,
 * insertMissing marks inserted rows, and store persists only segments whose entry is at or below
 * SegmentFetchState.HAS_VALUE_MAX. A store therefore relies on a preceding fetch on this
 * connection for the same transaction. SQL failures other than key contention shut the connection
 * down and surface as MEHException.
 */
package com.ralnoro.finance.fraud.engine.meh.sql;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.io.OSEAssertionException;
import com.ralnoro.finance.fraud.engine.meh.MEHConnection;
import com.ralnoro.finance.fraud.engine.meh.MEHException;
import com.ralnoro.finance.fraud.engine.meh.MEHTable;
import com.ralnoro.finance.fraud.engine.meta.PersistInd;
import com.ralnoro.finance.fraud.engine.sas.meta.MEHSegment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class SQLMEHConnection extends MEHConnection {
		
	final SQLMEH meh;	
	final Connection connection;
	private final FetchTableVisitor fetchTableVisitor = new FetchTableVisitor();

	private static final Logger logger = Logger.getLogger(SQLMEHConnection.class);
		
	/**
	 * Log prefix of the form "[name] ", also returned by toString, so this connection's log lines
	 * can be told apart.
	 */
	public final String stringValue;
	private final PreparedStatement[] inserts;
	private final PreparedStatement[] updates;
	private final PreparedStatement[] deletes;
	
	/**
	 * The second index is the number of segments the statement selects; fetch only asks for counts
	 * of 1 or more.
	 */
	private final PreparedStatement[][] selects; //[table][segment count]
	private final PreparedStatement[][] selectsNoLock; //[table][segment count]

	private PreparedStatement transactionIdSelect;
	
	private final Stats stats;
	
	/**
	 * Values at or below HAS_VALUE_MAX (CACHED -3, FETCHED -4, INSERTED -5) select a segment for
	 * store; a non-negative value marks a segment still to be selected.
	 */
	private final int[][] segmentToMEHSegment; //table -> MEHSegment.index -> txn segment index or SegmentFetchState

	
	/**
	 * A close failure is only logged at INFO, so shutdown proceeds even if the driver rejects the
	 * close.
	 */
	private void close(Connection cnxn){
		if(cnxn!=null){
			try{			
				cnxn.close();
			}catch (SQLException x){
				if(logger.isInfoEnabled())logger.info(stringValue+"Connection.close() failed", x);
			}
		}	
	}
	
	/**
	 * Closes the JDBC connection before the superclass shutdown runs; fetch and store call this
	 * after any fatal SQL error.
	 */
	@Override
	public synchronized void shutdown(){
		close();
		super.shutdown();
	}
	
	private void close(ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException e) {
				logger.error(stringValue + "ResultSet.close() failed", e);
			}
		}
	}

	/**
	 * Resets a cached statement so parameters, warnings and batched rows from its previous use
	 * cannot leak into the next one.
	 */
	private static void clear(PreparedStatement ps)throws SQLException{
		ps.clearParameters();
		ps.clearWarnings();
		ps.clearBatch();
	}
	
	SQLMEHConnection(SQLMEH meh, String name, Connection connection){
		this.meh=meh;
		this.stringValue= '['+name+"] ";
		this.connection = connection;		
		this.stats = new Stats();		
		
		MEHTable tables[]= meh.database.tables;
		int tableCnt = tables.length;
		selects=new PreparedStatement[tableCnt][];
		selectsNoLock=new PreparedStatement[tableCnt][];
		segmentToMEHSegment=new int[tableCnt][];
		for(int t=0; t<tableCnt;t++){
			// Sized segmentLimit+1 so the segment count indexes the slot directly, from 1 up to
			// segmentLimit.
			selects[t]=new PreparedStatement[tables[t].segmentLimit+1];
			selectsNoLock[t]=new PreparedStatement[tables[t].segmentLimit+1];
			// Filled with -1, equal to SegmentFetchState.NEVER_USED, so untouched entries are
			// neither selected, inserted nor stored.
			segmentToMEHSegment[t]=new int[meh.database.maximumTableSegmentCount];
			Arrays.fill(segmentToMEHSegment[t], -1);
		}
		this.updates=new PreparedStatement[tableCnt];
		this.deletes=new PreparedStatement[tableCnt];
		this.inserts=new PreparedStatement[tableCnt];		
	}

	@Override
	public String toString(){
		return stringValue;
	}
	
	public void close(){
		close(connection);
	}

	/**
	 * True only when local caching is off and some segment of an insert-capable table type still
	 * holds a non-negative entry after fetching.
	 */
	private boolean requiresInsert(ServerTransaction txn, MEHSegment[][] segs) {
		if (!meh.config.localCacheEnabled) {// no insert is necessary if locally cached
			int t, tlen = segs.length;
			for (t = 0; t < tlen; t++) {
				int[] map = segmentToMEHSegment[t];
				MEHSegment[] tsegs = segs[t];
				for (MEHSegment seg : tsegs) {
					if (map[seg.index] >= 0 && seg.table.type.supportsInsert) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Loops for as long as fetch or insert fails with a constraint violation, committing before
	 * each new pass; any other SQL error shuts the connection down and throws.
	 */
	@Override
	public void fetch(ServerTransaction txn){
		MEHSegment[][] segs = txn.getMEHSegments();
		for (;;) {
			try {
				if (!fetch(txn, segs) && requiresInsert(txn, segs)) {
					insertMissing(txn, segs);
				}
				break;
			} catch (SQLException e) {
				if (meh.database.type.isConstraintViolation(e)) {
					if (logger.isInfoEnabled()) {
						logger.info(this + "constraint error (key contention): " + e);
					}
					try {
						commit();
					} catch (SQLException ee) {
						logger.warn(this + "commit failed", ee);
					}
				} else {
					logger.error(this + "fetch failed", e);
					shutdown();
					throw new MEHException("fetch failed", e);
				}
			}
		}
		// Binds the transaction to this connection only after the fetch succeeded; a thrown
		// MEHException leaves it unbound.
		txn.meh=this;		
	}
	
	/**
	 * The timestamp is created on the first row written and passed on to later tables, so every
	 * row of one store shares it and a null return means nothing was written.
	 */
	private Timestamp store(ServerTransaction txn, int t, MEHSegment[] segs, Timestamp ts)throws SQLException{
		int[] map=segmentToMEHSegment[t];
		// In batch mode updates and deletes collect in two separate batches, and the update batch
		// runs first.
		if(meh.getConfig().batchEnabled){
			PreparedStatement ps=null;
			PreparedStatement ps2=null;				
			for(MEHSegment seg: segs){
				if(map[seg.index]<=SegmentFetchState.HAS_VALUE_MAX && seg.persistRequired(txn)){
					boolean delete = seg.getPersistInd(txn).op==PersistInd.Op.DELETE;
					if(ts==null){
						ts= new Timestamp(System.currentTimeMillis());					
					}
					if(delete){
						if(ps2==null){
							ps2=getDeleteStatement(t);
						}
						seg.setWhereParameters(ps2, 1, txn);					
						ps2.addBatch();	
					}else{					
						if(ps==null){
							ps=getUpdateStatement(t);
						}
						seg.store(ps, txn, ts);
						ps.addBatch();
					}
				}
			}
			if(ps!=null){
				int[] urv=ps.executeBatch();
				for(int tmp:urv){
					// Any entry equal to Statement.EXECUTE_FAILED aborts the store after logging
					// each message of the statement's warning chain.
					if(tmp==Statement.EXECUTE_FAILED){
						SQLWarning warning= ps.getWarnings();
						while(warning!=null){
							String msg=warning.getMessage();
							msg=msg==null?null:msg.trim();
							logger.error(stringValue+msg);
							warning=warning.getNextWarning();
						}
						throw new MEHException("executeBatch() failed " + Arrays.toString(urv),warning);
					}
				}
			}
			if(ps2!=null){
				int[] urv=ps2.executeBatch();
				for(int tmp:urv){
					if(tmp==Statement.EXECUTE_FAILED){
						SQLWarning warning= ps2.getWarnings();
						while(warning!=null){
							String msg=warning.getMessage();
							msg=msg==null?null:msg.trim();
							logger.error(stringValue+msg);
							warning=warning.getNextWarning();
						}
						throw new MEHException("executeBatch() delete failed " + Arrays.toString(urv),warning);
					}
				}
				
			}
		}else{
			// Without batching each segment runs its own statement, which must touch exactly one
			// row or OSEAssertionException is thrown.
			for(MEHSegment seg: segs){
				if(map[seg.index]<=SegmentFetchState.HAS_VALUE_MAX && seg.persistRequired(txn)){
					boolean delete=seg.getPersistInd(txn).op==PersistInd.Op.DELETE;					
					PreparedStatement ps = delete?getDeleteStatement(t):getUpdateStatement(t);					
					if(ts==null){
						ts= new Timestamp(System.currentTimeMillis());					
					}
					if(delete){
						seg.setWhereParameters(ps, 1, txn);
					}else{
						seg.store(ps, txn, ts);
					}
					int cnt=ps.executeUpdate();
					if(cnt!=1){
						throw new OSEAssertionException("UPDATE failed: "+cnt);
					}
				}
			}
		}
		return ts;
	}
	
	@Override
	public void store(ServerTransaction txn){
		MEHSegment[][] segs = txn.getMEHSegments();
		int t, tableCnt=segs.length;
		Timestamp ts=null;		
		try{		
			for(t=0; t<tableCnt; t++){
				ts=store(txn, t, segs[t], ts);
			}
			if (ts != null || meh.insertStubRows){
				commit();
			}else{
				rollback();
			}
		}catch (SQLException e){
			shutdown();
			throw new MEHException("store failed", e);
		}
	}

	/**
	 * Inserts a stub row for each segment of table t whose entry is still non-negative. Example:
	 * entries 0, -4 and 2 give missingCnt 2, so two rows are inserted and both entries become
	 * INSERTED (-5).
	 */
	private Timestamp insertMissing(ServerTransaction txn, int t, MEHSegment[] segs, Timestamp ts)throws SQLException{
		if(!meh.database.tables[t].type.supportsInsert){
			return ts;
		}
		int missingCnt=0;
		int[] map=segmentToMEHSegment[t];
		int s, segCnt=segs.length;
		for(s=0; s<segCnt; s++){		
			if(map[segs[s].index]>=0){
				missingCnt++;
			}
		}
		if(missingCnt==0){
			return ts;
		}
		PreparedStatement ps=getInsertStatement(t);	
		if(ts==null){
			ts=new Timestamp(System.currentTimeMillis());
		}
		// Stays true unless the whole batch succeeded, so a failed batch or disabled batching
		// falls back to the one-row-at-a-time loop below.
		boolean insertSerially=true;
		if(meh.getConfig().batchEnabled){
			Savepoint sp=connection.setSavepoint();
			try{
				for(s=0; s<segCnt; s++){		
					if(map[segs[s].index]>=0){
						final MEHSegment seg=segs[s];
						seg.addSegmentIfAbsent(txn);						
						seg.initStubSegment(txn);
						seg.setParameters(ps, ts, txn);
						ps.addBatch();
					}
				}			
				ps.executeBatch();
				insertSerially=false;
			}catch(SQLException e){
				// The rollback to the savepoint discards this table's batch rows before the
				// serial retry. A constraint violation is expected under key contention, so it is
				// logged only at DEBUG.
				connection.rollback(sp);
				Level logLvl= meh.database.type.isConstraintViolation(e)?Level.DEBUG:Level.WARN;
				if(logger.isEnabledFor(logLvl)){
					logger.log(logLvl,this+"batch insert failed",e);
				}
			}
		}
		if(insertSerially){
			for(s=0; s<segCnt; s++){		
				if(map[segs[s].index]>=0){
					final MEHSegment seg=segs[s];
					seg.addSegmentIfAbsent(txn);
					seg.initStubSegment(txn);
					seg.setParameters(ps, ts, txn);
					int rowCnt=ps.executeUpdate();
					// Here a row count other than 1 is only logged as a warning and the loop
					// continues.
					if(rowCnt!=1){
						String msg=this+"insert failed";
						if(rowCnt!=0){
							msg+=", rc="+rowCnt;
						}
						logger.warn(msg);
					}
				}
			}			
		}
		// Every counted segment is marked INSERTED even if its serial insert reported no row, so
		// store will treat it as present.
		for(s=0; s<segCnt; s++){		
			if(map[segs[s].index]>=0){
				map[segs[s].index]=SegmentFetchState.INSERTED;
			}
		}

		stats.insertCnt+=missingCnt;
		return ts;
	}
	
	/**
	 * Runs only with local caching off; the timestamp from the first table that inserts is reused
	 * for the rest, and the final assertion checks that some table inserted.
	 */
	private void insertMissing(ServerTransaction txn, MEHSegment[][] segs) throws SQLException {
		assert !meh.config.localCacheEnabled;
		int t, tableCnt = segs.length;
		Timestamp ts = null;
		for (t = 0; t < tableCnt; t++) {
			ts = insertMissing(txn, t, segs[t], ts);
		}
		assert ts != null : "inserted nothing";
	}

	public void commit()throws SQLException{
		if(logger.isTraceEnabled()){
			logger.trace(stringValue+"COMMIT");
		}
		connection.commit();
	}

	@Override
	public void rollback() {
		if(logger.isTraceEnabled()){
			logger.trace(stringValue+"ROLLBACK");
		}
		try{
			connection.rollback();
		}catch (SQLException e){
			logger.error(stringValue+"rollback failed", e);
		}
	}

	/**
	 * One instance is reused for every fetch on this connection: txn and segs are per-call inputs,
	 * and fetchedAll collects the result across tables.
	 */
	private class FetchTableVisitor extends MEHTable.Visitor<Void> {
		public ServerTransaction txn;
		public MEHSegment[][] segs;
		public boolean fetchedAll;

		@Override
		public Void visitTable(MEHTable table) throws SQLException {
			MEHSegment[] tsegs = segs[table.index];
			if (tsegs.length > 0) {
				initMap(txn, table, tsegs);
				// initMap must run first, because fetch selects only segments to which it gave a
				// non-negative position.
				if (!fetch(txn, tsegs, table)) {
					fetchedAll = false;
				}
			}
			return null;
		}
	}

	/**
	 * Returns false if any table left a segment unfetched; the finally block drops the transaction
	 * references so the reused visitor keeps none between calls.
	 */
	private boolean fetch(ServerTransaction txn, MEHSegment[][] segs) throws SQLException {
		fetchTableVisitor.txn = txn;
		fetchTableVisitor.segs = segs;
		fetchTableVisitor.fetchedAll = true;
		try {
			meh.database.visitTables(fetchTableVisitor);
			return fetchTableVisitor.fetchedAll;
		} finally {
			fetchTableVisitor.txn = null;
			fetchTableVisitor.segs = null;
		}
	}

	/**
	 * Each segment gets CACHED when the transaction flags its row as existing (the flag is then
	 * cleared so it is used once), its position s when its key is present, or KEY_MISSING
	 * otherwise.
	 */
	private void initMap(ServerTransaction txn, MEHTable tbl, MEHSegment[] segs) {	
		int[] map = segmentToMEHSegment[tbl.index];
		int s, segCnt = segs.length;
		// When segmentRowsExists is zero the per-segment cache lookup is skipped entirely.
		boolean cacheUsed = txn.segmentRowsExists != 0L;
		assert !cacheUsed || meh.config.localCacheEnabled; // if used, local cache must have been enabled
		for (s = 0; s < segCnt; s++) {
			MEHSegment seg = segs[s];
			int val;
			if (cacheUsed && txn.isSegmentRowExists(seg, s)) {
				txn.unsetSegmentRowExists(seg, s); // once fetched mark not existing
				val = SegmentFetchState.CACHED;
			} else if (hasMEHKey(txn, seg)) {
				val = s;
			} else {
				val = SegmentFetchState.KEY_MISSING;				
			}
			map[seg.index] = val;
		}
	}
	
	//returns true if all segments fetched, false otherwise
	private boolean fetch(ServerTransaction txn, MEHSegment[] segs, MEHTable tbl) throws SQLException{
		// Segments with a non-negative entry are split into read-only types, selected through
		// getSelectStatementNoLock, and the rest, selected through getSelectStatement; one SELECT
		// of each kind covers all its segments.
		if(segs.length==0){
			return true;
		}
		final int[] map=segmentToMEHSegment[tbl.index];
		int fetchCnt=0;
		ArrayList<MEHSegment> readOnly = new ArrayList<MEHSegment>();
		ArrayList<MEHSegment> regularFetch = new ArrayList<MEHSegment>();
		
		for(MEHSegment seg: segs){
			if(map[seg.index]>=0){
				fetchCnt++;
				if (txn.readOnlyMehSegments.contains(seg.type))
					readOnly.add(seg);
				else
					regularFetch.add(seg);
			}
		}
		if(fetchCnt==0){
			return true;
		}

		int regularRowCount = 0;
		if (regularFetch.size() > 0) {
			PreparedStatement ps = getSelectStatement(tbl.index, regularFetch.size());
			int param = 1;
			for (MEHSegment seg : regularFetch)
				param = seg.setWhereParameters(ps, param, txn);
			ResultSet rs;
			// execute must yield a result set; a false return, meaning an update count, is treated
			// as fatal.
			if (!ps.execute()) {
				throw new MEHException("execute() returned false!");
			}
			rs = ps.getResultSet();
			// tbl.fetch receives the table's full segment array and the shared map and returns the
			// number of rows it read.
			regularRowCount = tbl.fetch(txn, segs, map, rs);
			if (logger.isTraceEnabled())
				logger.trace(stringValue + regularRowCount + "/" + regularFetch.size() + " fetched");
			if (regularRowCount > 0)
				stats.fetchRowCount += regularRowCount;
			close(rs);
		} 

		int readOnlyRowCount = 0;
		if (readOnly.size() > 0) {
			PreparedStatement ps = getSelectStatementNoLock(tbl.index, readOnly.size());
			int param = 1;
			for (MEHSegment seg : readOnly)
				param = seg.setWhereParameters(ps, param, txn);
			ResultSet rs;
			if (!ps.execute()) {
				throw new MEHException("execute() returned false!");
			}
			rs = ps.getResultSet();
			readOnlyRowCount = tbl.fetch(txn, segs, map, rs);
			if (logger.isTraceEnabled())
				logger.trace(stringValue + readOnlyRowCount + "/" + readOnly.size() + " read only fetched");
			if (readOnlyRowCount > 0)
				stats.fetchRowCount += readOnlyRowCount;
			close(rs);
		}
		// Read-only segments count as found whether or not a row came back. Example: two regular
		// and one read-only segment with one regular row found give 1 + 1 = 2, not 3, so false is
		// returned and stub inserts may follow.
		return (regularRowCount + readOnly.size() == fetchCnt);
	}

	@Override
	protected SQLMEH getMEH() {
		return meh;
	}

	private PreparedStatement prepareStatement(String sql)throws SQLException{
		PreparedStatement rv=connection.prepareStatement(sql);
		if (logger.isDebugEnabled()){
			logger.debug(stringValue+"created PreparedStatement "+sql);
		}
		return rv;		
	}

	/**
	 * The statement is prepared from sql only on the first call; later calls return the cached
	 * statement, ignore the argument and do not clear its parameters.
	 */
	public PreparedStatement getTransactionIdSelectStatement(String sql)throws SQLException{
		if(transactionIdSelect==null){			
			transactionIdSelect=connection.prepareStatement(sql);
		}
		return transactionIdSelect;
	}

	/**
	 * Prepares and caches one statement per table and segment count on first use and clears a
	 * cached one before returning it; with TRACE on, the SQL is rebuilt just to log it.
	 */
	public PreparedStatement getSelectStatement(int tbl, int rowCnt)throws SQLException{
		PreparedStatement ps=selects[tbl][rowCnt];
		if(ps==null){
			String sql= getMEH().getSelectSQL(tbl, rowCnt);
			ps=selects[tbl][rowCnt]=prepareStatement(sql);
		}else{
			clear(ps);
		}
		if(logger.isTraceEnabled()){
			logger.trace(stringValue+getMEH().getSelectSQL(tbl, rowCnt));
		}	
		return ps;
	}

	public PreparedStatement getSelectStatementNoLock(int tbl, int rowCnt)throws SQLException{
		PreparedStatement ps=selectsNoLock[tbl][rowCnt];
		if(ps==null){
			String sql= getMEH().getSelectSQLNoLock(tbl, rowCnt);
			ps=selectsNoLock[tbl][rowCnt]=prepareStatement(sql);
		}else{
			clear(ps);
		}
		if(logger.isTraceEnabled()){
			logger.trace(stringValue+getMEH().getSelectSQLNoLock(tbl, rowCnt));
		}	
		return ps;
	}
	
	/**
	 * Update, delete and insert statements are cached one per table in the same way, with their
	 * SQL taken from the table definition.
	 */
	public PreparedStatement getUpdateStatement(int tbl)throws SQLException{
		PreparedStatement ps= updates[tbl];
		if(ps==null){
			String sql= meh.database.tables[tbl].updateSQL;
			ps=updates[tbl]=prepareStatement(sql);
		}else{
			clear(ps);
		}
		if(logger.isTraceEnabled()){
			logger.trace(stringValue+meh.database.tables[tbl].updateSQL);
		}
		return ps;
	}
	
	public PreparedStatement getDeleteStatement(int tbl)throws SQLException{
		PreparedStatement ps= deletes[tbl];
		if(ps==null){
			String sql= meh.database.tables[tbl].deleteSQL;
			ps=deletes[tbl]=prepareStatement(sql);
		}else{
			clear(ps);
		}
		if(logger.isTraceEnabled()){
			logger.trace(stringValue+meh.database.tables[tbl].deleteSQL);
		}
		return ps;
	}
	
	public PreparedStatement getInsertStatement(int tbl)throws SQLException{
		PreparedStatement ps= inserts[tbl];
		if(ps==null){
			String sql= meh.database.tables[tbl].insertSQL;
			ps=inserts[tbl]=prepareStatement(sql);

		}else{
			clear(ps);
		}
		if(logger.isTraceEnabled()){
			logger.trace(stringValue+meh.database.tables[tbl].insertSQL);
		}
		return ps;
	}	
	
	/**
	 * Per-connection counters: fetchRowCount grows by the rows selected and insertCnt by the stub
	 * rows inserted.
	 */
	public static class Stats{
		long fetchRowCount;
		long fetchCnt;
		long fetchExceptionCnt;
		long insertCnt;
	}
	
	public Connection getConnection() {
		return connection;
	}
	
}
