/*
 * A per-instance trace switch: a setting taken from a logger, plus start, continue and stop
 * controls.
 */
package com.ralnoro.finserv.creditfraud.ose;

import org.apache.log4j.Logger;

public interface
InstanceTraceInterface
{
	public boolean isTraceInstance();
	public void continueTracingInstance();
	boolean setTraceInstance(Logger l);
	void startTracingInstance();
	void stopTracingInstance();
}
