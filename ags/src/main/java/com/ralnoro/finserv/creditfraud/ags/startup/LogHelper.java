package com.ralnoro.finserv.creditfraud.ags.startup;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class LogHelper 
{
    private static ThreadLocal<String> cmxTranIdThreadLocal = new ThreadLocal<String>();
    
    public static void setCmxTranId(String tranId)
    {
        cmxTranIdThreadLocal.set(tranId);
    }

    public static String getCmxTranId()
    {
        return cmxTranIdThreadLocal.get();
    }

    public static void clearCmxTranId()
    {
        cmxTranIdThreadLocal.remove();
    }
    
    /**
     * Write an info level message to the log with a stack trace
     * 
     * @param logger logger to log to
     * @param msg message
     * @param t throwable to log
     */
    public static void info(Logger logger, String msg, Throwable t)
    {
        log(logger, Level.INFO, msg, t);
    }
    
    /**
     * Write an info level message to the log
     * 
     * @param logger logger to log to
     * @param msg message
     */
    public static void info(Logger logger, String msg)
    {
        log(logger, Level.INFO, msg, null);
    }
    
    /**
     * Write an error level message to the log with a stack trace
     * 
     * @param logger logger to log to
     * @param msg message
     * @param t throwable to log
     */
    public static void error(Logger logger, String msg, Throwable t)
    {
        log(logger, Level.ERROR, msg, t);
    }
    
    /**
     * Write an error level message to the log
     * 
     * @param logger logger to log to
     * @param msg message
     */
    public static void error(Logger logger, String msg)
    {
        log(logger, Level.ERROR, msg, null);
    }
    
    /**
     * Write an debug level message to the log with a stack trace
     * 
     * @param logger logger to log to
     * @param msg message
     * @param t throwable to log
     */
    public static void debug(Logger logger, String msg, Throwable t)
    {
        log(logger, Level.DEBUG, msg, t);
    }
    
    /**
     * Write an debug level message to the log
     * 
     * @param logger logger to log to
     * @param msg message
     */
    public static void debug(Logger logger, String msg)
    {
        log(logger, Level.DEBUG, msg, null);
    }
    
    /**
     * Write an warn level message to the log  with a stack trace
     * 
     * @param logger logger to log to
     * @param msg message
     * @param t throwable to log
     */
    public static void warn(Logger logger, String msg, Throwable t)
    {
        log(logger, Level.WARN, msg, t);
    }
    
    /**
     * Write an warn level message to the log
     * 
     * @param logger logger to log to
     * @param msg message
     */
    public static void warn(Logger logger, String msg)
    {
        log(logger, Level.WARN, msg, null);
    }

    
    public static void log(Logger log, Priority priority, String msg, Throwable t)
    {
        if (!log.isEnabledFor(priority)) return;
        //prefix the message with the cmx tran id bound to this thread, if any
        String tranId = getCmxTranId();
        
        StringBuilder logMsg = new StringBuilder();
        if (tranId != null)
        {
            logMsg.append("CMX_TRAN_ID:");
            logMsg.append(tranId);
            logMsg.append("--");
        }
        logMsg.append(msg);
        
        
        //the level check was already done above, before building the message
        if (t == null)
            log.log(priority, logMsg);
        else
            log.log(priority, logMsg, t);
    }

}
