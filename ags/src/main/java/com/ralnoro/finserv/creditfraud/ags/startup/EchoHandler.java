package com.ralnoro.finserv.creditfraud.ags.startup;

import org.apache.log4j.Logger;

/**
 * Processes the echo command. The request arguments are written to the
 * controller log and returned as the response.
 * 
 * @see Server
 */
public class EchoHandler extends BaseCommandHandler implements CommandHandler {

	private static final Logger log = LogManager.getLogger(EchoHandler.class,
			LogManager.LogComponent.CONTROLLER);

	@Override
	public Object processCommand(String[] args, Server server) throws Exception {
		String params = Controller.convertArgsToString(args);
		log.info(params);
		return params;
	}
}
