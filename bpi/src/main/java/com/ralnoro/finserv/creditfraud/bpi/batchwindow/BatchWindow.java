/*
 * Represents a time interval in epoch milliseconds, built from two longs or from "start - end"
 * text, and rejects any interval whose start is after its end. Windows test whether they contain
 * an instant or another window, and whether they are separated by a gap, and they merge with an
 * overlapping or touching window. compareTo orders a window lying wholly before another first, and
 * otherwise orders by start and then end. equals relies on compareTo, and BatchWindowList uses
 * this ordering and the merging to keep its windows consolidated.
 */
package com.ralnoro.finserv.creditfraud.bpi.batchwindow;

import com.ralnoro.finserv.creditfraud.bpi.batchwindow.service.InvalidTimeIntervalException;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

public class BatchWindow implements Comparable<BatchWindow>
{
  private static final Logger log = Logger.getLogger(BatchWindow.class);

  private static final DateFormat FULL_DATE_FORMAT = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);
  private static final DateFormat DATE_FORMAT = new SimpleDateFormat("EEE ddMMMyyyy");
  private static final DateFormat TIME_FORMAT = DateFormat.getTimeInstance(DateFormat.MEDIUM);

  /**
   * The pattern has no millisecond field and parses in the JVM's default time zone, so parsed
   * values fall on whole seconds.
   */
  private static final DateFormat INPUT_DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

  /**
   * Both bounds are inclusive, as contains shows, so equal start and end form a one-millisecond
   * window.
   */
  private long startTime;
  private long endTime;

  public BatchWindow(long startTime, long endTime) throws InvalidTimeIntervalException
  {
    if (startTime > endTime)
    {
      String template = "Start time ''{0}'' exceeds end time ''{1}''";
      String szStart = FULL_DATE_FORMAT.format(new Date(startTime));
      String szEnd = FULL_DATE_FORMAT.format(new Date(endTime));
      String message = MessageFormat.format(template, szStart, szEnd);

      if (log.isDebugEnabled())
      {
        log.debug(message);
      }

      throw new InvalidTimeIntervalException(message);
    }

    this.startTime = startTime;
    this.endTime = endTime;
  }

  /**
   * Expects string in form like "2008/07/21 09:30:00 - 2008/07/21 11:59:59"
   */
  public BatchWindow(String input) throws InvalidTimeIntervalException
  {
    // Splitting on a hyphen with any surrounding whitespace leaves two tokens for well-formed
    // input, since the dates use slashes; any extra hyphen changes the count and is rejected.
    String[] tokens = input.split("\\s*-\\s*");

    if (tokens.length != 2)
    {
      String template = "Expected YYYY/MM/DD HH:MM:SS - YYYY/MM/DD HH:MM:SS, found ''{0}''";
      String message = MessageFormat.format(template, input);

      if (log.isDebugEnabled())
      {
        log.debug(message);
      }

      throw new InvalidTimeIntervalException(message);
    }

    String szStart = tokens[0];

    try
    {
      startTime = INPUT_DATE_FORMAT.parse(szStart).getTime();
    }
    catch (ParseException e)
    {
      String template = "Expected start time in YYYY/MM/DD format, found ''{0}''";
      String message = MessageFormat.format(template, szStart);

      if (log.isDebugEnabled())
      {
        log.debug(message);
      }

      throw new InvalidTimeIntervalException(message);
    }

    String szEnd = tokens[1];

    try
    {
      endTime = INPUT_DATE_FORMAT.parse(szEnd).getTime();

      // Force end time to the last millisecond of its second
      Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis(endTime);
      // An end of 11:59:59 then covers up to 11:59:59.999, so a window starting at 12:00:00.000 is
      // exactly one millisecond later and counts as adjacent.
      cal.set(Calendar.MILLISECOND, 999);
      endTime = cal.getTimeInMillis();
    }
    catch (ParseException e)
    {
      String template = "Expected end time in YYYY/MM/DD format, found ''{0}''";
      String message = MessageFormat.format(template, szEnd);

      if (log.isDebugEnabled())
      {
        log.debug(message);
      }

      throw new InvalidTimeIntervalException(message);
    }

    // This check runs after the end is rounded up, so identical start and end strings pass and
    // span one full second.
    if (startTime > endTime)
    {
      String template = "Start time ''{0}'' exceeds end time ''{1}''";
      String message = MessageFormat.format(template, szStart, szEnd);

      if (log.isDebugEnabled())
      {
        log.debug(message);
      }

      throw new InvalidTimeIntervalException(message);
    }
  }

  public boolean contains(long time)
  {
    return startTime <= time && time <= endTime;
  }

  public boolean contains(BatchWindow other)
  {
    return other.startTime >= startTime && other.endTime <= endTime;
  }

  public boolean disjoint(BatchWindow other)
  {
    // Windows count as touching when the gap is at most one millisecond. If this ends at 999,
    // another starting at 1000 gives 1 and is not disjoint, while a start of 1001 gives 2 and is.
    // Both orders are checked.
    long millis = other.startTime - this.endTime;
    if (millis > 1)
    {
      return true;
    }
    millis = this.startTime - other.endTime;
    if (millis > 1)
    {
      return true;
    }

    return false;
  }

  /**
   * Merges two windows if they are not disjoint. Window intervals are not disjoint if they overlap or stretch from the end time of
   * one to the start of the other.
   */
  public BatchWindow mergedWith(BatchWindow that) throws InvalidTimeIntervalException
  {
    if (this.contains(that))
    {
      return this;
    }

    if (that.contains(this))
    {
      return that;
    }

    // The swap makes the earlier window the receiver. The swapped comparison is negative, so the
    // recursion goes only one level.
    if (this.compareTo(that) > 0)
    {
      return that.mergedWith(this);
    }

    if (this.disjoint(that))
    {
      String template = "Batch windows are disjoint: ''{0}'' and ''{1}''";
      String message = MessageFormat.format(template, this, that);

      throw new InvalidTimeIntervalException(message);
    }

    // By now this starts strictly before that and ends strictly before that ends, so the merge
    // spans this start to that end; for example, [0,999] with [1000,1999] gives [0,1999].
    BatchWindow merged = new BatchWindow(startTime, that.endTime);

    if (log.isTraceEnabled())
    {
      String template = "Merged window is ''{0}''";
      String message = MessageFormat.format(template, merged);

      log.trace(message);
    }

    return merged;
  }

  public long getStartTime()
  {
    return startTime;
  }

  public long getEndTime()
  {
    return endTime;
  }

  @Override
  public String toString()
  {
    // Only the start date is printed, so for a window ending on a later day only the end time of
    // day shows.
    StringBuffer sb = new StringBuffer();
    Date date = new Date(startTime);
    sb.append(DATE_FORMAT.format(date));
    sb.append(" from ");
    sb.append(TIME_FORMAT.format(new Date(startTime)));
    sb.append(" to ");
    sb.append(TIME_FORMAT.format(new Date(endTime)));
    String output = sb.toString();
    return output;
  }

  /**
   * Returns -1 or 1 when one window ends before the other starts, otherwise compares start and
   * then end, and returns 0 only when both bounds match. A null argument ranks below this.
   */
  public int compareTo(BatchWindow that)
  {
    if (that == null)
    {
      return 1;
    }

    if (this.endTime < that.startTime)
    {
      return -1;
    }

    if (this.startTime > that.endTime)
    {
      return 1;
    }

    if (this.startTime < that.startTime)
    {
      return -1;
    }

    if (this.startTime < that.startTime)
    {
      return -1;
    }

    if (this.startTime > that.startTime)
    {
      return 1;
    }

    if (this.endTime < that.endTime)
    {
      return -1;
    }

    if (this.endTime > that.endTime)
    {
      return 1;
    }

    return 0;
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    // Each 64-bit bound is folded to an int by XOR of its halves and combined with multiplier 31.
    result = prime * result + (int) (endTime ^ (endTime >>> 32));
    result = prime * result + (int) (startTime ^ (startTime >>> 32));
    return result;
  }

  @Override
  public boolean equals(Object that)
  {
    return compareTo((BatchWindow) that) == 0;
  }
}
