package com.ralnoro.finserv.creditfraud.ose.startup;

import com.ralnoro.finserv.creditfraud.ose.InitTracer;
import com.ralnoro.finserv.creditfraud.ose.LogHelper;
import com.ralnoro.finserv.creditfraud.ose.OseErrorContextInterface;
import com.ralnoro.finserv.creditfraud.ose.OseThreadFactory;
import com.ralnoro.finserv.creditfraud.ose.StringUtil;
import com.ralnoro.finserv.creditfraud.ose.dao.DbConnector;
import com.ralnoro.finserv.creditfraud.ose.dao.DbParams;
import com.ralnoro.finserv.creditfraud.ose.messaging.ConnectionParams;
import com.ralnoro.finserv.creditfraud.ose.messaging.MqParams;
import com.ralnoro.finserv.creditfraud.ose.messaging.OseMessageService;
import com.ralnoro.finserv.creditfraud.ose.messaging.OseMessageServiceFactory;
import com.ralnoro.finserv.creditfraud.ose.messaging.SocketParams;
import com.ralnoro.finserv.creditfraud.ose.process.OseWrapperParams;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * collection of utility functions used for startup and shutdown of OSE.
 *
 */
public class StartupHelper extends InitTracer {

    /**
     * format the toString of a Runnable addition to tell its name
     * @param name  the name to use
     * @param count the count to display
     * @param f     the Runnable to be displayed
     * @return the built up string
     */
    public static String toRunnableString(final String name, final int count, final Runnable f) {
        // f must not be null. name and count are appended as they are, so a null name prints as
        // "null". Example: ("Listener", 2, r) gives "Listener runnable 2 " followed by r's own
        // toString.
        StringBuilder sb = new StringBuilder();
        sb.append(name);
        sb.append(" runnable ");
        sb.append(count);
        sb.append(" ");
        sb.append(f.toString());
        return sb.toString();
    }


    /**
     * format the toString of a Task addition to tell its scheduling status
     * @param f     a ScheduledFuture to be displayed
     * @return the built up string
     */
    public static String toScheduledFutureString(final ScheduledFuture<?> f) {
        final StringBuilder sb = new StringBuilder();
        sb.append("scheduled to run in ");
        // getDelay reports zero or a negative value once the scheduled time has passed, so an
        // overdue task shows a negative delay. The result ends with a trailing space.
        sb.append(f.getDelay(TimeUnit.MILLISECONDS));
        sb.append("ms, isDone=");
        sb.append(f.isDone());
        sb.append(", isCancelled=");
        sb.append(f.isCancelled());
        sb.append(" ");
        return sb.toString();
    }


    /**
     * format the toString of a Task addition to tell its scheduling status
     * @param name  the name to use
     * @param count the count to display
     * @param f     a ScheduledFuture to be displayed
     * @return the built up string
     */
    public static String toScheduledFutureString(final String name, final int count, final ScheduledFuture<?> f) {
        final StringBuilder sb = new StringBuilder();
        sb.append(name);
        sb.append(" task ");
        sb.append(count);
        sb.append(" ");
        // Example: ("Monitor", 1, f) gives "Monitor task 1 scheduled to run in 250ms,
        // isDone=false, isCancelled=false  ", which ends with two spaces, one from each builder.
        sb.append(toScheduledFutureString(f));
        sb.append(" ");
        return sb.toString();
    }


    /**
     * format the toString of a ThreadPool addittion to tell its status
     * @param name  the name to use
     * @param tpe   the ThreadPoolExecutor to describe
     * @return the built up string
     */
    public static String toPoolString(final String name, final ThreadPoolExecutor tpe) {
        // A null pool yields only the name, with no trailing space. This lets the method be called
        // before a pool exists or after createThreadPool returned null.
        if (tpe == null) return name;
        StringBuilder sb = new StringBuilder();
        sb.append(name);
        sb.append(" pool: size=");
        sb.append(tpe.getPoolSize());
        sb.append(", limit=");
        sb.append(tpe.getMaximumPoolSize());
        sb.append(", core=");
        sb.append(tpe.getCorePoolSize());
        sb.append(", peak=");
        // peak is the largest size the pool has ever reached, not its current size. Example:
        // "Input pool: size=2, limit=5, core=5, peak=3, keepalive=1000 ".
        sb.append(tpe.getLargestPoolSize());
        sb.append(", keepalive=");
        sb.append(tpe.getKeepAliveTime(TimeUnit.MILLISECONDS));
        sb.append(" ");
        return sb.toString();
    }


    /**
     * format the toString of a ScheduledThreadPool addittion to tell its status
     * @param name  the name to use
     * @param tpe   the ScheduledExecutorService to describe
     * @return the built up string
     */
    public static String toSchedPoolString(final String name, final ScheduledExecutorService tpe) {

        if (tpe == null) return name;
        StringBuilder sb = new StringBuilder();
        sb.append(name);
        sb.append(" isShutdown=");
        sb.append(tpe.isShutdown());
        sb.append(", isTerminated=");
        sb.append(tpe.isTerminated());
        sb.append(" ");
        return sb.toString();
    }


    /**
     * format the toString of a ThreadPool addittion to tell its time statistics.
     * @param name  the name to use
     * @param tpe   the ThreadPoolExecutor to describe
     * @return the built up string
     */
    public static String toTaskString(final String name, final ThreadPoolExecutor tpe) {
        // A null pool yields only the name, as in toPoolString.
        if (tpe == null) return name;
        StringBuilder sb = new StringBuilder();
        sb.append(name);
        sb.append(" tasks: active=");
        sb.append(tpe.getActiveCount());
        sb.append(", total=");
        // These counts are snapshots taken while tasks may still be running, so total minus
        // complete need not equal active.
        sb.append(tpe.getTaskCount());
        sb.append(", complete=");
        sb.append(tpe.getCompletedTaskCount());
        sb.append(" ");
        return sb.toString();
    }


    /**
     * stop a Task that has both Preprocessor component and registered runnable
     * It takes care of logging the action for startup/shutdown.
     * @param l                 the Logger
     * @param name              the name of the task to be stopped
     * @param es                the ExecutorService used for the task preprocessor
     * @param name2             the name of the secondary task (or null for none)
     * @param es2               the ExecutorService of the task runnable
     * @param pool              the ExecutorService of the thread pool of messages (or null if none now)
     */
    public static void stopProcessor(final Logger l, final String name, final ExecutorService es,
            final String name2, final ExecutorService es2,
            final ExecutorService pool) {

        // Shutdown order is the primary executor, then the secondary one, then the message pool. A
        // null es is skipped inside stopTask, and name2 is used only when es2 is non-null.
        stopTask(l, name, es);

        if (es2 != null) {
            stopTask(l, name2, es2);
        }

        if (pool != null) {
            final String pmsg = "    stopping thread pool for " + name;
            if (getTraceInit(l)) l.info(pmsg);
            pool.shutdown();
            // shutdownNow follows shutdown at once, with no awaitTermination. The method returns
            // without waiting: queued messages are discarded and running workers are interrupted.
            pool.shutdownNow();
            if (getTraceInit(l)) l.info(LogHelper.okDone(pmsg));
        }

    }


    /**
     * stop a Task (does not clean up a PpComponent portion of process)
     * It takes care of logging the action for startup/shutdown.
     * @param l                 the Logger
     * @param name              the name of the task to be stopped
     * @param es                the ExecutorService of this task
     */
    public static void stopTask(final Logger l, final String name, final ExecutorService es) {

        if (es != null) {
            final String msg = "    stopping task executor for " + name;
            if (getTraceInit(l)) l.info(msg);
            es.shutdown();
            // shutdownNow comes straight after shutdown, so queued tasks are dropped, running ones
            // are interrupted, and nothing waits for them to end.
            es.shutdownNow();
            if (getTraceInit(l)) l.info(LogHelper.okDone(msg));
        }
    }


    /**
     * Create an executor service for adding/executing messages to a task concurrency. Do not use for the task itself.
     * @param l             the logger to use
     * @param name          the name to use
     * @param tp            the parameters for creating the pool
     * @return the executor service
     */
    public static ThreadPoolExecutor createThreadPool(final Logger l, final String name,
            final ThreadPoolParam tp) {
        final String msg = "    creating thread pool for " + name;
        // The start message is logged before the null check, so the matching done message appears
        // only when a pool is actually built.
        if (getTraceInit(l)) l.info(msg);

        if (tp == null) {
            l.error("no ThreadPoolParam given for " + name);
            // A null result is accepted by stopProcessor as "no pool".
            return null;
        }

        ThreadPoolExecutor pool = null;
        // The queue is unbounded, so no submission is ever rejected. Threads above the core count
        // are never created; with a core of 0, a single thread still starts. As a result, max
        // capacity and keepalive have no effect on how many threads run.
        final BlockingQueue<Runnable> pq = new LinkedBlockingQueue<Runnable>();

        // The core value is passed as stored, so a core of 0 stays 0 unless
        // ThreadPoolParam.resolveParams ran first. The constructor throws IllegalArgumentException
        // if core is negative, max is not positive, max is below core, or keepalive is negative.
        pool = new ThreadPoolExecutor(tp.ThreadPoolCoreCapacity.get(),
                tp.ThreadPoolMaxCapacity.get(),
                tp.ThreadPoolKeepaliveMs.get(), TimeUnit.MILLISECONDS,
                pq);

        // The factory is set before any task is submitted, so every worker thread is created by it
        // with this name and the configured priority.
        pool.setThreadFactory(new OseThreadFactory(name, tp.ThreadPoolDefaultPriority.get()));

        if (getTraceInit(l)) l.info(LogHelper.okDone(msg));
        return pool;

    }


    /**
     * verify the valid entries of db properties
     * @param l - the log
     * @param db - the db params
     * @param doThrow - whether to throw or return exception
     * @return the StartupException (or null) - if doThrow no return
     * @throws StartupException
     */
    public static StartupException verifyDbProperties(final Logger l, final DbParams db, final boolean doThrow)
        throws StartupException {
        StartupException last = null;
        // db must not be null. Every field is checked and logged rather than stopping at the first
        // blank one.
        if (StringUtil.isEmpty(db.dbDatabase)) {
            last = new StartupException("9021", "0000", "dbDatabase", db);
            l.error(last);
        }
        if (StringUtil.isEmpty(db.dbHost)) {
            last = new StartupException("9021", "0000", "dbHost", db);
            l.error(last);
        }
        if (StringUtil.isEmpty(db.dbPort)) {
            last = new StartupException("9021", "0000", "dbPort", db);
            l.error(last);
        }
        if (StringUtil.isEmpty(db.dbPswd)) {
            last = new StartupException("9021", "0000", "dbPswd", db);
            l.error(last);
        }
        if (StringUtil.isEmpty(db.dbSchema)) {
            last = new StartupException("9021", "0000", "dbSchema", db);
            l.error(last);
        }
        if (StringUtil.isEmpty(db.dbUser)) {
            last = new StartupException("9021", "0000", "dbUser", db);
            l.error(last);
        }
        // Only the last failure is thrown or returned. When several fields are blank, the later
        // check wins, e.g. dbUser over dbHost.
        if (last != null && doThrow)
            throw last;
        else
            return last;
    }


    /**
     * verify the properties of a connection parameters with valid entries
     * @param l - the logger
     * @param r - the context
     * @param c - the connection to verify
     * @param isInput - whether this is an input (to distingush whether throttle
     *                - or warn)
     * @return null if ok, or else the LAST StartupException found
     */
    public static StartupException verifyConnectionProperties(final Logger l, final OseErrorContextInterface r,
            final ConnectionParams c, final boolean isInput) {
        StartupException last = null;
        // Anything that is not a SocketParams is cast to MqParams, so any other ConnectionParams
        // type ends in ClassCastException.
        if (SocketParams.class.isInstance(c)) {
            SocketParams sock = (SocketParams) c;
            if (sock.serverPort.get() <= 0) {
                last = new StartupException("9021", "0000", "socketServerPort", sock);
                r.throttleError(l, last, "");
            }

        } else {
            MqParams mq = (MqParams) c;
            // A missing queue name is an error for both inputs and outputs. The MQ checks after
            // this one only raise warnings.
            if (StringUtil.isEmpty(mq._requestQueueName.get())) {
                last = new StartupException("9021", "0000", "mqQueueName", mq);
                r.throttleError(l, last, "");
            }
            // Outputs return here, so channel, host, port and queue manager are checked only for
            // inputs.
            if (!isInput) return last;
            // Channel, host and port are required only in client mode. The queue manager is
            // checked for every input.
            if (mq.useClientMode()) {
                if (StringUtil.isEmpty(mq._channel.get())) {
                    last = new StartupException("9021", "0000", "mqChannel", mq);
                    r.throttleWarn(l, last, "");
                }

                if (StringUtil.isEmpty(mq.serverHostName.get())) {
                    last = new StartupException("9021", "0000", "mqHostName", mq);
                    r.throttleWarn(l, last, "");
                }

                if (mq.serverPort.get() <= 0) {
                    last = new StartupException("9021", "0000", "mqPort", mq);
                    r.throttleWarn(l, last, "");
                }
            }
            if (StringUtil.isEmpty(mq._queueManager.get())) {
                last = new StartupException("9021", "0000", "mqQueueManager", mq);
                r.throttleWarn(l, last, "");
            }

        }
        return last;
    }


    /**
     * verify the properties of an OSE parameters with valid entries
     * @param l - the logger
     * @param r - the context
     * @param c - the properties to verify
     * @return null if ok, or else the LAST StartupException found
     */
    public static StartupException verifyOseProperties(final Logger l, final OseErrorContextInterface r,
            final OseWrapperParams c) {
        StartupException last = null;
        StartupException result = null;

        // The command and all four directories are each checked and reported. The returned value
        // is the last failure, so a models directory problem wins over earlier ones.
        if (StringUtil.isEmpty(c.SDSSAS_COMMAND)) {
            last = new StartupException("9021", "0000", "sasStartCommand", c);
            r.throttleError(l, last, "");
        }

        result = verifyDir("sasWorkingDirectory", c.SDSSAS_WORKING_DIR);
        if (result != null) {
            last = result;
            r.throttleError(l, result, "");
        }

        result = verifyDir("sasGeneratedRuleCodeDirectory", c.OSE_DEPLOYED_RULES);
        if (result != null) {
            last = result;
            r.throttleError(l, result, "");
        }

        result = verifyDir("sasLookupListDirectory", c.OSE_LOOKUP_LIST_LOCATION);
        if (result != null) {
            last = result;
            r.throttleError(l, result, "");
        }

        result = verifyDir("sasModelsDirectory", c.OSE_MODEL_METADATA_MACRO_CATALOG);
        if (result != null) {
            last = result;
            r.throttleError(l, result, "");
        }

        return last;
    }


    /**
     * utility to verify a directory entry, exists() and canRead()
     * @param pname             the name of the entry
     * @param pvalue            the valie
     * @return the exception describing the problem or null if ok
     */
    private static StartupException verifyDir(final String pname, final String pvalue) {
        StartupException exception = null;

        // Each cause gets its own code: 9021 for blank, 9024 for not found, 9025 for unreadable.
        // Existence is tested first because canRead is also false for a missing path.
        if (StringUtil.isEmpty(pvalue)) {
            return new StartupException("9021", "0000", pname);
        }
        final File d = new File(pvalue);
        if (!d.exists()) {
            return new StartupException("9024", "0000", pname + "=" + pvalue);
        }
        if (!d.canRead()) {
            return new StartupException("9025", "0000", pname + "=" + pvalue);
        }
        return exception;
    }


    /**
     * test a connection by opening and closing a message service
     * Only works for Message connections
     * @param l - the logger
     * @param r - the context
     * @param c - the connection to verify
     * @return null if ok, or else the LAST StartupException found
     */
    public static StartupException verifyConnection(final Logger l, final OseErrorContextInterface r,
            final ConnectionParams c) {
        StartupException last = null;
        OseMessageService msg = null;
        try {
            // The service is opened only to prove it can be, then closed again in finally. A
            // failure while opening becomes a 9026 result instead of propagating.
            msg = OseMessageServiceFactory.getTypedMessageSevice(r, c);
        } catch (Exception e) {
            l.error("verify connection " + c.toString(), e);
            last = new StartupException("9026", "0000", "verify meassaging connection", c, e);
        } finally {
            // An exception thrown by close is not caught and leaves this method.
            if (msg != null) msg.close();
        }
        return last;
    }


    /**
     * test a connection to a database
     * @param l - the logger
     * @param c - the connection to verify
     * @return null if ok, or else the LAST StartupException found
     */
    public static StartupException verifyConnection(final Logger l, final DbParams c) {
        StartupException last = null;
        DbConnector db = null;
        try {
            // The connector is opened only as a test and closed in finally. A failure while
            // opening becomes a 9026 result, but an exception from close propagates.
            db = new DbConnector(c);
        } catch (Exception e) {
            l.error("verify connection " + c.toString(), e);
            last = new StartupException("9026", "0000", "verify database connection", c, e);
        } finally {
            if (db != null) db.close();
        }
        return last;
    }


}
