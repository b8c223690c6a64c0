package com.ralnoro.finserv.creditfraud.ags.startup;

/**
 * Interface to define handlers for the various AGS commands
 * 
 * 
 */
public interface CommandHandler {

	Object processCommand(String[] args, Server server) throws Exception;

	public boolean isSorNeeded();

	boolean isRhNeeded();
}
