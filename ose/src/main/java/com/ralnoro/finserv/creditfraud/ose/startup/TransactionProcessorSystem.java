/*
 * Starts an OseSystem from the stored PropertyHelper and stops it again; getProcContext reads the
 * processor context from that system, so it works only between start and shutdown.
 */
package com.ralnoro.finserv.creditfraud.ose.startup;

import com.ralnoro.finserv.creditfraud.ose.OseCodedException;
import com.ralnoro.finserv.creditfraud.ose.TraceHelper;
import com.ralnoro.finserv.creditfraud.ose.process.ProcessorContext;

public class TransactionProcessorSystem extends TransactionProcessorWrapperBase {
    // injected dependency
    
    public OseSystem _ose;
    public PropertyHelper _propHelper;
    public TransactionProcessorSystem(PropertyHelper propHelper) {
        super();
        _propHelper = propHelper;
    }
    @Override
    public ProcessorContext getProcContext() {
        // Throws NullPointerException if called before start or after shutdown, because _ose is
        // null then.
        return _ose.getProcessorContext();
    }
    @Override
    public boolean shutdown() {
        TraceHelper.traceHeading(log, "SHUTTING DOWN  . . . ");
        close();
        stopSystem(_ose);
        _ose = null;
        PropertyHelper.forceReInitOfStaticValues();
        _propHelper = null;
        TraceHelper.traceHeading(log, "SHUTDOWN COMPLETE ");
        return true;
    }
    @Override
    public boolean start() throws OseCodedException {

        TraceHelper.traceHeading(log, "STARTING TRANSACTION PROCESSOR  . . . ");
        // Uses the helper given to the constructor; after shutdown that field is null, so a second
        // start passes null to startSystem.
        _ose = startSystem(_propHelper);
        TraceHelper.traceHeading(log, "STARTUP COMPLETE ");

        return true;
    }
}
