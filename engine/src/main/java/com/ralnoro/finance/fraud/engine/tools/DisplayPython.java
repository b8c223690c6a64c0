/*
 * Command-line tool that hands all its arguments to JmxTool, then prints to standard output the
 * text returned by the bean's displayPython call.
 */
package com.ralnoro.finance.fraud.engine.tools;

import com.ralnoro.finance.fraud.engine.client.jmx.OSEMXBean;
import com.ralnoro.finance.fraud.engine.util.JmxTool;

public class DisplayPython extends JmxTool {

	public static void main(String... args) {
		new DisplayPython(args).run();
	}
	
	private DisplayPython(final String...args) {
		super(args);
	}
	
	@Override
	public void run(OSEMXBean mxBean) {
		final String result = mxBean.displayPython();
		System.out.println(result);
	}

}
