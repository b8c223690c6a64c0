/*
 * Static trace gates and logging helpers for initialization, scoring I/O, parameters and recovery.
 * Each check that takes a Logger returns true when the matching SystemContext flag is set, when no
 * logger is given, or when that logger is at trace level. Some of the log helpers consult these
 * checks before passing messages to LogHelper.
 */
package com.ralnoro.finserv.creditfraud.ose;

import com.ralnoro.finserv.creditfraud.ose.process.ProcessorContext;

import java.util.Random;
import java.util.concurrent.CancellationException;

import org.apache.log4j.Logger;

public abstract class
InitTracer
extends OseBaseClass
{
	protected static final Random rand = new Random();

  public static boolean getTraceInit(){	return SystemContext.getTraceInit();}
  /**
   * Reads the SAS trace flag from SystemContext.
   */
  public static boolean getTraceScoreIO(){	return SystemContext.getTraceSAS();}

  /**
   * The system flag is tested first, so the logger is not queried when that flag is set; a null
   * logger also yields true.
   */
  public static boolean getTraceInit(Logger l){
    if(getTraceInit() == true) return true;
    if(l == null) return true;
    if(l.isTraceEnabled()) return true;
    return false;}

  public static boolean getTraceParam(Logger l){
    if(SystemContext.getTraceParam() == true) return true;
    if(l == null) return true;
    if(l.isTraceEnabled()) return true;
    return false;}

  public static boolean getTraceScoreIO(Logger l){
		if(getTraceScoreIO()==true) return true;
    if(l == null) return true;
    if(l.isTraceEnabled()) return true;
    return false;}

  public static boolean getTraceRecovery(Logger l){
    if(SystemContext.getTraceRecovery() == true) return true;
    if(l == null) return true;
    if(l.isTraceEnabled()) return true;
    return false;}

  /**
   * Logs every time, unlike initAdding, which needs the init trace flag.
   */
  public static void initError(Logger l,String msg){
    LogHelper.logMessage(l,msg);}

  /**
   * Only the system-wide init flag matters here; the logger's own level is not consulted.
   */
  public static void initAdding(Logger l,String msg){
    if(getTraceInit())
      LogHelper.logMessage(l,msg);}

	public static void initAddingDebug(Logger l,String msg){
		LogHelper.logDebugMessage(l,msg);}

  public static boolean isSyncTask(int t){
    return ProcessorContext.isSyncTask(t);}

  public static String getTaskName(int t){
    return ProcessorContext.getTaskName(t);}

  /**
   * Adds a compressed JVM memory summary to the message; through getTraceRecovery(l) this also
   * fires whenever l is null or at trace level.
   */
  public static void traceInit(Logger l,String msg){
    if( getTraceInit() || getTraceRecovery(l) )
    {
      LogHelper.logMessage(l,msg + jvm.getJVMMemoryInfoCompressed());
    }
  }

	public static void traceInterruptedException(Logger l)
	{
        if (getTraceLifeCycle(l))
        {
            LogHelper.logMessage(l, "interrupted");
        }
    }

	public static void traceInterruptedException(Logger l, InterruptedException e)
	{
        if (getTraceLifeCycle(l))
        {
            LogHelper.logMessage(l, "interrupted", e);
        }
    }

	/**
	 * Logs a CancellationException as "cancelled" rather than "interrupted", with the exception
	 * attached.
	 */
	public static void traceInterruptedException(Logger l, CancellationException e)
	{
        if (getTraceLifeCycle(l))
        {
            LogHelper.logMessage(l, "cancelled", e);
        }
    }
}
