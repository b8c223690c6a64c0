/*
 * Runs the post-processing tasks that drain a PostProcessQueue. When secondary connection
 * parameters are supplied, it also runs store-and-forward (SAF) tasks, each rescheduled at a fixed
 * rate. start() must come first: it stores the queue and the primary and secondary connections,
 * creates the pools lazily, and tops both task sets up to their configured counts.
 * attemptRecovery() later recovers the queue and tops the post-processing tasks up again. Both
 * pools, the queue and the connection parameters are shared by every method, and shutdown() stops
 * the pools and marks the matching queue states stopped.
 */
package com.ralnoro.finserv.creditfraud.ose.startup;

import com.ralnoro.finserv.creditfraud.ose.InitTracer;
import com.ralnoro.finserv.creditfraud.ose.LogHelper;
import com.ralnoro.finserv.creditfraud.ose.OseErrorContextInterface;
import com.ralnoro.finserv.creditfraud.ose.OseThreadFactory;
import com.ralnoro.finserv.creditfraud.ose.SystemContext;
import com.ralnoro.finserv.creditfraud.ose.messaging.ConnectionParams;
import com.ralnoro.finserv.creditfraud.ose.process.PostProcessController;
import com.ralnoro.finserv.creditfraud.ose.process.PostProcessMsgService;
import com.ralnoro.finserv.creditfraud.ose.process.PostProcessQueue;
import com.ralnoro.finserv.creditfraud.ose.process.PostProcessQueueParams;
import com.ralnoro.finserv.creditfraud.ose.process.PostProcessor;
import com.ralnoro.finserv.creditfraud.ose.process.ProcessorContext;
import com.ralnoro.finserv.creditfraud.ose.process.SafProcessor;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Trace switches come from the inherited getTraceInit and getTraceRecovery, which gate most of the
 * logging here.
 */
public class OsePostProcessorExecutor extends InitTracer {
    private final static Logger log = Logger.getLogger(OsePostProcessorExecutor.class);
    
    private final OseErrorContextInterface errCtx;
    
    protected final PostProcessQueueParams qParams;
    /**
     * The queue stays null until start() runs, so the task-name and task-id getters return
     * placeholders before then and the verify methods return 0.
     */
    protected PostProcessQueue queue = null;

    protected ConnectionParams secondary = null;
    /**
     * Both connections are set by start(). With a null primary, getPostProcessor may build a
     * controller instead of a message service.
     */
    protected ConnectionParams primary = null;

    protected final ThreadPoolParam ppParams;
    protected ThreadPoolExecutor ppPool = null;
    /**
     * Every PostProcessor that is submitted is added here and this class never removes one, so the
     * set lists all tasks started, not only the live ones.
     */
    protected final Set<PostProcessor> ppThreads;

    protected ScheduledThreadPoolExecutor safPool = null;
    protected final Set<SafProcessor> safThreads;
    /**
     * Futures returned by scheduleAtFixedRate. verifySafThreads counts the ones not yet done to
     * decide how many SAF tasks are still scheduled.
     */
    protected final Set<ScheduledFuture<?>> safTasks;
    
    OsePostProcessorExecutor(
        PostProcessQueueParams queueParams, 
        ThreadPoolParam poolParams,
        OseErrorContextInterface errorContext
        ) {
        this.errCtx = errorContext;

        this.qParams = queueParams;
        this.ppParams = poolParams;

        ppThreads = new HashSet<PostProcessor>();
        safThreads = new HashSet<SafProcessor>();
        safTasks = new HashSet<ScheduledFuture<?>>();

        OseListenerExecutor.resolveParams(queueParams, poolParams, null);

    }

    /**
     * Returns 0 at once if start() has not assigned a queue. Otherwise it recovers the queue first
     * and then refills the post-processing pool, so the new tasks read from the recovered queue.
     */
    public int attemptRecovery(ProcessorContext ctx) {
        int count = 0;
        if( queue==null ) {
            return 0;
        }
        queue.recover(log);
        verifyPpThreads(ctx);
        if( getTraceRecovery(log)) {
            for( ScheduledFuture<?> sp: safTasks) {
                log.info(StartupHelper.toScheduledFutureString(getSafTaskName(), count, sp));
            }
        }
        return count;
    }

    PostProcessor getPostProcessor(ProcessorContext ctx) {
        // A controller is chosen only when no primary connection is set and ProcessorContext
        // treats the queue's primary task id as a controller task. Every other case gets a message
        // service bound to both connections.
        if( primary == null && ProcessorContext.isPostProcesControllerTask(getTaskId()) ) {
            PostProcessController ppcontroller = ctx.createPostProcessController(queue);
            return ppcontroller;
        }
        PostProcessMsgService ppt = new PostProcessMsgService(getTaskName(), queue, 
                ctx.getMeasQueue(), ctx.getEH());
        ppt.init(primary, secondary);
        return ppt;
    }

    
    /**
     * Each call builds a fresh SAF processor on the same queue and connections, so every scheduled
     * SAF task has its own instance.
     */
    SafProcessor getSafProcessor(ProcessorContext ctx) {
        SafProcessor ppt = new SafProcessor(getSafTaskName(), queue, 
                ctx.getMeasQueue(), ctx.getEH());
        ppt.init(primary, secondary);
        return ppt;
    }
    
    String getTaskName() {
        if( queue!=null) {
            return queue.getPrimaryTaskName();
        }
        // Placeholder names and the -1 ids below stand in only while no queue is assigned.
        return "? ";
    }
    
    int getTaskId() {
        if( queue!=null ) {
            return queue.getPrimaryTaskId();
        }
        return -1;
    }
    
    String getSafTaskName() {
        if( queue!=null) {
            return queue.getSafSrcTaskName();
        }
        return "? saf";
    }
    int getSafTaskId() {
        if( queue!=null ) {
            return queue.getSafSrcTaskId();
        }
        return -1;
    }
    
    
    /**
     * Writes a status block to the log: queue, parameters, primary side with its processors and
     * pool, then secondary side with its SAF processors and scheduled tasks.
     */
    public void logStatus() {
        LogHelper.logsubheader1(log, " Post Process Executor  " + getTaskName() );
        if( queue!=null) {
            log.info(queue.toString());
        }
 
        if( qParams!=null) {
            log.info(qParams.toStringNoEmptyParams());
        }
        if( ppParams!=null) {
            log.info(ppParams.toString());
        }

        if( primary!=null) {
            log.info("Primary: ");
            if( queue!=null) {
                log.info(queue.getState(true).toString());
            }

            log.info(primary.toStringMinimal());
            if (SystemContext.getUseVerboseReports()) {
                log.info(primary.toStringNoEmptyParams());
            } else {
                log.info(primary.toStringSpecific());
            }
        }

        int count = 1;
        for( PostProcessor pp: ppThreads) {
            log.info(getTaskName() + " PostProcessor " + count++ + " " + pp.toString());
        }
        if( ppPool!=null) {
            count =1;
            // getQueue returns runnables that are waiting in the pool, not the ones running, so
            // this lists backlog only.
            BlockingQueue<Runnable> threads = ppPool.getQueue();
            for (Runnable r: threads) {
                log.info(StartupHelper.toRunnableString(getTaskName(), count , r));
            }
            log.info(StartupHelper.toPoolString(getTaskName(), ppPool));
            log.info(StartupHelper.toTaskString(getTaskName(), ppPool));

        }


        if( secondary!=null) {
            log.info("Secondary: ");
            if( queue!=null) {
                log.info(queue.getState(false).toString());
            }

            log.info(secondary.toStringMinimal());
            if (SystemContext.getUseVerboseReports()) {
                log.info(secondary.toStringNoEmptyParams());
            } else {
                log.info(secondary.toStringSpecific());
            }
        }

        count = 1;
        Iterator safIterator = safThreads.iterator();
        while (safIterator.hasNext()) {
            PostProcessor pp = (SafProcessor)safIterator.next();
            log.info(getSafTaskName() + " SafProcessor " + count++ + " " + pp.toString());
        }
        
        if( safPool!=null) {
            log.info(StartupHelper.toPoolString(getSafTaskName(), safPool));
            log.info(StartupHelper.toTaskString(getSafTaskName(), safPool));

            count =1;
            for( ScheduledFuture<?> sp: safTasks) {
                log.info(StartupHelper.toScheduledFutureString(getSafTaskName(), count, sp));
           }
        }
    }

    /**
     * Starts without connections. Because the secondary is null, no SAF pool is created.
     */
    public int start(ProcessorContext ctx, PostProcessQueue q) {
        return start(ctx, q, null, null);
    }
    
    /**
     * Create threadpool executor if needed, assign queue and connections
     * and start subtasks assuming queue already started
     */
    public int start(ProcessorContext ctx,
            PostProcessQueue postProcessQueue, 
            ConnectionParams primaryParams,
            ConnectionParams secondaryParams) {
        if( getTraceInit(log)) log.info("    starting " + getTaskName());
        // The queue is assigned before anything else because getTaskName, the pool name and
        // verifyPpThreads all read it.
        this.queue = postProcessQueue;
        
        this.primary = primaryParams;
        this.secondary = secondaryParams;
        
        // The pool is created only on the first start. A repeated start reuses it and only tops up
        // missing tasks.
        if(ppPool == null) {
            if( getTraceInit(log)) log.info("    creating thread pool for " + getTaskName());
            ppPool =  StartupHelper.createThreadPool(log, getTaskName(), ppParams);
        }
        
        int ppcount = verifyPpThreads(ctx);
        if( getTraceInit(log)) log.info("OK, done     starting " + 
                getTaskName() + " " + ppcount + " threads started");
        
        // The SAF side runs only when a secondary connection is given. verifySafThreads also
        // returns 0 unless a primary is set.
        if( secondaryParams !=null ) {
            if( getTraceInit(log)) log.info("    creating thread pool for " + getSafTaskName()); 
            if(safPool==null) {
                // Executors.newScheduledThreadPool returns a ScheduledThreadPoolExecutor, which is
                // why this cast holds. The core size is ppSafNumThreads and the thread priority
                // comes from ppParams.
                safPool = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(
                        qParams.ppSafNumThreads.get(), 
                    new OseThreadFactory(getSafTaskName() + "Saf", 
                            ppParams.ThreadPoolDefaultPriority.get()));
            }
            int safcount = verifySafThreads(ctx);
            if( getTraceInit(log)) log.info("OK, done     starting " + 
                    getSafTaskName() + " " + safcount + " threads started");
        }
        
        // Only the number of post-processing tasks started is returned. SAF tasks are not counted.
        return ppcount;
    }
    
    public void shutdown() {
        shutdownPp();
        shutdownSaf();
    }
    
    /**
     * Does nothing before start() has created the pool.
     */
    public void shutdownPp() {
        if( ppPool==null) {
            return;
        }
        ppPool.shutdown();
        // shutdownNow follows shutdown so that tasks already running are interrupted and queued
        // ones are dropped, instead of draining.
        ppPool.shutdownNow();
        if( queue==null ) {
            return;
        }
        // State true is the primary side, the same flag logStatus uses. It is marked stopped and
        // then stop-complete.
        queue.getState(true).stop();
        queue.getState(true).stopComplete();
    }
    
    public void shutdownSaf() {
        if( safPool==null) {
            return;
        }
        safPool.shutdown();
        safPool.shutdownNow();
        if( queue==null ) {
            return;
        }

        // State false is the secondary side, matching the SAF pool being stopped here.
        queue.getState(false).stop();
        queue.getState(false).stopComplete();
    }

    @Override
    public String toString() {
        // Only the post-processing tasks are included, appended with no separator.
        StringBuilder sb = new StringBuilder();
        
        for( PostProcessor p: ppThreads) {
            sb.append(p.toString());
        }
        return sb.toString();
    }

    /**
     * Tops the pool up to ppNumThreads and returns how many tasks it submitted. For example, with
     * needed 4 and 1 active, it submits 3 and returns 3. If more than needed are active, nothing
     * is started and none are stopped.
     */
    public int verifyPpThreads(ProcessorContext ctx) {
        if( queue==null ) {
            return 0;
        }
        int needed = qParams.ppNumThreads.get();
        if( needed==0 ) {
            return 0;
        }
        // A value of 0 for ppNumThreads returns before this point, so the pool is only read once
        // start() has created it.
        int active = ppPool.getActiveCount();
        if( getTraceInit(log) || getTraceRecovery(log)) log.info("verifyPPThreads: active/need " + active + "/" + needed + " threads for " + getTaskName());

        if( active == needed) {
            return 0;
        }
        int count = 0;
        while( active < needed) {
            if( getTraceInit(log) || getTraceRecovery(log)) log.info("    starting PostProcessing thread " + active + " for " + queue.toString());
            PostProcessor postproc =  getPostProcessor(ctx);
            ppPool.execute(postproc);
            ppThreads.add(postproc);
            active++;
            count++;
       }
       
        if( count>0) {
            try {
                // Waits 777 ms so the new tasks can begin running, or end with an error, before
                // the active count is checked. An interruption is only logged, and the check still
                // runs.
                Thread.sleep(777L);
            } catch (InterruptedException e) {
                log.info(e);
            }

            // check for exceptions
            if( ppPool.getActiveCount() != needed) {
                // A mismatch, for example a task that ended right after submission, is reported
                // through the throttled error path with the pool's description. Nothing is retried
                // here.
                errCtx.throttleError(log, "9101", StartupHelper.toPoolString(getTaskName(), ppPool));                
            }
        }

        return count;
    }
    
    /**
     * Same top-up logic as verifyPpThreads, but for scheduled SAF tasks. It needs both connections
     * and returns 0 when either is null.
     */
    public int verifySafThreads(ProcessorContext ctx) {
        if( queue==null ) {
            return 0;
        }
        if( primary == null || secondary==null) {
            // no current secondary not needed
            return 0;
        }
        int needed = qParams.ppSafNumThreads.get();
        if( needed==0 ) {
            return 0;
        }
        // A fixed-rate task stays scheduled between runs, so count the tasks that are not done.
        int active = 0;
        for( ScheduledFuture<?> t: safTasks) {
            if( !t.isDone()) {
                active++;
            }
        }
        if( active == needed) {
            return 0;
        }

        int count = 0;
        if( getTraceInit(log) || getTraceRecovery(log)) log.info("Need " + needed + " threads for " + getSafTaskName());

        while( active < needed) {
            if( getTraceInit(log) || getTraceRecovery(log)) log.info("    starting Saf thread  " + active + " for " + queue.toString());
            SafProcessor postproc = getSafProcessor(ctx);
            // The first run starts after 1000 ms and then repeats every ppSafSchedFreqMs. With
            // 5000, a task runs at 1 s, 6 s, 11 s and so on, until it is cancelled or throws.
            ScheduledFuture<?> saftask = safPool.scheduleAtFixedRate(postproc, 1000L, qParams.ppSafSchedFreqMs.get(), TimeUnit.MILLISECONDS);
            safThreads.add(postproc);
            safTasks.add(saftask);
            active++;
            count++;
       }
        return count;
    }

    
}
