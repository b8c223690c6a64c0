/*
 * Handles ABORT by printing message statistics and returning a confirmation string; the command
 * processor stops the server afterwards.
 */
package com.ralnoro.finserv.creditfraud.ags.startup;

import com.ralnoro.finserv.creditfraud.ags.core.MessageStats;

public class AbortHandler extends BaseCommandHandler implements CommandHandler {

	public AbortHandler() {
	}

	@Override
	public Object processCommand(String[] args, Server server) throws Exception {
		MessageStats.printStats(false, true);
		return "Executed command " + AgsCommand.ABORT.getCommand();
	}

}
