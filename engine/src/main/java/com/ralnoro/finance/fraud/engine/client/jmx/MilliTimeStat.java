/*
 * Stat holding one millisecond time value fixed at construction. Printing hands that value to the
 * print context's printMilliTime, which decides how it is formatted.
 */
package com.ralnoro.finance.fraud.engine.client.jmx;

import java.beans.ConstructorProperties;

public class MilliTimeStat
extends Stat
{

    private final long milliTime;

    @ConstructorProperties({"name", "description", "milliTime"})
public MilliTimeStat(String name, String desc, long milliTime) {
        super(name, desc);
        this.milliTime = milliTime;
    }


    public long getMilliTime() {
        return milliTime;
    }


    @Override
public void printValue(StringBuilder sb, Stat.PrintContext ctx) {
        ctx.printMilliTime(sb, milliTime);
    }

}
