/*
 * Stops periodic statistics by calling server.printPeriodicStats with three false flags and 0L,
 * then returns a confirmation string.
 */
package com.ralnoro.finserv.creditfraud.ags.startup;

public class StopPeriodicStatsHandler extends BaseCommandHandler implements CommandHandler {

	public StopPeriodicStatsHandler() {
		
	}

	public Object processCommand(String[] arguments, Server server) throws Exception{
		server.printPeriodicStats(false, false, false, 0L);
		return "Periodic stats stopped";
	}
}
