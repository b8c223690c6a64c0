package com.ralnoro.finserv.creditfraud.ose;

import org.apache.log4j.Logger;

/**
 * base for runnables that log their start and stop 
 */
public abstract class BaseRunnable extends InitTracer implements Runnable, Thread.UncaughtExceptionHandler {

  protected static final Logger plog = Logger.getLogger(BaseRunnable.class);
  
  
  private final String        name;
  
  
  public BaseRunnable(String n) {
    super();
    name = n;
  }

  public abstract OseErrorContextInterface getErrorContext();

  /**
   * called when thread is terminating, override to send alert */
  public void doneRunning() {
    if (getTraceLifeCycle(plog)) {
      plog.info("- - thread done running " + toString());  
    }
  }
  public void doneRunning(final String msg) {
    if (getTraceLifeCycle(plog)) {
      plog.info("- - thread done running " + msg + " " + toString());  
    }
  }
  public String getName() { return name; }
  
  /**
   * handle the exception, get the word out 
   * @param e
   */
  public void handleFatalException(final Throwable e) {
    plog.fatal(BaseRunnable.class.getSimpleName(), e);
  }
  
  public void uncaughtException(Thread t, Throwable e) {
    handleFatalException(e);
  }
  
  /** called when start-up is complete
   * @return true if ok */
  public boolean running() {
    if (getTraceLifeCycle(plog)) {
      plog.info("+ + thread running + +  " + toString());
    }
    return true;
  }
  public boolean running(final String msg) {
    if (getTraceLifeCycle(plog)) {
      plog.info("+ + thread running + +  " + msg + " " + toString());
    }
    return true;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(getName());
    if (SystemContext.getTraceInit()) sb.append(jvm.getJVMMemoryInfoCompressed());
    return sb.toString();
  }
}
