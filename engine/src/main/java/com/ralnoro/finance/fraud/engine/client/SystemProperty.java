/*
 * Client settings, each read once from a JVM system property when the enum loads, falling back to
 * a built-in default. Each constant records whether the default was used, and the static block
 * logs every resolved value: at INFO when the property was set explicitly, at DEBUG when the
 * default applied.
 */
package com.ralnoro.finance.fraud.engine.client;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public enum SystemProperty {
    PREFER_DIRECT_BYTE_BUF("io.preferDirect", "true"),
    ELAPSED_TIME_SCALE("engine.client.stats.elapsed.scale", "31250"),
    ELAPSED_TIME_COUNT("engine.client.stats.elapsed.bucketCount", "25"), // number of buckets that track execution times
    STATS_ORDER("engine.client.stats.order",
        "(Run)|(Walk)|(Rejected)|(Waiting)|(Wait)|(Fetch)|(Select.*)"),
    MILLI_TIME_FORMAT("engine.client.stats.milliTimeFormat", "yyyy-MMM-dd HH:mm:ss Z");

    public final String key, value;
    public final boolean isDefault;

    SystemProperty(final String key, final String dflt) {
        this.key = key;
        // This is checked separately because once the default has been substituted, value alone
        // cannot show whether the property was set.
        isDefault = System.getProperty(key) == null;
        this.value = System.getProperty(key, dflt);
    }

    public boolean booleanValue() {
        // Only the text "true", in any letter case, yields true; any other text yields false.
        return value == null ? false : Boolean.parseBoolean(value);
    };

    static {
        final Logger logger = Logger.getLogger(SystemProperty.class);
        for (SystemProperty p : SystemProperty.values()) {
            final Level lvl = p.isDefault ? Level.DEBUG : Level.INFO;
            if (logger.isEnabledFor(lvl)) {
                logger.log(lvl, p.key + "='" + p.value + "'");
            }
        }
    }
}
