/*
 * Writes the transaction's elapsed time into a target message field, converted from nanoseconds to
 * a configurable unit that defaults to microseconds. By default it passes the current nanoTime to
 * elapsedNanos; setReset(false) switches to the no-argument form.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.action.FieldAction;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.beans.ConstructorProperties;
import java.util.concurrent.TimeUnit;

public class ElapsedTimerAction extends FieldAction {
	private TimeUnit timeUnit = TimeUnit.MICROSECONDS;
	private boolean reset = true;

	@ConstructorProperties({"field"})
	public ElapsedTimerAction(String field) {
		super(field);
	}

    public void setReset(boolean value) {
    	this.reset = value;
    }
    
    public void setTimeUnit(TimeUnit timeUnit) {
    	this.timeUnit = timeUnit;
    }

	@Override
	public void start(StartContext ctx) throws Exception {
		super.start(ctx);
		// Target fields narrower than 4 bytes are rejected at start rather than during execute.
		if (targetField.length < 4)
		    throw new ConfigurationException(targetField.name + " isn't wide enough, at least 4 bytes are required");
	}

	@Override
	public void execute(Transaction txn) {
        ServerTransaction stxn = (ServerTransaction) txn;
		long elapsed = reset ? stxn.elapsedNanos(System.nanoTime()) : stxn.elapsedNanos();
        // TimeUnit.convert truncates, so 1,999 ns in MICROSECONDS becomes 1.
        elapsed = timeUnit.convert(elapsed, TimeUnit.NANOSECONDS);
		targetField.setLong(stxn, elapsed);
	}	
}
