/*
 * Runs one operator connection as a line-based text console. Each line read from the socket is
 * split into a command word and up to five positional arguments, checked against the static
 * command table, and then dispatched to the OseSystem singleton or to log4j. The reply goes back
 * on the same socket. Every reply ends with two line separators (a blank line, written by
 * endCommand), and a "<server> ready->" prompt comes before each read, so a client can read until
 * the blank line and then wait for the prompt. The table cmdMap and the toggle names in
 * ProcessorContext.cmdToggle are shared by all instances and also drive the help text. run keeps
 * the reader and writer for the whole connection and always ends through its finally block.
 */
package com.ralnoro.finserv.creditfraud.ose.startup;

import com.ralnoro.finserv.creditfraud.ose.ConsoleInterface;
import com.ralnoro.finserv.creditfraud.ose.LogHelper;
import com.ralnoro.finserv.creditfraud.ose.StringUtil;
import com.ralnoro.finserv.creditfraud.ose.SystemContext;
import com.ralnoro.finserv.creditfraud.ose.cmd.CommandArgs;
import com.ralnoro.finserv.creditfraud.ose.dao.MehAccessHelper;
import com.ralnoro.finserv.creditfraud.ose.messaging.ConnectedClientThread;
import com.ralnoro.finserv.creditfraud.ose.messaging.SocketMessageService;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionMetadata;
import com.ralnoro.finserv.creditfraud.ose.process.ProcessorContext;
import com.ralnoro.finserv.creditfraud.ose.process.ProcessorMeasBucketed;
import com.ralnoro.finserv.creditfraud.ose.process.ProcessorMeasContext;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.Priority;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.spi.LoggerRepository;

/**
 * The socket, the counters (message, ping, error) and the peer-close tracing all come from the
 * inherited _ctx. Its _msg must be a SocketMessageService for getSocketMessageService to work.
 */
public class CommandProcessor extends ConnectedClientThread
     implements CommandConstants 
{ 
   private final static Logger log = Logger.getLogger(CommandProcessor.class);
   
   /**
    * Shared list created once at class load. It is a mutable ArrayList, not an immutable empty
    * list, so anything added to it is seen by every user.
    */
   public static List<String> emptyList = null;
   
   /**
    * Ordered table of command names and help texts, static and shared by every connection.
    * Insertion order is the order help prints in. A name must be registered here to get past the
    * isSupportedCommand gate in run, even if run has a branch for it.
    */
   public static Vector<NameValuePair> cmdMap;
   
   static {
      // The lists are created before any addCommand call, because addCommand appends to cmdMap and
      // would fail on a null field.
      emptyList = new ArrayList<String>();
      
      cmdMap = new Vector<NameValuePair>();
      
      // An empty description still makes the command valid. It only hides the entry from help
      // unless the hid option is given.
      addCommand("enable","");
      addCommand("disable","");
      
      addCommand("getmetrics","");
      addCommand("logmetrics","");
      addCommand("resetmetrics","");
      
      addCommand("showbarnames","");
      addCommand("showconfignames","");
      addCommand("showcountnames","");
      addCommand("showgaugenames","");
      addCommand("showratenames","");
      
      addCommand("listening","");
      
      addCommand("getparams","get all properties");
      addCommand("getparam","get a property, specify the name");
      addCommand("getparamnames","get all property names");
      addCommand("setparam","");
      addCommand("logparams","log all properties");
      addCommand("log","log <arg>, log <arg> to the system log");
      addCommand("ping","send a CMD ping transaction to the CommandProcessor");
      addCommand("pingmeta","get the transaction metadata from the ScoreEngine");
      addCommand("logmeta","log all transaction metadata");
      addCommand("logorgmeta","log multi org metadata");
      addCommand("logsegmeta","log segment metadata");
      addCommand("getmeta","get all transaction metadata");
      addCommand("getorgmeta","get multi org metadata");
      addCommand("getsegmeta","get segment metadata");
      
      addCommand("logtaskcodes","log tasks (id, code, name) table");
      addCommand("logerrorcodes","log error code table");
      addCommand("logstate","log task state");
      addCommand("logerrcounts","log task error counts");
      addCommand("logtps","log TPS history");
      addCommand("logconntps","log connection TPS history");
      addCommand("logmeashist","log task timing history");
      addCommand("logmeasaccum","log accumulated task timing metrics");
      addCommand("logmeas","log task timing metrics for most recent interval");
      addCommand("logmeasfully","log all meas");
      
      addCommand("gettps","get TPS history");
      addCommand("getconntps","get TPS history by connection number");
      addCommand("getmeashist","get task timing history");
      addCommand("getmeasaccum","get accumulated task timing metrics");
      addCommand("getmeas","get task timing metrics for most recent interval");
      addCommand("getmeasfully","get all metrics");
      addCommand("resetmeas","reset measurements");
      addCommand("clearmeas","clear out all measurements");
      
      addCommand("logstatus","log status for OseConnector");
      addCommand("logstatusfully","log status for OseSystem");
      addCommand("logscore","log status for ScoreEngine");
      addCommand("logconn","log status of input connections");
      addCommand("logdbconn","log status of database connections");
      addCommand("logpp","log status for PostProcessing");
      addCommand("logppcontent","");
      addCommand("logthreadpools","log status of thread pools");
      addCommand("logjvm","log JVM information");
      addCommand("logthreadstate","log JVM detailed thread state");
      addCommand("logthreads","log JVM thread state");
      
      addCommand("getjvm","");
      addCommand("getthreadstate","");
      addCommand("getthreads","");
      addCommand("getrunstate","get run state for OseConnector");
      addCommand("getstate","get task states for OseConnector");
      addCommand("getstatus","get status summary for OseConnector");
      addCommand("start","start the OseConnector");
      addCommand("stop","stop the OseConnector");
      addCommand("loadparams","");
      addCommand("startscore","");
      addCommand("stopscore","");
      addCommand("restartscore","restart the ScoreEngine");
      addCommand("stagescoreinit","");
      addCommand("stagescoreshutdown","");
      addCommand("stagescorecommit","");
      addCommand("stagescoreversion","");
      // These two descriptions are built at class load from ProcessorContext.getTaskName, so
      // ProcessorContext must be usable when this class initialises.
      addCommand("quit","close this connection to the " + ProcessorContext.getTaskName(500000000));
      addCommand("exitjvm","shutdown the OseSystem, "+ProcessorContext.getTaskName(500000000)+", and "+ "OseConnector");
      addCommand("help","");
      addCommand("verifyags","");
      addCommand("verifymeh","");
      addCommand("clobbermeh","");
      addCommand("countmehrec","");
      addCommand("verifyrec","");
      addCommand("deletemehrec","");
      addCommand("getmehrec","");
      addCommand("logmehrec","");
      
      addCommand("clruec","");
      
      addCommand("getloggers","");
      
      // The five log4j commands select their level from the command word itself, through getLevel.
      addCommand("log4jinfo","");
      addCommand("log4jwarn","");
      addCommand("log4jdebug","");
      addCommand("log4jtrace","");
      addCommand("log4jerror","");
   }
   
   /**
    * One table entry: name is the command word, value its help text. There is no equals or
    * hashCode, so entries are compared only through their name field.
    */
   static class NameValuePair {
      String name;
      String value;
      
      NameValuePair(String n,String v) {
         name = n;
         value = v;
      } 
   }
   
   /**
    * Appends with no duplicate check. With a repeated name, isSupportedCommand still just returns
    * true, and help lists the name twice.
    */
   public static void addCommand(String name,String description) {
      cmdMap.add(new NameValuePair(name,description));
   }
   
   /**
    * Maps a log4j command word to a level, ignoring case. Empty or unrecognised input falls back
    * to INFO, so the result is never null. For example, "LOG4JDEBUG" gives DEBUG and "log4jfoo"
    * gives INFO.
    */
   static Level getLevel(String lname) {
      if (StringUtil.isEmpty(lname)) {
         return Level.INFO;
      }
      if (lname.equalsIgnoreCase("log4jtrace")) {
         return Level.TRACE;
      } 
      if (lname.equalsIgnoreCase("log4jdebug")) {
         return Level.DEBUG;
      } 
      if (lname.equalsIgnoreCase("log4jinfo")) {
         return Level.INFO;
      } 
      if (lname.equalsIgnoreCase("log4jwarn")) {
         return Level.WARN;
      } 
      if (lname.equalsIgnoreCase("log4jerror")) {
         return Level.ERROR;
      } 
      return Level.INFO;
   }
   
   /**
    * Builds description lines. The first gives the repository threshold, the second the root
    * logger's own and effective level, and then there is one line per appender attached directly
    * to the root logger. The type checks go from general to specific, so a RollingFileAppender
    * line gets the writer fields, then the file fields, then maxfile and maxsize, in that order.
    */
   public static List<String> getLoggerConfig() {
      List<String> lines = new ArrayList<String>();
      LoggerRepository lrepo = Logger.getRootLogger().getLoggerRepository();
      Level repothresh = lrepo.getThreshold();
      StringBuilder sb = new StringBuilder();
      sb = new StringBuilder();
      sb.append("repo thresh=");
      sb.append(repothresh.toString());
      lines.add(sb.toString());
      
      
      sb = new StringBuilder();
      Logger root = lrepo.getRootLogger();
      String rootname = root.getName();
      if (!StringUtil.isEmpty(rootname)) {
         sb.append(rootname);
      } else {
         // Label used when the root logger reports an empty name.
         sb.append("root ");
      }
      // The root's own level can be null when none is set. StringBuilder.append(Object) then
      // writes "null", whereas the effective level below is dereferenced with toString.
      Level rootthresh = root.getLevel();
      sb.append(" lev=");
      sb.append(rootthresh);
      Level rooteffthresh = root.getEffectiveLevel();
      sb.append(" eff=");
      sb.append(rooteffthresh.toString());
      lines.add(sb.toString());
      // Only the root's appenders are listed. Appenders attached to named loggers do not appear in
      // these lines.
      Enumeration appenenum = lrepo.getRootLogger().getAllAppenders();
      while (appenenum != null && appenenum.hasMoreElements()) {
         sb = new StringBuilder();
         // Precondition: every root appender must extend AppenderSkeleton. Any other kind makes
         // this cast throw ClassCastException, and the whole call fails.
         AppenderSkeleton app = (AppenderSkeleton)appenenum.nextElement();
         String name = app.getName();
         sb.append(name);
         Layout layout = app.getLayout();
         // A null threshold leaves out the " lev=" part, so the line starts directly with the
         // pattern or writer fields.
         Priority p = app.getThreshold();
         if (p != null) {
            sb.append(" lev=");
            sb.append(p.toString());
         }
         // Example result for a rolling file appender: "rolling lev=INFO pat=%d %m%n UTF-8
         // iflush=true app.log bufio=false append=true bufsiz=8192 maxfile=5 maxsize=10485760".
         // The encoding and the file name are written without a key.
         if (PatternLayout.class.isInstance(layout)) {
            String pattern = ((PatternLayout)layout).getConversionPattern();
            sb.append(" pat=");
            sb.append(pattern);
         }
         if (WriterAppender.class.isInstance(app)) {
            String encoding = ((WriterAppender)app).getEncoding();
            if (!StringUtil.isEmpty(encoding)) {
               sb.append(" ");
               sb.append(encoding);
            }
            boolean iflush = ((WriterAppender)app).getImmediateFlush();
            sb.append(" iflush=");
            sb.append(iflush);
            if (FileAppender.class.isInstance(app)) {
               String file = ((FileAppender)app).getFile();
               if (!StringUtil.isEmpty(file)) {
                  sb.append(" ");
                  sb.append(file);
               }
               boolean bufio = ((FileAppender)app).getBufferedIO();
               sb.append(" bufio=");
               sb.append(bufio);
               boolean append = ((FileAppender)app).getAppend();
               sb.append(" append=");
               sb.append(append);
               int bufsiz = ((FileAppender)app).getBufferSize();
               sb.append(" bufsiz=");
               sb.append(bufsiz);
               if (RollingFileAppender.class.isInstance(app)) {
                  int maxidx = ((RollingFileAppender)app).getMaxBackupIndex();
                  sb.append(" maxfile=");
                  sb.append(maxidx);
                  long maxsiz = ((RollingFileAppender)app).getMaximumFileSize();
                  sb.append(" maxsize=");
                  sb.append(maxsiz);
               } 
            } 
         } 
         lines.add(sb.toString());
      }
      return lines;
   }
   
   /**
    * Returns the config lines from getLoggerConfig, then one line per logger from
    * getCurrentLoggers, which in log4j leaves out the root logger. A level is added only when set
    * on that logger itself; a logger that inherits its level shows only its name.
    */
   public static List<String> getLoggers() {
      List<String> lines = new ArrayList<String>();
      lines.addAll(getLoggerConfig());
      
      LoggerRepository lrepo = Logger.getRootLogger().getLoggerRepository();
      StringBuilder sb = new StringBuilder();
      Enumeration logenum = lrepo.getCurrentLoggers();
      while (logenum != null && logenum.hasMoreElements()) {
         Logger l = (Logger)logenum.nextElement();
         if (l != null) {
            sb = new StringBuilder();
            String name = l.getName();
            if (!StringUtil.isEmpty(name)) {
               sb.append(name);
            } else {
               // Placeholder for a logger with an empty name, so every logger still gets a line.
               sb.append("?");
            }
            Level lev = l.getLevel();
            if (lev != null) {
               sb.append(" ");
               sb.append(lev.toString());
            }
            lines.add(sb.toString());
         }
      }
      return lines;
   }
   
   /**
    * Linear, case-insensitive scan of cmdMap; empty or blank input gives false. The gate ignores
    * case, but the branches in run mix equals and equalsIgnoreCase. A mixed-case word can
    * therefore pass here, miss a case-sensitive branch, and land in runCommand.
    */
   static boolean isSupportedCommand(String command) {
      if (StringUtil.isEmptyIgnoreSpace(command)) {
         return false;
      }
      boolean rval = false;
      for (NameValuePair s : cmdMap) {
         if (s.name.equalsIgnoreCase(command)) {
            return true;
         }
      }
      return rval;
   }
   
   /**
    * Whitelist check for the first argument of enable and disable. Both sides are trimmed and case
    * is ignored, so " Foo " matches a toggle named "foo".
    */
   static boolean isSupportedBooleanCommand(String command) {
      if (StringUtil.isEmptyIgnoreSpace(command)) {
         return false;
      }
      boolean rval = false;
      for (String s : ProcessorContext.cmdToggle) {
         if (s.trim().equalsIgnoreCase(command.trim())) {
            return true;
         }
      }
      return rval;
   }
   
   /**
    * Names come back in table order, with any duplicates kept.
    */
   public static List<String> getCommandNames() {
      List<String> names = new ArrayList<String>();
      for (NameValuePair s : cmdMap) {
         names.add(s.name);
      }
      return names;
   }
   
   /**
    * Returns the ProcessorContext set itself, so a caller that changes it changes the toggles seen
    * by isSupportedBooleanCommand and showHelp.
    */
   public static Set<String> getBooleanCommandNames() {
      return ProcessorContext.cmdToggle;
   }
   
   /**
    * The thread is named after the class's simple name.
    */
   public CommandProcessor() {
      super(CommandProcessor.class.getSimpleName());
   }
   
   /**
    * Precondition: _ctx._msg must be a SocketMessageService, otherwise the cast throws
    * ClassCastException at the start of run.
    */
   public SocketMessageService getSocketMessageService() {
      return (SocketMessageService)_ctx._msg;
   }

   @Override
   public void run() {
      // Paired with doneRunning in the finally block, which runs on every exit, including the
      // return after quit.
      running(); // closed in exit block
      
      BufferedReader din = null;
      BufferedWriter dos = null;

      // No charset is given, so both sides use the platform default. Because the writer is
      // buffered, nothing reaches the client until a flush, which endCommand and show perform.
      din = new BufferedReader(new InputStreamReader(getSocketMessageService().getInputStream()));
      dos = new BufferedWriter(new OutputStreamWriter(getSocketMessageService().getOutputStream()));
      String cmdline = "";
      
      // define so we can print in error handler
      String command = "";
      // Arguments default to "" rather than null, so the isEmpty checks in the branches treat a
      // missing argument as empty.
      String arg1 = "";
      String arg2 = "";
      String arg3 = "";
      String arg4 = "";
      String arg5 = "";
      CommandArgs cmdArgs = null;
      
      String[] cmdParts = null;
      
      String sslh = " unknown host";
      // An empty server name becomes "???" in the banner and in every prompt.
      String serverName = SystemContext.getServerName();
      if (StringUtil.isEmpty(serverName)) {
         serverName = "???";
      }
      
      try {
         // If the local host name cannot be resolved, the exception message is sent as its own
         // reply block before the banner, and the session carries on.
         sslh = InetAddress.getLocalHost().getCanonicalHostName();
      } catch (UnknownHostException e) {
         try {
            endCommand(dos, e.getMessage());
         } catch (IOException e1) {
            e1.printStackTrace();
         } 
      }
            
      try {
         // Failures writing the banner are only printed. A broken socket then shows up at the
         // first prompt write, inside the main try, where the catch clauses handle it.
         dos.write("OSE server " + serverName + " running on " + SystemContext.getServerAppInfo()); 
         dos.newLine();
         dos.flush();
      } catch (Exception e) {
         e.printStackTrace();
      }
   
      try { // exit on exception
         // Interruption is checked only between commands. A thread blocked in readLine stays there
         // until a line arrives or the stream ends.
         while (!Thread.currentThread().isInterrupted()) {
            // get a message
            dos.write(serverName + " ready->");
            dos.newLine();
            dos.flush();
            
            // readLine returns null at end of stream. Turning that into EOFException sends a
            // normal client close through the same catch as a peer reset, so it is traced rather
            // than counted as an error.
            cmdline = din.readLine();
            if (cmdline == null) {
               throw new EOFException();
            }
            // All per-line state is reset here so that neither a branch nor the error handler sees
            // values left over from the previous command.
            cmdParts = null;
            command = ""; // define so we can print in error handler
            arg1 = "";
            arg2 = "";
            arg3 = "";
            arg4 = "";
            arg5 = "";
            // A fresh CommandArgs per line, so the options read through setOpt below come from
            // this line only.
            cmdArgs = new CommandArgs();
            if (!StringUtil.isEmpty(cmdline)) {
               cmdline = cmdline.trim();
               // Splitting on a single space means two adjacent spaces give an empty token. The
               // length checks only keep getArg within the token count. For example, "getmehrec L1
               // 7 orgid 42" gives command getmehrec, arg1 L1, arg2 7, arg3 orgid, arg4 42 and
               // arg5 "".
               cmdParts = cmdline.split(" ");
               cmdArgs.parse(cmdParts);
               if (cmdParts.length > 0) {
                  command = cmdArgs.getArg(0);
               }
               if (cmdParts.length > 1) {
                  arg1 = cmdArgs.getArg(1);
               }
               if (cmdParts.length > 2) {
                  arg2 = cmdArgs.getArg(2);
               }
               if (cmdParts.length > 3) {
                  arg3 = cmdArgs.getArg(3);
               }
               if (cmdParts.length > 4) {
                  arg4 = cmdArgs.getArg(4);
               }
               if (cmdParts.length > 5) {
                  arg5 = cmdArgs.getArg(5);
               }
            }
            // A blank line simply re-prompts, without a reply block and without being counted by
            // incMsgCount.
            if (StringUtil.isEmpty(command)) {
               continue;
            }
            
            // An unknown word gets an error reply block and is not counted by incMsgCount, because
            // continue skips the end of the loop body.
            if (!isSupportedCommand(command)) {
               endCommand(dos, CommandHelper.unknownCommand(command));
               continue;
            } 
            
            // log, ping and getmetrics are neither logged at info nor recorded as measurement
            // events. Every other supported command is logged with a timestamp and recorded as a
            // "Command" event, but only when both the processor context and the measurement
            // context exist.
            if (!"log".equals(command) && 
               !"ping".equals(command) &&
               !"getmetrics".equals(command)) {
               log.info(CommandHelper.runningCommand(new Date(), cmdline));
               // record the command as a measurement event
               ProcessorContext pctx = OseSystem.getInstance().getProcessorContext();
               if (pctx != null) {
                  ProcessorMeasContext mctx = pctx.getMeasContext();
                  if (mctx != null) {
                     mctx.logMeasCurrentEvent(
                        ProcessorMeasBucketed.ProcessorMeasBucketTypes.c, 
                        "Command", 
                        cmdline);
                  }
               }
            }
            
            // get what is to be done based upon the command string
            if ("enable".equals(command)) {
               // enable and disable need arg1 to be a name from cmdToggle. arg2 and arg3 are
               // passed on as given, possibly as "".
               if (!checkArg1(dos,command, arg1)) {
                  continue;
               }
               if (!isSupportedBooleanCommand(arg1)) {
                  endCommand(dos, CommandHelper.unknownProperty(arg1));
                  continue;
               }
               String result = OseSystem.getInstance().enable(arg1, arg2, arg3);
               endCommand(dos,result);
            } else if ("disable".equals(command)) {
               if (!checkArg1(dos,command, arg1)) {
                  continue;
               }
               if (!isSupportedBooleanCommand(arg1)) {
                  endCommand(dos, CommandHelper.unknownProperty(arg1));
                  continue;
               }
               String result = OseSystem.getInstance().disable(arg1, arg2, arg3);
               endCommand(dos,result);
            } else if ("getparam".equals(command)) {
               if (!checkArg1(dos,command, arg1)) {
                  continue;
               }
               // Each option flag starts at its default and is passed to setOpt under its option
               // name before being read, so the call below gets whatever setOpt left in it. Every
               // other option flag in this method follows the same pattern, with its own default.
               AtomicBoolean dohid = new AtomicBoolean(false);
               AtomicBoolean dowrit = new AtomicBoolean(false);
               cmdArgs.setOpt("hid", dohid);
               cmdArgs.setOpt("writ", dowrit);
               String rtn = OseSystem.getInstance().getPropUsingFullName(dowrit.get(),dohid.get(),arg1);
               endCommand(dos,rtn);
            } else if ("setparam".equals(command)) {
               // setparam needs both a name and a value. Only the token after the name is passed,
               // so a value containing spaces is cut at its first space.
               if (!checkArg2(dos,command, arg1,arg2)) {
                  continue;
               }
               String rtn = OseSystem.getInstance().setWritableProperty(arg1, arg2);
               endCommand(dos,rtn);
            } else if ("clruec".equals(command)) {
               // Example reply: "3 exceptions cleared", using the count returned by
               // clearUncaughtExceptionCount.
               long l = SystemContext.clearUncaughtExceptionCount();
               endCommand(dos,l + " exceptions cleared");
            } else if ("getparams".equals(command)) {
               AtomicBoolean dohid = new AtomicBoolean(false);
               AtomicBoolean dowrit = new AtomicBoolean(false);
               cmdArgs.setOpt("hid", dohid);
               cmdArgs.setOpt("writ", dowrit);
               // arg1 is an optional substring filter applied by show. "getparams port" prints
               // only the entries whose text contains "port"; with no arg1 all entries are
               // printed.
               Object[] wnames = OseSystem.getInstance().getParamsAsList(dowrit.get(),dohid.get());
               show(dos,arg1,wnames);
            } else if ("getparamnames".equals(command)) {
               AtomicBoolean dohid = new AtomicBoolean(false);
               AtomicBoolean dowrit = new AtomicBoolean(false);
               cmdArgs.setOpt("hid", dohid);
               cmdArgs.setOpt("writ", dowrit);
               Object[] wnames = OseSystem.getInstance().getParamNames(dowrit.get(),dohid.get());
               show(dos,arg1,wnames);
            } else if ("logparams".equalsIgnoreCase(command)) {
               AtomicBoolean dohid = new AtomicBoolean(false);
               AtomicBoolean dowrit = new AtomicBoolean(false);
               AtomicBoolean aslist = new AtomicBoolean(false);
               cmdArgs.setOpt("hid", dohid);
               cmdArgs.setOpt("writ", dowrit);
               cmdArgs.setOpt("list", aslist);
               OseSystem.getInstance().logParams(arg1,dowrit.get(),dohid.get(),aslist.get());
               // The parameters go to the server log. The client receives only an empty terminator
               // block.
               endCommand(dos);
            } else if ("help".equals(command)) {
               AtomicBoolean dohid = new AtomicBoolean(false);
               cmdArgs.setOpt("hid", dohid);
               // arg1 is a name prefix for showHelp. The help lines are flushed one by one, and
               // endCommand then closes the block.
               showHelp(dos,arg1,dohid.get());
               endCommand(dos);
            } else if ("ping".equalsIgnoreCase(command)) {
               // return the ping reply, in CSV format
               PingCommandReply pcr = OseSystem.getInstance().getPingReply();
               // The ping counter on _ctx is updated before replying. A non-null reply is sent as
               // a CSV block followed by a second, empty block; a null reply sends only the empty
               // block.
               if (_ctx != null) {
                  _ctx.incPngCount();
               }
               if (pcr != null) {
                  endCommand(dos,pcr.toCSV());
               }
               endCommand(dos);
            } else if ("stagescorecommit".equalsIgnoreCase(command)) {
               String rtn = OseSystem.getInstance().stageOseCommit();
               endCommand(dos,rtn);
            } else if ("stagescoreshutdown".equalsIgnoreCase(command)) {
               String rtn = OseSystem.getInstance().unStageOse();
               endCommand(dos,rtn);            
            } else if ("stagescoreversion".equalsIgnoreCase(command)) {
               String rtn = OseSystem.getInstance().stageOseVersion();
               endCommand(dos,rtn); 
            } else if ("stagescoreinit".equalsIgnoreCase(command)) {
               // Counts default to 0 when an argument is absent or not digits. For example,
               // "stagescoreinit 4 x 2" gives sync 4, async 0 and batch 2.
               int sync = 0;
               int async = 0;
               int batch = 0;
               if (StringUtil.isDigit(arg1)) {
                  sync = Integer.parseInt(arg1);
               }
               if (StringUtil.isDigit(arg2)) {
                  async = Integer.parseInt(arg2);
               }
               if (StringUtil.isDigit(arg3)) {
                  batch = Integer.parseInt(arg3);
               }
               String rtn = OseSystem.getInstance().stageOse(sync,async,batch);
               endCommand(dos,rtn);
            } else if ("pingmeta".equalsIgnoreCase(command) || 
                       "getmeta".equalsIgnoreCase(command)) {
               // return the current metadata, in CSV format by default
               AtomicBoolean ascsv = new AtomicBoolean(true);
               AtomicBoolean doorgs = new AtomicBoolean(false);
               AtomicBoolean dosegs = new AtomicBoolean(false);
               cmdArgs.setOpt("csv", ascsv);
               cmdArgs.setOpt("orgs", doorgs);
               cmdArgs.setOpt("segs", dosegs);
               
               TransactionMetadata m = null;
               if ("pingmeta".equals(command)) {
                  m = OseSystem.getInstance().pingOseMetadata();
               } else {
                  m = OseSystem.getInstance().getMetadata();
               }
               if (m != null) {
                  if (!doorgs.get() && !dosegs.get()) {
                     m.write(dos, ascsv.get());
                  } else {
                     if (doorgs.get()) {
                        m.writeOrgs(dos, ascsv.get());
                     } 
                     if (dosegs.get()) {
                        m.writeSegs(dos, ascsv.get());
                     }
                  }
               }
               endCommand(dos);
            } else if ("getorgmeta".equalsIgnoreCase(command)) {
               AtomicBoolean ascsv = new AtomicBoolean(true);
               cmdArgs.setOpt("csv", ascsv);
               TransactionMetadata m = OseSystem.getInstance().getMetadata();
               if (m != null) {
                  m.writeOrgs(dos, ascsv.get());
               }
               endCommand(dos);
            } else if ("getsegmeta".equalsIgnoreCase(command)) {
               // Unlike getorgmeta, which starts with csv set to true, getsegmeta starts with csv
               // false.
               AtomicBoolean ascsv = new AtomicBoolean(false);
               cmdArgs.setOpt("csv", ascsv);
               TransactionMetadata m = OseSystem.getInstance().getMetadata();
               if (m != null) {
                  m.writeSegs(dos, ascsv.get());
               }
               endCommand(dos);
            } else if ("logmeta".equalsIgnoreCase(command)) {
               AtomicBoolean doorgs = new AtomicBoolean(false);
               AtomicBoolean dosegs = new AtomicBoolean(false);
               AtomicBoolean dosors = new AtomicBoolean(false);
               AtomicBoolean ascsv = new AtomicBoolean(false);
               AtomicBoolean dopii = new AtomicBoolean(false);
               AtomicBoolean dofld = new AtomicBoolean(false);
               AtomicBoolean dover = new AtomicBoolean(false);
               cmdArgs.setOpt("orgs", doorgs);
               cmdArgs.setOpt("sors", dosors);
               cmdArgs.setOpt("segs", dosegs);
               cmdArgs.setOpt("fld", dofld);
               cmdArgs.setOpt("csv", ascsv);
               cmdArgs.setOpt("pii", dopii);
               cmdArgs.setOpt("ver", dover);
               // orgs takes precedence over sors. segs or fld then replaces whatever either of
               // those returned. If the result is still empty, including when the org call
               // returned "", the general logMetadata output is used. With both orgs and segs set,
               // only the segment result is sent.
               String rtn = "";
               if (doorgs.get()) {
                  rtn = OseSystem.getInstance().logOrgMetadata(ascsv.get());
               } else if (dosors.get()) {
                  rtn = OseSystem.getInstance().logSorOrgMetadata(ascsv.get());
               }
               if (dosegs.get() || dofld.get()) {
                  rtn = OseSystem.getInstance().logSegMetadata(arg1, dover.get(), dofld.get(), 
                      dopii.get(), ascsv.get());
               }
               if (StringUtil.isEmpty(rtn)) {
                  rtn = OseSystem.getInstance().logMetadata(dover.get(),dopii.get(),ascsv.get());
               }
               endCommand(dos, rtn);
            } else if ("logorgmeta".equalsIgnoreCase(command)) {
               AtomicBoolean ascsv = new AtomicBoolean(false);
               cmdArgs.setOpt("csv", ascsv);
               String rtn = OseSystem.getInstance().logOrgMetadata(ascsv.get());
               endCommand(dos, rtn);
            } else if ("logsegmeta".equalsIgnoreCase(command)) {
               AtomicBoolean ascsv = new AtomicBoolean(false);
               AtomicBoolean dopii = new AtomicBoolean(false);
               AtomicBoolean dofld = new AtomicBoolean(false);
               AtomicBoolean dover = new AtomicBoolean(false);
               cmdArgs.setOpt("fld", dofld);
               cmdArgs.setOpt("csv", ascsv);
               cmdArgs.setOpt("pii", dopii);
               cmdArgs.setOpt("ver", dover);
               String rtn = OseSystem.getInstance().logSegMetadata(
                  arg1, dover.get(), dofld.get(), dopii.get(), ascsv.get());
               endCommand(dos, rtn);
            } else if ("getstatus".equalsIgnoreCase(command)) {
               // show writes each summary line, then closes the block with endCommand.
               List<String> result = OseSystem.getInstance().getStatusSummary();
               show(dos,result);
            } else if ("getstate".equalsIgnoreCase(command)) {
               List<String> result = OseSystem.getInstance().getState();
               show(dos,result);
            } else if ("listening".equalsIgnoreCase(command)) {
               // The reply is always "true" when this branch is reached.
               endCommand(dos,Boolean.TRUE.toString());
            } else if ("getmetrics".equalsIgnoreCase(command)) {
               // Metrics text is sent as its own block only when both the processor context and
               // the metrics object exist; a further empty block always follows.
               if (OseSystem.getInstance().getProcessorContext() != null) {
                  ConsoleInterface metrics = OseSystem.getInstance().getActivityMetrics();
                  if (metrics != null) {
                     endCommand(dos,metrics.toString());
                  }
               }
               endCommand(dos);
            } else if ("gettps".equalsIgnoreCase(command)) {
               AtomicBoolean ascsv = new AtomicBoolean(false);
               AtomicBoolean dohist = new AtomicBoolean(false);
               cmdArgs.setOpt("csv", ascsv);
               cmdArgs.setOpt("hist", dohist);
               // writeTPS streams its table straight to dos. Its returned string is written after
               // the table, and then the block is closed.
               String rtn = OseSystem.getInstance().writeTPS(dos,ascsv.get(),dohist.get());
               endCommand(dos,rtn);
            } else if ("getconntps".equalsIgnoreCase(command)) {
               AtomicBoolean ascsv = new AtomicBoolean(false);
               AtomicBoolean dohist = new AtomicBoolean(false);
               cmdArgs.setOpt("csv", ascsv);
               cmdArgs.setOpt("hist", dohist);
               String rtn = OseSystem.getInstance().writeConnTPS(dos,ascsv.get(),dohist.get());
               endCommand(dos,rtn);
            } else if ("logtps".equalsIgnoreCase(command)) {
               AtomicBoolean ascsv = new AtomicBoolean(false);
               AtomicBoolean dohist = new AtomicBoolean(false);
               cmdArgs.setOpt("csv", ascsv);
               cmdArgs.setOpt("hist", dohist);
               String rtn = OseSystem.getInstance().logTPS(ascsv.get(),dohist.get());
               endCommand(dos,rtn);
            } else if ("logconntps".equalsIgnoreCase(command)) {
               AtomicBoolean ascsv = new AtomicBoolean(false);
               AtomicBoolean dohist = new AtomicBoolean(false);
               cmdArgs.setOpt("csv", ascsv);
               cmdArgs.setOpt("hist", dohist);
               String rtn = OseSystem.getInstance().logConnTPS(ascsv.get(),dohist.get());
               endCommand(dos,rtn);
            } else if ("getmeasaccum".equalsIgnoreCase(command)) {
               AtomicBoolean ascsv = new AtomicBoolean(false);
               cmdArgs.setOpt("csv", ascsv);
               String rtn = OseSystem.getInstance().writeMeasAccum(dos,ascsv.get());
               endCommand(dos,rtn);
            } else if ("getmeas".equalsIgnoreCase(command)) {
               AtomicBoolean ascsv = new AtomicBoolean(false);
               cmdArgs.setOpt("csv", ascsv);
               String rtn = OseSystem.getInstance().writeMeasCurrent(dos,ascsv.get());
               endCommand(dos,rtn);
            } else if ("getmeashist".equalsIgnoreCase(command)) {
               AtomicBoolean ascsv = new AtomicBoolean(false);
               cmdArgs.setOpt("csv", ascsv);
               String rtn = OseSystem.getInstance().writeMeasHist(dos,ascsv.get());
               endCommand(dos,rtn);
            } else if ("getmeasfully".equalsIgnoreCase(command)) {
               AtomicBoolean ascsv = new AtomicBoolean(false);
               cmdArgs.setOpt("csv", ascsv);
               String rtn = OseSystem.getInstance().writeMeasFully(dos,ascsv.get());
               endCommand(dos,rtn);
            } else if ("logmeasaccum".equalsIgnoreCase(command)) {
               AtomicBoolean ascsv = new AtomicBoolean(false);
               AtomicBoolean onebucket = new AtomicBoolean(false);
               cmdArgs.setOpt("csv", ascsv);
               cmdArgs.setOpt("merge", onebucket);
               String rtn = OseSystem.getInstance().logAccumMeas(ascsv.get(),onebucket.get());
               endCommand(dos,rtn);
            } else if ("logmeas".equalsIgnoreCase(command)) {
               AtomicBoolean ascsv = new AtomicBoolean(false);
               AtomicBoolean onebucket = new AtomicBoolean(false);
               AtomicBoolean jvmonly = new AtomicBoolean(false);
               AtomicBoolean doprops = new AtomicBoolean(false);
               cmdArgs.setOpt("csv", ascsv);
               cmdArgs.setOpt("merge", onebucket);
               cmdArgs.setOpt("jvm", jvmonly);
               cmdArgs.setOpt("props", doprops);
               String rtn = OseSystem.getInstance().logMeasCurrent(ascsv.get(),onebucket.get(),jvmonly.get(),doprops.get());
               endCommand(dos,rtn);
            } else if ("logmeashist".equalsIgnoreCase(command)) {
               AtomicBoolean ascsv = new AtomicBoolean(false);
               AtomicBoolean onebucket = new AtomicBoolean(false);
               cmdArgs.setOpt("csv", ascsv);
               cmdArgs.setOpt("merge", onebucket);
               String rtn = OseSystem.getInstance().logMeasHistory(ascsv.get(),onebucket.get());
               endCommand(dos,rtn);
            } else if ("logmeasfully".equalsIgnoreCase(command)) {
               AtomicBoolean ascsv = new AtomicBoolean(false);
               AtomicBoolean onebucket = new AtomicBoolean(false);
               cmdArgs.setOpt("csv", ascsv);
               cmdArgs.setOpt("merge", onebucket);
               String rtn = OseSystem.getInstance().logMeasFully(ascsv.get(),onebucket.get());
               endCommand(dos,rtn);
            } else if ("logthreadpools".equalsIgnoreCase(command)) {
               String rtn = OseSystem.getInstance().logThreadPool();
               endCommand(dos,rtn); 
            } else if ("logconn".equalsIgnoreCase(command)) {
               // score takes precedence over db. With neither set, the API connection info is
               // logged.
               AtomicBoolean doscore = new AtomicBoolean(false);
               AtomicBoolean dodb = new AtomicBoolean(false);
               cmdArgs.setOpt("score", doscore);
               cmdArgs.setOpt("db", dodb);
               String rtn = "";
               if (doscore.get()) {
                  rtn = OseSystem.getInstance().logOseStatus();
               } else if (dodb.get()) {
                  rtn = OseSystem.getInstance().logDbConnectionInfo();
               } else {
                  rtn = OseSystem.getInstance().logApiConnectionInfo();
               }
               endCommand(dos,rtn);
            } else if ("logconn".equalsIgnoreCase(command)) {
               String rtn = OseSystem.getInstance().logApiConnectionInfo();
               endCommand(dos,rtn); 
            } else if ("logdbconn".equalsIgnoreCase(command)) {
               String rtn = OseSystem.getInstance().logDbConnectionInfo();
               endCommand(dos,rtn);
            } else if ("logscore".equalsIgnoreCase(command)) {
               String rtn = OseSystem.getInstance().logOseStatus();
               endCommand(dos,rtn);
            } else if ("countmehrec".equalsIgnoreCase(command)) {
               if (!checkArg2(dos,command, arg1,arg2)) {
                  continue;
               }
               // The record filter is used only when both arg3 and arg4 are present. arg3 is
               // matched by substring, so "orgid=" selects the org column, while "org" selects
               // neither column. A non-digit org value leaves the column set with a null value.
               // Example: "countmehrec L2 5 orgid 42" gives acro L2, segidx null, column ORGID and
               // value 42.
               MehAccessHelper.MehColumn col = null;
               Object colval = null;
               String acro = arg1;
               String segidx = arg2;
               // An acronym starting with an upper-case L drops the segment index to null before
               // the count.
               if (acro.startsWith("L")) {
                  segidx = null;
               }

               if (!StringUtil.isEmpty(arg3) && !StringUtil.isEmpty(arg4)) {
                  if (arg3.contains("orgid")) {
                     col = MehAccessHelper.MehColumn.ORGID;
                     String orgid = arg4.trim();
                     if (StringUtil.isDigit(orgid)) {
                        // If isDigit accepts a digit string too large for an int, parseInt throws
                        // NumberFormatException, which reaches the general handler and ends the
                        // connection.
                        int org1 = Integer.parseInt(orgid);
                        colval = new Integer(org1);
                     }
                  } else if (arg3.contains("sigver")) {
                     col = MehAccessHelper.MehColumn.CVERSION;
                     colval = arg4;
                  }
               }
               
               String rtn = OseSystem.getInstance().countDbRecords(acro, segidx, col, colval);
               endCommand(dos,rtn);               
            } else if ("deletemehrec".equalsIgnoreCase(command)) {
               if (!checkArg2(dos,command, arg1,arg2)) {
                  continue;
               }
               // Unlike countmehrec, verifyrec and getmehrec, this branch passes arg2 unchanged
               // even when arg1 starts with L.
               MehAccessHelper.MehColumn col = null;
               Object colval = null;
               
               if (!StringUtil.isEmpty(arg3) && !StringUtil.isEmpty(arg4)) {
                  if (arg3.contains("orgid")) {
                     col = MehAccessHelper.MehColumn.ORGID;
                     String orgid = arg4.trim();
                     if (StringUtil.isDigit(orgid)) {
                        int org1 = Integer.parseInt(orgid);
                        colval = new Integer(org1);
                     }
                  } else if (arg3.contains("sigver")) {
                     col = MehAccessHelper.MehColumn.CVERSION;
                     colval = arg4;
                  }
               }
               
               String rtn = OseSystem.getInstance().deleteDbRecords(arg1, arg2, col, colval);
               endCommand(dos,rtn);
            } else if ("verifyrec".equals(command)){
               if (!checkArg2(dos,command, arg1,arg2)) {
                  continue;
               }
               MehAccessHelper.MehColumn col = null;
               Object colval = null;
               String acro = arg1;
               String segidx = arg2;
               if (acro.startsWith("L")) {
                  segidx = null;
               }
               // The limit defaults to 10. A digit arg3 is taken as the limit and disables the
               // filter. Otherwise arg3 and arg4 form the filter and a digit arg5 sets the limit.
               // Examples: "verifyrec L1 3 25" gives limit 25 and no filter; "verifyrec S 3 orgid
               // 42 50" gives ORGID 42 with limit 50.
               int limit = 10;
               if (StringUtil.isDigit(arg3)) {
                  limit = Integer.parseInt(arg3);
               } else if (!StringUtil.isEmpty(arg3) && !StringUtil.isEmpty(arg4)) {
                  if (arg3.contains("orgid")) {
                     col = MehAccessHelper.MehColumn.ORGID;
                     String orgid = arg4.trim();
                     if (StringUtil.isDigit(orgid)) {
                        int org1 = Integer.parseInt(orgid);
                        colval = new Integer(org1);
                     }
                  } else if (arg3.contains("sigver")) {
                     col = MehAccessHelper.MehColumn.CVERSION;
                     colval = arg4;
                  }
                  
                  if (StringUtil.isDigit(arg5)) {
                     limit = Integer.parseInt(arg5);
                  }
               }
               AtomicBoolean ascsv = new AtomicBoolean(false);
               AtomicBoolean dohexdump = new AtomicBoolean(false);
               AtomicBoolean verifyidx = new AtomicBoolean(false);
               AtomicBoolean verifymoid = new AtomicBoolean(false);
               // vfyidx and vfyorg are extra checks passed on to vfyDbRecords; csv and hex control
               // the output format.
               cmdArgs.setOpt("vfyidx", verifyidx);
               cmdArgs.setOpt("vfyorg", verifymoid);
               cmdArgs.setOpt("csv", ascsv);
               cmdArgs.setOpt("hex", dohexdump);
               
               String rtn = OseSystem.getInstance().vfyDbRecords(
                  acro, segidx, col, colval, limit, ascsv.get(),dohexdump.get(),verifyidx.get(),verifymoid.get());
               endCommand(dos,rtn);
            } else if ("logmehrec".equals(command) ||
                       "getmehrec".equals(command)) {
               if (!checkArg2(dos,command, arg1,arg2)) {
                  continue;
               }
               MehAccessHelper.MehColumn col = null;
               Object colval = null;
               String acro = arg1;
               String segidx = arg2;
               if (acro.startsWith("L")) {
                  segidx = null;
               }
               int limit = 10;
               if (StringUtil.isDigit(arg3)) {
                  limit = Integer.parseInt(arg3);
               } else if (!StringUtil.isEmpty(arg3) && !StringUtil.isEmpty(arg4)) {
                  if (arg3.contains("orgid")) {
                     col = MehAccessHelper.MehColumn.ORGID;
                     if (StringUtil.isDigit(arg4)) {
                        int org = Integer.parseInt(arg4);
                        colval = new Integer(org);
                     }
                  } else if (arg3.contains("sigver")) {
                     col = MehAccessHelper.MehColumn.CVERSION;
                     colval = arg4;
                  }
                  
                  if (StringUtil.isDigit(arg5)) {
                     limit = Integer.parseInt(arg5);
                  }
               }
               AtomicBoolean ascsv = new AtomicBoolean(false);
               AtomicBoolean dohexdump = new AtomicBoolean(false);
               cmdArgs.setOpt("csv", ascsv);
               cmdArgs.setOpt("hex", dohexdump);
               String rtn = "";
               // logmehrec writes the records to the server log. getmehrec streams them to dos,
               // after which the returned string and the terminator follow.
               if ("logmehrec".equals(command)) {
                  rtn = OseSystem.getInstance().logDbRecords(
                     acro, segidx, col, colval, limit, ascsv.get(),dohexdump.get());
               } else {
                  rtn = OseSystem.getInstance().writeDbRecords(
                     dos, acro, segidx, col, colval, limit, ascsv.get(),dohexdump.get());
               }
               endCommand(dos,rtn);
            } else if ("getloggers".equalsIgnoreCase(command)) {
               // Served locally by getLoggers instead of by OseSystem.
               List<String> result = getLoggers();
               show(dos,result);
            } else if ("showgaugenames".equalsIgnoreCase(command)) {
               List<String> result = OseSystem.getInstance().getConsoleGuageNames();
               show(dos,result);
            } else if ("showbarnames".equalsIgnoreCase(command)) {
               List<String> result = OseSystem.getInstance().getConsoleBarNames();
               show(dos,result);
            } else if ("showcountnames".equalsIgnoreCase(command)) {
               List<String> result = OseSystem.getInstance().getConsoleCountNames();
               show(dos,result);
            } else if ("showconfignames".equalsIgnoreCase(command)) {
               List<String> result = OseSystem.getInstance().getConsoleConfigNames();
               show(dos,result);
            } else if ("showratenames".equalsIgnoreCase(command)) {
               List<String> result = OseSystem.getInstance().getConsoleRateNames();
               show(dos,result);
            } else if ("quit".equals(command)) {
               // The farewell is flushed before returning. The return runs the finally block and
               // skips incMsgCount.
               endCommand(dos,"bye bye!");
               // finally block closes sockets
               return;
            } else if ("exitjvm".equalsIgnoreCase(command)) {
               // The reply is flushed before shutdownSystem is called, so the client receives it.
               // If shutdownSystem returns, the loop goes on to the next prompt.
               endCommand(dos,"Shutting down system, exiting JVM");
               OseSystem.getInstance().shutdownSystem();
            } else if ("loadparams".equalsIgnoreCase(command)) {
               String rtn = OseSystem.getInstance().loadParams();
               endCommand(dos,rtn);
            } else if ("restartscore".equalsIgnoreCase(command)) {
               String rtn = OseSystem.getInstance().restartOse();
               endCommand(dos,rtn);
            } else if ("start".equalsIgnoreCase(command)) {
               String rtn = OseSystem.getInstance().startConnector();
               endCommand(dos,rtn);
            } else if ("stop".equalsIgnoreCase(command)) {
               // Written to the buffer without a flush, so it appears as a prefix on the same line
               // as the stop result when endCommand flushes.
               dos.write("shuttingdown ");
               String rtn = OseSystem.getInstance().stopConnector();
               endCommand(dos,rtn);
            } else if ("log".equalsIgnoreCase(command)) {
               if (!checkArg1(dos,command, arg1)) {
                  continue;
               }
               // The whole original line, including the word "log", is logged with the current
               // date appended.
               StringBuilder sb = new StringBuilder();
               sb.append(cmdline);
               sb.append(" ");
               sb.append(new Date().toString());
               OseSystem.getInstance().log(sb.toString());
               endCommand(dos);
            } else if ("log4jinfo".equalsIgnoreCase(command) ||
               "log4jwarn".equalsIgnoreCase(command) ||
               "log4jerror".equalsIgnoreCase(command) ||
               "log4jdebug".equalsIgnoreCase(command) ||
               "log4jtrace".equalsIgnoreCase(command)) {

               // Without arg1 nothing changes, and only an empty terminator is sent.
               if (!StringUtil.isEmpty(arg1)) {
                  Level newlev = getLevel(command);
                  if (newlev == null) {
                     endCommand(dos, "unknown level");
                     continue;
                  }
                  String levname = newlev.toString();
                  String result = "";

                  // Every root appender gets the new threshold whatever arg1 is. Each old
                  // threshold is logged at info before it is replaced.
                  LoggerRepository lrepo = Logger.getRootLogger().getLoggerRepository();
                  Enumeration appenenum = lrepo.getRootLogger().getAllAppenders();
                  while (appenenum != null && appenenum.hasMoreElements()) {
                     AppenderSkeleton app = (AppenderSkeleton)appenenum.nextElement();
                     log.info(app.getName() + " " + String.valueOf(app.getThreshold()));
                     app.setThreshold(newlev);
                  }
                  // set the level on every logger whose name contains the argument
                  Enumeration logenum = lrepo.getCurrentLoggers();
                  while (logenum != null && logenum.hasMoreElements()) {
                     Logger l = (Logger)logenum.nextElement();
                     // indexOf is a case-sensitive substring match. For example, "log4jdebug
                     // finserv" sets DEBUG on every current logger whose name contains "finserv".
                     if (l != null && l.getName().indexOf(arg1) >= 0) {
                        l.setLevel(newlev);
                        try {
                           // Only an appender named "rolling" attached directly to the matched
                           // logger is changed. Any exception here is logged, and the loop
                           // continues with the next logger.
                           AppenderSkeleton rolling = 
                              (AppenderSkeleton)l.getAppender("rolling");
                           if (rolling != null) {
                              rolling.setThreshold(newlev);
                           } else {
                              log.info("unable to change appender threshold "+ l.getName() + " " + levname);
                           }
                        } catch (Exception e) {
                           LogHelper.logMessage(log,"", e);
                        }
                        result = "OK, done " + l.getName() + " " + levname;
                        log.info(result);
                        // Each matched logger produces its own reply block. After these come a
                        // block naming the repository and then an empty block, so the client sees
                        // several blank-line-terminated blocks.
                        endCommand(dos, result);
                     }
                  }
                  
                  result = "OK, done " + lrepo.toString() + " " + levname;
                  endCommand(dos, result);
               }
               endCommand(dos);
            } else if ("clobbermeh".equalsIgnoreCase(command)) {
               // arg1 is passed as given, possibly "".
               String rtn = OseSystem.getInstance().clearMeh(arg1);
               endCommand(dos,rtn);
            } else if ("traceacct".equalsIgnoreCase(command)) {
               if (!checkArg1(dos,command, arg1)) {
                  continue;
               }
               String rtn = OseSystem.getInstance().traceAcct(arg1);
               endCommand(dos,rtn);
            } else if ("tracecard".equalsIgnoreCase(command)) {
               if (!checkArg1(dos,command, arg1)) {
                  continue;
               }
               String rtn = OseSystem.getInstance().traceCard(arg1);
               endCommand(dos,rtn);
            } else if ("verifyags".equalsIgnoreCase(command)) {
               if (!checkArg1(dos,command, arg1)) {
                  continue;
               }
               String rtn = OseSystem.getInstance().verifyAgs(arg1);
               endCommand(dos,rtn);
            } else {
               // Fallback for registered names without their own branch. A null result from
               // OseSystem still closes the block with an empty terminator.
               String rtn = runCommand(command);
               if (rtn != null) {
                  endCommand(dos,rtn);
               } else {
                  endCommand(dos);
               }
            }
            // Counted only when a command reaches the end of the dispatch. continue paths, quit
            // and thrown exceptions skip this.
            _ctx.incMsgCount();
         }
      } catch (EOFException e) {
         // End of stream and socket errors are treated as the peer closing. They are traced, not
         // counted in the error count.
         _ctx.traceConnectionClosedByPeer(log,e);
         return;
      } catch (SocketException e) { 
         _ctx.traceConnectionClosedByPeer(log,e);
         return;
      } catch (Exception e) { 
         // Any other exception is counted, and the message with its stack trace is logged and sent
         // to the client before the session ends. This covers number parsing and other failures
         // inside the branches. A failure while sending it is only printed.
         _ctx.incErrCount();
         String stackTrace = StringUtil.toString(e.getStackTrace(),"\n\t");
         String msg = "Unexpected error executing command: " + command + ". Encountered exception " + e +
            "\n" + stackTrace;
         LogHelper.logMessage(log,msg);
         try {
              endCommand(dos, msg);
         } catch (IOException e1) {
             e.printStackTrace();
         }
         return; // return finally closes
      } finally {
         // The close trace appears only when SystemContext enables open and close tracing.
         // doneRunning balances running(), and shutdown releases the connection.
         if (SystemContext.getTraceMsgOpenClose()) {
            log.info("closing command connection");
         }
         doneRunning();
         shutdown();
      }
   }
   
   /**
    * On a missing argument, replies with the requires-argument message and returns false. Callers
    * then continue the loop, so incMsgCount is skipped. A write failure throws IOException into
    * run's handler.
    */
   public boolean checkArg1(BufferedWriter o,String command,String arg1) throws IOException {
      if (StringUtil.isEmpty(arg1)) {
         endCommand(o,CommandHelper.commandRequiresArg(command));
         return false;
      }
      return true;
   }
   
   /**
    * The same message is sent for a missing first or second argument, built from the command and
    * arg1, which may be "".
    */
   public boolean checkArg2(BufferedWriter o,String command,String arg1,String arg2) throws IOException {
      if (StringUtil.isEmpty(arg1)) {
         endCommand(o,CommandHelper.commandRequiresArg2(command,arg1));
         return false;
      }
      if (StringUtil.isEmpty(arg2)) {
         endCommand(o,CommandHelper.commandRequiresArg2(command,arg1));
         return false;
      }
      return true;
   }
   
   /**
    * The first newLine ends the current output line and the second adds the blank separator that
    * marks the end of a reply. endCommand(o, "OK") therefore sends OK followed by two line
    * separators.
    */
   public void endCommand(BufferedWriter o) throws IOException {
      o.newLine();
      o.newLine();
      o.flush();
   }
   
   /**
    * A null result sends only the terminator.
    */
   public void endCommand(BufferedWriter o,String result) throws IOException {
      if (result != null) {
         o.write(result);
      }
      endCommand(o);
   }
   
   /**
    * The header and the enable/disable lines appear only when no prefix is given. The prefix test
    * is a case-sensitive startsWith. Entries with an empty description need showhid. For example,
    * "help get" lists getparams but not getjvm unless the hid option is set.
    */
   public void showHelp(BufferedWriter o,String cmdprefix,boolean showhid) throws IOException {
      if (StringUtil.isEmpty(cmdprefix)) {
         show(o,"The following commands are supported: ");
         for (String s : ProcessorContext.cmdToggle) {
            // Null or empty toggle names are skipped, so none of them produces an "enable/disable
            // " line with nothing after it.
            if (s == null || s.length() == 0) {
               continue;
            }
            show(o,"enable/disable " + s);
         }
      }
      for (NameValuePair s : cmdMap) {
         String nam = s.name;
         String val = s.value;
         // A null description is treated as empty, so it counts as hidden.
         if (val == null) {
            val = "";
         }
         if (StringUtil.isEmpty(val) && !showhid) {
            continue;
         }
         if (!StringUtil.isEmpty(cmdprefix) && !nam.startsWith(cmdprefix)) {
            continue;
         }
         show(o,nam + " - " + val);
      }
   }
   
   /**
    * Writes one flushed line without a terminator; used for lines inside a reply block.
    */
   public void show(BufferedWriter o, String s) throws IOException {
      o.write(s);
      o.newLine();
      o.flush();
   }
   
   /**
    * A null list still produces the terminator, so the client always gets an end-of-reply marker.
    */
   public void show(BufferedWriter o, List<String> ss) throws IOException {
      if (ss != null) {
         for (String s : ss) {
            show(o,s);
         }
      }
      endCommand(o);
   }
   
   /**
    * The substring filter is case-sensitive, and an empty filter passes every element. Elements
    * must be non-null, because toString is called on each one.
    */
   public void show(BufferedWriter o, String substr,Object[] ss) throws IOException {
      if (ss != null) {
         for (Object s : ss) {
            String val = s.toString();
            if (StringUtil.isEmpty(substr) || val.contains(substr)) {
               show(o, s.toString());
            }
         }
      }
      endCommand(o);
   }

   /**
    * Returns the text that run sends, trimming the word first. An empty word gets the no-command
    * text, and an unmatched word the unknown-command text. listening and logthreadpools also have
    * branches in run, so from run they never get here, but they still answer when this method is
    * called directly.
    */
   public String runCommand(String c) {
      if (StringUtil.isEmpty(c)) {
         return CommandHelper.noCommand(c);
      }
      String command = c.trim();
      if ("listening".equalsIgnoreCase(command)) {
         return "true";
      } 
      if ("logstatus".equalsIgnoreCase(command)) { 
         return OseSystem.getInstance().logStatusSummary(); 
      }
      
      if ("logstatusfully".equalsIgnoreCase(command)) { 
         return OseSystem.getInstance().logStatusFully(); 
      }
      
      if ("logstate".equalsIgnoreCase(command)) { 
         return OseSystem.getInstance().logState();
      }
      
      if ("logmetrics".equalsIgnoreCase(command)) {
         return OseSystem.getInstance().logMetrics();
      }
      
      if ("logerrcounts".equalsIgnoreCase(command)) {
         return OseSystem.getInstance().logErrorCounts();
      }
      
      if ("logpp".equalsIgnoreCase(command)) {
         return OseSystem.getInstance().logPpInfo();
      }
      
      if ("logppcontent".equalsIgnoreCase(command)) {
         return OseSystem.getInstance().logPpContent();
      }
      
      if ("logjvm".equalsIgnoreCase(command)) { 
         return OseSystem.logJVMInfo();
      }
      
      if ("logtaskcodes".equalsIgnoreCase(command)) {
         // The task table goes to the log, tagged with this class's simple name. The client
         // receives only the fixed text "OK, done ".
         ProcessorContext.logTaskMap(this.getClass().getSimpleName());
         return "OK, done ";
      }
      
      if ("logerrorcodes".equalsIgnoreCase(command)) {
         ProcessorContext.logErrorCodes(this.getClass().getSimpleName());
         return "OK, done ";
      }
      
      if ("logthreadpools".equalsIgnoreCase(command)) {
         return OseSystem.getInstance().logThreadPool();
      }
      
      if ("logthreads".equalsIgnoreCase(command)) {
         return OseSystem.logJVMThreadInfo();
      }
      
      if ("logthreadstate".equalsIgnoreCase(command)) {
         return OseSystem.logJVMThreadDetails();
      }
      
      if ("resetmetrics".equalsIgnoreCase(command)) {
         return OseSystem.getInstance().resetMetrics();
      }
      
      if ("resetmeas".equalsIgnoreCase(command)) {
         return OseSystem.getInstance().resetMeas();
      }
      
      if ("clearmeas".equalsIgnoreCase(command)) {
         return OseSystem.getInstance().clearMeas();
      }
      
      if ("getjvm".equalsIgnoreCase(command)) {
         return OseSystem.getJVMInfo();
      }
      
      if ("getrunstate".equalsIgnoreCase(command)) {
         return OseSystem.getInstance().getConnectorRunState();
      }
      
      if ("getthreads".equalsIgnoreCase(command)) {
         return OseSystem.getJVMThreadInfo();
      }
      
      if ("getthreadstate".equalsIgnoreCase(command)) {
         return OseSystem.getJVMThreadDetails();
      }
      
      if ("verifymeh".equalsIgnoreCase(command)) {
         return OseSystem.getInstance().verifyMeh();
      }
      
      return CommandHelper.unknownCommand(command);
   }
}
