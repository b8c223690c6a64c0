package com.ralnoro.finserv.creditfraud.ose.startup;

import com.ralnoro.finserv.creditfraud.ose.BaseParams;
import com.ralnoro.finserv.creditfraud.ose.StringUtil;
import com.ralnoro.finserv.creditfraud.ose.SystemContext;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * name holder for a threadPool - which is common among Preprocessor tasks and Listeners
 *
 */
public class ThreadPoolParam extends BaseParams {

    /**
     *
     * If threadPoolCoreCapacity = 0, then set to threadPoolMaxCapacity
     */
    public final AtomicInteger ThreadPoolCoreCapacity   = new AtomicInteger(0);


    /**
     *
     * This value is used by the primary ThreadFactory managing the tasks created
     */
    public final AtomicInteger ThreadPoolDefaultPriority = new AtomicInteger(5);

    /**
     * When the number of threads is greater than the core size
     * the time to wait for more arrivals before terminating a thread. In millis
     */
    public final AtomicLong ThreadPoolKeepaliveMs   = new AtomicLong(1000);


    /** Maximum number of threads allowed. Defaults to 3 */
    public final  AtomicInteger ThreadPoolMaxCapacity = new AtomicInteger(3);



    public static final String PthreadPoolCoreCapacity        = "threadPoolCoreCapacity";
    public static final String PthreadPoolKeepaliveMs        = "threadPoolKeepaliveMs";
    public static final String PthreadPoolMaxCapacity        = "threadPoolMaxCapacity";


    /**
     * resolve any internal values after read
     *
     * If threadPoolMaxCapacity > 0 and threadPoolCoreCapacity is 0, use the max capacity as core capacity
     */
    public static void resolveParams(final ThreadPoolParam tp) {
        // Example: max 5 with core 0 gives core 5. A max of 0 or below leaves core at 0, and a
        // core that is already set is kept even if it is above max.
        if (tp.ThreadPoolMaxCapacity.get() > 0 && tp.ThreadPoolCoreCapacity.get() == 0) {
            if (BaseParams.getTraceParam(log)) {
                log.info("setting ThreadPoolCoreCapacity to ThreadPoolMaxCapacity");
                log.info("before: " + tp.toString());
            }
            tp.ThreadPoolCoreCapacity.set(tp.ThreadPoolMaxCapacity.get());
            if (BaseParams.getTraceParam(log)) log.info("after: " + tp.toString());
        }
    }

    /**
     * The key under which StartupParams stores this param in its maps.
     */
    final Integer type;


    /**
     * make me of given type for later search
     */
    public ThreadPoolParam(final int t) {
        type = new Integer(t);
    }


    /**
     * print out list of defined values and types, along with defaults
     * @return the created string
     */
    @Override
    public String toString() {
        if (SystemContext.UseVerboseReports.get()) {
            return tagInfo() + getClass().getSimpleName() + " " + _params.toString();
        }
        // The short form shows only the max capacity.
        return tagInfo() + getClass().getSimpleName() + " " + PthreadPoolMaxCapacity + " = " + ThreadPoolMaxCapacity;
    }


    /**
     * use base method
     */
    @Override
    public String getPropType() {
        return getPropType(type.intValue());
    }


    /**
     * set local values from the properties
     *
     * @param p the props to apply
     */
    @Override
    public void use(final Properties p) {
        super.use(p);
        String s = null;

        // Core and max are read independently here, and the core-equals-max rule is applied only
        // by resolveParams. Blank values keep the defaults; non-numeric ones throw
        // NumberFormatException.
        s = checkProperty(p, PthreadPoolCoreCapacity);
        if ((s != null) && (!StringUtil.isEmptyIgnoreSpace(s))) {
            ThreadPoolCoreCapacity.set(Integer.parseInt(s.trim()));
        }

        s = checkProperty(p, PthreadPoolMaxCapacity);
        if ((s != null) && (!StringUtil.isEmptyIgnoreSpace(s))) {
            ThreadPoolMaxCapacity.set(Integer.parseInt(s.trim()));
        }

        s = checkProperty(p, PthreadPoolKeepaliveMs);
        if ((s != null) && (!StringUtil.isEmptyIgnoreSpace(s))) {
            ThreadPoolKeepaliveMs.set(Long.parseLong(s.trim()));
        }

        // Max capacity is registered as visible, while core and keepalive are hidden and appear
        // only when hidden fields are requested.
        put(PthreadPoolMaxCapacity, ThreadPoolMaxCapacity);
        putHidden(PthreadPoolCoreCapacity, ThreadPoolCoreCapacity);
        putHidden(PthreadPoolKeepaliveMs, ThreadPoolKeepaliveMs);
    }



}
