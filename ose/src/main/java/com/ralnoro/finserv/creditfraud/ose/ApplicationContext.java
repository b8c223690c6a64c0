/*
 * Gives a named application instance its own OseErrorContext and exposes it, forwarding error-code
 * count logging and error-code parameter setup to that context.
 */
package com.ralnoro.finserv.creditfraud.ose;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

/**
 * extends InitTracer to hold the error context for a named application instance
 */

public class ApplicationContext extends InitTracer {

  
  public final String instanceName;

  /**
   * Created once per instance, and getErrorContext returns this same object, so callers and the
   * two forwarding methods all act on one shared context.
   */
  protected OseErrorContext errCtx = new OseErrorContext();

	/**
	 * @param appname name of application 
	 */
	public ApplicationContext(String appname) {
    super();
    instanceName = appname;
	}
	public OseErrorContext getErrorContext() {
    return errCtx;
	}

  public void logErrorCodeCounts(final Logger l, final String who) {
    errCtx.logErrorCodeCounts(l, who);
  }

  public void setOseErrorCodeParams( Map<String, OseErrorCodeParams> p, 
                                     AtomicInteger              limit,
                                     AtomicLong                 window,
                                     AtomicLong                 auto) {
    errCtx.setOseErrorCodeParams(p, limit, window, auto);
  }
 }
