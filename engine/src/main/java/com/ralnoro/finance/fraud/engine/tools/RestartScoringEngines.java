/*
 * Command-line tool that asks the engine, through JMX, to reload its scoring deployment, logging
 * before the call and after it returns.
 */
package com.ralnoro.finance.fraud.engine.tools;

import com.ralnoro.finance.fraud.engine.client.jmx.OSEMXBean;
import com.ralnoro.finance.fraud.engine.util.JmxTool;

public class RestartScoringEngines extends JmxTool {

    public static void main(String... args) {
        new RestartScoringEngines(args).run();
    }

    private RestartScoringEngines(String... args) {
        super(args);
    }

    @Override
    public void run(OSEMXBean mxBean) {
        logger.debug("redeploying scoring engine");
        mxBean.reloadDeployment();
        logger.info("redeploy successful");
    }
}
