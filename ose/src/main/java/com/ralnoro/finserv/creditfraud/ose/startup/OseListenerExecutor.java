/*
 * Builds and runs the listener side of one connection endpoint. It picks an MQ, socket or
 * memory-queue connection thread by the runtime type of its parameters, creates the connection and
 * transaction thread pools, and runs the listener on a single-thread executor. The constructor
 * first reconciles thread counts with pool capacities through resolveParams. start creates the
 * pools and launches the main listener, plus a memory-queue listener for non-memory connections
 * with async threads, and keeps them only if the context is still alive. stop shuts everything
 * down and clears the state so that start can run again; isRequestor picks client-side threads
 * instead of server-side ones.
 */
package com.ralnoro.finserv.creditfraud.ose.startup;

import com.ibm.mq.MQException;
import com.ralnoro.finserv.creditfraud.ose.InitTracer;
import com.ralnoro.finserv.creditfraud.ose.LogHelper;
import com.ralnoro.finserv.creditfraud.ose.OseCodedException;
import com.ralnoro.finserv.creditfraud.ose.OseThreadFactory;
import com.ralnoro.finserv.creditfraud.ose.SystemContext;
import com.ralnoro.finserv.creditfraud.ose.messaging.ConnectionParams;
import com.ralnoro.finserv.creditfraud.ose.messaging.ConnectionServerContext;
import com.ralnoro.finserv.creditfraud.ose.messaging.ConnectionServerThread;
import com.ralnoro.finserv.creditfraud.ose.messaging.MemoryQueue;
import com.ralnoro.finserv.creditfraud.ose.messaging.MemoryQueueClientThread;
import com.ralnoro.finserv.creditfraud.ose.messaging.MemoryQueueConnectionParams;
import com.ralnoro.finserv.creditfraud.ose.messaging.MemoryQueueServerThread;
import com.ralnoro.finserv.creditfraud.ose.messaging.MqConnectionThread;
import com.ralnoro.finserv.creditfraud.ose.messaging.MqParams;
import com.ralnoro.finserv.creditfraud.ose.messaging.SocketClientThread;
import com.ralnoro.finserv.creditfraud.ose.messaging.SocketParams;
import com.ralnoro.finserv.creditfraud.ose.messaging.SocketServerThread;
import com.ralnoro.finserv.creditfraud.ose.process.ProcessorContext;
import com.ralnoro.finserv.creditfraud.ose.process.ThreadCountInterface;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

/**
 * Class used to manage the setup and description of listener connections.
 */
public class OseListenerExecutor extends InitTracer
{
	private static final Logger log = Logger.getLogger(OseListenerExecutor.class);
	/**
	 * Task id passed to ProcessorContext.getTaskName to name the pools, the listener threads and
	 * the status header.
	 */
	protected final int type;
	protected final ConnectionParams connParams; // connection parameters
	/**
	 * Also supplies the default priority for both listener executors' threads, and toString
	 * appends it.
	 */
	protected final ThreadPoolParam conn; // connection thread pool parameters
	
	/**
	 * Creates the requestor (client side) thread matching the connection parameter type.
	 * @param p ConnectionParams
	 * @param sctx ConnectionServerContext
	 * @param max int
	 * @param apilimit AtomicLong
	 * @param limit AtomicLong
	 * @param c ExecutorService
	 * @param t ExecutorService
	 * @param cl Class
	 * @return ConnectionServerThread, or null if the parameter type is not supported
	 * @throws StartupException
	 */
	public static ConnectionServerThread getConnectionThread(ConnectionParams p, ConnectionServerContext sctx, int max, AtomicLong apilimit, AtomicLong limit, ExecutorService c, ExecutorService t, Class cl)
		throws StartupException
	{
		// The branch matches when the MQ sample object is an instance of p's runtime class; MQ is
		// tested first, then socket, then memory queue, and the first match wins.
		if (p.getClass().isInstance(MqParams.objForComparison))
		{
			MqParams s = (MqParams)p;
			sctx.traceUsingParams(log, s);
			// A port of zero or less is rejected with error code 9008, tagged with the parameters'
			// implTag, before any thread is built.
			if (s.serverPort.get() <= 0)
			{
				StartupException e = new StartupException("9008", "", s.implTag);
				throw e;
			}
			// Requestor and listener sides build the same MqConnectionThread for MQ; only the
			// socket and memory-queue branches differ between the two factories.
			MqConnectionThread srv = new MqConnectionThread(s, sctx, c, t, max, apilimit, limit);
			srv.setProcessingThread(cl);
			return srv;
		}
		if (p.getClass().isInstance(SocketParams.objForComparison))
		{
			SocketParams s = (SocketParams)p;
			sctx.traceUsingParams(log, s);
			if (s.serverPort.get()<=0)
			{
				StartupException e = new StartupException("9008", "", s.implTag);
				throw e;
			}
			// The requestor side gets a SocketClientThread, where getListenerThread builds a
			// SocketServerThread from the same arguments.
			SocketClientThread srv = new SocketClientThread((SocketParams)p, sctx, c, t, max, apilimit, limit);
			srv.setProcessingThread(cl);
			return srv;

		}
		// Memory-queue parameters skip the port check because they carry no server port here.
		if (MemoryQueueConnectionParams.isMem(p))
		{
			MemoryQueueConnectionParams s = (MemoryQueueConnectionParams)p;
			sctx.traceUsingParams(log, s);
			MemoryQueueClientThread srv = new MemoryQueueClientThread(s, sctx, c, t, max, apilimit, limit);
			srv.setProcessingThread(cl);
			return srv;
		}
		// An unmatched type yields null; start turns a null thread into a 9009 StartupException
		// after calling stop.
		return null;
	}
	
	/**
	 * Creates the listener (server side) thread matching the connection parameter type.
	 * @return ConnectionServerThread, or null if no parameters are given or the type is not supported
	 * @throws StartupException
	 */
	public static ConnectionServerThread getListenerThread(ConnectionParams p, ConnectionServerContext sctx, int max, AtomicLong apilimit, AtomicLong limit, ExecutorService c, ExecutorService t, Class cl)
			throws StartupException
	{
		// A missing parameter set gives null instead of an exception, which start then reports as
		// 9009.
		if (p==null) return null;
		if (p.getClass().isInstance(MqParams.objForComparison))
		{
			MqParams s = (MqParams)p;
			sctx.traceUsingParams(log, s);
			if (s.serverPort.get()<=0)
			{
				StartupException e = new StartupException("9008", "", s.implTag);
				throw e;
			}
			MqConnectionThread srv = new MqConnectionThread(s, sctx, c, t, max, apilimit, limit);
			srv.setProcessingThread(cl);
			return srv;
		}
		if (p.getClass().isInstance(SocketParams.objForComparison))
		{
			SocketParams s = (SocketParams)p;
			sctx.traceUsingParams(log, s);
			if (s.serverPort.get()<=0)
			{
				StartupException e = new StartupException("9008", "", s.implTag);
				throw e;
			}
			SocketServerThread srv = new SocketServerThread((SocketParams)p, sctx, c, t, max, apilimit, limit);
			srv.setProcessingThread(cl);
			return srv;

		}
		if (MemoryQueueConnectionParams.isMem(p))
		{
			MemoryQueueConnectionParams s = (MemoryQueueConnectionParams)p;
			sctx.traceUsingParams(log, s);
			MemoryQueueServerThread srv = new MemoryQueueServerThread(s, sctx, c, t, max, apilimit, limit);
			srv.setProcessingThread(cl);
			return srv;
		}
		return null;
	}

	/**
	 * Resolves the listener thread count and the pool capacities against each other.
	 * @param lp
	 * @param pLoopPool
	 * @param tProcPool
	 */
	public static void resolveParams(ThreadCountInterface lp, ThreadPoolParam pLoopPool, ThreadPoolParam tProcPool)
	{
		// Without the loop pool nothing is resolved, not even tProcPool; the call only logs an
		// error.
		if (pLoopPool==null)
		{
			log.error("unable to resolve listener params, no listener thread pool params specified");
			return;
		}
		// The loop pool is resolved first so that its maximum capacity is settled before it is
		// copied into other settings.
		ThreadPoolParam.resolveParams(pLoopPool);
		// A thread count of 0 means the pool's maximum capacity is used, so a capacity of 20 sets
		// the listener thread count to 20.
		if ( (lp!=null) && (lp.getNumThreads()==0) )
		{
			if (getTraceParam(log))
			{
				log.info("setting "+lp.getThreadPropName()+" to "+"threadPoolMaxCapacity");
				log.info("before: "+lp.toString());
			}
			lp.setNumThreads(pLoopPool.ThreadPoolMaxCapacity.get());
			if (getTraceParam(log))
			{
				log.info("after: "+lp.toString());
			}
		}
		
		if (tProcPool==null) return;
		// the transaction pool is raised to at least the processor loop pool capacity
		if (tProcPool.ThreadPoolMaxCapacity.get()<pLoopPool.ThreadPoolMaxCapacity.get())
		{
			if (getTraceParam(log))
			{
				log.info("setting TransactionProcessor pool capacity to ProcessorLoop pool capacity");
				log.info("before: "+tProcPool.toString());
			}
			// With a loop capacity of 20 and a transaction capacity of 8, the transaction pool
			// becomes 20; a transaction capacity of 30 is left as it is.
			tProcPool.ThreadPoolMaxCapacity.set(pLoopPool.ThreadPoolMaxCapacity.get());
			if (getTraceParam(log))
			{
				log.info("after: "+tProcPool.toString());
			}
		}
		// Runs after the possible raise, so the transaction pool is resolved against its final
		// capacity.
		ThreadPoolParam.resolveParams(tProcPool);
	}

	// worker pool- processing request
	protected final ThreadPoolParam tran; // thread pool params
	// values after initialization
	protected ThreadPoolExecutor connPool = null;
	protected ThreadPoolExecutor tranPool = null;  // parallel pool for worker threads
	/**
	 * Supplies the sync and async thread counts and the two time limits handed to every connection
	 * thread.
	 */
	protected ListenerParam listenerParams = null;
	/**
	 * Single-thread executor that runs the main listener; a non-null value means a launch was
	 * already attempted.
	 */
	protected ExecutorService listenerExecutor=null;
	/**
	 * Set only after start finds the context alive; while it is non-null a further start returns 0
	 * at once.
	 */
	protected ConnectionServerThread listenerTask=null;
	public final AtomicBoolean isRequestor = new AtomicBoolean(false); // true for requestors, handles some tracing
	
	/**
	 * Executor and task for the async memory-queue listener, used only for non-memory connections
	 * that have async threads.
	 */
	protected ExecutorService memlistenerExecutor=null;
	protected ConnectionServerThread memlistenerTask=null;

	
	/**
	 * @param t
	 * @param s
	 * @param lp
	 * @param c
	 * @param w
	 */
	public OseListenerExecutor(int t, ConnectionParams s, ListenerParam lp, ThreadPoolParam c, ThreadPoolParam w)
	{
		type = t;
		connParams = s;
		conn = c;
		tran = w;
		listenerParams = lp;
		// Resolution runs here, so lp, c and w may be changed in place before start reads them.
		resolveParams(lp, c, w);
	}
	
	/**
	 * @param isasync 
	 * @param sctx 
	 * @param cl 
	 * @return
	 * @throws StartupException 
	 */
	private ConnectionServerThread getListenerThread(boolean isasync, ConnectionServerContext sctx, Class cl) throws StartupException
	{
		int maxthreads = listenerParams.getNumThreads();
		ConnectionParams conn = connParams;
		
		// The async variant replaces the configured parameters with a new memory queue named after
		// the context and sized to the async thread count; 4 async threads give a capacity of 4
		// and at most 4 threads.
		if (isasync)
		{
			MemoryQueueConnectionParams mqcp = new MemoryQueueConnectionParams(sctx.getName());
			conn = mqcp;
			maxthreads = listenerParams.getNumAsyncThreads();
			mqcp.capacity.set(maxthreads);
			mqcp.connectUsingMemoryQueue.set(true);
			mqcp.isAsync.set(true);
		}
		
		ConnectionServerThread srv=null;
		// Requestors get client-side threads from getConnectionThread, everything else gets
		// server-side threads from the static getListenerThread.
		if (isRequestor.get())
		{
			if (getTraceInit(log) || getTraceLifeCycle())
				log.info("    starting "+cl.getSimpleName()+" REQUESTOR "+" isasync="+isasync+" "+this.toString());
			srv = getConnectionThread(conn, sctx, maxthreads, listenerParams.TransactionProcApiLimitMs, listenerParams.TransactionProcLimitMs
					, connPool, tranPool, cl); 
		}
		else
		{
			if (getTraceInit(log) || getTraceLifeCycle())
				log.info("    starting "+cl.getSimpleName()+" PROCESSOR "+" isasync="+isasync+" "+this.toString());
			srv = getListenerThread(conn, sctx, maxthreads, listenerParams.TransactionProcApiLimitMs, listenerParams.TransactionProcLimitMs
				, connPool, tranPool, cl); 
		}
		// The async thread is connected at once and its queue registered with the context through
		// useMemoryQueue; connection failures are only logged and the thread is still returned.
		if (isasync)
		{
			// connect the async memory queue and register it with the context
			try
			{
				MemoryQueue memq = (MemoryQueue)srv.connect();
				if (memq!=null)
				{
					sctx.useMemoryQueue(memq);
				}
				else
				{
					log.error("NO memory queue");
				}
			}
			catch (SocketTimeoutException e)
			{
				log.error("wah", e);
			}
			catch (IOException e)
			{
				log.error("wah", e);
			}
			catch (OseCodedException e)
			{
				log.error("wah", e);
			}
			catch (MQException e)
			{
				log.error("wah", e);
			}
		}

		return srv;
	}
	
	/**
	 * Logs a header, the running listener, the connection parameters in verbose or specific form
	 * per the system setting, the listener parameters, and each pool's settings, with live pool
	 * and task summaries when the pool exists.
	 */
	public synchronized void logStatus()
	{
		String taskName = ProcessorContext.getTaskName(type);
		LogHelper.logsubheader1(log, " Transaction Executor   "+taskName);
		if (listenerTask!=null)
		{
			log.info(listenerTask.toString());
		}
		if (connParams!=null)
		{
			log.info(connParams.toStringMinimal());
			if (SystemContext.getUseVerboseReports())
			{
				log.info(connParams.toStringNoEmptyParams());
			}
			else
			{
				log.info(connParams.toStringSpecific());
			}
		}
		if (listenerParams!=null)
		{
			log.info(listenerParams.toString());
		}
		if (conn != null)
		{
			log.info(conn.toString());
			if (connPool!=null)
			{
				log.info(StartupHelper.toPoolString(taskName, connPool));
				log.info(StartupHelper.toTaskString(taskName, connPool));
			}
		}
		if (tran != null)
		{
			// The transaction pool is reported under the task id that ProcessorContext derives
			// from this executor's type.
			String tranTaskName = ProcessorContext.getTaskName(ProcessorContext.getInputTranPoolTaskId(type));
			log.info(tran.toString());
			if (tranPool!=null)
			{
				log.info(StartupHelper.toPoolString(tranTaskName, tranPool));
				log.info(StartupHelper.toTaskString(tranTaskName, tranPool));
			}
		}
	}
	
	/**
	 * @param sctx 
	 * @param cl
	 * @return int number of worker threads started
	 * @throws StartupException 
	 */
	public synchronized int start(ConnectionServerContext sctx, Class cl) throws StartupException
	{
		String name = ProcessorContext.getTaskName(type);
		if (getTraceInit(log) || getTraceLifeCycle())
			log.info("    starting "+cl.getSimpleName()+" "+this.toString());
		
		int numThreadsStarted =0;
		// A second start while a listener is recorded does nothing and reports 0 threads.
		if (listenerTask!=null)
		{
			if (getTraceInit(log) || getTraceLifeCycle())
				log.info("already running, "+this.toString());
			return 0;
		}
		// Pools are created lazily and reused if they survived an earlier call; a null tran means
		// no transaction pool at all.
		if (connPool == null)
		{
			connPool = StartupHelper.createThreadPool(log, name+"Connection", conn);
		}
		if (tranPool == null && tran != null)
		{
			tranPool = StartupHelper.createThreadPool(log, name+"Transaction", tran);
		}
		// The synchronous listener is built before anything is launched; a null thread stops
		// whatever pools were created and fails with 9009.
		ConnectionServerThread srv = getListenerThread(false, sctx, cl);		
		if (srv == null)
		{
			stop();
			StartupException ste = new StartupException("9009", "", name);
			throw ste;
		}
		// Launching happens only when no executor exists, so if an earlier attempt left an
		// executor but no recorded task, start falls through to the 9009 failure below.
		if (listenerExecutor==null)
		{
			listenerExecutor = Executors.newSingleThreadExecutor( 
					new OseThreadFactory(name+"Listener", conn.ThreadPoolDefaultPriority.get()));
			listenerExecutor.execute(srv);
			try
			{
				// A fixed one-second pause lets the listener try to connect before the context's
				// dead flag is checked.
				Thread.sleep(1000L); // give the listener time to connect
			}
			catch (InterruptedException e)
			{
				log.info(e);
			}
			// non-memory connections with async threads also get a memory queue listener
			ConnectionServerThread msrv=null;
			// The extra async listener is only added for non-memory connections, since a memory
			// connection already runs on a memory queue.
			if(!MemoryQueueConnectionParams.isMem(connParams)  &&  listenerParams.getNumAsyncThreads() > 0)
			{
				if (getTraceInit(log) || getTraceLifeCycle())
					log.info("    starting "+cl.getSimpleName()+" ASYNC POOL "+this.toString());
				msrv = getListenerThread(true, sctx, cl); 		
				if (msrv == null)
				{
					stop();
					StartupException ste = new StartupException("9009", "", name);
					throw ste;
				}
				if (memlistenerExecutor==null)
				{
					memlistenerExecutor = Executors.newSingleThreadExecutor( 
							new OseThreadFactory(name+"Listener", conn.ThreadPoolDefaultPriority.get()));
					memlistenerExecutor.execute(msrv);
				}
				try
				{
					Thread.sleep(1000L); // give the listener time to connect
				}
				catch (InterruptedException e)
				{
					log.info(e);
				}
			}
			// The tasks are recorded only if the context is still alive after the waits; otherwise
			// listenerTask stays null and the check below throws.
			if (!sctx.isDead())
			{
				listenerTask = srv; // listener thread actually runs ok
				memlistenerTask = msrv;
				if (getTraceInit(log) || getTraceLifeCycle())
					log.info(ProcessorContext.getTaskName(type)+" listening at "+connParams.toString());
			}
		}
		// Every failed launch ends here: stop releases the executors and pools before the 9009
		// StartupException is thrown.
		if (listenerTask==null) 
		{
			stop();
			StartupException ste = new StartupException("9009", "", name);
			throw ste;
		}
		
		// Nothing increments the counter, so a successful start returns 0.
		return numThreadsStarted;
	}

	public synchronized void stop()
	{
		String name = ProcessorContext.getTaskName(type);
		// StartupHelper stops both listener executors and the connection pool, labelling the
		// memory listener with the task name plus "mem".
		StartupHelper.stopProcessor(log, name, listenerExecutor, name+"mem", memlistenerExecutor, connPool);

		if (tranPool != null)
		{
			String msg = "    stopping transaction thread pool for "+name;
			if (getTraceInit(log) || getTraceLifeCycle())
			{
				log.info(msg);
			}
			// shutdown stops the pool from taking new work but does not wait for running
			// transactions to finish.
			tranPool.shutdown();
			if (getTraceInit(log) || getTraceLifeCycle())
			{
				log.info("OK, done "+msg);
			}
		}
		// Clearing every field returns the executor to its unstarted state, so a later start
		// rebuilds pools and listeners from scratch.
		listenerExecutor = null;
		memlistenerExecutor = null;
		connPool = null;
		tranPool = null;
		listenerTask = null;
		memlistenerTask = null;
	}
	
	/**
	 * The task name followed by the connection pool parameters; this is the text used in the start
	 * and lifecycle trace messages.
	 */
	@Override
	public String toString()
	{
		String b = ProcessorContext.getTaskName(type);
		b += conn.toString();
		return b;
	}
	
}
