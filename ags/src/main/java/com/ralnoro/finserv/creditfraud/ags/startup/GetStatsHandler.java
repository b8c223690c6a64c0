/*
 * Collects statistics from MessageStats into one insertion-ordered map: first the name lists for
 * each kind of statistic, then one entry per processor, then the server-wide stats.
 */
package com.ralnoro.finserv.creditfraud.ags.startup;

import com.ralnoro.finserv.creditfraud.ags.Constants;
import com.ralnoro.finserv.creditfraud.ags.core.MessageStats;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Get detailed statistics from the server
 */
public class GetStatsHandler extends BaseCommandHandler implements CommandHandler, Constants {

   @Override
   public Object processCommand(String[] args, Server server) throws Exception {
      // LinkedHashMap keeps keys in the order they are added, so name lists come before the data
      // entries.
      Map statMap = new LinkedHashMap();
      statMap.put("barNames", Arrays.asList(MessageStats.barNames));
      statMap.put("counterNames", Arrays.asList(MessageStats.counterNames));
      statMap.put("rateNames", Arrays.asList(MessageStats.rateNames));
      statMap.put("gaugeNames", Arrays.asList(MessageStats.gaugeNames));
      statMap.put("configNames", Arrays.asList(MessageStats.configNames));

      List processorStats = MessageStats.getProcessorStats();
      for (int i = 0; i < processorStats.size(); i++) {
         // Keys follow the list index, for example processor0, processor1 and so on, one for each
         // processor's stats.
         statMap.put("processor"+i, processorStats.get(i));
      }

      Map serverStats = MessageStats.getServerStats();
      statMap.put("server", serverStats);

      return statMap;
   }
}
