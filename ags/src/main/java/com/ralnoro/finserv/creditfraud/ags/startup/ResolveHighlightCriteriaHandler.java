package com.ralnoro.finserv.creditfraud.ags.startup;

public class ResolveHighlightCriteriaHandler  extends BaseCommandHandler implements CommandHandler {

   /**
    * Returns true if the command handler needs the SOR to invoke the command
    * @return true if the SOR is needed to process the command
    */
   @Override
   public boolean isSorNeeded() {
      // This command requires the SOR.
      return true;
   }

   @Override
   public Object processCommand(String[] args, Server server) throws Exception {
      // "localOnly", in any position and any case, runs the batch only here. Null or empty args
      // run it on all instances.
      boolean localOnly = false;
      if (args != null && args.length > 0) {
         for (String arg : args) {
            if ("localOnly".equalsIgnoreCase(arg)) {
               localOnly = true;
               break;
            }
         }
      }
      if (localOnly) {
         return server.runXamsBatch();
      } else {
         return server.runXamsBatchAllInstances();
      }
   }

}
