package com.ralnoro.finance.fraud.engine.tools;

import com.ralnoro.finance.fraud.engine.client.jmx.OSEMXBean;
import com.ralnoro.finance.fraud.engine.util.JmxTool;

import java.util.Arrays;

public class AlertCache extends JmxTool {

	private final String command;
	
	public static void main(final String... args) {
		new AlertCache(args).run();
	}
	
	/**
	 * The first argument is the command, and the rest go to JmxTool. At least one argument is
	 * required.
	 */
	private AlertCache(final String...args) {
		super(Arrays.copyOfRange(args, 1, args.length));
		this.command = args[0];
	}
	
	@Override
	protected void run(OSEMXBean mxBean) throws Exception {
		logger.debug(command);
		// Every command (print, clear) is sent to the bean, and its reply is logged.
		logger.info(mxBean.alertCache(command));
	}
}
