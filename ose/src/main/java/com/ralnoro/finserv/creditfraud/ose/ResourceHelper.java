/*
 * Loads a classpath resource into a Properties object and logs each step. The two methods differ
 * only in the logger they pass: readResourceBeforeLogInit passes null to LogHelper, while
 * readResource uses this class's log.
 */
package com.ralnoro.finserv.creditfraud.ose;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class ResourceHelper {

	static public Logger log =	Logger.getLogger(ResourceHelper.class);
	
	public static synchronized Properties readResourceBeforeLogInit(String name) {
		Properties p = new Properties();

		LogHelper.logMessage(null, "     reading resource " + name);
		// The name is resolved relative to this class's package unless it starts with "/".
		InputStream in = ResourceHelper.class.getResourceAsStream(name);
		// A missing resource returns an empty Properties object and does not throw.
		if (in == null) {
			LogHelper.logMessage(null, "   not found resource " + name);
			return p;
		}
		try {
			p.load(in);			
		} catch (IOException e) {
			LogHelper.logMessage(null, "    not read resource " + name, e);
		}
		
		// When parameter tracing is on, every loaded key and value is written to the log.
		if (SystemContext.getTraceParam()) {
			LogHelper.logMessage(null, "        read resource " + p.toString());
		}
		return p;
	}

	public static synchronized Properties readResource(String name) {
		Properties p = new Properties();

		LogHelper.logMessage(log, "     reading resource " + name);
		InputStream in = ResourceHelper.class.getResourceAsStream(name);
		if (in == null) {
			LogHelper.logMessage(log, "   not found resource " + name);
			return p;
		}
		try {
			p.load(in);			
		} catch (IOException e) {
			LogHelper.logMessage(log, "    not read resource " + name, e);
		}
		
		if (SystemContext.getTraceParam()) {
			LogHelper.logMessage(log, "        read resource " + p.toString());
		}
		return p;
	}
}
