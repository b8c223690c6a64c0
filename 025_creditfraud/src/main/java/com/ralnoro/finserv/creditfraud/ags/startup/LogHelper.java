/*
 * Tags log messages with a per-thread transaction id and masks sensitive values before they are
 * logged. A caller stores an id on the current thread with setCmxTranId. Every level method then
 * routes through log, which prefixes that id to each message emitted on the same thread. hideValue
 * is a separate utility that keeps only the last four characters of a value readable.
 */
package com.ralnoro.finserv.creditfraud.ags.startup;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * Helper class for logging. Centralized logging to maintain consistent formats
 */

public class LogHelper {
   /**
    * Holds one id per thread; it is null until set, and messages from that thread carry no prefix
    * while it is null.
    */
   private static ThreadLocal<String> cmxTranIdThreadLocal = new ThreadLocal<String>();


   public static void setCmxTranId(String tranId) {
      cmxTranIdThreadLocal.set(tranId);
   }

   public static String getCmxTranId() {
      return cmxTranIdThreadLocal.get();
   }

   /**
    * Removes the id, because a ThreadLocal value otherwise stays on the thread and would tag later
    * work if the thread is reused.
    */
   public static void clearCmxTranId() {
      cmxTranIdThreadLocal.remove();
   }

   public static void info(Logger logger, String msg, Throwable t) {
      log(logger, Level.INFO, msg, t);
   }

   public static void info(Logger logger, String msg) {
      log(logger, Level.INFO, msg, null);
   }

   public static void error(Logger logger, String msg, Throwable t) {
      log(logger, Level.ERROR, msg, t);
   }

   public static void error(Logger logger, String msg) {
      log(logger, Level.ERROR, msg, null);
   }


   public static void debug(Logger logger, String msg, Throwable t) {
      log(logger, Level.DEBUG, msg, t);
   }

   public static void debug(Logger logger, String msg) {
      log(logger, Level.DEBUG, msg, null);
   }

   public static void warn(Logger logger, String msg, Throwable t) {
      log(logger, Level.WARN, msg, t);
   }

   public static void warn(Logger logger, String msg) {
      log(logger, Level.WARN, msg, null);
   }

   /**
    * Takes a Priority, so any log4j Level can be passed. For example, with id "T1" and msg "done"
    * the output is "CMX_TRAN_ID:T1--done".
    */
   public static void log(Logger log, Priority priority, String msg, Throwable t) {
      if (!log.isEnabledFor(priority)) {
         return;  // skip building the message when the level is disabled
      }
      String tranId = getCmxTranId();
      StringBuilder logMsg = new StringBuilder();
      if (tranId != null) {
         logMsg.append("CMX_TRAN_ID:");
         logMsg.append(tranId);
         logMsg.append("--");
      }
      logMsg.append(msg);
      // Uses the overload without a throwable when none is given, so no empty stack trace is
      // attached.
      if (t == null) {
         log.log(priority, logMsg);
      } else {
         log.log(priority, logMsg, t);
      }
   }

   /**
    * Returns the trimmed value with all but the last 4 characters replaced by X's
    */
   public static String hideValue(String value) {
      if (value == null) {
         return value;
      }
      value = value.trim();
      // Values of four or fewer characters after trimming are returned unmasked.
      if (value.length() <= 4) {
         return value;
      }
      StringBuffer hiddenValue = new StringBuffer();

      int index;
      // For "1234567890" (length 10), this loop writes six X's, giving "XXXXXX7890".
      for (index = 0; index < value.length() - 4; index++) {
         hiddenValue.append("X");
      }
      // Continues from the index where the masking loop stopped, copying only the last four
      // characters.
      for (; index < value.length(); index++) {
         hiddenValue.append(value.charAt(index));
      }
      return hiddenValue.toString();
   }
}
