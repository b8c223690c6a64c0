/*
 * Tracks the connections a server creates and rolls up their statistics. Each create call builds a
 * child context, numbers it from a shared counter and adds it to a copy-on-write list.
 * deleteConnection removes a child and folds its counters into the server's own, so each rolled-up
 * getter sums the live children plus the server's totals, which still include closed connections.
 * Two one-shot latches let other threads wait for setup and readiness, and the bulk methods pause,
 * resume, stop or close every listed child.
 */
package com.ralnoro.finserv.creditfraud.ose.messaging;

import com.ralnoro.finserv.creditfraud.ose.ApplicationContext;
import com.ralnoro.finserv.creditfraud.ose.SystemContext;
import com.ralnoro.finserv.creditfraud.ose.TPS;

import java.util.Iterator;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

/**
 * Context for connection(s) manager by a ConnectionServerThread
 * 
 */
public class ConnectionServerContext extends ConnectionContext {
	/**
	 * Counts every connection ever added and also supplies each connection's number; it never
	 * decreases, which is why the open count can be derived from it.
	 */
	private AtomicLong _connectCount = new AtomicLong(
			0);
	/**
	 * Both counters rise only in deleteConnection, and a dead connection raises both of them.
	 */
	private AtomicLong _closedCount = new AtomicLong(0);
	private AtomicLong _deadCount = new AtomicLong(0);
	
	/**
	 * One-shot gates: the first countDown opens each one for good, later calls have no effect, and
	 * await returns at once after that.
	 */
	private CountDownLatch isSetUp = new CountDownLatch(1);
	private CountDownLatch isReady = new CountDownLatch(1);

	/**
	 * These two counters are package-visible and toString shows them only when they are above
	 * zero.
	 */
	AtomicLong memQAcceptCount = new AtomicLong(0); // count of memory queue
													// connections started
	AtomicLong memQOpenCount = new AtomicLong(0); // count of memory queue
													// connections started and
													// still active
	
	private CopyOnWriteArrayList<ConnectionContext> _conns = new CopyOnWriteArrayList<ConnectionContext>();

	public ConnectionServerContext(String name, ApplicationContext appContext, int procType) {
		super(name, appContext, procType);
	}

	/**
	 * Synchronized with deleteConnection so numbering and listing happen together; numbers start
	 * at 1, so the first connection gets 1 and the tenth gets 10.
	 */
	private synchronized void addConnection(ConnectionContext c) {
		c._connectionNumber.set(_connectCount
				.incrementAndGet());
		_conns.add(c);
	}

	public final AtomicReference<MemoryQueueConnectionManager> memQueueConnections = new AtomicReference<MemoryQueueConnectionManager>();
	/**
	 * The first manager set is kept: while one is held, later calls return false and change
	 * nothing, but passing null stores null and leaves the slot open.
	 */
	public boolean useMemoryQueueConnectionManager(MemoryQueueConnectionManager m) 
	{
		if(memQueueConnections.get() != null)
			return false;
		memQueueConnections.set(m);
		return true;
	}
	
	public final AtomicReference<MemoryQueue> asyncQueue = new AtomicReference<MemoryQueue>();
	/**
	 * Same first-one-wins rule as useMemoryQueueConnectionManager, for the async queue that
	 * toString shows in verbose mode.
	 */
	public boolean useMemoryQueue(MemoryQueue m)
	{
		if(asyncQueue.get() != null)
			return false;
		asyncQueue.set(m);
		return true;
	}
	
	/**
	 * template method for creating subclass context<br>
	 * the create method does other important stuff as well, so override that and create to test create overrides<br>
	 * @param name
	 * @return ConnectionContext
	 */
	protected ConnectionContext createContext(String name)
	{
		ConnectionContext c = new ConnectionContext(name, this.getApplicationContext(), this.procType);
		return c;
	}
	/**
	 * The child's name is the given name plus the interface tag of msg, and msg is null when
	 * called through create(String). The server context is attached before the child is numbered
	 * and listed.
	 */
	private ConnectionContext create(String name, OseMessageService msg) {
		
		String iftag = ConnectionContext.getInterfaceTypeTag(msg);
		ConnectionContext c = this.createContext(name + iftag);
		
		c.setServerContext(this,msg);
		addConnection(c);
		return c;
	}
	
	public ConnectionContext create(String name) {
		return this.create(name, null);
	}

	public ConnectionContext create(OseMessageService msg) {
		// The name uses the count before it is incremented: with 3 connections already created
		// under the name "srv", the next is named "srv3" plus its tag but is numbered 4.
		return this.create(_name + this._connectCount.get(), msg);
	}

	/**
	 * Counters are rolled up only when the removal succeeds, so deleting the same context twice,
	 * or one never added, changes nothing and nothing is counted twice.
	 */
	public synchronized void deleteConnection(ConnectionContext c) {
		boolean ok = _conns.remove(c);
		if (ok) {
			// roll up counts
			if (c.isDead())
				_deadCount.incrementAndGet();
			_closedCount.incrementAndGet();

		    _errCount.getAndAdd(c._errCount.get());
		    _msgRcvCount.getAndAdd(c._msgRcvCount.get());
		    _msgRcvCountPaused.getAndAdd(c._msgRcvCountPaused.get());
		    _msgSndCount.getAndAdd(c._msgSndCount.get());
			_msgSndMemCount.getAndAdd(c._msgSndMemCount.get());
		    _msgSafCount.getAndAdd(c._msgSafCount.get());
		    _msgToCount.getAndAdd(c._msgToCount.get());
		    _recvToCount.getAndAdd(c._recvToCount.get());
		    _pngCount.getAndAdd(c._pngCount.get());
		    _metaCount.getAndAdd(c._metaCount.get());
		    
		    this.forkCount.getAndAdd(c.forkCount.get());
			this.execCount.getAndAdd(c.execCount.get());
			
			_hbCount.getAndAdd(c._hbCount.get());
			_hbCountMiss.getAndAdd(c._hbCountMiss.get());
		}
	}
	
	
	
	
	/**
	 * count of memory queue connections started
	 * 
	 * @return count
	 */
	public long getMemQAcceptCount() {
		return memQAcceptCount.get();
	}

	public long getMemQOpenCount() {
		return memQOpenCount.get();
	}

	/**
	 * total count of dead connections
	 * 
	 * @return
	 */
	public long getConnDeadCount() {
		return _deadCount.get();
	}

	/**
	 * total number of closed by any cause
	 * 
	 * @return
	 */
	public long getConnCloseCount() {
		return _closedCount.get();
	}

	/**
	 * total number of connections allocated by server
	 * 
	 * @return number
	 */
	public long getConnOpenedCount() {
		return _connectCount.get();
	}

	/**
	 * calculated count of open connections
	 * 
	 * @return number open counts
	 */
	public synchronized long getConnOpenCount() {
		// For example, 10 opened and 7 closed give 3 open; being synchronized keeps this
		// consistent with add and delete.
		return _connectCount.get()
				- _closedCount.get();
	}

	/**
	 * for looking through all the connections
	 * 
	 * @return list of open connections
	 */
	public synchronized Iterator<ConnectionContext> getConns() {
		// A copy-on-write iterator walks a snapshot: connections added or removed after this call
		// are not seen, and its remove is not supported.
		return _conns.iterator();
	}

	
	public String getInterfaceTypeTag()
	{
		return "";
	}
	/**
	 * rolls up errcount from all connections
	 */
	public synchronized long getErrCount() {
		// The server's own total already holds the counters of deleted connections, so adding the
		// live children gives a lifetime total across all connections.
		int t = 0;
		Iterator<ConnectionContext> iter = getConns();
		while (iter.hasNext()) {
			t += iter.next().getErrCount();
		}
		return t + super.getErrCount();
	}

	/**
	 * rolls up exec count from all connections
	 */
	public long getExecCount() {
		// Unlike getErrCount this getter is not synchronized; it walks the same snapshot iterator,
		// so a connection deleted mid-walk may be counted both in the children and in the server
		// total.
		int t = 0;
		Iterator<ConnectionContext> iter = getConns();
		while (iter.hasNext()) {
			t += iter.next().getExecCount();
		}
		return t + super.getExecCount();
	}

	/**
	 * rolls up fork count from all connections
	 */
	public long getForkCount() {
		int t = 0;
		Iterator<ConnectionContext> iter = getConns();
		while (iter.hasNext()) {
			t += iter.next().getForkCount();
		}
		return t + super.getForkCount();
	}

	/**
	 * rolls up missed count from all connections
	 */
	public long getHeartBeatsMissedCount() {
		int t = 0;
		Iterator<ConnectionContext> iter = getConns();
		while (iter.hasNext()) {
			t += iter.next().getHeartBeatsMissedCount();
		}
		return t + super.getHeartBeatsMissedCount();
	}

	/**
	 * rolls up heart beats sent count from all connections
	 */
	public long getHeartBeatsSentCount() {
		int t = 0;
		Iterator<ConnectionContext> iter = getConns();
		while (iter.hasNext()) {
			t += iter.next().getHeartBeatsSentCount();
		}
		return t + super.getHeartBeatsSentCount();
	}

	/**
	 * rolls up msg count from all connections
	 */
	public synchronized long getMsgCount() {
		int t = 0;
		Iterator<ConnectionContext> iter = getConns();
		while (iter.hasNext()) {
			t += iter.next().getMsgCount();
		}
		return t + super.getMsgCount();
	}

	public synchronized long getMsgSentCount() {
		int t = 0;
		Iterator<ConnectionContext> iter = getConns();
		while (iter.hasNext()) {
			t += iter.next().getMsgSentCount();
		}
		return t + super.getMsgSentCount();
	}

	public long getMsgSentMemCount() {
		int t = 0;
		Iterator<ConnectionContext> iter = getConns();
		while (iter.hasNext()) {
			t += iter.next().getMsgSentMemCount();
		}
		return t + super.getMsgSentMemCount();
	}

	public synchronized long getMsgPauseCount() {
		int t = 0;
		Iterator<ConnectionContext> iter = getConns();
		while (iter.hasNext()) {
			t += iter.next().getMsgPauseCount();
		}
		return t + super.getMsgPauseCount();
	}

	public synchronized long getPngCount() {
		int t = 0;
		Iterator<ConnectionContext> iter = getConns();
		while (iter.hasNext()) {
			t += iter.next().getPngCount();
		}
		return t + super.getPngCount();
	}

	public synchronized long getMsgToCount() {
		int t = 0;
		Iterator<ConnectionContext> iter = getConns();
		while (iter.hasNext()) {
			t += iter.next().getMsgToCount();
		}
		return t + super.getMsgToCount();
	}

	public synchronized long getMsgSafCount() {
		int t = 0;
		Iterator<ConnectionContext> iter = getConns();
		while (iter.hasNext()) {
			t += iter.next().getMsgSafCount();
		}
		return t + super.getMsgSafCount();
	}

	public synchronized long getRecvToCount() {
		int t = 0;
		Iterator<ConnectionContext> iter = getConns();
		while (iter.hasNext()) {
			t += iter.next().getRecvToCount();
		}
		return t + super.getRecvToCount();
	}

	/**
	 * rolls up meta count from all connections
	 */
	public synchronized long getMetaCount() {
		int t = 0;
		Iterator<ConnectionContext> iter = getConns();
		while (iter.hasNext()) {
			t += iter.next().getMetaCount();
		}
		return t + super.getMetaCount();
	}

	public synchronized TreeMap<Long, TPS> getConnTPS() {
		// Entries are sorted by connection number; the server's own rate is put last under its own
		// number.
		TreeMap<Long, TPS> tpsByConn = new TreeMap<Long, TPS>();
		Iterator<ConnectionContext> iter = getConns();
		while (iter.hasNext()) {
			ConnectionContext c = iter.next();
			tpsByConn.put(c._connectionNumber.get(), c.getTPS());
		}
		tpsByConn.put(this.getConnNum(), super.getTPS());

		return tpsByConn;
	}

	/**
	 * 
	 * @return true if all connections are down and collected
	 */
	public synchronized boolean isalldone() {

		Iterator<ConnectionContext> iter = getConns();
		while (iter.hasNext()) {
			ConnectionContext c = iter.next();
			if (c.isRunning()) {
				return false;
			}
		}
		return true;
	}

	public synchronized void logConnections(Logger logger) {
		ConnectionContext c;
		logger.info("Server:    " + this.toString());
		Iterator<ConnectionContext> iter = getConns();
		while (iter.hasNext()) {
			c = iter.next();
			logger.info("Processor: " + c.toString());
		}
	}

	public synchronized void pauseAll() {

		ConnectionContext c;
		Iterator<ConnectionContext> iter = getConns();
		while (iter.hasNext()) {
			c = iter.next();
			c.pause();
		}
	}

	public synchronized void resumeAll() {

		ConnectionContext c;
		Iterator<ConnectionContext> iter = getConns();
		while (iter.hasNext()) {
			c = iter.next();
			c.resume();
		}
	}

	public synchronized void stopAll() {

		ConnectionContext c;
		Iterator<ConnectionContext> iter = getConns();
		while (iter.hasNext()) {
			c = iter.next();
			c.stop();
		}
	}

	/**
	 * Each child is closed before the server context itself.
	 */
	public synchronized void closeAll() {

		ConnectionContext c;
		Iterator<ConnectionContext> iter = getConns();
		while (iter.hasNext()) {
			c = iter.next();
			c.close();
		}

		this.close();
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append(ConnectionContext.toString(this));
		// The open count is derived as opened minus closed by the synchronized getter.
		sb.append(" #open=" + getConnOpenCount());
		sb.append(" #opened=" + getConnOpenedCount());
		sb.append(" #closed=" + getConnCloseCount());
		// Dead and memory-queue counts are appended only when positive, which keeps the usual line
		// short.
		long val = this._deadCount.get();
		if(val > 0)
			sb.append(" #dead=" + val);

		val = this.memQAcceptCount.get();
		if(val > 0)
			sb.append(" #memaccpt=" + val);
		

		val = this.memQOpenCount.get();
		if(val > 0)
			sb.append(" #memopen=" + val);
		
		sb.append(" ");
		
		// could get confusing and large
		if (SystemContext.getUseVerboseReports()) {
			MemoryQueue aq = this.asyncQueue.get();
			if (aq != null) {
				sb.append(aq.toString());
				sb.append(" ");
			}
		}
		
		MemoryQueueConnectionManager mgr = this.memQueueConnections.get();
		if(mgr != null)
		{
			sb.append(mgr.toString());
			sb.append(" ");
		}
		
		// The line ends with the server state's time history.
		sb.append(super.getState().toStringStateTimeHistory());
		return sb.toString();
	}

	/**
	 * alert that waiting on the setup to complete
	 * 
	 */
	public void  signalSetupComplete()
	{
		// Not synchronized, unlike signalReady; both only count down their latch.
		isSetUp.countDown();
	}
	
	/**
	 * alert that the server is ready
	 * 
	 */
	public synchronized void  signalReady()
	{
		isReady.countDown();
	}
	
	/**
	 * wait for last susequent signalSetupComplete if not done
	 * @throws InterruptedException 
	 */
	public void  waitForSetup() throws InterruptedException
	{
		// Blocks until signalSetupComplete has been called at least once and throws
		// InterruptedException if the thread is interrupted while waiting.
		isSetUp.await();
	}
	
	/**
	 * wait for last subsequent signalReady if not done
	 * @throws InterruptedException 
	 */
	public void  waitUntilReady() throws InterruptedException
	{
		// Returns at once once signalReady has run; otherwise it waits for it.
		isReady.await();
	}
	
	
}
