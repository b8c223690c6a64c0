package com.ralnoro.finserv.creditfraud.ags.startup;

/**
 * Processes the enable ETL command. The response is returned from the Alert
 * Engine server.
 * 
 * @see Server
 */
public class EnableEtlHandler extends BaseCommandHandler implements CommandHandler {

	@Override
	public Object processCommand(String[] args, Server server) throws Exception {
			return server.enableEtl();
	}
}
