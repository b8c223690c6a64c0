/*
 * Holds one count, fixed at construction, as a stat. Printing passes the count through the print
 * context's count formatting.
 */
package com.ralnoro.finance.fraud.engine.client.jmx;

import com.ralnoro.finance.fraud.engine.client.utils.UsedByFsm42M1WebApp;

import java.beans.ConstructorProperties;

@UsedByFsm42M1WebApp
public class CountStat
extends Stat
{

    private final long count;

    @ConstructorProperties({"name", "description", "count"})
public CountStat(String name, String desc, long count) {
        super(name, desc);
        this.count = count;
    }


    public long getCount() {
        return count;
    }


    @Override
public void printValue(StringBuilder sb, Stat.PrintContext ctx) {
        sb.append(ctx.printCount(count));
    }


    @Override
public CountStat remove(Stat stat) {
        return this;
    }

}
