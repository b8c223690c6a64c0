/*
 * Passes the command arguments unchanged to TestConnectivity.launch and returns null; the server
 * argument is not used.
 */
package com.ralnoro.finserv.creditfraud.ags.startup;

import com.ralnoro.finserv.creditfraud.ags.util.TestConnectivity;

/**
 * Implements Test Command.
 */
public class TestCommandHandler extends BaseCommandHandler implements CommandHandler {

    public Object processCommand(String[] arguments, Server server) throws Exception {
          TestConnectivity.launch(arguments); 
          return null;
    }

}
