/*
 * Holds per-instance trace state in two atomic flags, one copied from a logger's trace level and
 * one forced by callers. The instance traces while either flag is set.
 */
package com.ralnoro.finserv.creditfraud.ose;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class
InstanceTracer
extends OseCodedClass
implements OseErrorContextInterface, InstanceTraceInterface
{
	private final AtomicBoolean traceInstance = new AtomicBoolean();
	private final AtomicBoolean forceTraceInstance = new AtomicBoolean();

	public
	InstanceTracer(OseErrorContextInterface context)
	{
		super(context);
	}

	@Override
	public synchronized boolean
	setTraceInstance(Logger l)
	{
		// Overwrites the logger flag on each call, so it only reflects the logger's level at the
		// time of the last call.
		if(l.isTraceEnabled()) { this.traceInstance.set(true); return true; }
		else { this.traceInstance.set(false); return false; }
	}

	public synchronized void
	startTracingErrorInstance()
	{
		// Forces tracing only if the instance is not tracing yet and error-instance tracing is on
		// system-wide.
		if(this.isTraceInstance()) return;
		if(!SystemContext.getTraceErrorInstance()) return;
		forceTraceInstance.set(true);
	}

	@Override
	public void continueTracingInstance()
	{
		this.forceTraceInstance.set(true);
	}

	@Override
	public void startTracingInstance()
	{
		this.forceTraceInstance.set(true);
	}

	@Override
	public void stopTracingInstance()
	{
		// Clears only the forced flag, so a logger-derived setting still keeps isTraceInstance
		// true.
		this.forceTraceInstance.set(false);
	}

	@Override
	public boolean
	isTraceInstance()
	{
		if(this.traceInstance.get()) return true;
		if(this.forceTraceInstance.get()) return true;
		return false;
	}
}
