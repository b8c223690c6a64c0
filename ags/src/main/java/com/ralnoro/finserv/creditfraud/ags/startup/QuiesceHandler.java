package com.ralnoro.finserv.creditfraud.ags.startup;

/**
 * Command handler for doing a graceful quiesce
 */
public class QuiesceHandler extends BaseCommandHandler implements CommandHandler {

   /**
    * Process the quiesce command for this instance.
    *
    * {@inheritDoc}
    */
   @Override
   public Object processCommand(String[] args, Server server) throws Exception {
      // Quiesces only this instance and returns the server's result as the reply.
      return server.quiesce();
   }

}
