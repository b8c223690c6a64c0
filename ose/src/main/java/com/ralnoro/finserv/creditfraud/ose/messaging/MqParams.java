/*
 * Holds IBM MQ connection settings in atomic holders with initial values, loads them from a
 * Properties object by the keys declared below, and answers the questions MQ messaging code asks
 * about them. use(props) runs the base class loading first, then parses each MQ key into its
 * holder and registers that same holder as writable or hidden. The copy constructor moves every
 * value into the new object's own holders, so a copy can be changed without touching its source.
 * Fire-and-forget is not read from properties here; in this class it changes only through
 * setFireAndForget and unsetFireAndForget.
 */
package com.ralnoro.finserv.creditfraud.ose.messaging;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class MqParams extends ConnectionParams {

    /**
     * Reference instance used for class tests in isMQ and in the service factory; its empty name
     * goes straight to the base constructor.
     */
    final static public MqParams objForComparison = new MqParams("");
    /**
     * Property keys read by use(props); each key is also the name under which the matching holder
     * is registered.
     */
    final public static String PmqBrowseQueue= "mqBrowseQueue";
    final public static String Pmqchannel= "mqChannel";
    final public static String PmqHostName= "mqHostName";
    final public static String PmqPort = "mqPort";
    final public static String PmqqueueManager= "mqQueueManager";
    final public static String PmqRequestQueueName = "mqQueueName";
    final public static String PmqResponseQueueName = "mqResponseQueueName";
    final public static String PmqUseBindingsMode= "mqUseBindingsMode";
    final public static String PdoMatching= "doMatching";
    final public static String PmqPersistRequest= "mqRequestPersist";
    final public static String PmqPersistResponse= "mqResponsePersist";
    final public static String PdoTraceRequest= "mqRequestTrace";
    final public static String PdoTraceResponse= "mqResponseTrace";
    final public static String PdoVerifyRequest= "mqVerifyRequest";
    final public static String PcomputeMessageAge= "mqComputeMessageAge";
    final public static String PmqRequestExpiryTenthSec = "mqRequestExpiryTenthSec";
    final public static String PmqResponseExpiryTenthSec = "mqResponseExpiryTenthSec";
    final public static String PmqPriorityRequest = "mqRequestPriority";
    final public static String PmqPriorityResponse = "mqResponsePriority";
    final public static String PmqWarnMessageAgeMs = "mqWarnMessageAgeMs";



    /**
     * Returns true when the reference MqParams object is an instance of cp's runtime class, that
     * is when cp's class is MqParams or one of its superclasses; an object of a subclass of
     * MqParams gives false, and a null cp fails on getClass().
     */
    public static boolean isMQ(ConnectionParams cp)
    {
        if (cp.getClass().isInstance(objForComparison))
            return true;
        else
            return false;
    }


    /**
     * Starts in bindings mode; useClientMode is the plain negation of this flag, so exactly one of
     * the two answers true.
     */
    private final AtomicBoolean useBindingsMode = new AtomicBoolean(true);
    /**
     * Initial port 1414 and host localhost, held until properties or the copy constructor set
     * other values.
     */
    public final AtomicInteger serverPort = new AtomicInteger(1414);
    public final AtomicReference<String> serverHostName = new AtomicReference<String>("localhost");
    /**
     * Queue manager, channel and queue names start as null until properties or a copy set them.
     */
    public final AtomicReference<String> _queueManager = new AtomicReference<String>();
    public final AtomicReference<String> _channel = new AtomicReference<String>();
    public final AtomicReference<String> _requestQueueName = new AtomicReference<String>();
    public final AtomicReference<String> _responseQueueName = new AtomicReference<String>();
    public final AtomicBoolean _isBrowse = new AtomicBoolean(false);
    //  Fire and forget means send request without using reply or replying.
    public final AtomicBoolean _isFireAndForget = new AtomicBoolean(false);
    public final AtomicBoolean _matchRequestReply = new AtomicBoolean(false);

    //  MQ Specific trace, persist, and verify
    public final AtomicBoolean verifyRequest = new AtomicBoolean(false);
    /**
     * Persistence, expiry, priority and age-warning values start at 0, and the use...() checks
     * below treat 0 as off for expiry and priority.
     */
    public final AtomicInteger persistRequest = new AtomicInteger(0);
    public final AtomicInteger persistResponse = new AtomicInteger(0);
    public final AtomicInteger expRequestTenthSec = new AtomicInteger(0);
    public final AtomicInteger expResponseTenthSec = new AtomicInteger(0);
    public final AtomicInteger priorityRequest = new AtomicInteger(0);
    public final AtomicInteger priorityResponse = new AtomicInteger(0);
    public final AtomicInteger warnMessageAgeMs = new AtomicInteger(0);

    public final AtomicBoolean computeMessageAge = new AtomicBoolean(false);



    public MqParams(String name) {
        super(name);
    }

    /**
     * The base copy runs first, then each MQ value, including the inherited trace flags, is read
     * from mq and set into this object's own holders, so later sets on either object's MQ holders
     * do not reach the other.
     */
    public MqParams(MqParams mq) {
        super(mq);
        serverHostName.set(mq.serverHostName.get());
        serverPort.set(mq.serverPort.get());
        _queueManager.set(mq._queueManager.get());
        _channel.set(mq._channel.get());
        _requestQueueName.set(mq._requestQueueName.get());
        _responseQueueName.set(mq._responseQueueName.get());
        _isBrowse.set(mq._isBrowse.get());
        _isFireAndForget.set(mq._isFireAndForget.get());
        _matchRequestReply.set(mq._matchRequestReply.get());
        traceRequest.set(mq.traceRequest.get());
        traceResponse.set(mq.traceResponse.get());
        persistRequest.set(mq.persistRequest.get());
        persistResponse.set(mq.persistResponse.get());
        expRequestTenthSec.set(mq.expRequestTenthSec.get());
        expResponseTenthSec.set(mq.expResponseTenthSec.get());
        priorityRequest.set(mq.priorityRequest.get());
        priorityResponse.set(mq.priorityResponse.get());
        warnMessageAgeMs.set(mq.warnMessageAgeMs.get());
        useBindingsMode.set(mq.useBindingsMode.get());
        verifyRequest.set(mq.verifyRequest.get());
        computeMessageAge.set(mq.computeMessageAge.get());
    }

    @Override
    public void use(Properties props) {
        // Base settings load first; each MQ group below is parsed into its holders and then
        // registered by the same key.
        super.use(props);
        // Connection endpoint: port, host, channel and queue manager are parsed, then all four are
        // registered as writable.
        parseInt(props, PmqPort, serverPort);
        parseString(props, PmqHostName, serverHostName);
        parseString(props, Pmqchannel, _channel);
        parseString(props, PmqqueueManager, _queueManager);
        this.putWritable(PmqPort, serverPort);
        this.putWritable(PmqHostName, serverHostName);
        this.putWritable(Pmqchannel, _channel);
        this.putWritable(PmqqueueManager, _queueManager);


        // The request queue name is registered writable, while the response queue name is
        // registered hidden.
        parseString(props, PmqRequestQueueName, _requestQueueName);
        parseString(props, PmqResponseQueueName, _responseQueueName);
        this.putWritable(PmqRequestQueueName, _requestQueueName);
        putHidden(PmqResponseQueueName, _responseQueueName);


        // Bindings mode is writable; the browse flag is hidden.
        parseBoolean(props,PmqUseBindingsMode, useBindingsMode);
        parseBoolean(props, PmqBrowseQueue, _isBrowse);
        this.putWritable(PmqUseBindingsMode, useBindingsMode);
        this.putHidden(PmqBrowseQueue, _isBrowse);

        // Persistence levels are writable; the matching, tracing and verification flags are
        // hidden.
        parseInt(props, PmqPersistRequest, persistRequest);
        parseInt(props, PmqPersistResponse, persistResponse);
        parseBoolean(props, PdoMatching, _matchRequestReply);
        parseBoolean(props, PdoTraceRequest, traceRequest);
        parseBoolean(props, PdoTraceResponse, traceResponse);
        parseBoolean(props, PdoVerifyRequest, verifyRequest);
        this.putWritable(PmqPersistRequest, persistRequest);
        this.putWritable(PmqPersistResponse, persistResponse);
        this.putHidden(PdoMatching, _matchRequestReply);
        this.putHidden(PdoTraceRequest, traceRequest);
        this.putHidden(PdoTraceResponse, traceResponse);
        this.putHidden(PdoVerifyRequest, verifyRequest);

        // The age flag, the age warning threshold and both expiries are writable; both priorities
        // are hidden.
        parseBoolean(props, PcomputeMessageAge, computeMessageAge);
        this.putWritable(PcomputeMessageAge, computeMessageAge);
        parseInt(props, PmqWarnMessageAgeMs, warnMessageAgeMs);
        parseInt(props, PmqPriorityRequest, priorityRequest);
        parseInt(props, PmqPriorityResponse, priorityResponse);
        parseInt(props, PmqRequestExpiryTenthSec, expRequestTenthSec);
        parseInt(props, PmqResponseExpiryTenthSec, expResponseTenthSec);
        this.putWritable(PmqWarnMessageAgeMs, warnMessageAgeMs);
        this.putHidden(PmqPriorityRequest, priorityRequest);
        this.putHidden(PmqPriorityResponse, priorityResponse);
        this.putWritable(PmqRequestExpiryTenthSec, expRequestTenthSec);
        this.putWritable(PmqResponseExpiryTenthSec, expResponseTenthSec);




    }


    public boolean isBrowse() {
        return _isBrowse.get();
    }

    /**
     * Fire-and-forget is split by role: the client variant needs isClient() true and the server
     * variant needs it false, so for one object at most one of the two returns true.
     */
    public boolean isFireAndForgetClient() {
        return isClient() && _isFireAndForget.get();
    }

    public boolean isFireAndForgetServer() {
        return !isClient() && _isFireAndForget.get();
    }


    public String requestQueue() {
        return _requestQueueName.get();
    }

    public String responseQueue() {

        return _responseQueueName.get();
    }

    public void setFireAndForget() {
        _isFireAndForget.set(true);
    }

    public void unsetFireAndForget() {
        _isFireAndForget.set(false);
    }

    public boolean useBindingsMode() {
        return useBindingsMode.get();
    }

    public boolean useClientMode() {
        return (!useBindingsMode.get());
    }

    /**
     * Expiry and priority apply only for positive values; for example expRequestTenthSec 50 turns
     * request expiry on, while 0 or -1 leaves it off.
     */
    public boolean useRequestExpiry() {
        return expRequestTenthSec.get() > 0;
    }
    public boolean useResponseExpiry() {
        return expResponseTenthSec.get() > 0;
    }
    public boolean useRequestPriority() {
        return priorityRequest.get() > 0;
    }
    public boolean useResponsePriority() {
        return priorityResponse.get() > 0;
    }
    /**
     * Appends the fire-and-forget flag to the base description; an AtomicBoolean prints as true or
     * false.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(super.toString());
        sb.append(" isFireAndForget=" + _isFireAndForget);
        return sb.toString();
    }

    public String toStringSpecific() {
        return toStringFiltered("mqQueue");
    }
}
