package com.ralnoro.finserv.creditfraud.ose.startup;

import com.ralnoro.finserv.creditfraud.ose.BaseParams;
import com.ralnoro.finserv.creditfraud.ose.StringUtil;
import com.ralnoro.finserv.creditfraud.ose.process.ProcessorContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * Holds the global parameters for an initialization of the system,
 * along with the listener and thread pool parameters of each task.
 *
 */
public class StartupParams extends BaseParams {

    public static final String PQuiescePpLimitMs        = "quiescePpLimitMs";
    public static final String PQuiescePpControllerLimitMs        = "quiescePpControllerLimitMs";
    public static final String PQuiesceTpLimitMs        = "quiesceTpLimitMs";

    public static final String PStopWaitForPpLimitMs        = "stopWaitForPpLimitMs";
    public static final String PStopWaitForTpLimitMs        = "stopWaitForTpLimitMs";

    private static final String PmonitorThreadSchedFreqMs = "monitorThreadSchedFreqMs";
    private static final String PmonitorUnthrottleInputFreq = "monitorUnthrottleInputFreq";
    private static final String PmonitorUnthrottleOutputFreq = "monitorUnthrottleOutputFreq";
    private static final String PmonitorScoreEngineFreq = "monitorScoreEngineFreq";
    private static final String PnumPpControllerQueues = "numPpControllerQueues";


    /** number of preprocessor controller queues */
    final AtomicInteger numPpControllerQueues = new AtomicInteger(3);
    /**
     * internal holders of other types of parameters
     */
    private Map<Integer, ListenerParam> lparammap = new TreeMap<Integer, ListenerParam>();
    /**
     * TreeMap keeps task ids in ascending order. Logging and getAllParamSets therefore list tasks
     * in that order, e.g. 200000000 before 300000000.
     */
    private Map<Integer, ThreadPoolParam> tpparammap = new TreeMap<Integer, ThreadPoolParam>();

    /** how often to monitor threads in Monitoring */
    int monitorThreadSchedFreqMs = 30000;
    /** how often to schedule unthrottle messages */
    public AtomicInteger monitorUnthrottleInputFreq = new AtomicInteger(5);
    public AtomicInteger monitorUnthrottleOutputFreq = new AtomicInteger(1);
    public AtomicInteger monitorScoreEngineFreq = new AtomicInteger(5);

    /**
     * Each limit defaults to 5000 ms. use() replaces a limit only when its property is present and
     * not blank.
     */
    int quiescePpLimitMs = 5000;
    int quiescePpControllerLimitMs = 5000;
    int quiesceTpLimitMs = 5000;

    int stopWaitForPpLimitMs = 5000;
    int stopWaitForTpLimitMs = 5000;



    /**
     * constructor - set all default listener and thread pool parameters up front
     */
    public StartupParams() {
        // There are three listeners, each with its own pool and an input transaction pool.
        // Priorities run 5, 4, 3 across the three listener ids and are repeated on their input
        // pools. Adding an id that is already present replaces the earlier entry.
        addListenerParam(200000000);
        addListenerParam(300000000);
        addListenerParam(400000000);
        addThreadPoolParam(600000002, 5);
        addThreadPoolParam(651000000, 5);
        addThreadPoolParam(611000000, 5);
        addThreadPoolParam(621000000, 5);
        addThreadPoolParam(631000000, 5);
        addThreadPoolParam(641000000, 5);
        addThreadPoolParam(200000000, 5);
        addThreadPoolParam(300000000, 4);
        addThreadPoolParam(400000000, 3);
        addThreadPoolParam(ProcessorContext.getInputTranPoolTaskId(200000000), 5);
        addThreadPoolParam(ProcessorContext.getInputTranPoolTaskId(300000000), 4);
        addThreadPoolParam(ProcessorContext.getInputTranPoolTaskId(400000000), 3);
    }



    /**
     * add a known Listener (by create then add)
     * @param st the parameters to add
     */
    protected synchronized void addListenerParam(ListenerParam st) {
        initAddingDebug(log, "adding ListenerParam: " + st.toString());
        // put replaces any earlier param of the same type. st must not be null, since its toString
        // is logged first.
        lparammap.put(st.type, st);
    }


    /**
     * add a known ThreadPool
     * @param st the parameters to add
     */
    protected synchronized void addThreadPoolParam(ThreadPoolParam st) {
        initAddingDebug(log, "adding ThreadPoolParam: " + st.toString());
        // A later param with the same type replaces the earlier one; st must not be null.
        tpparammap.put(st.type, st);
    }


    /**
     * add a known Listener
     * @param taskId    the task id to use
     * @return the created ListenerParam
     */
    private synchronized ListenerParam addListenerParam(final int taskId) {
        ListenerParam p = new ListenerParam(taskId);
        addListenerParam(p);
        return p;
    }

    /**
     * add a known ThreadPool
     * @param taskId    the task id to use
     * @return the created ThreadPoolParam
     */
    private synchronized ThreadPoolParam addThreadPoolParam(final int taskId) {
        ThreadPoolParam p = new ThreadPoolParam(taskId);
        addThreadPoolParam(p);
        return p;
    }

    /**
     * add a new thread pool for a task, with the given default thread priority
     */
    protected synchronized void addThreadPoolParam(final int task, final int prio) {
        ThreadPoolParam tp = addThreadPoolParam(task);
        tp.ThreadPoolDefaultPriority.set(prio);
    }

    /**
     * find an instance of the listener param
     * @param task  the type to use
     * @return the found param, or null if none
     * @see ProcessorContext
     */
    public synchronized ListenerParam getListenerParam( final int task) {
        return lparammap.get(task);
    }


    /**
     * find an instance of the thread pool param
     * @param type  the type to use
     * @return the found param, or null if none
     * @see ProcessorContext
     */
    public synchronized ThreadPoolParam getThreadPoolParam( final int type) {
        return getThreadPoolParam(new Integer(type));
    }


    /**
     * same as getThreadPoolParam(int)
     * @see ProcessorContext
     */
    public synchronized ThreadPoolParam getThreadPoolParam(final Integer type) {

        return tpparammap.get(type);

    }


    /**
     * get all sets of params
     */
    public List<BaseParams> getAllParamSets() {
        final List<BaseParams> pl = new ArrayList<BaseParams>();
        // The list holds this object first, then listeners, then pools, each in ascending task id
        // order. The list is new on each call, but the params in it are the live objects.
        pl.add(this);
        pl.addAll(lparammap.values());
        pl.addAll(tpparammap.values());
        return pl;
    }

    /**
     * calls super then adds task information too
     */
    @Override
    public void logParams(final Logger l) {
        super.logParams(l);
        for (Iterator<ListenerParam> listenerIt = lparammap.values().iterator(); listenerIt.hasNext();) {
            BaseParams bp = listenerIt.next();
            bp.logParams(l);
        }
        for (Iterator<ThreadPoolParam> threadPoolIt = tpparammap.values().iterator(); threadPoolIt.hasNext();) {
            BaseParams bp = threadPoolIt.next();
            bp.logParams(l);
        }
    }


    /**
     * logs the listener and thread pool parameters too
     * @param l the Logger to use
     * @param doWritable    whether to do writable or static fields
     */
    @Override
    public void logParamsAsList(final Logger l, final boolean doWritable, final boolean showHidden) {
        super.logParamsAsList(l, doWritable, showHidden);

        for (Iterator<ListenerParam> listenerIt = lparammap.values().iterator(); listenerIt.hasNext();) {
            BaseParams bp = listenerIt.next();
            bp.logParamsAsList(l, doWritable, showHidden);
        }
        for (Iterator<ThreadPoolParam> threadPoolIt = tpparammap.values().iterator(); threadPoolIt.hasNext();) {
            BaseParams bp = threadPoolIt.next();
            bp.logParamsAsList(l, doWritable, showHidden);
        }
    }


    @Override
    public String getPropType() {
        return "System";
    }


    /**
     * sets the values to the properties, if specified for this class
     * @param p the properties to use
     */
    @Override
    public void use(final Properties p) {

        // super.use runs first, so the base properties are applied before the task-specific ones.
        super.use(p);
        String s = null;

        // apply the properties to each task's thread pool and listener parameters,
        // using the task name to find the task specific entries
        final Collection<Integer> taskTpKeys = tpparammap.keySet();
        ThreadPoolParam tp;
        String taskName;
        for (Integer k : taskTpKeys) {
            tp = getThreadPoolParam(k);
            if (tp == null) tp = addThreadPoolParam(k);
            // Each task reads its entries under its trimmed task name, so the same setting can
            // take a different value per task.
            taskName = ProcessorContext.getTaskName(k).trim();
            tp.use(p, taskName);
        }
        final Collection<Integer> taskListenerTaskKeys = lparammap.keySet();
        ListenerParam tp1;
        for (Integer k : taskListenerTaskKeys) {
            tp1 = getListenerParam(k);
            if (tp1 == null) tp1 = addListenerParam(k);
            taskName = ProcessorContext.getTaskName(k).trim();
            tp1.use(p, taskName);
        }


        // timings
        s = checkProperty(p, PQuiescePpLimitMs);
        // A blank value keeps the current value; a non-numeric one throws NumberFormatException
        // out of use(). Example: " 7000 " sets 7000.
        if ((s != null) && (!StringUtil.isEmptyIgnoreSpace(s))) {
            quiescePpLimitMs = Integer.parseInt(s.trim());
        }
        s = checkProperty(p, PQuiescePpControllerLimitMs);
        if ((s != null) && (!StringUtil.isEmptyIgnoreSpace(s))) {
            quiescePpControllerLimitMs = Integer.parseInt(s.trim());
        }
        s = checkProperty(p, PQuiesceTpLimitMs);
        if ((s != null) && (!StringUtil.isEmptyIgnoreSpace(s))) {
            quiesceTpLimitMs = Integer.parseInt(s.trim());
        }
        s = checkProperty(p, PStopWaitForPpLimitMs);
        if ((s != null) && (!StringUtil.isEmptyIgnoreSpace(s))) {
            stopWaitForPpLimitMs = Integer.parseInt(s.trim());
        }
        s = checkProperty(p, PStopWaitForTpLimitMs);
        if ((s != null) && (!StringUtil.isEmptyIgnoreSpace(s))) {
            stopWaitForTpLimitMs = Integer.parseInt(s.trim());
        }
        // The limits are recorded whether or not they were overridden, so the logged values show
        // the ones in effect.
        put(PQuiescePpLimitMs, quiescePpLimitMs);
        put(PQuiescePpControllerLimitMs, quiescePpControllerLimitMs);
        put(PQuiesceTpLimitMs, quiesceTpLimitMs);

        put(PStopWaitForPpLimitMs, stopWaitForPpLimitMs);
        put(PStopWaitForTpLimitMs, stopWaitForTpLimitMs);


        // task threads schedule freq
        s = checkProperty(p, PmonitorThreadSchedFreqMs);
        if ((s != null) && (!StringUtil.isEmptyIgnoreSpace(s))) {
            // The default of 30000 ms is 30 seconds.
            monitorThreadSchedFreqMs = Integer.parseInt(s.trim());
        }
        put(PmonitorThreadSchedFreqMs, monitorThreadSchedFreqMs);

        parseInt(p, PnumPpControllerQueues, numPpControllerQueues);
        // Registered under the explicit "System" type, which matches getPropType.
        put("System", PnumPpControllerQueues, numPpControllerQueues);

        // unthrottle freq
        parseInt(p, PmonitorUnthrottleInputFreq, monitorUnthrottleInputFreq);
        parseInt(p, PmonitorUnthrottleOutputFreq, monitorUnthrottleOutputFreq);
        // The unthrottle and score engine frequencies are registered as writable, unlike the
        // timing values above, which use put.
        putWritable(PmonitorUnthrottleInputFreq, monitorUnthrottleInputFreq);
        putWritable(PmonitorUnthrottleOutputFreq, monitorUnthrottleOutputFreq);
        parseInt(p, PmonitorScoreEngineFreq, monitorScoreEngineFreq);
        putWritable(PmonitorScoreEngineFreq, monitorScoreEngineFreq);
    }

}
