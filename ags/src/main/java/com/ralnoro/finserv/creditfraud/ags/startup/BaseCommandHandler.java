package com.ralnoro.finserv.creditfraud.ags.startup;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Abstract class to parse command arguments and determine if the command requires access to SOR
 * database
 * 
 * 
 */
public abstract class BaseCommandHandler implements CommandHandler {

	public BaseCommandHandler() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralnoro.finserv.creditfraud.ags.startup.CommandHandler#isSorNeeded()
	 */
	@Override
	public boolean isSorNeeded() {
		return false;
	}

	@Override
	public boolean isRhNeeded() {
		return false;
	}

	/**
	 * @param args
	 *            the arguments to be passed to the calling command in format
	 *            <NAME=VALUE... pairs>
	 * @return a Map containing NAME->VALUE pairs
	 */
	public Map<String, String> parseArgs(String[] args) {
		HashMap<String, String> results = new HashMap<>(args != null ? args.length : 0);
		if (args != null) {
			for (String arg : args) {
				StringTokenizer tok = new StringTokenizer(arg.trim(), "=");
				String key = tok.nextToken();
				String value = null;
				if (tok.hasMoreTokens())
					value = tok.nextToken();
				results.put(key, value);
			}
		}
		return results;
	}
}
