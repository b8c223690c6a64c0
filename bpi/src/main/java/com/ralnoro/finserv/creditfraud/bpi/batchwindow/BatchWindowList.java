/*
 * Holds the batch windows for one date and keeps them sorted and non-overlapping, because every
 * add runs consolidate, which merges windows that nest, overlap or touch. inverse computes the
 * gaps between the windows across the date's midnight-to-midnight span. remove inverts the list,
 * adds the removed window to the gaps and inverts again, so what is left is the old windows minus
 * that interval.
 */
package com.ralnoro.finserv.creditfraud.bpi.batchwindow;

import com.ralnoro.finserv.creditfraud.bpi.DateUtil;
import com.ralnoro.finserv.creditfraud.bpi.batchwindow.service.InvalidTimeIntervalException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class BatchWindowList
{
  private static final Logger log = Logger.getLogger(BatchWindowList.class);

  /**
   * 86,400,000 ms, which still fits in int arithmetic.
   */
  private static final long ONE_DAY = 1000 * 60 * 60 * 24;

  private final List<BatchWindow> list = new ArrayList<BatchWindow>();
  private final Date date;

  public BatchWindowList(Date date)
  {
    this.date = date;
  }

  public synchronized void add(BatchWindow window)
  {
    if (log.isTraceEnabled())
    {
      log.trace("Adding " + window + " to list");
    }

    list.add(window);
    consolidate();
  }

  public synchronized void remove(BatchWindow window)
  {
    if (log.isTraceEnabled())
    {
      log.trace("Removing " + window + " from list");
    }

    // Take windows 09:00–12:00 with 10:00–11:00 removed. The gaps plus the removed window merge to
    // cover all but 09:00 to just before 10:00 and just after 11:00 to 12:00, and inverting again
    // yields those two pieces.
    BatchWindowList other = inverse();
    other.add(window);
    other = other.inverse();
    list.clear();
    list.addAll(other.getList());
  }

  public synchronized void consolidate()
  {
    if (log.isTraceEnabled())
    {
      log.trace("Consolidating window list");
    }

    // Sorting first lets each window be compared only with those after it.
    Collections.sort(list);

    if (log.isTraceEnabled())
    {
      traceWindowList("Before consolidation");
    }

    // After any removal or merge the method calls itself on the changed list and returns, so each
    // scan restarts sorted; call depth grows with the number of changes.
    for (int i = 0; i < list.size() - 1; i++)
    {
      BatchWindow windowA = list.get(i);

      if (log.isTraceEnabled())
      {
        log.trace("window a = " + windowA);
      }

      for (int j = i + 1; j < list.size(); j++)
      {
        BatchWindow windowB = list.get(j);

        if (log.isTraceEnabled())
        {
          log.trace("window b = " + windowB);
        }

        // BatchWindow A completely contains BatchWindow B -
        // remove B and consolidate
        if (windowA.contains(windowB))
        {
          if (log.isTraceEnabled())
          {
            log.trace("window a contains window b");
          }

          list.remove(windowB);
          consolidate();

          return;
        }

        // BatchWindow A endtime is later than or equal to BatchWindow B
        // start time (i.e., A does not end before or immediately at B) -
        // remove both, create merged window and consolidate
        long millis = windowA.getEndTime() - windowB.getStartTime();

        // A difference of -1 means window A ends the millisecond before
        // window B starts, so the two are adjacent and are merged too
        if (millis < -1)
        {
          continue;
        }

        if (log.isTraceEnabled())
        {
          log.trace("Window a end time is greater than or equal to window b end time");
        }

        // Both originals are removed before merging, and if mergedWith throws, neither is restored
        // and only a warning is logged.
        list.remove(windowA);
        list.remove(windowB);

        try
        {
          BatchWindow mergedWindow = windowA.mergedWith(windowB);

          if (log.isTraceEnabled())
          {
            log.trace("Adding merged window " + mergedWindow);
          }

          list.add(mergedWindow);
        }
        catch (InvalidTimeIntervalException e)
        {
          log.warn(e.getMessage());
        }

        consolidate();

        return;
      }
    }

    if (log.isTraceEnabled())
    {
      traceWindowList("After consolidation");
    }
  }

  private void traceWindowList(String label)
  {
    log.trace(label);

    String template = "Batch window list has {0} entries:";
    String message = MessageFormat.format(template, list.size());

    log.trace(message);

    int n = 0;

    for (BatchWindow batchWindow : list)
    {
      log.trace(n + ": " + batchWindow.toString());
      n++;
    }
  }

  public Date getDate()
  {
    return date;
  }

  public List<BatchWindow> getList()
  {
    // Returns the internal list itself, not a copy.
    return list;
  }

  public int size()
  {
    return list.size();
  }

  /**
   * Expects the sorted order that consolidate leaves. A cursor starts at midnight, each window
   * adds the span before its start and moves the cursor past its end, and then the tail up to the
   * day's last millisecond is added. A gap is added only when its end is strictly after its start.
   * For example, with midnight M and one window [M+1000, M+1999], the result is [M, M+999] and
   * [M+2000, M+86,399,999].
   */
  public BatchWindowList inverse()
  {
    BatchWindowList inverse = new BatchWindowList(date);

    try
    {
      long stime = DateUtil.getDateAtMidnight(date).getTime();

      for (BatchWindow batchWindow : list)
      {
        long etime = batchWindow.getStartTime() - 1;

        if (etime - stime > 0)
        {
          inverse.add(new BatchWindow(stime, etime));
        }

        stime = batchWindow.getEndTime() + 1;
      }

      long etime = DateUtil.getDateAtMidnight(date).getTime() + ONE_DAY - 1;

      if (etime - stime > 0)
      {
        inverse.add(new BatchWindow(stime, etime));
      }
    }
    catch (InvalidTimeIntervalException e)
    {
      log.warn("Internal error occurred calculating inverse batch window list", e);
    }

    return inverse;
  }
}
