package com.ralnoro.finserv.creditfraud.ags.startup;

import com.ralnoro.finserv.creditfraud.ags.data.MessageRecycler;

/**
 * Controller command handler that recycles transactions through the MessageRecycler.
 */
public class RecycleTranHandler extends BaseCommandHandler implements CommandHandler {
   /**
    * Invokes the recycle tran processing.
    *
    * @param args     arguments provided with the command
    * @param server   server object
    * @return null
    */
   @Override
   public Object processCommand(String[] args, Server server) throws Exception {
      // The command arguments go to the recycler unchanged, and the reply is always null.
      MessageRecycler.launch(args);
      return null;
   }

}
