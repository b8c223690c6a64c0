/*
 * Holds one shared log4j logger, named after this class plus a "tranperf" suffix, for
 * per-transaction timing output.
 */
package com.ralnoro.finserv.creditfraud.ose.process;

import org.apache.log4j.Logger;

/**
 * Holds the per-transaction performance logger
 * 
 */
public class ProcessorMeasPerTranLogger
{
    public static Logger tranLog = Logger.getLogger( ProcessorMeasPerTranLogger.class.getCanonicalName() + "." + "tranperf" );
}
