/*
 * Turns an enable-trace request into trace changes and returns a text reply. With no first
 * argument, the server enables its trace log. Target AGS enables local tracing for everything, for
 * named components or for named classes through LogManager. Target AGE or SAS passes a trace level
 * to the server, and any other target gets an error message.
 */
package com.ralnoro.finserv.creditfraud.ags.startup;

import com.ralnoro.finserv.common.util.StringUtil;

import java.util.Arrays;

/**
 * Processes the enable trace log command. The response is returned from the
 * Alert Engine server.
 * 
 * @see Server
 */
public class EnableTraceHandler extends BaseCommandHandler implements CommandHandler {

	@Override
	public Object processCommand(String[] args, Server server) throws Exception {
		if(args == null || StringUtil.isEmptyIgnoreSpace(args[0])){
			return server.enableTraceLog();
		}
		else {
			
			// evaluate sub command
			StringBuffer bfr = new StringBuffer();
			String target = args[0];

			if("AGS".equalsIgnoreCase(target)){

				// evaluate the rest of the arguments
				if (args.length > 1) {

					// AGS [component/class]
					String type = args[1];

					if ("COMPONENT".equalsIgnoreCase(type)) {
						// enable the specified component name
						for (int i = 2; i < args.length; i++) {
							LogManager.LogComponent component = null;
							try {
								// valueOf needs an exact match, so names are upper-cased first; an
								// unmatched name throws and leaves component null.
								component = LogManager.LogComponent.valueOf(args[i].toUpperCase());
							} catch (Exception exp) {
							}
							if (component == null) {
								bfr.append("Unknown component type of " + args[i] + "\n");
								bfr.append("Valid components are: " + Arrays.toString(LogManager.LogComponent.values()));
								// Stops at the first unknown name, and earlier components stay
								// enabled: for "AGS COMPONENT x BOGUS" with x valid, x is traced
								// before the error returns.
								return bfr.toString();
							} else {
								LogManager.enableTrace(component);
							}
						}
					} else if ("CLASS".equalsIgnoreCase(type)) {
						// enable the specified java classes
						for (int i = 2; i < args.length; i++) {
							try {
								Class<?> aClass = Class.forName(args[i]);
								LogManager.enableTrace(aClass);
							} catch (Exception exp) {
								bfr.append("Unknown class " + args[i] + "\n");
								// Same first-failure rule as components: classes enabled before
								// the bad name remain enabled.
								return bfr.toString();
							}
						}
					} else {
						bfr.append("Unknown AGS trace type: " + type + "\n");
					}
				} else {
					// enable trace
					LogManager.enableTrace();
					bfr.append("AGS ALL Tracing Enabled");
				}

			} else if ("AGE".equalsIgnoreCase(target) || "SAS".equalsIgnoreCase(target)) {
				
				// The level defaults to all when the second argument is missing or blank.
				String traceLevel = "all";
				if(args.length > 1 && !StringUtil.isEmptyIgnoreSpace(args[1])){
					traceLevel = args[1];
				}
				return server.enableSasTrace(traceLevel);
			}  else {
				bfr.append("Unknown target: "+target+"\n");
			}
			
			// When every named component or class succeeds, nothing was appended, so the reply is
			// an empty string.
			return bfr.toString();
		}
	}
}
