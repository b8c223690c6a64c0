/*
 * Starts and stops a helper thread for one scoring task, chosen in connect. When the wrapper
 * params' serverPort is 0, the helper is one of two threads. PipeThread writes a start-up
 * statement file and runs an external command on it. EchoThread is used instead when the
 * stub-socket system flag is set: it connects to the given host and port, echoes each message
 * back, and answers ping and CMD requests itself. The helper is held in PipeThread so close can
 * stop it once. The count field is shared: stream readers add one per logged output line and
 * EchoThread one per message.
 */
package com.ralnoro.finserv.creditfraud.ose.process;

import com.ralnoro.finserv.creditfraud.ose.BaseThread;
import com.ralnoro.finserv.creditfraud.ose.InitTracer;
import com.ralnoro.finserv.creditfraud.ose.LogHelper;
import com.ralnoro.finserv.creditfraud.ose.OseCodedClass;
import com.ralnoro.finserv.creditfraud.ose.OseCodedException;
import com.ralnoro.finserv.creditfraud.ose.StringUtil;
import com.ralnoro.finserv.creditfraud.ose.SystemContext;
import com.ralnoro.finserv.creditfraud.ose.messaging.OseMessage;
import com.ralnoro.finserv.creditfraud.ose.messaging.SocketMessageService;
import com.ralnoro.finserv.creditfraud.ose.messaging.SocketParams;
import com.ralnoro.finserv.creditfraud.ose.metadata.FieldDefinition;
import com.ralnoro.finserv.creditfraud.ose.metadata.SegmentDefinition;
import com.ralnoro.finserv.creditfraud.ose.metadata.StaticMetadataFactory;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionMetadata;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

public class OseSocketPipe extends OseCodedClass {

    /**
     * Common base so close can stop either helper kind through one shutdown call without knowing
     * which one connect started.
     */
    abstract class BasePipeThread extends BaseThread {
        abstract void shutdown();

        BasePipeThread(String s) {
            super(s);
        }
    }

    /**
     * Drains one process stream line by line into the log. Each line is prefixed with the next
     * value of the outer count, so the numbers from the error and output readers interleave in one
     * sequence.
     */
    class execStreamHandler extends BaseThread {

        final InputStream is;

        public execStreamHandler(String name, InputStream is) {
            super(name);
            this.is = is;
        }

        @Override
        public void run() {
            running();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            try {
                String line = null;
                while ((line = br.readLine()) != null) {
                    // The interrupt flag is checked only after readLine returns a line, so an
                    // interrupt is noticed on the next line, not while a read is blocked.
                    if (interrupted())
                        break;
                    log.info(count.incrementAndGet() + " " + line);
                }
            } catch (IOException ioe) {
                LogHelper.logMessage(log, getName() + getClass().getSimpleName(), ioe);
            }
            // Reached both at end of stream and after a read error, so the stream is closed either
            // way. Each close failure is logged on its own so one failure does not skip the other
            // close.
            try {
                if (is != null)
                    is.close();
            } catch (IOException ioe) {
                LogHelper.logMessage(log, getName() + getClass().getSimpleName(), ioe);
            }
            try {
                if (br != null)
                    br.close();
            } catch (IOException ioe) {
                LogHelper.logMessage(log, getName() + getClass().getSimpleName(), ioe);
            }
            doneRunning();
        }
    }

    class PipeThread extends BasePipeThread {

        final String fileName;
        final OseWrapperParams ose;
        /**
         * The two reader threads and the process are published here after creation so other
         * threads can read them; shutdown takes the process from Proc.
         */
        final AtomicReference<execStreamHandler> ErrT = new AtomicReference<execStreamHandler>();
        final AtomicReference<execStreamHandler> InnT = new AtomicReference<execStreamHandler>();
        final AtomicReference<Process> Proc = new AtomicReference<Process>();

        public PipeThread(String fname, OseWrapperParams ose) {
            super(_ident + "SasSocketPipe");
            this.fileName = fname;
            this.ose = ose;
        }

        @Override
        void shutdown() {
            // getAndSet makes the teardown happen at most once: a second call, or a call before
            // exec succeeded, finds null and only logs.
            Process p = Proc.getAndSet(null);
            if (p == null) {
                LogHelper.logMessage(log, getClass().getSimpleName() + " no proc to shutdown" + toString());
                return;
            }
            // Both child streams are closed before destroy; a close failure is logged and does not
            // prevent the destroy.
            InputStream in = p.getInputStream();
            InputStream err = p.getErrorStream();
            if (in != null)
                try {
                    in.close();
                } catch (IOException ioe) {
                    LogHelper.logMessage(log, getClass().getSimpleName(), ioe);
                }
            in = null;
            if (err != null)
                try {
                    err.close();
                } catch (IOException ioe) {
                    LogHelper.logMessage(log, getClass().getSimpleName(), ioe);
                }
            err = null;
            p.destroy();
        }

        public OseWrapperParams getOseParams() {
            return ose;
        }

        @Override
        public void run() {
            running();
            Runtime rt                  = Runtime.getRuntime();
            String SDSSAS_COMMAND       = getOseParams().SDSSAS_COMMAND;
            String SDSSAS_OPTIONS       = getOseParams().SDSSAS_OPTIONS;
            String SDSSAS_WORKING_DIR   = getOseParams().SDSSAS_WORKING_DIR;
            // Example: command "run -q", file "/tmp/t1.in" and options "-x" give "run -q
            // /tmp/t1.in -x", which is split on spaces into the argument array for exec.
            String wholeCmd             = SDSSAS_COMMAND + " " + fileName + " " + SDSSAS_OPTIONS;
            String[] cmd        = StringUtil.splitAndTrim(wholeCmd, ' ');
            boolean traceIt = InitTracer.getTraceInit(log) || getTraceScoreIO();
            if(traceIt){
                log.info("start SAS using " + wholeCmd + " using working directory " + SDSSAS_WORKING_DIR);
            }
            File directory      = new File(SDSSAS_WORKING_DIR);
            Process proc        = null;
            try{
                // No environment array is passed, and the child runs in the configured working
                // directory. On failure the error goes to sctx with code 5864 and proc stays null,
                // so the thread only marks itself done.
                proc                = rt.exec(cmd, null, directory);
                Proc.set(proc);
            }catch(IOException sase){
                sctx.handleSCErrorPipeExecFailed(_ident, "5864", sase);
            }
            InputStream sasin   = null;
            InputStream saserr  = null;
            if(proc != null){
                sasin               = proc.getInputStream();
                saserr              = proc.getErrorStream();
                execStreamHandler errThread = new execStreamHandler("SasErrorReader" + _ident, saserr);
                execStreamHandler innThread = new execStreamHandler("SasOutputReader" + _ident, sasin);
                // The readers start before waitFor so output and error are drained while the child
                // runs; an undrained pipe can fill and stall the child.
                errThread.start();
                innThread.start();
                ErrT.set(errThread);
                InnT.set(innThread);
                int exitVal         = 0;
                try {
                    // If waitFor is interrupted, the local exitVal stays 0 and the shared exitval
                    // keeps its old value.
                    exitVal             = proc.waitFor();
                    exitval.set(exitVal);
                } catch (InterruptedException e) {
                    if(getTraceLifeCycle())log.info(e);
                }
                if (exitVal != 0)
                    log.warn("sas exited with value=" + exitVal);
                else
                    log.info("sas exited with value=" + exitVal);
            }
            doneRunning();
        }
    }

    /**
     * Stub peer that runs instead of the external command. After a delay it connects as a client
     * to host and port and sends each received message back, except those that processMessage
     * answers itself.
     */
    class EchoThread extends BasePipeThread {

        final String fileName;
        final OseWrapperParams ose;
        final String host;
        final int port;
        final Charset encoding;
        public AtomicReference<SocketMessageService> Sms = new AtomicReference<SocketMessageService>();
        public AtomicBoolean keepRunning = new AtomicBoolean(true);

        EchoThread(String fname, OseWrapperParams ose, String host, int port) {
            super(_ident + "EchoThread");
            this.port = port;
            this.host = host;
            this.fileName = fname;
            this.ose = ose;
            encoding = ose.getTransactionEncoding();
        }

        @Override
        void shutdown() {
            keepRunning.set(false);
            SocketMessageService s = Sms.get();
            if (s != null)
                s.close();
        }

        /**
         * Loads metadata from procParams.tranMetadataFileName on first use and caches it in the
         * outer stubonlymeta. A null result is not cached, so the load is retried on the next
         * call.
         */
        public TransactionMetadata getMetadata() {
            TransactionMetadata meta = stubonlymeta.get();
            if (meta == null) {
                meta = StaticMetadataFactory.getMetadata(getErrorContext(),
                    procParams.tranMetadataFileName);
                if (meta != null) {
                    meta.resolveOrgs(sctx.pCtx.getMehTableParams());
                    stubonlymeta.set(meta);
                }
            }
            return meta;
        }

        /**
         * Returns true only for a ping, whose reply is written here. False tells run to send m
         * back with sendMessage, so short messages, non-CMD messages and CMD requests are all
         * echoed.
         */
        public boolean processMessage(OseMessage m) throws OseCodedException {
            SocketMessageService s = Sms.get();
            TransactionMetadata meta = getMetadata();
            if (m.isPing()) {
                try {
                    // An IOException while writing the metadata is logged, and true is still
                    // returned, so the ping gets no echo either.
                    meta.writeUTFLikeSAS(s.getOutputStream());
                } catch (IOException ioe) {
                    log.error(ioe);
                }
                return true;
            }
            SegmentDefinition smhdef = meta._smh.get();
            SegmentDefinition sccdef = meta._scc.get();
            boolean traceIt = InitTracer.getTraceInit(log) || getTraceScoreIO();
            // Only the header-length prefix is parsed first to read the transaction type. Example:
            // with header length 40 and command segment length 60, a 30-byte message is echoed
            // unchanged, and a CMD message needs at least 100 bytes before its command fields are
            // read.
            int len = smhdef.getLength();
            if (m.getLength() < len) return false;
            byte[] smhscc = OseMessage.truncate(m, len);
            TransactionParser tp = new TransactionParser(meta.getErrorContext(), meta, smhscc, encoding);
            tp.parseSegments();
            if (!tp.getSMH().getSmhTranType().equals("CMD")) return false;
            len += sccdef.getLength();
            if (m.getLength() < len) return false;
            // The whole message is parsed a second time so the command segment's fields, including
            // scc_cmd_code and scc_cmd_info, can be read and set.
            tp = new TransactionParser(meta.getErrorContext(), meta, m.getBytes(), encoding);
            tp.parseSegments();
            String cmdCode = tp.getFieldValueAsString("scc_cmd_code");
            if(StringUtil.isEmpty(cmdCode))return false;
            // 0011 answers with the SAS file path, 0010 with the build numbers
            String sendval = null;
            if (cmdCode.equals("0011")) {
                sendval = fileName;
            } else if (cmdCode.equals("0010")) {
                Set<String> mbn = meta.getBuildNums();
                Object[] mbna = mbn.toArray();
                sendval = StringUtil.toString(mbna, ",");
            }
            // Covers unknown codes and also 0010 with an empty build-number set, since both leave
            // sendval null or empty.
            if (StringUtil.isEmpty(sendval)) {
                sendval = "??????????????????????????????????";
                log.error("unknown scccmd");
            }
            FieldDefinition sccinfodef = sccdef.getField("scc_cmd_info");
            int infolen = sccinfodef.getLength();
            // The reply is cut to the field width. Example: with infolen 8, the build numbers
            // "101,102,103" become "101,102,".
            if (sendval.length() > infolen)
                sendval = sendval.substring(0, infolen);
            tp.setFieldValue("scc_cmd_info", sendval);
            if(traceIt){
                log.info("returning scc info:"+sendval);
            }
            return false;
        }

        @Override
        public void run() {
            running();
            try {
                // The socket params carry this thread's name, host and port; the same host and
                // port are also set as the server fields.
                SocketParams copy = new SocketParams(getName(), host, port);
                copy.serverHostName     = host;
                copy.serverPort.set(port);
                try {
                    // Waits 20 seconds before connecting. An interrupt during the wait is logged
                    // and the connect still goes ahead.
                    Thread.sleep(20000);
                } catch (InterruptedException e1) {
                    log.error(e1);
                }
                SocketMessageService sms = SocketMessageService.connect(
                    getErrorContext(), copy);
                Sms.set(sms);
                // Ends when shutdown clears keepRunning or the thread is interrupted. A receive
                // timeout is logged at trace level and the loop polls again, so the flag is
                // rechecked at least once per timeout.
                while (keepRunning.get() && !Thread.currentThread().isInterrupted()) {
                    try {
                        OseMessage m = sms.receiveRequest();
                        if (m != null) {
                            count.incrementAndGet();
                            if (getTraceScoreIO(log))
                                log.info("handling message " + count);
                            if (!processMessage(m)) {
                                sendMessage(sms, m);
                            }
                        }
                    } catch (SocketTimeoutException ste) {
                        log.trace(ste.getMessage());
                    }
                }
            } catch(IOException ioe){LogHelper.logMessage(log, getName(), ioe);
            } catch (OseCodedException oces) {
                LogHelper.logMessage(log, getName(), oces);
            } finally {
                if (getTraceScoreIO(log)) log.info("handled " +count+ " messages");
                doneRunning();
            }
        }
    }


    protected final static Logger log = Logger.getLogger(OseSocketPipe.class);
    protected final String _ident;
    protected final int task;
    public final AtomicInteger count = new AtomicInteger(0);
    /**
     * Set only when the launched child's waitFor returns; toString shows it when nonzero.
     */
    public final AtomicInteger exitval = new AtomicInteger(0);
    /**
     * Holds the single helper thread started by connect; close clears it.
     */
    public final AtomicReference<BasePipeThread> PipeThread = new AtomicReference<BasePipeThread>();
    public final AtomicReference<String> LogFileName = new AtomicReference<String>();
    /**
     * Metadata cache filled lazily by EchoThread.getMetadata.
     */
    public final AtomicReference<TransactionMetadata> stubonlymeta = new AtomicReference<TransactionMetadata>();
    private final ProcessorParams procParams;
    final ScoringContext sctx;

    public OseSocketPipe(int task, ProcessorContext pc, ScoringContext sctx, String tag) {
        super(pc.getErrorContext());
        this._ident = tag;
        this.task = task;
        this.procParams = pc._params;
        this.sctx = sctx;
    }

    /**
     * Synchronized with close so starting and stopping a helper cannot interleave on PipeThread.
     */
    public synchronized void connect(OseWrapperParams ose, String ssoname, String sslh, int sslp) throws IOException {
        boolean traceIt = getTraceInit(log) || getTraceScoreIO();
        StringBuilder stmts = ose.getStartUp(sslh, sslp, ose.getTestName());
        String fileName = ose.getSasFilePath(task, ssoname);
        // The statement file path is recorded on every call, even when no thread is started.
        LogFileName.set(fileName);
        String verb = "    starting ";
        String object = "tag="+ssoname+" sslh="+sslh+"sslp="+sslp+" sasfname="+fileName;
        int serverPort = ose.serverPort.get();
        // A nonzero serverPort means connect starts nothing; only port 0 leads to the echo or pipe
        // branch.
        boolean useSas = (serverPort != 0);
        if (!useSas) {
            // The stub branch never writes the statement file.
            if (SystemContext.StubSASSocket.get()) {
                object = "EchoThread " + object;
                if (traceIt)
                    LogHelper.logMessageDoing(log, verb, object);
                EchoThread thread = new EchoThread(fileName, ose, sslh, sslp);
                thread.start();
                this.PipeThread.set(thread);
            } else {
                object = "PipeThread " + object;
                if (traceIt) {
                    LogHelper.logMessageDoing(log, verb, object);
                    LogHelper.logMessageDoing(log, "    creating ", object+" file stream " + fileName);
                }
                // Overwrites any existing file with the start-up statements, using the platform
                // default charset. A write error propagates as IOException before any thread is
                // stored, so create's close then has nothing to stop.
                BufferedWriter fout = new BufferedWriter(new FileWriter(fileName));
                fout.write(stmts.toString());
                fout.close();
                if (traceIt) {
                    LogHelper.logMessageOkDone(log, "    creating ", object+" file stream " + fileName);
                    LogHelper.logMessageDoing(log, "    starting ", object+" "+"SasSocketPipe");
                }
                PipeThread thread = new PipeThread(fileName, ose);
                thread.start();
                this.PipeThread.set(thread);
                if (traceIt) {
                    LogHelper.logMessageOkDone(log, "    starting ", object+" "+"SasSocketPipe");
                }
            }
            if (traceIt) {
                LogHelper.logMessageOkDone(log, verb, object);
            }
        }
    }

    /**
     * getAndSet makes every close after the first a no-op. With no helper started, nothing
     * happens.
     */
    public synchronized void close() {
        BasePipeThread t = PipeThread.getAndSet(null);
        if (t != null)
            t.shutdown();
    }

    /**
     * Example: with _ident T1, count 12 and exitval 3, the result ends with " id T1 handled 12
     * exitval 3". The exitval part is omitted when the value is 0.
     */
    @Override public String toString() {
        StringBuilder sb = new StringBuilder();
        BaseThread t = PipeThread.get();
        if(t != null){
            sb.append(t.toString());
        }
        sb.append(" id ");
        sb.append(_ident);
        sb.append(" handled ");
        sb.append(count);
        if (exitval.get() != 0) {
            sb.append(" exitval ");
            sb.append(exitval.get());
        }
        return sb.toString();
    }

    public void sendMessage(SocketMessageService sms, OseMessage m) throws OseCodedException, IOException {
        sms.sendMessage(m);
    }

    /**
     * If connect throws, the partly built pipe is closed before the exception is rethrown, so
     * callers get either a connected instance or the exception.
     */
    public static OseSocketPipe create(int task, ProcessorContext pc, ScoringContext sctx, String _ident, OseWrapperParams params, String sslh, int sslp) throws IOException {
        OseSocketPipe result = new OseSocketPipe(task, pc, sctx, _ident);
        try {
            result.connect(params, _ident, sslh, sslp);
            return result;
        } catch (IOException e) {
            result.close();
            throw e;
        }
    }
}
