package com.ralnoro.finance.fraud.engine.util;

import com.ralnoro.finance.fraud.engine.OSE;
import com.ralnoro.finance.fraud.transaction.util.StringBuilders;

import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * Parses command line arguments to build Spring beans, instances of
 * <code>OSE</code>.
 */
public class OSEApplicationContext {

    private static final Logger logger =
	Logger.getLogger(OSEApplicationContext.class);

	private OSEApplicationContext()
	{}

	/**
	 * Parses command line arguements as
	 * "[-config spring.xml] osebeanId...".
	 *
	 * @throws IllegalArgumentException if <code>args</code> contains a dash
	 * at the beginning of any element which is not -config
	 * @return the named beans, or the bean "ose" if none is named
	 */
	public static ArrayList<OSE> getOSEs(String[] args)
	{
		String cfg = "bin/ose.xml";
		ApplicationContext ctx = null;

		ArrayList<OSE> rv = new ArrayList<OSE>();

		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			if (arg.startsWith("-")) {
				if (arg.equals("-config")) {
					// -config switches the file used for the bean names after it. A trailing
					// -config with no value throws ArrayIndexOutOfBoundsException.
					cfg = args[++i];
					ctx = null;
				} else {
					throw new IllegalArgumentException(arg);
				}
			} else {
				// The context is built lazily, once per config file, and only when a bean is
				// named.
				if (ctx == null) {
					ctx = new FileSystemXmlApplicationContext(cfg);
				}
				rv.add((OSE) ctx.getBean(arg));
			}
		}

		if (logger.isDebugEnabled()) {
			StringBuilder sb = new StringBuilder();
			sb.append("System Properties:");
			StringBuilders.append(sb, System.getProperties(), "=", "\n  ");
			logger.debug(sb);
		}

		// When no bean is named, the bean "ose" from the last config file is returned.
		if (rv.isEmpty()) {
			if (ctx == null) {
				ctx = new FileSystemXmlApplicationContext(cfg);
			}
			// the bean named 'ose' is the default
			rv.add((OSE) ctx.getBean("ose"));
		}

		return rv;
	}
}
