/*
 * Holds the requestor-side messaging settings as atomic values that can be changed in place.
 * use(Properties) lets the base class read its keys first, then parses each field from its
 * property name and registers it with put under that same name, building the master set. The copy
 * constructor copies the current value of each of the twelve fields into this instance's own
 * atomics, so the copy and the source change independently afterwards.
 */
package com.ralnoro.finserv.creditfraud.ose.util;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class MessagingRequestorParams extends MessagingParams {
    // extends base class, specific params for callers to messaging oses
    public final AtomicBoolean LogErrorResponses = new AtomicBoolean(false);
    public final AtomicLong MaxErrorResponses = new AtomicLong(100);
    public final AtomicBoolean PrimeQueue = new AtomicBoolean(false);
    public final AtomicBoolean SetRequestResponseFlag = new AtomicBoolean(true);
    /**
     * Read from and registered under the property key "RequestResponse", not the field name.
     */
    public final AtomicBoolean RequestResponseWithinPeriod = new AtomicBoolean(true);
    public final AtomicBoolean RequestResponseAsAckOnly = new AtomicBoolean(false);
    public final AtomicBoolean RequestResponseOnCompletion = new AtomicBoolean(false);
    /**
     * Read from and registered under the key "ThreadPauseMs".
     */
    public final AtomicInteger ThreadPauseMsec = new AtomicInteger(0);
    public final AtomicInteger ThreadTargetTPS = new AtomicInteger(0);
    public final AtomicInteger ThreadThrottleIntervalMsg = new AtomicInteger(100);
    public final AtomicInteger ThreadThrottlePauseMs = new AtomicInteger(100);
    public final AtomicBoolean UpgradeTran = new AtomicBoolean(false);
    
    public MessagingRequestorParams() {
    }
    
    /**
     * Copies the base class values through super(c), then copies the current value of each field
     * here.
     */
    public MessagingRequestorParams(MessagingRequestorParams c) {
        super(c);
        this.PrimeQueue.set(c.PrimeQueue.get());
        this.SetRequestResponseFlag.set(c.SetRequestResponseFlag.get());
        this.RequestResponseWithinPeriod.set(c.RequestResponseWithinPeriod.get());
        this.RequestResponseOnCompletion.set(c.RequestResponseOnCompletion.get());
        this.RequestResponseAsAckOnly.set(c.RequestResponseAsAckOnly.get());
        this.LogErrorResponses.set(c.LogErrorResponses.get());
        this.MaxErrorResponses.set(c.MaxErrorResponses.get());
        this.ThreadPauseMsec.set(c.ThreadPauseMsec.get());
        this.ThreadTargetTPS.set(c.ThreadTargetTPS.get());
        this.ThreadThrottleIntervalMsg.set(c.ThreadThrottleIntervalMsg.get());
        this.ThreadThrottlePauseMs.set(c.ThreadThrottlePauseMs.get());
        this.UpgradeTran.set(c.UpgradeTran.get());
    }
    public void use(Properties p) {
        // get parameters with names specific to this class
        super.use(p);
        // Base class keys are read first, then the keys specific to this class.
        parseBoolean(p, "PrimeQueue", PrimeQueue);
        parseBoolean(p, "SetRequestResponseFlag", SetRequestResponseFlag);
        parseBoolean(p, "RequestResponse", RequestResponseWithinPeriod);
        parseBoolean(p, "RequestResponseOnCompletion", RequestResponseOnCompletion);
        parseBoolean(p, "RequestResponseAsAckOnly", RequestResponseAsAckOnly);
        parseBoolean(p, "LogErrorResponses", LogErrorResponses);
        parseLong(p, "MaxErrorResponses", MaxErrorResponses);
        parseInt(p, "ThreadPauseMs", ThreadPauseMsec);
        parseInt(p, "ThreadTargetTPS", ThreadTargetTPS);
        parseInt(p, "ThreadThrottleIntervalMsg", ThreadThrottleIntervalMsg);
        parseInt(p, "ThreadThrottlePauseMs", ThreadThrottlePauseMs);
        
        // move params to make the master set
        put("PrimeQueue", PrimeQueue);
        put("SetRequestResponseFlag", SetRequestResponseFlag);
        put("RequestResponse", RequestResponseWithinPeriod);
        put("RequestResponseOnCompletion", RequestResponseOnCompletion);
        put("RequestResponseAsAckOnly", RequestResponseAsAckOnly);
        put("LogErrorResponses", LogErrorResponses);
        put("MaxErrorResponses", MaxErrorResponses);
        put("ThreadPauseMs", ThreadPauseMsec);
        put("ThreadTargetTPS", ThreadTargetTPS);
        put("ThreadThrottleIntervalMsg", ThreadThrottleIntervalMsg);
        put("ThreadThrottlePauseMs", ThreadThrottlePauseMs);
        // UpgradeTran is parsed and registered last, after the others.
        parseBoolean(p, "UpgradeTran", UpgradeTran);
        put("UpgradeTran", UpgradeTran);
    }
}
