/*
 * Command-line tool that asks the engine, through JMX, to purge MEH signature records and logs how
 * many were removed.
 */
package com.ralnoro.finance.fraud.engine.tools;

import com.ralnoro.finance.fraud.engine.client.jmx.OSEMXBean;
import com.ralnoro.finance.fraud.engine.util.JmxTool;

import java.util.Arrays;

public class MEHPurge extends JmxTool {

    public static void main(String... args) {
        new MEHPurge(args).run();
    }

    private final String purgeArgs;

    private MEHPurge(String... args) {
        // The first argument is the purge specification sent to the engine and only the rest go to
        // JmxTool, so at least one argument is needed.
        super(Arrays.copyOfRange(args, 1, args.length));
        purgeArgs = args[0];
    }

    @Override
    public void run(OSEMXBean mxBean) throws Exception {
        logger.debug("purging signiature records");
        int cnt = mxBean.purgeMEH(purgeArgs);
        logger.info(cnt + " signiature records purged");
    }
}
