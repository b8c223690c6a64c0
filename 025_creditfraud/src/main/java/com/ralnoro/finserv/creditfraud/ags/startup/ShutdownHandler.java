/*
 * Handles the shutdown command: if the server reports a shutdown already in progress, it returns a
 * notice without acting. Otherwise it calls server.shutdown(), logs warnings when that returns
 * false, and returns a message naming the command.
 */
package com.ralnoro.finserv.creditfraud.ags.startup;

import org.apache.log4j.Logger;

public class ShutdownHandler extends BaseCommandHandler implements CommandHandler {
	
	private static final Logger log = LogManager.getLogger(ShutdownHandler.class , LogManager.LogComponent.CONTROLLER );
	
	public ShutdownHandler() {
	}

	public Object processCommand(String[] arguments, Server server ) throws Exception{
	    boolean shutdownInProgress = server.isShutdownInProgress();
		if (shutdownInProgress) {
			 return "Shutdown has alredy been initiated";
		}

		boolean shutdown = server.shutdown();
		if (!shutdown) {
				log.warn("Alert Engine shutdown did not complete succesfully ");
				log.warn("Executing a forced Alert Engine  shutdown");
		}
		return "Executed command "+AgsCommand.SHUTDOWN.getCommand();
	}
}
