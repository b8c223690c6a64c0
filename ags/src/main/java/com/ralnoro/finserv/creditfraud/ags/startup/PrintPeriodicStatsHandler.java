/*
 * Parses the incremental, detailed and frequency options and asks the server to start printing
 * periodic stats, returning a note that the output goes to the log file.
 */
package com.ralnoro.finserv.creditfraud.ags.startup;

import java.util.Map;

/**
 * Handler for printing periodic stats at user defined frequency
 */
public class PrintPeriodicStatsHandler extends BaseCommandHandler implements CommandHandler {

   public Object processCommand(String[] args, Server server) throws Exception {
      Map<String, String> options = parseArgs(args);
      // A missing option parses to false.
      boolean incremental = Boolean.parseBoolean(options.get("incremental"));
      boolean detailed = Boolean.parseBoolean(options.get("detailed"));
      long frequency = 0;
      try {
         // A missing or non-numeric frequency is caught and leaves frequency at 0.
         frequency = Long.parseLong(options.get("frequency"));
      } catch (Exception e) {
      }

      server.printPeriodicStats(true, incremental, detailed, frequency);
      return "Periodic stats report started. Incremental=" + incremental + " detailed=" + detailed + " Check log file for stats";
   }

}
