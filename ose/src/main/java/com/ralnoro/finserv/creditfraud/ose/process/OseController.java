/*
 * Drives one scoring-engine connection: it sets up the engine link through a server socket, sends
 * transactions and control commands to the engine, checks the replies and tears the link down. A
 * controller comes from a create factory; init stores the server socket and calls exec, which
 * opens a socket pipe, optionally accepts the engine connection, loads metadata and installs the
 * wrapper that fork and the scc commands then reuse. Every engine exchange runs under
 * _processLock. An I/O failure or id mismatch marks the state dead and calls shutdownNow, which
 * hands teardown to a daemon thread that clears the shared wrapper reference.
 */
package com.ralnoro.finserv.creditfraud.ose.process;

import com.ralnoro.finserv.creditfraud.ose.AtomicState;
import com.ralnoro.finserv.creditfraud.ose.BaseThread;
import com.ralnoro.finserv.creditfraud.ose.Constants;
import com.ralnoro.finserv.creditfraud.ose.InitTracer;
import com.ralnoro.finserv.creditfraud.ose.LogHelper;
import com.ralnoro.finserv.creditfraud.ose.OseCodedException;
import com.ralnoro.finserv.creditfraud.ose.OseErrorContextInterface;
import com.ralnoro.finserv.creditfraud.ose.StringUtil;
import com.ralnoro.finserv.creditfraud.ose.SystemContext;
import com.ralnoro.finserv.creditfraud.ose.TraceHelper;
import com.ralnoro.finserv.creditfraud.ose.messaging.ConnectionContext;
import com.ralnoro.finserv.creditfraud.ose.messaging.ConnectionServerContext;
import com.ralnoro.finserv.creditfraud.ose.messaging.OseMessage;
import com.ralnoro.finserv.creditfraud.ose.messaging.OseMessageService;
import com.ralnoro.finserv.creditfraud.ose.messaging.SocketMessageService;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionCommand;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionConstants;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionMetadata;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionMetadataParams;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionParser;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

/**
 * Implements the controller, scoring and transaction-constant interfaces on top of InitTracer,
 * whose getTrace flags decide which steps are logged.
 */
public class OseController extends InitTracer implements
    OseControllerInterface, ScoringInterface, TransactionConstants {

  protected final static Logger log = Logger.getLogger(OseController.class);

  /**
   * Builds a controller whose connection context is created from serverTag and which has no engine
   * wrapper yet; exec installs one later. The processor context and its params are attached after
   * construction because the private constructors do not take them.
   */
  public static OseController create(ScoringContext sctx,
      ConnectionServerContext csc, ProcessorContext pctx,
      OseWrapperParams ose, String serverTag) {
    ConnectionContext ctx = csc.create(serverTag);
    OseController c = new OseController(sctx, ctx, ose, pctx.getMehTableParams());
    c._pCtx = pctx;
    c.procParams = pctx._params;
    return c;
  }

  /**
   * Builds a controller around an existing message service: the context is created from sms, the
   * service is wrapped in an OseWrapper with the transaction encoding, and the given metadata is
   * installed, so messages can be exchanged without init or exec.
   */
  public static OseController create(ScoringContext sctx,
      ConnectionServerContext csc, ProcessorContext pctx,
      TransactionMetadata m, OseWrapperParams ose, OseMessageService sms) {
    ConnectionContext ctx = csc.create(sms);
    OseController c = new OseController(sctx, ctx, ose, pctx.getMehTableParams(),
        new OseWrapper(sms, ose.getTransactionEncoding()));
    c._pCtx = pctx;
    c.procParams = pctx._params;
    c.setMetadata(m);
    return c;
  }

  //////////////////////////////////////
  class OseControllerShutdownThread extends BaseThread {
    /**
     * Delay before teardown; zero or less skips the sleep, which is what shutdownNow requests.
     */
    int waitMs = 0;

    public OseControllerShutdownThread(int sleepMs) {
      super(OseController.this.getIdentifier() + "Shutdown");
      waitMs = sleepMs;
    }

    /**
     * Runs teardown off the caller's thread: an optional sleep, then closing the stubbed pipes,
     * the connection context and the wrapper. The cleanup sits in finally, so it still runs when
     * the sleep is interrupted.
     */
    public void run() {
      running();
      boolean traceIt =
          OseController.this.getTraceInit(log) ||
              OseController.this.getTraceScoreIO() || OseController.this.getTraceLifeCycle();

      OseWrapperInterface ose = OseController.this._ose.get();
      try {
        if (waitMs > 0) {
          if (traceIt) {
            log.info(" waiting for " + waitMs + "ms before stopping " + ose.toString());
          }
          Thread.sleep(waitMs);
        }
      } catch (InterruptedException e) {
        LogHelper.logMessage(log, toString(), e);
      } finally {

        for (OseSocketPipe p : stubbedpipes) {
          p.close();
        }

        if (OseController.this._ctx != null) {
          OseController.this._ctx.close();
        }

        // getAndSet hands the wrapper to one thread and leaves null behind, so message and command
        // senders see no engine from here on, and a second shutdown thread finds nothing to close.
        ose = OseController.this._ose.getAndSet(null);
        if (ose != null) {
          if (traceIt) {
            log.info("    stopping " + ose.toString());
          }
          ose.close();
          ose.destroy();
        }

        // Pipes are closed again after the wrapper is destroyed, then the list is emptied so a
        // later teardown does not revisit them.
        for (OseSocketPipe p : stubbedpipes) {
          p.close();
        }
        stubbedpipes.clear();

        doneRunning();
      }
    }
  }

  /**
   * Serializes every request and reply exchange with the engine (transactions, pings and SCC
   * commands), so replies cannot interleave on the shared wrapper.
   */
  protected final Object _processLock = new Object();

  protected final ConnectionContext _ctx;
  private final OseWrapperParams _oseParams;

  /**
   * Charset used to build and parse command messages, taken from the wrapper params at
   * construction.
   */
  final Charset encoding;
  final ScoringContext scoreCtx;
  final TransactionMetadataParams tblparams;

  /**
   * Current engine wrapper; null before exec installs one and after the shutdown thread takes it.
   * Readers copy it into a local first, so a concurrent shutdown cannot null it in the middle of a
   * call.
   */
  protected final AtomicReference<OseWrapperInterface> _ose = new AtomicReference<OseWrapperInterface>();

  /**
   * Engine metadata, including the set of build numbers accepted for transactions; written by
   * setMetadata, exec and pingOSE.
   */
  public final AtomicReference<TransactionMetadata> _meta = new AtomicReference<TransactionMetadata>();
  /**
   * Server socket passed to init; while it is set, init refuses to run again, and exec and fork
   * need it to proceed.
   */
  protected final AtomicReference<ServerSocket> serverSock = new AtomicReference<ServerSocket>();

  @SuppressWarnings("unused")
  ProcessorParams procParams;

  private ProcessorContext _pCtx = null;

  /**
   * Leaves _ose empty; used by the serverTag factory.
   */
  private OseController(ScoringContext sctx, ConnectionContext c, OseWrapperParams ose,
      TransactionMetadataParams t) {
    _ctx = c;
    _oseParams = ose;
    tblparams = t;
    encoding = ose.getTransactionEncoding();
    scoreCtx = sctx;
  }

  private OseController(ScoringContext sctx, ConnectionContext c, OseWrapperParams ose,
      TransactionMetadataParams t, OseWrapperInterface conn) {
    _ctx = c;
    _oseParams = ose;
    tblparams = t;
    _ose.set(conn);
    encoding = ose.getTransactionEncoding();
    scoreCtx = sctx;
  }

  /**
   * Records the cause in the connection state, then stops the engine with no pause.
   */
  public synchronized void die(Exception e) {
    _ctx.getState().dead(e);
    shutdownNow();
  }

  public boolean isDead() {
    return _ctx.isDead();
  }

  public ErrorHandler getEH() {
    return _pCtx.getEH();
  }

  public OseErrorContextInterface getErrorContext() {
    return getEH()._errCtx;
  }


  public TransactionMetadata getMetadata() {
    return _meta.get();
  }

  /**
   * Re-reads metadata from the engine under _processLock so the ping cannot interleave with a
   * transaction; the service is cast to SocketMessageService, so it must be socket based.
   */
  public TransactionMetadata pingMetadata() throws IOException {
    synchronized (_processLock) {
      return pingOSE((SocketMessageService) getMessageService());
    }
  }

  /**
   * Sends the verbose command and returns 1 whatever text the engine replies with.
   */
  public int verbose(boolean verbose) throws OseCodedException {
    sccVerbose(verbose);
    return 1;
  }

  /**
   * Sends one transaction and applies the reply to pm; pm is always returned, and failures are
   * recorded on its transaction context instead of being thrown. The reply replaces the message
   * only if it is not an error and has the original length: 512 bytes sent and 512 received is
   * accepted, while 512 sent and 480 received is rejected with 5875 (5885 on retry).
   */
  public ProcessorMessage processMessage(
      ProcessorMessage pm, boolean isretry, boolean isreprep, Constants.OseIteration iteration) {

    boolean traceIt = getTraceScoreIO(log)
        || pm.isTraceInstance();
    boolean traceItBytes = traceIt && SystemContext.getTraceVSeg();
    boolean traceErrBytes = traceIt && SystemContext.getTraceBytesOnError();


    // Task id used for timing and error reporting; the RESOLVEKEYS iteration uses its own id.
    int task = 60000002;
    if (iteration == Constants.OseIteration.RESOLVEKEYS) {
      task = 40000002;
    }

    if (traceItBytes) {
      TransactionParser tp = pm.getParser();
      if (tp != null) {
        tp.logVersionedSegmentBytes("     pre ose ");
      }
    }


    _ctx.incMsgCount();

    // Captured before sending because a successful reply must match this length exactly.
    int orig_msg_len = pm.getMessage().getLength();
    OseMessage result = processMessagePrivate(pm, isretry, isreprep, iteration);
    _ctx.incMsgSentCount();

    // Closes the timing task started inside processMessagePrivate, including when that method
    // returned null.
    pm.getTranMeas().finishTask(task, isretry, isreprep);
    // Null means processMessagePrivate already rejected pm and reported the cause; only the error
    // count is added here.
    if (result == null) {
      _ctx.incErrCount();
      return pm;
    }

    if (result.isError()) {
      _ctx.incErrCount();

      StringBuilder sb = new StringBuilder();
      sb.append(getIdentifier() + " returned error ");

      String code = new Integer(result.getErrorCode()).toString();
      getEH().handleAPIError(task,
          new OseCodedException("5857", code, result.getErrorReason()), pm);
      pm.tctx.rejectDueToSASError("5857");

      if (traceErrBytes) {
        result.logHex(log, sb.toString(), encoding);
      } else if (traceIt) {
        log.info(sb.toString());
      }
    } else if (result.getLength() != orig_msg_len) {
      _ctx.incErrCount();

      StringBuilder sb = new StringBuilder();
      sb.append("sentlen=");
      sb.append(orig_msg_len);
      sb.append(" recvlen=");
      sb.append(result.getLength());

      String reason = "5875";
      if (isretry)
        reason = "5885";

      getEH().handleAPIError(
          task,
          new OseCodedException(reason, "0000", sb.toString()),
          pm);
      pm.tctx.rejectDueToSASError(reason);
      if (traceErrBytes) {
        result.logHex(log, sb.toString(), encoding);
      } else if (traceIt) {
        log.info(sb.toString());
      }
    } else {
      // Only this branch replaces pm's message with the engine reply.
      pm.setMessage(result);
      if (traceItBytes) {
        TransactionParser tp = pm.getParser();
        if (tp != null) {
          tp.logVersionedSegmentBytes("    post ose ");
        }
      }
    }

    return pm;
  }

  /**
   * Performs the guarded exchange under _processLock and returns the engine reply, or null after
   * rejecting pm. Checks run in order: dead connection, missing wrapper, missing build number,
   * unknown build number, then the send and the transaction-id comparison. Each retry code is the
   * first-attempt code plus ten, e.g. 5877 and 5887.
   */
  private OseMessage processMessagePrivate(
      ProcessorMessage pm, boolean isretry, boolean isreprep, Constants.OseIteration iteration) {

    int task = 60000002;
    int taskWait = 60000001;
    if (iteration == Constants.OseIteration.RESOLVEKEYS) {
      task = 40000002;
      taskWait = 40000001;
    }

    // Set when the exchange kills the connection; the finally block calls shutdownNow only after
    // _processLock is released, so the synchronized shutdown never runs while this thread holds
    // the process lock.
    boolean died = false;
    try {
    synchronized (_processLock) {
      // Ends the wait-for-lock task and starts the engine task, so the measured wait includes time
      // spent blocked on _processLock.
      pm.getTranMeas().finishTask(taskWait, isretry, isreprep);
      pm.getTranMeas().startTask(task, isretry, isreprep);

      if (isDead()) {
        if (isretry) {
          pm.tctx.rejectAndThrottleDueToSASDeath("5887");
        } else {
          pm.tctx.rejectAndThrottleDueToSASDeath("5877");
        }
        return null;
      }

      // don't let the processor reference disappear under our feet
      // in case we're set to null by shutdown
      OseWrapperInterface ose = _ose.get();
      if (null == ose) {
        // return normal response even though it makes us unhealthy
        if (isretry) {
          pm.tctx.rejectDueToNoBuildNum("5884");
        } else {
          pm.tctx.rejectDueToNoBuildNum("5874");
        }
        return null;
      }

      if (null == _meta) {
        // return normal response even though it makes us unhealthy
        if (isretry) {
          pm.tctx.rejectDueToNoBuildNum("5883");
        } else {
          pm.tctx.rejectDueToNoBuildNum("5873");
        }
        return null;
      }

      String bldnum = null;
      try {
        TransactionParser tp = pm.getParser();
        if (tp != null) {
          bldnum = tp.getOseKey();
        }
      } catch (OseCodedException e) {
        getEH().handleAPIError(task, e, pm);
        return null;
      }
      // A missing or blank build number goes through the error handler, unlike an unknown build
      // number, which is rejected on the transaction context.
      if (bldnum == null || bldnum.trim().length() == 0) {
        // return normal response even though it makes us unhealthy
        if (isretry) {
          getEH().handleAPIError(task, new OseCodedException("5881"), pm);
        } else {
          getEH().handleAPIError(task, new OseCodedException("5871"), pm);
        }
        return null;
      }

      boolean traceIt = pm.isTraceInstance();
      if (traceIt) {
        log.info("looking for buildnum :" + bldnum + ":");
      }

      TransactionMetadata curMeta = getMetadata();
      // With no metadata loaded, bldnums stays null and the build number is not checked at all.
      Set<String> bldnums = null;
      if (curMeta != null) {
        bldnums = curMeta.getBuildNums();
      }
      // reject messages whose build number the engine doesn't know
      if (bldnums != null && !bldnums.contains(bldnum)) {
        if (traceIt) {
          log.info("buildnum NOT found:" + bldnum + ":");
        }
        if (isretry) {
          pm.tctx.rejectDueToNoBuildNum("5882");
        } else {
          pm.tctx.rejectDueToNoBuildNum("5872");
        }
        return null;
      }

      // -1 stands for no id; if the parser is absent, both ids stay -1 and the later comparison
      // passes. A parse failure is reported but does not stop the send.
      long sentMsgId = -1;
      try {
        TransactionParser tp = pm.getParser();
        if (tp != null) {
          sentMsgId = tp.getCMXTranId();
        }
      } catch (OseCodedException e) {
        getEH().handleAPIError(task, e, pm);
      }
      long returnedMsgId = -1;
      OseMessage result = null;
      try {
        // Records this engine's identifier on the transaction context before sending.
        pm.tctx.oseIndex.add(getIdentifier());
        result = ose.processMessage(pm.getMessage());
      } catch (EOFException e) {
        String errcode = "5876";
        if (isretry)
          errcode = "5886";
        StringBuilder sb = getTraceStringForIds(sentMsgId, returnedMsgId, pm);
        OseCodedException osee = new OseCodedException(errcode, "0000", sb.toString(), e);
        getEH().handleAPIError(task, osee, pm);
        pm.tctx.rejectDueToSASDeath(errcode);
        _ctx.getState().dead(osee);
        died = true;
        return null;
      } catch (IOException e) {
        String errcode = "5870";
        if (isretry)
          errcode = "5880";
        StringBuilder sb = getTraceStringForIds(sentMsgId, returnedMsgId, pm);
        OseCodedException osee =
            new OseCodedException(errcode, "0000", sb.toString(), e);
        getEH().handleAPIError(task, osee, pm);
        pm.tctx.rejectDueToSASDeath(errcode);
        _ctx.getState().dead(osee);
        died = true;
        return null;
      }


      // The id is read again through pm's parser after the exchange; a different value (sent 1001,
      // read back 1002) means the reply belongs to another transaction, so the connection is
      // declared dead.
      try {
        TransactionParser tp = pm.getParser();
        if (tp != null) {
          returnedMsgId = tp.getCMXTranId();
        }
      } catch (OseCodedException e) {
        getEH().handleAPIError(task, e, pm);
      }
      if (returnedMsgId != sentMsgId) {
        String errcode = "5878";
        if (isretry)
          errcode = "5888";
        StringBuilder sb = getTraceStringForIds(sentMsgId, returnedMsgId, pm);
        OseCodedException osee = new OseCodedException(errcode, "0000", sb.toString());
        getEH().handleAPIError(task, osee, pm);
        pm.tctx.rejectDueToSASDeath(errcode);
        _ctx.getState().dead(osee);
        died = true;
        return null;
      }

      traceIt = pm.isTraceInstance();
      if (traceIt) {
        StringBuilder sb = getTraceStringForIds(sentMsgId, returnedMsgId, pm);
        TraceHelper.trace(log, "ose id check ", sb.toString());
      }
      return result;
    } // end synchronized
    } finally {
      if (died) {
        shutdownNow();
      }
    }
  }

  /**
   * Sends a control message under the wrapper's time limit and keeps the heartbeat bookkeeping:
   * marked sent before the call, missed on IOException or a null reply, received otherwise. A miss
   * marks the state dead and triggers shutdownNow after the lock is released; callers just see
   * null.
   */
  private OseMessage processMessagePrivateWithinTime(OseWrapperInterface o, OseMessage messageSent) {

    boolean died = false;
    try {
    synchronized (_processLock) {
      _ctx.heartBeatSent();

      OseMessage result = null;

      try {
        result = o.processMessageWithinTime(messageSent);
      } catch (IOException e) {
        _ctx.heartBeatMissed();
        getErrorContext().throttleError(log, "5861", "");
        _ctx.getState().dead(e);
        died = true;
        return result;
      }

      if (result == null) {
        _ctx.heartBeatMissed();
        OseCodedException e = new OseCodedException("5842");
        getErrorContext().throttleError(log, e, "");
        _ctx.getState().dead(e);
        died = true;
      } else {
        _ctx.heartBeatRespRecv();
      }
      return result;
    } // end synchronized
    } finally {
      if (died) {
        shutdownNow();
      }
    }
  }

  public long getHeartBeatsMissedCount() {
    return _ctx.getHeartBeatsMissedCount();
  }

  /**
   * Doubles as a ping: the build-number command goes through processMessagePrivateWithinTime,
   * which records the heartbeat outcome.
   */
  public String heartBeat() throws OseCodedException {
    return sccGetBldNums(); // does the ping
  }

  public boolean isResponsive() {
    return _ctx.heartBeatIsResponsive();
  }


  /**
   * Builds text such as "sid:1001: rid:-1:" followed by pm and a space; if pm's toString throws,
   * the exception is logged and the partial text is returned.
   */
  private StringBuilder getTraceStringForIds(long s, long r, ProcessorMessage pm) {
    StringBuilder sb = new StringBuilder();
    try {
      sb.append("sid:" + s + ": rid:" + r + ":");
      sb.append(pm.toString());
      sb.append(" ");
    } catch (Exception e2) {
      LogHelper.logMessage(log, toString(), e2);
    }
    return sb;
  }

  /**
   * Stores the server socket once and then runs exec; a second call while a socket is stored logs
   * an error and returns null, leaving the existing setup untouched.
   */
  public synchronized OseSocketPipe init(int task,
      String tag, ServerSocket ss, boolean shouldaccept) throws OseCodedException {

    String msg = tag + " " + "ScoreEngine";
    if (serverSock.get() != null) {
      log.error("already running, " + this.toString());
      return null;
    }
    serverSock.set(ss);

    if (isTraceEnabled())
      LogHelper.logMessageDoing(log, "     initing ", msg);

    OseSocketPipe o = exec(task, tag, shouldaccept);

    if (isTraceEnabled())
      LogHelper.logMessageOkDone(log, "     initing ", msg);

    return o;
  }

  /**
   * Creates the socket pipe for a task, optionally accepts the engine connection on the server
   * socket, loads metadata if none is stored, and installs the wrapper only when none exists, so
   * the first exec establishes the link and later calls reuse it. It ends by asking the engine for
   * its build numbers, which also acts as the first heartbeat.
   */
  public synchronized OseSocketPipe exec(int task, String tag,
      boolean shouldaccept) throws OseCodedException {
    ServerSocket ss = serverSock.get();
    if (ss == null) {
      throw new OseCodedException("5845", "0000");
    }

    String verb = "     execing ";
    String taskName = "Parent";
    if (ProcessorContext.isInputTask(task)) {
      taskName = ProcessorContext.getTaskName(task);
    }
    String msg = "ScoreEngine" + " for " + taskName + " using tag=" + tag;
    // Accept timeouts allowed before giving up; with 3, the first two timeouts are logged and
    // retried and the third throws 5848.
    int maxtimeouts = scoreCtx.maxAcceptTimeoutsOnExec.get();
    if (isTraceEnabled())
      LogHelper.logMessageDoing(log, verb, msg + "," + maxtimeouts
          + " accept timeouts allowed");

    OseWrapperParams pcopy = _oseParams;
    OseSocketPipe base = null;

    int sslp = ss.getLocalPort();
    try {
      String sslh = InetAddress.getLocalHost().getCanonicalHostName();
      // The pipe is given this host's canonical name and the server socket's local port.
      base = OseSocketPipe.create(task, _pCtx, scoreCtx, tag, pcopy, sslh, sslp);
    } catch (SocketTimeoutException e) {
      throw new OseCodedException("5847", "0000", msg, e);
    } catch (IOException e) {
      throw new OseCodedException("5849", "0000", msg, e);
    }

    SocketMessageService sms = null;
    OseWrapperInterface o = null;
    if (shouldaccept) {
      int timeoutcount = 0;
      while (timeoutcount < maxtimeouts && sms == null) {
        try {
          sms = SocketMessageService.accept(getErrorContext(), ss, pcopy);
        } catch (SocketTimeoutException e) {
          timeoutcount++;
          if (isTraceEnabled())
            LogHelper.logMessageDoing(log, verb, msg + "," + timeoutcount + "/"
                + maxtimeouts
                + " accept timeouts encountered");

          if (timeoutcount >= maxtimeouts) {
            throw new OseCodedException("5848", "0000", msg, e);
          }
        } catch (IOException e) {
          throw new OseCodedException("5850", "0000", msg, e);
        }
      }
      o = new OseWrapper(sms, getEncoding());
    }


    // Metadata is pinged from the newly accepted service only when none is stored; without an
    // accept there is no service to ping and m stays null.
    TransactionMetadata m = _meta.get();
    if (m == null) {
      if (shouldaccept) {
        try {
          m = pingOSE(sms);
        } catch (SocketTimeoutException e) {
          throw new OseCodedException("5848", "0000", msg, e);
        } catch (IOException e) {
          throw new OseCodedException("5850", "0000", msg, e);
        }
      }
    } else {
      // special stubbing code for testing
      if (SystemContext.StubSASSocket.get()) {
        base.stubonlymeta.set(m);
      }
    }
    // Metadata and wrapper are installed together, and only while no wrapper exists, so an
    // established link is never replaced here.
    if (_ose.get() == null) {
      _meta.set(m);

      _ctx.incMetaCount();
      _ose.set(o);
    }

    // Counts the exec and marks the context's start complete before the build-number query below.
    _ctx.execCount.incrementAndGet();
    _ctx.startComplete();

    String blds = sccGetBldNums();

    if (isTraceEnabled())
      LogHelper.logMessageOkDone(log, verb, msg + " " + blds + " " + this.toString());

    return base;
  }

  /**
   * Stops with the configured shutdown pause; shutdownNow passes zero.
   */
  public synchronized int shutdown() {
    return stopOsePrivate(_oseParams.shutdownPauseMs.get());
  }

  private int stopOsePrivate(int pauseMs) {
    if (isTraceEnabled() || getTraceLifeCycle())
      LogHelper.logMessageDoing(log, "shuttingdown ", "after ms+" + pauseMs + this.toString());

    stopOse(pauseMs);

    if (isTraceEnabled() || getTraceLifeCycle())
      LogHelper.logMessageOkDone(log, "shuttingdown ", this.toString());
    return 1;
  }

  public synchronized int shutdownNow() {
    return stopOsePrivate(0);
  }


  /**
   * Starts the teardown thread only if the context reports a stop or is already dead and a wrapper
   * is still present; returns 1 when a thread was started, otherwise 0. The daemon thread runs
   * asynchronously, so the wrapper may still be open when this returns.
   */
  public synchronized int stopOse(int pauseMs) {
    if (_ctx.stop() || isDead()) {
      String msg = "    stopping " + getIdentifier();

      OseWrapperInterface ose = _ose.get();
      if (ose != null) {
        if (isTraceEnabled())
          log.info(msg + " " + this.toString());

        OseControllerShutdownThread th = new OseControllerShutdownThread(pauseMs);
        th.setDaemon(true);
        th.start();

        if (isTraceEnabled())
          log.info("OK, done " + msg + " " + this.toString());

        return 1; // 1 task
      }
    }
    return 0;
  }

  /**
   * Renders the context plus the build-number set: "bld?" when no metadata is stored, or
   * "metabld?" when the metadata has no build-number set.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    if (_ctx != null) {
      sb.append(_ctx.toString());
    } else {
      sb.append("noctx");
    }
    TransactionMetadata meta = _meta.get();
    String buldnums = "bld?";
    if (meta != null) {
      if (meta != null) {
        String ss = null;
        Set<String> bs = meta.getBuildNums();
        if (bs != null)
          ss = bs.toString();

        if (ss == null)
          ss = "metabld?";
        buldnums = ss;
      }
    }
    sb.append(" ");
    sb.append(buldnums);

    return sb.toString();
  }

  public String getIdentifier() {
    return _ctx.tag.get();
  }

  private Charset getEncoding() {
    return encoding;
  }

  public boolean setMetadata(TransactionMetadata m) {
    _meta.set(m);
    return true;
  }

  /**
   * Writes a request string with writeUTF, flushes it and reads the metadata reply from the same
   * service. A null read returns null without touching _meta; otherwise organisations are resolved
   * against tblparams, the result is stored, and an empty model list raises a throttled 5390
   * warning.
   */
  private TransactionMetadata pingOSE(SocketMessageService sms) throws IOException {
    LogHelper.logMessageDoing(log, "     pinging ", getIdentifier() + " . . . ");

    sms.getOutputStream().writeUTF("??");
    sms.getOutputStream().flush();

    TransactionMetadata meta = TransactionMetadata.read(getErrorContext(), sms.getInputStream());
    if (meta == null)
      return null;

    meta.resolveOrgs(tblparams);

    LogHelper.logMessageOkDone(log, "     pinging ", getIdentifier() + " "
        + meta.getBuildNumsSorted().toString());
    if (getTraceScoreIO()) {
      meta.logMetadata(log);
    }

    _meta.set(meta);

    if (meta.getModels().size() == 0) {
      throttleWarn(log, new OseCodedException("5390"));
    }

    return _meta.get();
  }

  /**
   * Splits the engine's comma-separated reply, skips empty entries and returns a fresh sorted set,
   * e.g. "B2,A1,," gives [A1, B2]; an empty reply gives an empty set.
   */
  public Set<String> getBuildNums() throws OseCodedException {
    // always sorted returns new set so we can mod it
    Set<String> sortedblds = new TreeSet<String>();

    String blds = sccGetBldNums();
    if (StringUtil.isEmpty(blds))
      return sortedblds;

    String[] bldnums = StringUtil.splitAndTrim(blds, ',');
    for (int i = 0; i < bldnums.length; i++) {
      String oneb = bldnums[i];
      if (StringUtil.isEmpty(oneb))
        continue;
      sortedblds.add(oneb);
    }
    return sortedblds;
  }

  /**
   * (must have already init'd)
   */
  public synchronized String fork(int task, String tag) throws OseCodedException {

    // fork needs both the server socket from init and an installed wrapper; if either is missing,
    // it reports through the scoring context and returns null instead of throwing.
    ServerSocket ss = serverSock.get();
    if (ss == null) {
      scoreCtx.handleSCError("5843", tag);
      return null;
    }

    OseWrapperInterface ose = _ose.get();
    if (ose == null) {
      scoreCtx.handleSCError("5844", tag);
      return null;
    }

    String msg = getTaskName(task) + " " + "ScoreEngine";
    if (isTraceEnabled()) {
      LogHelper.logMessageDoing(log, "     forking ", msg);
    }

    // The fork count is bumped before the command, so the stubbed fork path, which names its pipe
    // from logName plus forkCount, sees the new value.
    _ctx.forkCount.incrementAndGet();

    // The engine's reply text to the fork command is returned as the pid.
    String pid = sccFork(task, tag);

    if (isTraceEnabled())
      LogHelper.logMessageOkDone(log, "     forking ", msg + ", pid=" + pid);
    return pid;
  }


  /**
   * Null when no wrapper is installed.
   */
  public OseMessageService getMessageService() {
    OseWrapperInterface ose = _ose.get();
    if (ose != null) {
      return ose.getMessageService();
    }
    return null;
  }

  ///////////////////////////////////////////////////////////////////
  // DEBUG UTILITY
  ///////////////////////////////////////////////////////////////////
  public boolean isTraceEnabled() {
    // True when log4j trace level, the init trace flag or the global admin trace flag is on.
    return log.isTraceEnabled() || getTraceInit() || SystemContext.TraceSASAdmin.get();
  }

  /**
   * Logs this controller, the server socket, the context's state timings and, only when nonzero,
   * the missed heartbeat count.
   */
  public void logStatus() {
    log.info(this.toString());

    ServerSocket ss = serverSock.get();
    if (ss != null) {
      log.info(SocketMessageService.toString(ss));
    }

    if (_ctx != null) {
      AtomicState mystate = _ctx.getState();
      log.info(_ctx.toString());
      log.info(mystate.toStringElapsed());
      log.info(mystate.toStringStateTimeHistory());
    }

    long hbm = _ctx.getHeartBeatsMissedCount();
    if (hbm > 0) {
      StringBuilder sb = new StringBuilder();
      sb.append(" !!!missed " + hbm);
      log.info(sb.toString());
    }
  }


  ////////////////////////////////////////////////////////////////
  //// SCC commands
  ////////////////////////////////////////////////////////////////
  public String sccFork(int task, String tag) throws OseCodedException {
    // The fork command carries this task's log template as its info field.
    String s =
        sendSccMessageAndRecvResultString(
            "0009",
            _oseParams.getLogTemplate(true, task, tag));
    return s;
  }

  public String sccGetLogName() throws OseCodedException {
    String s =
        sendSccMessageAndRecvResultString("0011", "");
    return s;
  }

  public String sccGetBldNums() throws OseCodedException {
    String s =
        sendSccMessageAndRecvResultString("0010", "");
    return s;
  }

  public String sccVerbose(boolean on) throws OseCodedException {
    // Verbose on and off are the same command with different info text.
    String info = TransactionCommand.SCC_CMD_INFO_VERBOSEOFF;
    if (on)
      info = TransactionCommand.SCC_CMD_INFO_VERBOSEON;
    return sendSccMessageAndRecvResultString("0001", info);
  }


  /**
   * Builds a command message from the metadata's command segments, sends it through
   * processMessagePrivateWithinTime (or through the stub for forks when socket stubbing is on),
   * and returns the reply's scc_cmd_info field with every space removed, e.g. " 1.2, 3.4 " becomes
   * "1.2,3.4". Null means the failure was already logged; an info field containing "UnknownC"
   * throws 5863.
   */
  private String sendSccMessageAndRecvResultString(String cmd, String info) throws OseCodedException {

    String msg = "     sending scc cmd=" + cmd + " info=" + info + " " + this.getIdentifier();
    TransactionMetadata meta = getMetadata();
    // Before any metadata is loaded, static command segments are used, so commands can still be
    // encoded before metadata exists.
    if (meta == null) {
      log.warn(msg + ", using default static metadata");
      meta = TransactionCommand.getStaticCommandSegments(getErrorContext());
      meta.logSegmentMetadata(log);
    }
    if (log.isTraceEnabled())
      log.info(msg);

    byte[] sccmc = TransactionCommand.createCommandMessage(meta, cmd, info, encoding);
    OseWrapperInterface ose = _ose.get();

    // A missing or dead wrapper is logged as a throttled error and yields null without sending.
    if (ose == null) {
      this.getErrorContext().throttleError(log, "5860", msg);
      return null;
    }

    if (ose.isDead()) {
      this.getErrorContext().throttleError(log, "5841", msg + ose.toString());
      return null;
    }

    OseMessage sccmsg = new OseMessage(sccmc);
    OseMessage response = null;

    // special stubbing code for testing
    if (SystemContext.StubSASSocket.get() && cmd.equals("0009")) {
      response = processSccMessageStub(ose, meta, sccmsg);
    } else {
      response = processMessagePrivateWithinTime(ose, sccmsg);
    }

    if (response == null) {
      // error handling was done in process call
      return null;
    }

    // The reply is parsed with the same metadata used to build the command.
    TransactionParser rtp = new TransactionParser(
        this.getErrorContext(), meta, response.getBytes(), encoding);
    rtp.parseSegments();

    if (log.isTraceEnabled()) {
      log.info("    received  response " + rtp.toString() + " " + msg);
    }

    String s = rtp.getFieldValueAsString("scc_cmd_info");
    if (s != null) {
      s = s.replaceAll(" ", "");
      s = s.trim();
    }
    if (s != null && s.contains("UnknownC")) {
      throw new OseCodedException("5863");
    }

    if (log.isTraceEnabled())
      log.info(msg + "cmd info recv :" + s + ":");
    return s;
  }

  // special stubbing code for testing
  private final ArrayList<OseSocketPipe> stubbedpipes = new ArrayList<OseSocketPipe>();

  /**
   * Handles SCC commands when socket stubbing is on. Non-fork commands with a wrapper go to the
   * engine; otherwise exec runs without accepting, under a tag made from logName plus forkCount,
   * and its pipe is kept in stubbedpipes. A field read failure leaves cmd null, which routes the
   * message to the exec branch. The task id comes from the info text.
   */
  private OseMessage processSccMessageStub(OseWrapperInterface ose,
      TransactionMetadata meta, OseMessage messageSent) {
    if (isTraceEnabled())
      log.info("processing stub:" + toString());

    TransactionParser rtp = null;
    String cmd = null;
    String info = null;
    try {
      rtp = new TransactionParser(
          this.getErrorContext(), meta, messageSent.getBytes(), encoding);
      rtp.parseSegments();

      try {
        info = rtp.getFieldValueAsString("scc_cmd_info");
        cmd = rtp.getFieldValueAsString("scc_cmd_code");
      } catch (OseCodedException e) {
        scoreCtx.handleSCError(e);
      }

    } catch (OseCodedException e) {
      scoreCtx.handleSCError(e);
      return null;
    }


    OseMessage response = messageSent;

    // non-fork commands go to the engine, anything else
    // creates a stubbed socket connection
    if (!StringUtil.isEmpty(cmd) && !cmd.equals("0009") && ose != null) {
      response = processMessagePrivateWithinTime(ose, messageSent);
    } else {
      int taskid = OseWrapperParams.getTaskIdFromLogName(info);
      OseSocketPipe o = null;
      try {
        // When reached through fork, which already holds this controller's monitor, the
        // synchronized exec re-enters it.
        o = this.exec(taskid, _ctx.logName.get() + _ctx.forkCount.get(), false);
        stubbedpipes.add(o);
      } catch (OseCodedException e) {
        scoreCtx.handleSCError(e);
        return null;
      }
      response = new OseMessage(messageSent);
    }
    return response;
  }

  public void throttleWarn(Logger l, OseCodedException e) {
    getErrorContext().throttleWarn(log, e, "");
  }

}
