/*
 * Starts only a ProcessorContext from the stored PropertyHelper, not a whole system, and returns
 * it from getProcContext. Each postProcess call adds a manual post-processing step against that
 * context. start must run before postProcess, and shutdown stops and drops the context and the
 * helper.
 */
package com.ralnoro.finserv.creditfraud.ose.startup;

import com.ralnoro.finserv.creditfraud.ose.OseCodedException;
import com.ralnoro.finserv.creditfraud.ose.TraceHelper;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionParser;
import com.ralnoro.finserv.creditfraud.ose.process.ProcessorContext;
import com.ralnoro.finserv.creditfraud.ose.process.TransactionContext;
import com.ralnoro.finserv.creditfraud.ose.process.TransactionMeas;

public class TransactionProcessorWrapper extends TransactionProcessorWrapperBase {

    // injected dependency
    public ProcessorContext _procContext;
    public PropertyHelper _propHelper;
    public TransactionProcessorWrapper(PropertyHelper propHelper) {
        super();
        _propHelper = propHelper;
    }
    @Override
    public ProcessorContext getProcContext() {
        return _procContext;
    }
    @Override
    public void postProcess(TransactionContext tctx,TransactionMeas meas,TransactionParser tp) {
        super.postProcess(tctx,meas,tp);
        // Runs after the base post-processing and passes the same context with the fixed argument
        // 400000000. Before start or after shutdown, a null _procContext is handed on unchecked.
        postProcessManual(_procContext,400000000, meas);
    }

    @Override
    public boolean shutdown() {
        TraceHelper.traceHeading(log, "SHUTTING DOWN  . . . ");
        close();
        stopProcessorContext(_procContext);
        _procContext = null;
        // Static property values are reset only after the context has been stopped and the field
        // cleared.
        PropertyHelper.forceReInitOfStaticValues();
        _propHelper = null;
        TraceHelper.traceHeading(log, "SHUTDOWN COMPLETE ");
        return true;
    }
    @Override
    public boolean start() throws OseCodedException {

        TraceHelper.traceHeading(log, "STARTING TRANSACTION PROCESSOR  . . . ");
        _procContext = startProcessorContext(_propHelper);
        TraceHelper.traceHeading(log, "STARTUP COMPLETE ");

        return true;
    }


}
