/*
 * Answers ACTIVE with true when the server reports at least one active USC or SAF processor,
 * otherwise false.
 */
package com.ralnoro.finserv.creditfraud.ags.startup;

public class ActiveHandler extends BaseCommandHandler implements CommandHandler {

	public ActiveHandler() {
	}

	@Override
	public Object processCommand(String[] args, Server server) throws Exception {
		boolean isActive = server.getActiveUscProcessors() > 0 || server.getActiveSafProcessors() > 0;
		return isActive;
	}

}
