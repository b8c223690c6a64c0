/*
 * Handles the shutdown command for a Server: if a shutdown is already under way it returns a
 * notice and does nothing else, otherwise it calls server.shutdown and logs warnings when that
 * reports failure.
 */
package com.ralnoro.finserv.creditfraud.ags.startup;

import org.apache.log4j.Logger;

public class ShutdownHandler extends BaseCommandHandler implements CommandHandler{
	private static final Logger log = LogManager.getLogger(ShutdownHandler.class,LogManager.LogComponent.CONTROLLER);
	
	@Override
	public Object processCommand(String args[], Server server) throws Exception {
		boolean shutdownInProgress = server.isShutdownInProgress();
		//check if there is already a shutdown in progress
		if(shutdownInProgress){
			return "Shutdown has alredy been initiated";
		}

		// A false result only triggers the warnings; the confirmation string is returned either
		// way.
		boolean shutdown = server.shutdown();
		if(!shutdown){
			log.warn("Alert Engine shutdown did not complete successfully ");
			log.warn("Executing a forced Alert Engine  shutdown");
		}
		
		return "Executed command " + AgsCommand.SHUTDOWN.getCommand();
	}

}
