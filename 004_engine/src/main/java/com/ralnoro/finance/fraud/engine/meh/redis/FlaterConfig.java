/*
 * Holds mutable deflate settings: an on/off flag, a no-wrap flag, a compression level starting at
 * Deflater.BEST_SPEED and a strategy starting at DEFAULT_STRATEGY, each replaceable through its
 * setter.
 */
package com.ralnoro.finance.fraud.engine.meh.redis;

import java.util.zip.Deflater;

class FlaterConfig {
    boolean enabled = true;
    boolean noWrap = true;
    int encodeLevel = Deflater.BEST_SPEED;
    int encodeStrategy = Deflater.DEFAULT_STRATEGY;
    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }
    public void setEncodeLevel(int encodeLevel) {
        this.encodeLevel = encodeLevel;
    }
    public void setEncodeStrategy(int encodeStrategy) {
        this.encodeStrategy = encodeStrategy;
    }
    public void setNoWrap(boolean noWrap) {
        this.noWrap = noWrap;
    }
}
