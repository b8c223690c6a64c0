/*
 * Holds the shared log4j performance logger, named after this class with the suffix ".perf".
 */
package com.ralnoro.finserv.creditfraud.ose.process;

import org.apache.log4j.Logger;

public class ProcessorMeasLogger {
	
	public static Logger perfloglog = Logger.getLogger(ProcessorMeasLogger.class.getCanonicalName() + "." + "perf");

}
