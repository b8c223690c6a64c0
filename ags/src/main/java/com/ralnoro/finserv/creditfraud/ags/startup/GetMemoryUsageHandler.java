/*
 * Reports JVM heap usage as a small tab-separated text table, with a header row followed by one
 * row of maximum, in-use, free and total memory in megabytes.
 */
package com.ralnoro.finserv.creditfraud.ags.startup;

import com.ralnoro.finserv.creditfraud.ags.Constants;

import java.text.DecimalFormat;

/**
 * Returns memory usage statistics
 */
public class GetMemoryUsageHandler extends BaseCommandHandler implements CommandHandler, Constants {
   @Override
   public Object processCommand(String[] args, Server server) throws Exception {
      StringBuilder results = new StringBuilder();
      DecimalFormat df = new DecimalFormat("##,###.#");
      // Divisor in bytes; for example, 1572864 bytes / 1048576 = 1.5, which is shown as "1.5mb".
      double megabyte = (1024*1024);

      // Get current size of heap in bytes
      System.gc();
      // Requests collection before sampling, so free memory excludes garbage when the JVM honours
      // the request.
      System.gc();
      long totalMem = Runtime.getRuntime().totalMemory();
      long freeMem = Runtime.getRuntime().freeMemory();
      // In-use memory is derived from total minus free; maximum is read separately and can exceed
      // total.
      long inUseMem = totalMem-freeMem;

      results.append("Maximum Memory \tIn Use Memory  \tFreeMemory   \tTotalMemory \n");
      results.append(df.format(Runtime.getRuntime().maxMemory()/megabyte)+"mb");
      results.append("\t\t");
      results.append(df.format(inUseMem/megabyte)+"mb");
      results.append("\t\t");
      results.append(df.format(freeMem/megabyte)+"mb");
      results.append("\t\t");
      results.append(df.format(totalMem/megabyte)+"mb");
      results.append("\n");
      return results.toString();
   }
}
