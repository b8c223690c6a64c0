/*
 * Holds one shared log4j logger, named after this class plus a "cli" suffix, for requestor
 * response output.
 */
package com.ralnoro.finserv.creditfraud.ose.process;

import org.apache.log4j.Logger;

/**
 * Holds the requestor response logger
 * 
 */
public class RequestorResponseLogger
{
    public static Logger responseLog = Logger.getLogger( RequestorResponseLogger.class.getCanonicalName() + "." + "cli" );
}
