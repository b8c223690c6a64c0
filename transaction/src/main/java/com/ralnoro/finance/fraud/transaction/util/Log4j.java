/*
 * Reaches the Log4j 2 core logger context to tell whether only the fallback default configuration
 * is active, and to change the root logger level at runtime.
 */
package com.ralnoro.finance.fraud.transaction.util;

import org.apache.log4j.Logger;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.DefaultConfiguration;

public class Log4j {

    public static LoggerContext getContext() {
        return (LoggerContext) LogManager.getContext();
    }

    public static boolean isDefaultConfiguration() {
        try {
            return getContext().getConfiguration() instanceof DefaultConfiguration;
        } catch (Exception e) {
            // Any failure, such as the context not being a core LoggerContext, is logged at debug
            // and counted as the default configuration.
            Logger.getLogger(Log4j.class).debug(e, e);
            return true;
        }
    }

    public static void setRootLevel(Level lvl) {
        LoggerContext ctx = getContext();
        Configuration cfg = ctx.getConfiguration();
        // The root config has the empty name, and updateLoggers pushes the new level to loggers
        // that already exist.
        cfg.getLoggerConfig("").setLevel(lvl);
        ctx.updateLoggers();
    }

    private Log4j() {
    }
}
