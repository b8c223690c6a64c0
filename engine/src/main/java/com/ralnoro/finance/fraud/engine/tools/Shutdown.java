/*
 * Command-line tool that asks the engine, through JMX, to shut down, logging before the request
 * and after it returns.
 */
package com.ralnoro.finance.fraud.engine.tools;

import com.ralnoro.finance.fraud.engine.client.jmx.OSEMXBean;
import com.ralnoro.finance.fraud.engine.util.JmxTool;

public class Shutdown extends JmxTool {

    public static void main(String... args) {
        new Shutdown(args).run();
    }

    private Shutdown(String... args) {
        super(args);
    }

    @Override
    public void run(OSEMXBean mxBean) {
        logger.debug("Stopping ODE");
        mxBean.shutdown();
        logger.info("ODE stopped");
    }
}
