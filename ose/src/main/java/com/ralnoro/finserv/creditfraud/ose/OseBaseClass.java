/*
 * Static helpers for lifecycle tracing and JVM diagnostics, with name/value formatting shared by
 * subclasses. One JvmInfo instance, built on the root logger, produces every JVM report. The
 * start/finish hooks for object creation and static initialization all go through
 * printJVMDebugInfo, which prints only when SystemContext reports lifecycle tracing. abortInit
 * switches tracing on before it reports, so the abort details print even if tracing was off. The
 * toStringNameVal family delegates to StringHelper, and the overloads that take an sn flag pass
 * its inverse.
 */
package com.ralnoro.finserv.creditfraud.ose;

import java.util.Date;

import org.apache.log4j.Logger;

public abstract class OseBaseClass implements StringConstants
{
   static final String NOTE_DEBUGINFO = "Debugging Info ";
   static final String NOTE_STATINIT = "STATIC INITIALIZER ";
   static final String NOTE_CREAT = "CREATING ";
   static final String DEBUGSTARTING = "STARTING ";
   static final String DEBUGFINISHED = "FINISHED ";
   static final String ABORTING = "***ABORTING*** ";
   /**
    * Static fields are initialized in textual order, so rlog already holds the root logger when
    * the JvmInfo below is constructed with it.
    */
   static final Logger rlog = Logger.getRootLogger();
   public final static JvmInfo jvm = new JvmInfo(rlog);

   /**
    * The abort note always goes to stderr; the JVM report follows because tracing is enabled
    * first, and nothing here turns it off again.
    */
   public static void abortInit(String note)
   {
      System.err.println(ABORTING + note);
      startTracingThreadLife();
      printJVMDebugInfo(note);
   }

   public static void finishCreating(String note)
   {
      printJVMDebugInfo(DEBUGFINISHED + NOTE_CREAT + note);
   }

   public static void finishStaticInit(String note)
   {
      printJVMDebugInfo(DEBUGFINISHED + NOTE_STATINIT + note);
   }

   public static String getJVMInfo()
   {
      return (jvm.getJVMInfo());
   }

   public static String getJVMThreadDetails()
   {
      return (jvm.getJVMThreadDetails());
   }

   public static String getJVMThreadInfo()
   {
      return (jvm.getJVMThreadInfo());
   }

   public static boolean getTraceLifeCycle()
   {
      return (SystemContext.getTraceLifeCycle());
   }

   /**
    * A null logger counts as tracing enabled, as do the global flag and a logger with TRACE
    * enabled.
    */
   public static boolean getTraceLifeCycle(final Logger logger)
   {
      if (getTraceLifeCycle()) return (true);
      if (logger == null) return (true);
      if (logger.isTraceEnabled()) return (true);
      return (false);
   }

   /**
    * The fixed "OK, done " result is the same text LogHelper.okDone(null) builds.
    */
   public static String logJVMInfo()
   {
      jvm.logJVMInfo();
      jvm.logJVMMemoryInfo();
      return ("OK, done ");
   }

   public static String logJVMThreadDetails()
   {
      jvm.logJVMThreadDetails();
      return ("OK, done ");
   }

   public static String logJVMThreadInfo()
   {
      jvm.logJVMThreadInfo();
      return ("OK, done ");
   }

   /**
    * The banner text repeats LogHelper's header and footer prefixes literally; only the opening
    * line carries the current date.
    */
   public static void printJVMDebugInfo(String note)
   {
      if (getTraceLifeCycle())
      {
         System.out.println("  ~~  ~~  ~~  starting report: " + NOTE_DEBUGINFO + note + " "
               + new Date().toString());
         jvm.printJVMMemoryInfo();
         jvm.printJVMThreadDetails();
         System.out.println("  ~~  ~~  ~~    end of report: " + NOTE_DEBUGINFO + note);
      }
   }

   public static String printJVMInfo()
   {
      jvm.printJVMInfo();
      jvm.printJVMMemoryInfo();
      return ("OK, done ");
   }

   public static String printJVMThreadDetails()
   {
      jvm.printJVMThreadDetails();
      return ("OK, done ");
   }

   public static String printJVMThreadInfo()
   {
      jvm.printJVMThreadInfo();
      return ("OK, done ");
   }

   public static void startCreating(String note)
   {
      printJVMDebugInfo(DEBUGSTARTING + NOTE_CREAT + note);
   }

   public static void startStaticInit(String note)
   {
      printJVMDebugInfo(DEBUGSTARTING + NOTE_STATINIT + note);
   }

   /**
    * Turns on the SystemContext TraceLifecycle setting; stoptTracingThreadLife turns it back off.
    */
   public static void startTracingThreadLife()
   {
      SystemContext.TraceLifecycle.set(true);
   }

   public static void stoptTracingThreadLife()
   {
      SystemContext.TraceLifecycle.set(false);
   }

   static public String toStringNameVal(String name,boolean val)
   {return(StringHelper.toStringNameVal(name, val, false));}
   static public String toStringNameVal(String name,byte[] val)
   {return(StringHelper.toStringNameVal(name, val));}
   static public String toStringNameVal(String name,long val)
   {return(StringHelper.toStringNameVal(name, val, false));}
   /**
    * The flag is inverted on the way through: sn=true passes false, which matches the two-argument
    * long overload above.
    */
   static public String toStringNameVal(String name,long val,boolean sn)
   {return(StringHelper.toStringNameVal(name, val, sn ? false : true));}
   static public String toStringNameVal(String name,String val)
   {return(StringHelper.toStringNameVal(name, val, false));}
   static public String toStringNameVal(String name,String val,boolean sn)
   {return(StringHelper.toStringNameVal(name, val, sn ? false : true));}
   static public String toStringNameValOptional(final String name,final String val)
   {return(StringHelper.toStringNameValOptional(name, val, false));}
   static public String toStringNameValOptional(final String name,final String val,final boolean sn)
   {return(StringHelper.toStringNameValOptional(name, val, sn ? false : true));}
   static public String toStringWrapped(final String msg)
   {return(StringHelper.toStringWrapped(msg));}
   static public String toStringValFromTo(String name, Object val1, Object val2)
   {return(StringHelper.toStringValFromTo(name, val1, val2));}

}
