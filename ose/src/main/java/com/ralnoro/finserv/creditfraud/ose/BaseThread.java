package com.ralnoro.finserv.creditfraud.ose;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * all objects that implement a thread should extend this 
 * <ul>
 *   <li> util function allows counting the threads
 *   <li> allows standard treatment of logging, particularly when stopping the thread
 * </ul>
 */
public class BaseThread extends Thread {
  protected static boolean getTraceLifeCycle() {    return SystemContext.getTraceLifeCycle();  }
  protected static boolean getTraceInit() {    return SystemContext.getTraceInit();  }

  private static final AtomicInteger alive = new AtomicInteger();
  protected static final Logger plog = Logger.getLogger(BaseThread.class);
  
  
  /**
   * util function allows counting all live objects of this thread type 
   * @return real time count of threads alive
   */
  public static int getThreadsAlive() { return alive.get(); }
  
  public class BaseThreadExceptionHandler implements UncaughtExceptionHandler {
    public void uncaughtException(Thread t, Throwable e) {
      final long l = SystemContext.UnCaughtExceptionCount.incrementAndGet();
      plog.fatal("BaseThread runtime exception, count=" + l + " ", e);
    }
  }
  
  public BaseThread() {    
    super();
    setUncaughtExceptionHandler(new BaseThreadExceptionHandler());
  }
  public BaseThread(final String name) {
    super(name);
    setUncaughtExceptionHandler(new BaseThreadExceptionHandler());
  }
  public BaseThread(Runnable runnable, String name2) {
    super(runnable, name2);
    setUncaughtExceptionHandler(new BaseThreadExceptionHandler());
  }
  public BaseThread(ThreadGroup g, Runnable runnable, String name2) {
    super(runnable, name2);
    setUncaughtExceptionHandler(new BaseThreadExceptionHandler());
  }
  
  /** called when start-up is complete, log the fact to report when debugging
   * @return true if ok */
  public boolean running(String msg) {
    if (getTraceLifeCycle()) {
      plog.info("+ + thread running + +  " + msg + " " + toString());
    }
    return true;
  }
  /**
   * called when thread is terminating, override to send alert */
  public void doneRunning() {
    if (getTraceLifeCycle()) {
      plog.info("- - thread done running " + toString());  
    }
  }
  /** allow use in debug
   * @return true */
  public boolean running() {
    if (getTraceLifeCycle()) {
      plog.info("+ + thread running + +  " + toString());
    }
    return true;
  }

  /**
   * overridden to add logging when interrupting a BaseThreads
   */
  public void interrupt() {
    if (getTraceLifeCycle()) {
      plog.info("! ! thread interupted ! " + getName() + " alive=" + getThreadsAlive());
    }
    super.interrupt();     
  }
  
  /**
   * overridden to count a base thread object as being alive 
   */
  public void run() {
    if (getTraceLifeCycle()) {
      plog.info("+ +  thread created + + " + getName() + " alive=" + getThreadsAlive());
    }  
    try {
      alive.incrementAndGet();
      super.run();
    } finally {
      alive.decrementAndGet();
      if (getTraceLifeCycle()) {
        plog.info("- - thread exit - - - - " + getName() + " alive=" + getThreadsAlive());
      } 
    }
  }
  
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(getName());
    if (getTraceInit()) sb.append(OseBaseClass.jvm.getJVMMemoryInfoCompressed());
    return sb.toString();
  }
}
