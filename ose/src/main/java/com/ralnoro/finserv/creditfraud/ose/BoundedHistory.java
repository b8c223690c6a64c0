package com.ralnoro.finserv.creditfraud.ose;

import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

public class BoundedHistory<T> {

  private static final Logger log = Logger.getLogger(BoundedHistory.class);

  private final AtomicBoolean isEmpty = new AtomicBoolean(true);
  public final ConcurrentLinkedQueue<T> hist = new ConcurrentLinkedQueue<T>();
  private final AtomicReference<Date> init_ts = new AtomicReference<Date>();
  public final AtomicInteger flushed = new AtomicInteger(0);  
  private final int max;
  private String name;
  
  public BoundedHistory(final int m) {
    max = m;
    init_ts.set(new Date());
    name = "default";
  }
  
  /**
   * log operations on bounded-size histories
   * @param n name for debugging
   * @param m max number of elements
   */
  public BoundedHistory(final String n, final int m) { 
    this(m);
    this.name = n;
  }
  /**
   * add an object to the history, and flush an entry if needed to remain bounded
   * @param o to add
   * @return false if we had to flush
   */
  public synchronized boolean add(final T o) {
    isEmpty.set(false);
    hist.add(o);
    boolean full = isFull();
    if (full) {
      if (log.isTraceEnabled()) log.trace("BH full, flushing one " + toString());
      poll(); // get from head
      return false;
    }
    return true;
  }
  
  /**
   * removes all entries
   * @return count of items flushed 
   */
  public synchronized int flushAll() {
    int c = 0;
    for (T o = poll(); o != null; o = poll()) c++;
    init_ts.set(new Date());
    isEmpty.set(true);
    if (c > 0 && log.isTraceEnabled()) log.info("BH flushall() flushed " + c +  toString() );
    return c;
  }
  
  public int getCount() {
    return hist.size();
  }
  
  public int getAndClearFlushed() {
    return flushed.getAndSet(0);
  }
  
  /**
   * @return max size allowed
   */
  public int getLimit() { return max; }
  public String getName() {
    return name;
  }
  public boolean isEmpty() { 
    return isEmpty.get();
  }
  private boolean isFull() {
    return (hist.size() > max);
  }
  /**
   * return the head of the list, does not remove it
   * @return head of list (or null)
   */
  public T peek() {
    return hist.peek();
  }
  
  /**
   *  remove and return head of list, acts on every call
   * @return head of list (or null)
   */
  synchronized T poll() {
    T o = hist.poll();
    if (o != null) {
      flushed.incrementAndGet();
      if (log.isTraceEnabled()) 
        log.trace("BH flushed one " + toString());
    }
    return o;
  }
  public void setName(final String n) {
    this.name = n;
  }
  public Object[] toArray() {
    return hist.toArray();
  }
  
  public String toString() {
    return toString(true);
  }
  public String toString(final boolean sn) {
    final StringBuilder sb = new StringBuilder();
    sb.append(getName());
    sb.append(",");
    if (sn) sb.append(" size=");
    sb.append(max);
    sb.append(",");
    sb.append(toStringCount(sn));
    if (sn) {
      sb.append(",");
      sb.append(toStringSince());
    }
    return sb.toString();
  }
  public String toCSV() {
    return toString(false);
  }
  
  public String toStringCount() {
    return toStringCount(true);
  }
  public String toStringCount(final boolean sn) {
    final StringBuilder sb = new StringBuilder();
    if (sn) sb.append("cur=");
    sb.append(hist.size());
    int f = flushed.get();
    if (f > 0) {
      sb.append(",");
      if (sn) sb.append(" flushed=");
      sb.append(f);
    }
    return sb.toString();
  }
  public String toStringSince() {
    final StringBuilder sb = new StringBuilder();
    Date cts = init_ts.get();
    if (cts != null) {
      sb.append("since ");
      sb.append(cts.toString());
    }
    return sb.toString();
  }
}
