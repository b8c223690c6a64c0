/*
 * Connection settings that BaseParams-style loading fills from Properties: use reads optional
 * timeouts and trace flags, keeping the defaults when a value is blank or absent. A substring
 * match on the type string maps it to a numeric task id, and isCommand and isScore test that id.
 * _isClient marks whether the connection acts as client or server.
 */
package com.ralnoro.finserv.creditfraud.ose.messaging;

import com.ralnoro.finserv.creditfraud.ose.BaseParams;
import com.ralnoro.finserv.creditfraud.ose.StringUtil;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ConnectionParams extends BaseParams
{
    public static final String PReceiveTimeOutMs    = "connectReceiveTimeOutMs";
    /**
     * Defaults to 1000 ms unless connectReceiveTimeOutMs is set; recoveryPeriodMs works the same
     * way with a default of 30000.
     */
    public int receiveTimeOutMs = 1000;
    public static final String PrecoveryPeriodMs    = "connectRecoveryPeriodMs";
    public int recoveryPeriodMs = 30000;

    public String type     = "";
    public int    connectMax = 0;

    public static final String  PdoTraceRequest = "connectTraceRequest";
    public static final String  PdoTraceResponse= "connectTraceResponse";
    public final AtomicBoolean traceResponse  = new AtomicBoolean(false);
    public final AtomicBoolean traceResponseBytes = new AtomicBoolean(false);
    public final AtomicBoolean traceRequest   = new AtomicBoolean(false);
    public final AtomicBoolean traceRequestBytes  = new AtomicBoolean(false);

    public final AtomicBoolean _isClient  = new AtomicBoolean(false);

    public ConnectionParams(String t)
    {
         type = t;
    }

    /**
     * Copies type, connectMax, both timeouts and the client flag. The four trace flags are not
     * copied and start false in the copy.
     */
    public ConnectionParams(ConnectionParams p)
    {
        super(p);
        type        = p.type;
        connectMax  = p.connectMax;
        receiveTimeOutMs = p.receiveTimeOutMs;
        recoveryPeriodMs = p.recoveryPeriodMs;
        _isClient.set(p._isClient.get());
    }

    /**
     * Empty type or no matching word gives 0. "Input" is tested before "Command", so a type
     * containing both maps to 200000000, and isCommand is false for it.
     */
    public int getTaskId()
    {
        int taskid = 0;
        if (StringUtil.isEmpty(type))
            return(taskid);
        // more specific names are checked before the plain "Input"
        if (type.contains("InputSaf"))
            taskid = 300000000;
        else if (type.contains("InputBatch"))
            taskid = 400000000;
        else if (type.contains("Input"))
            taskid = 200000000;
        else if (type.contains("Command"))
            taskid = 500000000;
        else if (type.contains("Score"))
            taskid = 60000002;
        return(taskid);
    }

    public String toStringMinimal()
    {
        return(toStringFiltered("connect"));
    }

    public abstract String toStringSpecific();

    public void setClient()
    {
        _isClient.set(true);
    }

    public void setServer()
    {
        _isClient.set(false);
    }

    public boolean isClient()
    {
        return(_isClient.get());
    }

    public boolean isCommand()
    {
        return(getTaskId() == 500000000);
    }

    public boolean isScore()
    {
        return(getTaskId() == 60000002);
    }

    /**
     * Integer.parseInt throws NumberFormatException for a non-numeric value. The effective value,
     * default or parsed, is put back either way so it shows in the params' output.
     */
    public void use(Properties props) {
        super.use(props);
        String s = null;
        // Optional and defaults
        s = checkProperty(props, ConnectionParams.PReceiveTimeOutMs);
        if (s != null && !StringUtil.isEmptyIgnoreSpace(s))
            receiveTimeOutMs = Integer.parseInt(s.trim());
        put(ConnectionParams.PReceiveTimeOutMs,Integer.valueOf(receiveTimeOutMs));
        s = checkProperty(props, ConnectionParams.PrecoveryPeriodMs);
        if (s != null && !StringUtil.isEmptyIgnoreSpace(s))
            recoveryPeriodMs = Integer.parseInt(s.trim());
        put(ConnectionParams.PrecoveryPeriodMs,Integer.valueOf(recoveryPeriodMs));
        parseBoolean(props,ConnectionParams.PdoTraceRequest,traceRequest);
        parseBoolean(props,ConnectionParams.PdoTraceResponse,traceResponse);
        putHidden(ConnectionParams.PdoTraceRequest,traceRequest);
        putHidden(ConnectionParams.PdoTraceResponse,traceResponse);
    }

    public String getPropType()
    {
        return(type);
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(super.toString());
        // Prints the AtomicBoolean's value, "true" or "false".
        sb.append(" isClient="+_isClient);
        return(sb.toString());
    }
}
