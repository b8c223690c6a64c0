/*
 * Base for a runnable that serves one connection: init attaches the connection context,
 * parameters, a shared work pool and two shared timing maxima, and the other methods read that
 * context to build ids, log tags and counts. Until init runs _ctx is null, so getProcName,
 * getConIdStr, getMsgIdStr, getMsgCount and incMessageServiceErrCount would throw
 * NullPointerException. Only getProcId, shutdown and toString cope with a null context.
 */
package com.ralnoro.finserv.creditfraud.ose.messaging;

import com.ralnoro.finserv.creditfraud.ose.BaseRunnable;
import com.ralnoro.finserv.creditfraud.ose.OseErrorContextInterface;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.NDC;

public abstract class ConnectedClientThread extends BaseRunnable {

    protected ConnectionContext         _ctx      = null;
    protected ConnectionParams          _params   = null;
    protected ExecutorService           _workPool = null;
    /**
     * Initial zero counters that init replaces with the AtomicLongs it is passed, so that threads
     * given the same objects share one maximum.
     */
    protected AtomicLong                _workMaxMs = new AtomicLong(0);
    protected AtomicLong                _workMaxApiMs = new AtomicLong(0);

    public ConnectedClientThread(String name)
    {
        super(name);
    }

    public OseErrorContextInterface getErrorContext()
    {
        return _ctx;
    }

    public int getProcId()
    {
        if (_ctx != null)
        {
            return(_ctx.getProcType());
        }
        return(0);
    }

    public String getProcName()
    {
        return(getTaskName(_ctx.getProcType()));
    }

    public String getMsgIdStr()
    {
        return(getConIdStr()+" msg="+getMsgCount());
    }

    /**
     * Builds the connection id from the interface tag, the process name and the connection number,
     * e.g. "S <procName> con=3"; getMsgIdStr adds " msg=42" when 42 messages have been received.
     */
    public String getConIdStr()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(_ctx.getInterfaceTypeTag());
        sb.append(" ");
        sb.append(getProcName()+" con="+_ctx.getConnNum());
        return sb.toString();
    }

    /**
     * Clearing the log4j NDC first means it holds only this id and not tags pushed earlier on the
     * same thread.
     */
    public void pushCDC()
    {
        NDC.clear();
        NDC.push(getConIdStr());
    }

    public void pushMDC()
    {
        NDC.clear();
        NDC.push(getMsgIdStr());
    }

    public synchronized void shutdown()
    {
        if (null != _ctx)
            _ctx.close();
    }

    public ConnectionContext getConnectionContext()
    {
        return _ctx;
    }

    public long getMsgCount()
    {
        return _ctx.getMsgCount();
    }

    public ConnectionParams getParams()
    {
        return _params;
    }

    public void incMessageServiceErrCount()
    {
        _ctx.incErrCount();
    }

    /**
     * The parameter order is workMaxApiMs then workMaxMs, the reverse of the order in which the
     * fields are assigned, so callers must match the signature.
     */
    public synchronized void init(ConnectionContext c,ConnectionParams p,ExecutorService work,AtomicLong workMaxApiMs, AtomicLong workMaxMs)
    {
        _ctx = c; _params = p; _workPool = work; _workMaxMs = workMaxMs; _workMaxApiMs = workMaxApiMs;
    }

    public String toString()
    {
        return(ConnectionContext.toString(_ctx)+" maxMs="+_workMaxMs);
    }
}
