package com.ralnoro.finserv.creditfraud.ags.startup;

/**
 * Processes the disable ETL command. The response is returned from the Alert
 * Engine server.
 * 
 * @see Server
 */
public class DisableEtlHandler extends BaseCommandHandler implements CommandHandler {

	@Override
	public Object processCommand(String[] args, Server server) throws Exception {
		return server.disableEtl();
	}
}
