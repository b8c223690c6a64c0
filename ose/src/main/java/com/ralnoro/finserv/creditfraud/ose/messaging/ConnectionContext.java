/*
 * Holds the state and statistics of one connection: thread-safe counters that message handlers
 * bump through the inc methods, an AtomicState lifecycle started in the constructor, heartbeat
 * timestamps, and links to the server context and message service. The static toString builds a
 * one-line summary from these, which the trace helpers add to log lines. Those helpers decide
 * whether to log from the logger's level and, for open/close tracing, a global SystemContext flag.
 * close ends the lifecycle, removes the connection from its server context and closes the message
 * service.
 */
package com.ralnoro.finserv.creditfraud.ose.messaging;

import com.ralnoro.finserv.creditfraud.ose.ApplicationContext;
import com.ralnoro.finserv.creditfraud.ose.AtomicState;
import com.ralnoro.finserv.creditfraud.ose.Constants;
import com.ralnoro.finserv.creditfraud.ose.LogHelper;
import com.ralnoro.finserv.creditfraud.ose.OseCodedClass;
import com.ralnoro.finserv.creditfraud.ose.OseErrorContextInterface;
import com.ralnoro.finserv.creditfraud.ose.StringUtil;
import com.ralnoro.finserv.creditfraud.ose.SystemContext;
import com.ralnoro.finserv.creditfraud.ose.TPS;

import java.io.EOFException;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

public class ConnectionContext extends OseCodedClass implements OseErrorContextInterface
{
    private static final Logger log = Logger.getLogger(ConnectionContext.class);

    /**
     * Accepts null and then returns "no context available". Optional counters appear only when
     * non-zero, e.g. a context with 2 pings and nothing else optional gives "... Recv:10 Sent:10
     * Err:0 Ping:2 ...".
     */
    public static String toString(ConnectionContext ctx)
    {
        StringBuilder sb = new StringBuilder();
        if (ctx == null)
        {
            sb.append("no context available");
            return(sb.toString());
        }
        sb.append(ctx._name);
        sb.append(" Connection:"+ctx._connectionNumber);
        sb.append(" ");
        sb.append(ctx.getTPS().toString());
        sb.append(" Recv:"+ctx.getMsgCount());
        sb.append(" Sent:"+ctx.getMsgSentCount());
        sb.append(" Err:"+ctx.getErrCount());
        if (ctx.getMsgSentMemCount() > 0)
            sb.append(" MemSend:"+ctx.getMsgSentMemCount());
        if (ctx.getMsgSafCount() > 0)
            sb.append(" Saf:"+ctx.getMsgSafCount());
        if (ctx.getPngCount() > 0)
            sb.append(" Ping:"+ctx.getPngCount());
        if (ctx.getMetaCount() > 0)
            sb.append(" Meta:"+ctx.getMetaCount());
        if (ctx.getRecvToCount() > 0)
            sb.append(" RecvTimeOut:"+ctx.getRecvToCount());
        if (ctx.getMsgToCount() > 0)
            sb.append(" TimeOut:"+ctx.getMsgToCount());
        if (ctx.getMsgPauseCount() > 0)
            sb.append(" Pause:"+ctx.getMsgPauseCount());

        // Always adds the state with its elapsed time; the heartbeat and fork text and the logName
        // info come after it.
        sb.append(" "+ctx.connState.toStringElapsed());
        String s = toStringHBS(ctx);
        if (!StringUtil.isEmpty(s)) {
        	sb.append(" "+s);
        }
        // logName is added as "Info:<value>" only when it is non-empty.
        s = ctx.logName.get();
        if (!StringUtil.isEmpty(s)) {
        	sb.append(" ");
        	sb.append("Info");
        	sb.append(":");
        	sb.append(s);
        }
        return sb.toString();
    }

	/**
	 * Returns an empty string for null. When heartbeats were sent it writes
	 * "HeartBeat(sent,missed)", e.g. "HeartBeat(10,2)", plus the last send time if one was
	 * recorded. Fork and exec counts follow only when non-zero, each with a leading space, so with
	 * no heartbeats the result can start with a space.
	 */
	public static String toStringHBS(ConnectionContext ctx) {
        StringBuilder sb = new StringBuilder();
        if (ctx == null) {
            return sb.toString();
        }
       	long hbsCount = ctx.getHeartBeatsSentCount();
       	if (hbsCount > 0) {
           	long hbrTime = ctx.hbSentTs.get();
           	long hbmCount = ctx.getHeartBeatsMissedCount();
           	@SuppressWarnings("deprecation")
			SimpleDateFormat dt = new SimpleDateFormat(Constants.dateformatstr);
           	sb.append("HeartBeat");
           	sb.append("(");
           	sb.append(hbsCount);
           	sb.append(",");
           	sb.append(hbmCount);
           	sb.append(")");
           	// hbSentTs stays 0 until heartBeatSent runs, and 0 means no time is printed.
           	if (hbrTime > 0) {
           		sb.append(" ");
           		Date d = new Date(hbrTime);
               	sb.append(dt.format(d));
           	}
       	}
       	long forks = ctx.getForkCount();
       	long execs = ctx.getExecCount();
       	if (forks > 0) {
       		sb.append(" ");
       		sb.append("ForkCount");
       		sb.append(":");
       		sb.append(forks);
       	}
       	if (execs > 0) {
       		sb.append(" ");
       		sb.append("ExecCount");
       		sb.append(":");
       		sb.append(execs);
       	}
        return sb.toString();
	}

	protected final int         procType;
    /**
     * All counters are AtomicLong, so several threads can bump and read them without locking.
     */
    protected final AtomicLong  _errCount        = new AtomicLong(0);
    protected final AtomicLong  _msgRcvCountPaused= new AtomicLong(0);
    protected final AtomicLong  _msgSndCount      = new AtomicLong(0);
    protected final AtomicLong  _msgSndMemCount   = new AtomicLong(0);
    protected final AtomicLong  _msgRcvCount      = new AtomicLong(0);
    protected final AtomicLong  _msgToCount       = new AtomicLong(0);
    protected final AtomicLong  _msgSafCount      = new AtomicLong(0);
    protected final AtomicLong  _recvToCount      = new AtomicLong(0);
    protected final AtomicLong  _pngCount         = new AtomicLong(0);
    protected final AtomicLong  _metaCount        = new AtomicLong(0);
    protected final String      _name;
    protected final AtomicState connState;
    protected final ApplicationContext appCtx;
    /**
     * _srvCtx and _msg are set together by setServerContext; close uses each one only if it is
     * non-null.
     */
    private ConnectionServerContext _srvCtx;
    protected AtomicLong       _connectionNumber  = new AtomicLong(0);
    public OseMessageService  _msg                = null;
    protected final AtomicLong  _hbCountMiss      = new AtomicLong(0);
    protected final AtomicLong  _hbCount          = new AtomicLong(0);
    public final AtomicLong 	forkCount = new AtomicLong(0);
    public final AtomicLong 	execCount = new AtomicLong(0);
    private final AtomicLong 	hbSentTs  = new AtomicLong(0);
    private final AtomicLong 	hbRespTs  = new AtomicLong(0);
    /**
     * Starts at -1, so heartBeatIsResponsive is false until the first response sets it to 0. A
     * later miss stores the current time, which is non-zero, until the next response resets it.
     */
    private final AtomicLong 	hbMissedTs= new AtomicLong(-1);
    public final AtomicReference<String> tag 	= new AtomicReference<String>("");
    public final AtomicReference<String> logName= new AtomicReference<String>("");

    /**
     * The send time recorded here is what toStringHBS prints as the last heartbeat.
     */
    public void heartBeatSent()     { _hbCount.incrementAndGet(); hbSentTs.set(System.currentTimeMillis());}
    public void heartBeatRespRecv() { hbMissedTs.set(0);hbRespTs.set(System.currentTimeMillis()); }
    public void heartBeatMissed()   { _hbCountMiss.incrementAndGet(); hbMissedTs.set(System.currentTimeMillis()); }
    public boolean heartBeatIsResponsive() { return(hbMissedTs.get() == 0);}

    public long getExecCount() { return(execCount.get());}
    public long getForkCount() { return(forkCount.get());}
    public long getHeartBeatsMissedCount() { return(_hbCountMiss.get()); }
    public long getHeartBeatsSentCount()   { return(_hbCount.get()); }

    /**
     * Starting the state here makes construction time the start of the TPS window used by getTPS
     * and getTPSSent.
     */
    protected ConnectionContext(String name,ApplicationContext app,int p)
    {
        super(app.getErrorContext());
        _name = name;
        connState = new AtomicState(name);
        connState.start();
        appCtx = app;
        procType = p;
    }

    /**
     * The close is logged first so the trace line still shows the open-connection summary. The
     * state is then driven through stop and stopComplete before the connection is removed from its
     * server and the message service is closed.
     */
    public void close()
    {
        traceConnectionClose(log);
        connState.stop();
        connState.stopComplete();
        if (null != _srvCtx)
            _srvCtx.deleteConnection(this);
         if (null != _msg)
            _msg.close();
    }

    /**
     * Gives one letter for the transport: "x" with no service, "S" for a socket, "J" for a memory
     * queue, and "Q" for anything else. The socket test runs first, so a service that is both
     * socket and memory queue gets "S".
     */
    public static String getInterfaceTypeTag(OseMessageService msg){
        if (msg == null)
            return("x");
        else if (msg.isSocket())
            return("S");
        else if (msg.isMemQ())
            return("J");//memQ
        return("Q");
    }

    public String getInterfaceTypeTag()
    {
        return(getInterfaceTypeTag(_msg));
    }

    public long getConnNum()
    {
        return(_connectionNumber.get());
    }

    public long getErrCount()
    {
        return(_errCount.get());
    }

    public long getMsgSafCount()
    {
        return(_msgSafCount.get());
    }

    public long getMsgSentCount()
    {
        return(_msgSndCount.get());
    }

    public long getMsgSentMemCount()
    {
        return(_msgSndMemCount.get());
    }

    public long getMsgPauseCount()
    {
        return(_msgRcvCountPaused.get());
    }

    public long getMsgCount()
    {
        return(_msgRcvCount.get());
    }

    public long getPngCount()
    {
        return(_pngCount.get());
    }

    public long getMsgToCount()
    {
        return(_msgToCount.get());
    }

    public long getRecvToCount()
    {
        return(_recvToCount.get());
    }

    public long getMetaCount()
    {
        return(_metaCount.get());
    }

    public ApplicationContext getApplicationContext()
    {
        return(appCtx);
    }

    public long incErrCount()
    {
        return(_errCount.incrementAndGet());
    }

    public long incMsgSentCount()
    {
        return(_msgSndCount.incrementAndGet());
    }

    public long incMsgSentMemCount()
    {
        return(_msgSndMemCount.incrementAndGet());
    }

    public long incMsgCount()
    {
        return(_msgRcvCount.incrementAndGet());
    }

    public long incMsgPausedCount()
    {
        return(_msgRcvCountPaused.incrementAndGet());
    }

    public long incMetaCount()
    {
        return(_metaCount.incrementAndGet());
    }

    public long incPngCount()
    {
        return(_pngCount.incrementAndGet());
    }

    public long incMsgToCount()
    {
        return(_msgToCount.incrementAndGet());
    }

    public long incMsgSafCount()
    {
        return(_msgSafCount.incrementAndGet());
    }

    public long incRecvToCount()
    {
        return(_recvToCount.incrementAndGet());
    }

    public boolean isDead()
    {
        return(connState.isDead());
    }

    public boolean isRunning()
    {
        return(connState.isRunning());
    }

    public boolean isPaused()
    {
        return(connState.isPaused());
    }

    public boolean isStopping()
    {
        return(connState.isStopping());
    }

    public boolean isStopped()
    {
        return(connState.isStopped());
    }

    public boolean pause()
    {
        return(connState.pause());
    }

    public String getName()
    {
        return(_name);
    }

    /**
     * The name and connection number joined by "C", e.g. name "Input" with connection 7 gives
     * "InputC7".
     */
    public String getIdentifier()
    {
        return getName()+"C"+Long.toString(getConnNum());
    }

    public int getProcType()
    {
        return(procType);
    }

    public AtomicState getState()
    {
        return(connState);
    }

    /**
     * A stop time of 0 means the connection is still running, so the window ends now. The TPS is
     * built from the start, that end and the received count.
     */
    public synchronized TPS getTPS()
    {
        long finish = connState.getStop();
        if (finish == 0)
            finish = System.currentTimeMillis();
        return(new TPS(connState.getStart(),finish,getMsgCount()));
    }

    /**
     * The same window as getTPS, but built with the sent count.
     */
    public synchronized TPS getTPSSent()
    {
        long finish = connState.getStop();
        if (finish == 0)
            finish = System.currentTimeMillis();
        return(new TPS(connState.getStart(),finish,getMsgSentCount()));
    }

    public boolean resume()
    {
        return(connState.resume());
    }

    public boolean startComplete()
    {
        return(connState.startComplete());
    }

    public boolean stop()
    {
        return(connState.stop());
    }

    /**
     * A null logger counts as enabled, so callers passing null always log.
     */
    public static boolean getDebugMsgOpenClose(Logger l)
    {
        if (l == null)
            return(true);
        if (l.isDebugEnabled())
            return(true);
        return(false);
    }

    /**
     * The global SystemContext flag turns tracing on for all loggers. Otherwise a null logger or a
     * trace-enabled logger gives true.
     */
    public static boolean getTraceMsgOpenClose(Logger l)
    {
        if (SystemContext.getTraceMsgOpenClose())
            return true;
        if (l == null)
            return(true);
        if (l.isTraceEnabled())
            return(true);
        return(false);
    }

    public static void traceMsgOpenClose(Logger l,String msg)
    {
        if (getTraceMsgOpenClose(l))
            LogHelper.logMessage(l, msg);
    }

    public static void traceMsgOpenClose(Logger l,String msg,Exception e)
    {
        if (getTraceMsgOpenClose(l))
            LogHelper.logMessage(l,msg,e);
    }

    /**
     * The logged text includes this object's toString, which adds the state time history.
     */
    public void traceCreatingAsClient(Logger l,String msg)
    {
        if (getTraceInit(l))
            LogHelper.logMessage(l,"creating cli "+msg+toString());
    }

    public void traceCreatedAsClient(Logger l,String msg)
    {
        if (getTraceInit(l))
            LogHelper.logMessage(l,"   creat cli "+msg+toString());
    }

    public void traceCreatingAsServer(Logger l,String msg)
    {
        if (getTraceInit(l))
            LogHelper.logMessage(l,"creating srv "+msg+toString());
    }

    public void traceCreatedAsServer(Logger l,String msg)
    {
        if (getTraceInit(l))
            LogHelper.logMessage(l,"   creat srv "+msg+toString());
    }

    public void traceConnectionAlreadyClosed(Logger l)
    {
        if (getTraceMsgOpenClose(l))
            LogHelper.logMessage(l,"alrdy closed "+toString());
    }

    public void traceConnectionClose(Logger l)
    {
        if (getTraceMsgOpenClose(l))
            LogHelper.logMessage(l,"     closing "+toString());
    }

    /**
     * This calls isDebugEnabled directly, so unlike the other helpers it needs a non-null logger.
     */
    public void traceConnectInfo(Logger l,String msg)
    {
        if(l.isDebugEnabled())
            LogHelper.logMessage(l,msg+toString());
    }

    /**
     * Passes the exception to the log, so the peer-close cause is kept; the SocketException
     * overload below does the same.
     */
    public void traceConnectionClosedByPeer(Logger l,EOFException e)
    {
        if (getDebugMsgOpenClose(l))
            LogHelper.logMessage(l," peer closed ",e);
    }

    public void traceConnectionClosedByPeer(Logger l,SocketException e)
    {
        if (getDebugMsgOpenClose(l))
            LogHelper.logMessage(l," peer closed ",e);
    }

    public void traceConnectInit(Logger l,String msg)
    {
        if (getTraceInit(l))
            LogHelper.logMessage(l,msg+toString());
    }

    public void traceListenerAcceptConnection(Logger l,long num)
    {
        if (getDebugMsgOpenClose(l))
            LogHelper.logMessage(l,"   connected #"+num);
    }

    public void traceSockListenerAcceptConnection(Logger l,String msg)
    {
        if (getDebugMsgOpenClose(l))
            LogHelper.logMessage(l,"    accepted "+msg);
    }

    public void traceSockListenerAlreadyClosed(Logger l)
    {
        if (getDebugMsgOpenClose(l))
            LogHelper.logMessage(l,"alrdy closed "+toString());
    }

    public void traceSockListenerClose(Logger l)
    {
        if (getDebugMsgOpenClose(l))
            LogHelper.logMessage(l,"     closing "+toString());
    }

    public void traceSockListening(Logger l)
    {
        if (getDebugMsgOpenClose(l))
            LogHelper.logMessage(l,"   listening "+toString());
    }

    public void traceUsingParams(Logger l,ConnectionParams cp)
    {
        if (getDebugMsgOpenClose(l))
            LogHelper.logMessage(l,"using params " + cp.toString());
    }

    /**
     * Adds the state time history to the static summary. ConnectedClientThread.toString uses the
     * static form instead and gets no history.
     */
    public String toString()
    {
        return(toString(this)+" "+getState().toStringStateTimeHistory());
    }

    public ConnectionServerContext getServerContext()
    {
        return(_srvCtx);
    }

    /**
     * Both links must be set here for close to deregister the connection and close its message
     * service.
     */
    public void setServerContext(ConnectionServerContext csc,OseMessageService msg)
    {
        _srvCtx = csc;
        _msg = msg;
    }
}
