package com.ralnoro.finserv.creditfraud.ags.startup;

/**
 * Command handler to quiesce the master and all slave instances of
 * AGS
 */

public class QuiesceAllHandler extends BaseCommandHandler implements CommandHandler {

   /**
    * Process the quiesce all message
    *
    * {@inheritDoc}
    */
   @Override
   public Object processCommand(String[] args, Server server) throws Exception {
      // Returns the server's result for quiescing this instance and all others.
      return server.quiesceAllInstances();
   }

}
