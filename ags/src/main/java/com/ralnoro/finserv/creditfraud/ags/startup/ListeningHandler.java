package com.ralnoro.finserv.creditfraud.ags.startup;

/**
 * Handler that reports the listener is up by always returning true rather than null.
 */
public class ListeningHandler extends BaseCommandHandler implements CommandHandler {

   /**
    * Always answers TRUE; getting a reply at all shows the listener is up.
    */
   public Object processCommand(String[] args, Server server) throws Exception {
      return Boolean.TRUE;
   }

}
