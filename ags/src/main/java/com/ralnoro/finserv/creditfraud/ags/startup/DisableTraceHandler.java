package com.ralnoro.finserv.creditfraud.ags.startup;

/**
 * Processes the disable trace log command. The response is returned from the Alert
 * Engine server.
 * 
 * @see Server
 */
public class DisableTraceHandler extends BaseCommandHandler implements CommandHandler {

	@Override
	public Object processCommand(String[] args, Server server) throws Exception {
			return server.disableTraceLog();
	}
}
