/*
 * Accumulates activity statistics into one object: a list of processor entries, a map of server
 * stats and a list of error messages. addAll merges another instance into this one. It appends the
 * other instance's processors and errors, then folds its server stats in key by key. Stats the
 * caller names are summed as integers, and the rest are either kept or marked as conflicting. The
 * getters return the live collections, so callers that modify them change this object's state.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ActivityMetrics
  {
  private List processors = new ArrayList();
  private Map serverStats = new HashMap();
  private List errorMsgs = new ArrayList();

  static private final Log log = LogFactory.getLog("com.ralnoro.finserv.creditfraud.rules.domain.ActivityMetrics");

  // processor stats
  public static final String PROCESS_NAME="PROCESS_NAME";
  public static final String PROCESS_PROC_COUNT="PROCESS_PROC_COUNT";
  public static final String PROCESS_READ_COUNT="PROCESS_READ_COUNT";
  public static final String PROCESS_SAF_COUNT="PROCESS_SAF_COUNT";
  public static final String PROCESS_UNSAF_COUNT="PROCESS_UNSAF_COUNT";

  public static final String NONE="none";

  public String toString()
    {
  	return "serverStats=" + serverStats + ", " +
          "processors=" + processors + ", " +
          "errorMsgs=" + errorMsgs;
  	}

  public void addAll(ActivityMetrics metrics)
    {
	// An empty list of names means no stat is summed, so differing values are marked rather than
	// added.
	addAll( metrics, "");
    }

  public void addAll(ActivityMetrics metrics, String serverStatsToSum)
    {
	// The check is for debug but the call logs at info level, so this line appears only when debug
	// is enabled for this logger.
	if (log.isDebugEnabled())
	  {
	  log.info("serverStatsToSum=" + serverStatsToSum);
	  }

    processors.addAll(metrics.getProcessors());

    errorMsgs.addAll(metrics.getErrorMsgs());

    Set statsToSum;
    if ( !StringUtil.isEmptyIgnoreSpace(serverStatsToSum) )
      {
      // Trims the names and splits them on any run of whitespace; for example, " a  b\tc " becomes
      // the set {a, b, c}.
      statsToSum = new HashSet (Arrays.asList(serverStatsToSum.trim().replaceAll("\\s+"," ").split(" ")));
      }
    else
      {
      statsToSum = new HashSet();
      }

    /* combine server Stats:
     */
    Map newStats = metrics.getServerStats();
    // Rules applied to each incoming stat, in this order. If the stat is absent here or mapped to
    // null, it takes the incoming value. If the incoming value is null or the existing value is a
    // Date, the current value is kept. A stat named for summing is added as an integer. Otherwise
    // equal values are kept and differing ones become "***".
    for (Object obj: newStats.keySet())
      {
      String statName = (String)obj;

	  Object newStatValue = newStats.get(statName);
	  Object oldStatValue = serverStats.get(statName);

	  if (log.isDebugEnabled())
	    {
	    log.info(statName + ": " +
              "oldStatValue=" + oldStatValue + " oldStatClass=" + (oldStatValue==null ? "null" : oldStatValue.getClass().getName()) + " " +
              "newStatValue=" + newStatValue + " newStatClass=" + (newStatValue==null ? "null" : newStatValue.getClass().getName()));
	    }

	  Object statValue = null;
      if ( oldStatValue==null )
        {
        statValue = newStatValue;
        }
      else
      if ( newStatValue==null )
        {
        // keep the existing value
        continue;
        }
      else
      if ( oldStatValue instanceof Date )
        {
        // keep the existing value
        continue;
        }
      else
      if ( statsToSum.contains(statName) )
        {
        try
          {
          // Both values are trimmed and parsed, and the sum is stored back as a string; for
          // example, " 12" and "30" give "42". The int addition wraps on overflow.
          Integer sum =
          Integer.parseInt(newStatValue.toString().trim()) +
          Integer.parseInt(oldStatValue.toString().trim());
          statValue = Integer.toString(sum);
          }
        catch (NumberFormatException nfx)
          {
          if (log.isDebugEnabled())
            {
            log.warn("Bad serverStat number: " +
              "statName=" + statName + " " +
              "newStatValue=" + newStatValue + " " +
              "oldStatValue=" + oldStatValue + " " +
              "serverStatsToSum=" + serverStatsToSum + " " +
              "metrics=" + metrics + " " +
              "this=" + this);
            }
          // If either value is not an integer, the old and new values are kept, joined by a plus
          // sign; for example, "12" and "n/a" become "12+n/a". That string also fails to parse on
          // the next merge, so it keeps growing, for example to "12+n/a+5".
          statValue = oldStatValue.toString().trim() + "+" + newStatValue.toString().trim();
          }
        }
      else
      if ( !newStatValue.equals(oldStatValue) )
        {
        // Differing values of a stat that is not summed become "***". On later merges that do not
        // sum it, the stat stays "***", because a differing value gives "***" again and an equal
        // one keeps it.
        statValue="***";
        }
      else
        {
        statValue = oldStatValue;
        }

	  if (log.isDebugEnabled())
	    {
	    log.info(statName + "=" + statValue);
	    }

	  serverStats.put(statName, statValue);
      }
    }

  public Map getServerStats()
    {
    // Returns the live map, so changes made by the caller are seen by later merges.
    return serverStats;
    }

  public void setServerStats(Map serverStats)
    {
    this.serverStats = serverStats;
    }

  public List getErrorMsgs()
    {
    return errorMsgs;
    }

  public List getErrorMsgsTrimmed()
    {
    // Builds a new list that drops blank or whitespace-only messages and trims the rest; errorMsgs
    // itself is left unchanged.
    List trimmedMsgs = new ArrayList();
    String msg;
    for (Iterator it = errorMsgs.iterator(); it.hasNext();)
      {
      msg = (String)it.next();
      if ( !StringUtil.isEmptyIgnoreSpace(msg) )
        {
        trimmedMsgs.add(msg.trim());
        }
      }
    return trimmedMsgs;
    }
  /**
   * @param errorMsg The error message to add.
   */
  public void addErrorMsg(String errorMsg)
    {
    this.errorMsgs.add(errorMsg);
    }

  /**
   * @param errorMsgs The error messages to add.
   */
  public void addErrorMsgs(List errorMsgs)
    {
    this.errorMsgs.addAll(errorMsgs);
    }

  public List getProcessors()
    {
    return processors;
    }

  public void setProcessors(List processors)
    {
    this.processors = processors;
    }

  }
