/*
 * Stats that render through a JmxStat snapshot from toJMX; print and toString both build that
 * snapshot, so a subclass shapes both outputs by implementing toJMX.
 */
package com.ralnoro.finance.fraud.engine.client.utils;

import com.ralnoro.finance.fraud.engine.client.jmx.JmxStat;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;

public abstract class AbstractStat extends Stat {
    protected AbstractStat(String name, boolean enabled, boolean cumulative) {
        super(name, enabled, cumulative);
    }

    public final void setName(String name) {
        this.name = name;
    }

    public void setEnabled(boolean enable) {
        this.enabled = enable;
    }

    public final void print(Printer printer) {
        toJMX().print(printer);
    }

    abstract public void reset();

    abstract public JmxStat toJMX();

    @Override
    final public String toString() {
        // A fresh snapshot is taken on each call, so the text reflects current values.
        return new Printer(toJMX()).toString();
    }
}
