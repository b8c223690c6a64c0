package com.ralnoro.finserv.creditfraud.ags.startup;

import com.ralnoro.finserv.creditfraud.ags.data.MessageGenerator;

/**
 * Controller command handler that puts the messages of a file on the input queue through the
 * MessageGenerator.
 */
public class MessagePutHandler extends BaseCommandHandler implements CommandHandler {

   @Override
   public Object processCommand(String[] args, Server server) throws Exception {
      try {
         MessageGenerator.launchMessagePut(args);
      } catch (Exception e) {
         throw e;
      } catch (Throwable t) {
         throw new Exception(t);
      }
      return null;
   }

}
