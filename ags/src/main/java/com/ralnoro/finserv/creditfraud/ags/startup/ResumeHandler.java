package com.ralnoro.finserv.creditfraud.ags.startup;

/**
 * Command handler for resuming message input upon the resume command
 */
public class ResumeHandler extends BaseCommandHandler implements CommandHandler {
   /**
    * Process the resume command by starting up message input and processing
    */
   @Override
   public Object processCommand(String[] args, Server server) throws Exception {
      // Resumes only this instance and returns the server's result.
      return server.resume();
   }

}
