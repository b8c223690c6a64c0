/*
 * Command-line tool that fetches the engine's statistics through JMX and prints their string form
 * to standard output, without any formatting of its own.
 */
package com.ralnoro.finance.fraud.engine.tools;

import com.ralnoro.finance.fraud.engine.client.jmx.OSEMXBean;
import com.ralnoro.finance.fraud.engine.client.jmx.OSEStats;
import com.ralnoro.finance.fraud.engine.util.JmxTool;

public class DumpStats extends JmxTool {

    public static void main(String... args) {
        new DumpStats(args).run();
    }

    private DumpStats(String... args) {
        super(args);
    }

    @Override
    protected void run(OSEMXBean mxBean) {
        OSEStats stats = mxBean.getStats();
        System.out.println(stats.toString());
    }
}
