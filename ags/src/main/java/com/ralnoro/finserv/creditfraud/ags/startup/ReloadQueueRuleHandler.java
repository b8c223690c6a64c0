package com.ralnoro.finserv.creditfraud.ags.startup;

public class ReloadQueueRuleHandler extends BaseCommandHandler implements CommandHandler {

   /**
    * Returns true if the command handler needs the SOR to invoke the command
    * @return true if the SOR is needed to process the command
    */
   @Override
   public boolean isSorNeeded() {
      // Reloading queues and rules requires the SOR.
      return true;
   }

   @Override
   public Object processCommand(String[] args, Server server) throws Exception {
      // "localOnly", in any position and any case, limits the reload to this instance. Null or
      // empty args reload on all instances.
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
         return server.reloadQueueAndRules(true, true);
      } else {
         return server.reloadQueueAndRulesAllInstances(true, true);
      }
   }

}
