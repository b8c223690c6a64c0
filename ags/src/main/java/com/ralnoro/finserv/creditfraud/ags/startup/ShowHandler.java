/*
 * Answers the show command by returning null, ignoring its arguments and the server.
 */
package com.ralnoro.finserv.creditfraud.ags.startup;

public class ShowHandler extends BaseCommandHandler implements CommandHandler {
	
	public ShowHandler() {}

	public Object processCommand(String[] arguments, Server server ) throws Exception{
		return null;
	}
}
