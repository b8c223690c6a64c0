/*
 * Command-line tool that uses the JMX connection set up by JmxTool to ask the engine to clear its
 * signature cache, logging before and after the call.
 */
package com.ralnoro.finance.fraud.engine.tools;

import com.ralnoro.finance.fraud.engine.client.jmx.OSEMXBean;
import com.ralnoro.finance.fraud.engine.util.JmxTool;

public class ClearCache extends JmxTool {

    public static void main(String... args) {
        new ClearCache(args).run();
    }

    private ClearCache(String... args) {
        super(args);
    }

    @Override
    protected void run(OSEMXBean mxBean) throws Exception {
        logger.debug("clearing signature cache");
        mxBean.clearCache();
        logger.info("signature cache cleared");
    }
}
