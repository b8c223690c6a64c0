/*
 * Base for command-line tools that run through run(), which parses the arguments, calls run0 and
 * then shutdown. Any Throwable is logged as fatal and the JVM exits with status -1. The
 * constructor gets its logger from SystemTimeZoneToUTC, which makes UTC the JVM default timezone
 * on its first call, and then checks the Log4j setup.
 */
package com.ralnoro.finance.fraud.engine.client.utils;

import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.transaction.util.Log4j;
import com.ralnoro.finance.fraud.transaction.util.StringBuilders;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.logging.log4j.Level;

public abstract class Tool implements Shutdownable
{
	private final String[]		args;
	protected final Logger	logger;

	protected static String systemProperties()
	{
		StringBuilder sb = new StringBuilder("System Properties:");
		StringBuilders.append(sb, System.getProperties(), "=", "\n  ");
		return sb.toString();
	}

	protected Tool(String... args)
	{
		this.args = args;
		this.logger = SystemTimeZoneToUTC.getLogger(this.getClass());
		this.checkLog4j();
	}

	protected void checkLog4j()
	{
		// With no configuration file loaded, the root level is raised to INFO unless the level
		// system property is set.
		if (Log4j.isDefaultConfiguration())
		{
			if (System.getProperty("org.apache.logging.log4j.level") == null)
			{
				Log4j.setRootLevel(Level.INFO);
				this.logger
					.info("The Log4j root level has been set to INFO (the default is ERROR).  Set -Dorg.apache.logging.log4j.level or use a configuration file (-Dlog4j.configurationFile) to override.");
			}
		}
		else
		{
			this.logger.info("Log4j configuration loaded: " + Log4j.getContext().getConfiguration().getConfigurationSource());
		}
	}

	/**
	 * the passed list must have those entries removed that are able to be
	 * parsed; any entries left over are reported as unknown.
	 */
	protected void parseArguments(List<String> args)
	{
		if (this.logger.isDebugEnabled())
		{
			this.logger.debug(this.getClass().getName() + " " + args);
		}
	}

	protected void parseArguments()
	{
		// Copied into an ArrayList because Arrays.asList gives a fixed-size list, and overrides
		// remove the entries they recognise.
		ArrayList<String> list = new ArrayList<String>(Arrays.asList(this.args));
		this.parseArguments(list);
		// Any entry that no override removed counts as unknown. For example, a stray "-x" fails
		// the run before run0 starts.
		if (!list.isEmpty())
		{
			throw new ConfigurationException("unknown/unsupported arguments: " + list);
		}
	}

	public final void run()
	{
		try
		{
			this.parseArguments();
			this.run0();
			this.shutdown();
		}
		catch (Throwable e)
		{
			this.logger.fatal(e.toString());
			this.logger.fatal("FAILED", e);
			// On this path shutdown is not called, because the process exits.
			System.exit(-1);
		}
	}

	protected abstract void run0() throws Exception;

	@Override
	public void shutdown()
	{
	}
}
