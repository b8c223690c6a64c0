/*
 * Keeps a time-windowed history on top of a BoundedHistory queue. add stamps each value with an
 * expiry of now plus countWindow, flushes expired entries from the head, then appends. When the
 * bounded queue refuses an element, the overflow counter grows and, if auto reset is configured, a
 * deadline is armed once; the first flush after that deadline clears all state. add, flush and
 * flushAll are synchronized on the instance. Subclasses supply the logger and the last-entry text
 * that toString appends.
 */
package com.ralnoro.finserv.creditfraud.ose;

import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

// Extends BoundedHistory via composition
// Elements expire based on expireTime
// Queue (history) is also bounded

public abstract class TimedHistory<T>
{

  // entries expire based on a time window and are flushed as they expire

  public class TimedHistoryElement<U>
  {
    final AtomicReference<U> element = new AtomicReference<U>();
    /**
     * Absolute time in milliseconds; flush removes the element once the current time reaches this
     * value.
     */
    long expireTime; // Millis when this entry will expire

    public TimedHistoryElement( long t, U o )
    {
      expireTime = t;
      element.set( o );
    }
  }

  /**
   * Most recent value and its time, kept even when the queue refused that value.
   */
  private final AtomicReference<T> last = new AtomicReference<T>();
  private final AtomicReference<Date> last_ts = new AtomicReference<Date>();

  /**
   * lim_ts records the first overflow since the last reset, and autoResetTime is the reset
   * deadline, where 0 means not armed.
   */
  private final AtomicReference<Date> lim_ts = new AtomicReference<Date>();
  private final AtomicLong autoResetTime = new AtomicLong();

  // count of overflow occurrences, does not indicate number of lost elements
  private final AtomicLong overFlowCount = new AtomicLong();

  /**
   * 0 disables auto reset.
   */
  private final long autoResetWindow;

  /**
   * Length of the expiry window in ms; 0 makes every flush clear everything.
   */
  protected final long countWindow;
  
  public static final int defaultHistLen = 10;  // default length of queue

  public final BoundedHistory<TimedHistory<T>.TimedHistoryElement<T>> hist;

  /**
   * A histLen of zero or less falls back to defaultHistLen (10).
   */
  public TimedHistory(final int histLen, final long window, final int autoReset)
  {
    countWindow = window;
    autoResetWindow = autoReset;
    int histlen = defaultHistLen;
    if( histLen > 0 )
      histlen = histLen;
    hist = new BoundedHistory<TimedHistory<T>.TimedHistoryElement<T>>( histlen );
  }

  public TimedHistory(final String name, final int histLen, final long window, final long autoReset)
  {
    countWindow = window;
    autoResetWindow = autoReset;
    int histlen = defaultHistLen;
    if( histLen > 0 )
      histlen = histLen;
    hist = new BoundedHistory<TimedHistory<T>.TimedHistoryElement<T>>( name, histlen );
  }

  /**
   * Returns the overflow count after this call. Example: with a limit of 2, a 1000 ms window and
   * three adds in the same millisecond, the third is refused and the calls return 0, 0, 1. With
   * autoReset 5000, the first refusal arms a deadline of now+5000; later refusals leave it
   * unchanged.
   */
  public synchronized long add(final T o)
  {
    Date currentDate = new Date();
    long currentTime = currentDate.getTime();
    // Flushing first frees slots held by expired entries before the bound is tested. With
    // countWindow 0 this clears the whole history, so the queue then holds only the element added
    // next.
    flush(currentTime);

    long expireTime = currentTime + countWindow;

    TimedHistoryElement<T> elem = new TimedHistoryElement<T>( expireTime, o );
    last.set(o);
    last_ts.set( currentDate );

    boolean hasroom = hist.add(elem);
    long overlim = overFlowCount.get();
    if (!hasroom)
    {
      if( autoResetWindow > 0 && autoResetTime.get() == 0 )
      {
        lim_ts.set( currentDate );
        autoResetTime.set( currentTime + autoResetWindow );
      }
      overlim = overFlowCount.incrementAndGet();

    }
    return overlim;
  }

  /**
   * Returns how many entries were removed. Because every entry gets the same window added to its
   * insertion time, expiry times rise along the queue, so the scan stops at the first unexpired
   * head. An entry whose expireTime equals curTime counts as expired.
   */
  public synchronized int flush(long curTime)
  {
    if (countWindow == 0)
    {
      if (getLog().isTraceEnabled()) getLog().trace("TH no count window, will flush all " + toString());
      return flushAll();
    }

    // The comparison is strict, so the reset fires only once curTime passes the deadline.
    if (autoResetWindow > 0 && autoResetTime.get() > 0 && curTime > autoResetTime.get())
    {
      if (getLog().isTraceEnabled()) getLog().trace("TH auto resetting, will flush all " + toString());
      return flushAll();
    }

    int c = 0;
    TimedHistory<T>.TimedHistoryElement<T> o = null;
    while (true)
    {
      o = hist.peek();
      if (o == null) // queue was empty return
        return c;
      else if (o.expireTime > curTime) // queue was not empty and items had not expired
        return c;

      // safe to poll the peeked element since this method is synchronized
      hist.poll();
      c++;
    }

  }

  /**
   * Clears the queue together with the last entry, the overflow data and the auto-reset deadline,
   * and returns the count that hist.flushAll reports.
   */
  public synchronized int flushAll()
  {
    last.set(null);
    last_ts.set(null);
    lim_ts.set(null);
    autoResetTime.set(0);
    int c = hist.flushAll();
    overFlowCount.set(0);
    if( c > 0 && getLog().isTraceEnabled() )
      getLog().trace("TH flushing all, flushed " + c + " " + this.toString());
    return c;
  }

  public int getCount()
  {
    return hist.getCount();
  }
  
  /**
   * Flushes against the supplied time first so that entries expired by then are included in the
   * tally that hist returns.
   */
  public int getAndClearFlushed( long time )
  {
    flush( time );
    return hist.getAndClearFlushed();
  }

  // will count with flushed
  public int getCountTotal()
  {
    return getCount() + hist.flushed.get();
  }
  
  public T getLastEntry()
  {
    return last.get();
  }

  public Date getLastEntryTime()
  {
    return last_ts.get();
  }

  public int getLimit()
  {
    return hist.getLimit();
  }

  public long getAutoResetWindow()
  { 
    return autoResetWindow;
  }

  public abstract Logger getLog();

  public String getName()
  {
    return hist.getName();
  }

  /**
   * With verbose reports on this never reports empty, so toString always renders the details.
   */
  public boolean isEmpty()
  {
    if( SystemContext.getUseVerboseReports() )
      return false;
    else
      return hist.isEmpty();
  }

  public void setName(String name)
  {
    hist.setName(name);
  }

  public String toCSV()
  {
    StringBuilder sb = new StringBuilder();
    sb.append(hist.toCSV());
    sb.append(",");
    sb.append(overFlowCount.get());
    return sb.toString();
  }

  public abstract String toLastEntryString();

  /**
   * Returns "" when empty; otherwise it joins the name, counts and limit, overflow details, the
   * auto-reset note, the verbose since-text and the subclass's last-entry text, separated by ", ".
   */
  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    if (isEmpty()) return sb.toString();
    sb.append(getName());
    
    String lim = toStringShort();
    if (!StringUtil.isEmpty(lim))
    {
      sb.append(", ");
      sb.append(lim);
    }

    long oflow = overFlowCount.get();
    if (oflow > 0)
    {
      sb.append(", overflow count=");
      sb.append(oflow);
      Date ovt = lim_ts.get();
      if (ovt != null)
      {
        sb.append(", first overflow at ");
        sb.append(lim_ts.get().toString());
      }
    }

    if (autoResetTime.get() > 0)
    {
      sb.append(", will auto reset after ");
      sb.append(autoResetWindow);
      sb.append("ms");
    }
    
    if( SystemContext.getUseVerboseReports() )
    {
      String snc = hist.toStringSince( );
      if (!StringUtil.isEmpty(snc))
      {
        sb.append(", ");
        sb.append(snc);
      }
    }

    String lst = toLastEntryString();
    if (!StringUtil.isEmpty(lst))
    {
      sb.append(", ");
      sb.append(lst);
    }
    return sb.toString();
  }

  public String toStringShort()
  {
    StringBuilder sb = new StringBuilder();
    sb.append( hist.toStringCount() );
    if (countWindow > 0)
    {
      sb.append(", ");
      sb.append(toStringLimit());
    }
    return sb.toString();
  }

  /**
   * Empty unless both the window and the limit are positive. Example: a limit of 10 and a 60000 ms
   * window give "lim=10/60000ms".
   */
  public String toStringLimit()
  {
    if (countWindow > 0 && getLimit() > 0)
    {
      StringBuilder sb = new StringBuilder();
      sb.append("lim=");
      sb.append(getLimit());
      sb.append("/");
      sb.append(countWindow);
      sb.append("ms");
      return sb.toString();
    } else
      return "";
  }

}
