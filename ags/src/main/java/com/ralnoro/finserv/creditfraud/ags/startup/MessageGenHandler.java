package com.ralnoro.finserv.creditfraud.ags.startup;

import com.ralnoro.finserv.creditfraud.ags.data.MessageGenerator;

/**
 * Controller command handler that puts generated messages on the input queue through the
 * MessageGenerator.
 */
public class MessageGenHandler extends BaseCommandHandler implements CommandHandler {

   @Override
   public Object processCommand(String[] args, Server server) throws Exception {
      MessageGenerator.launchMessageGen(args);
      return null;
   }

}
