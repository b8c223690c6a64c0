package com.ralnoro.finserv.creditfraud.ags.startup;

/**
 * Command handler for resuming message input for all instances
 */
public class ResumeAllHandler extends BaseCommandHandler implements CommandHandler {

   /**
    * Process the resume all control request by starting up message input and
    *  processing for all instances.
    */
   @Override
   public Object processCommand(String[] args, Server server) throws Exception {
      // Resumes message input on every instance and returns the server's result.
      return server.resumeAllInstances();
   }

}
