/*
 * Stat holding how often some predicate was true and false. Printing shows the total followed by
 * each count with its percentage, and remove subtracts an earlier snapshot's counts to give the
 * activity in between.
 */
package com.ralnoro.finance.fraud.engine.client.jmx;

import java.beans.ConstructorProperties;
import java.io.Serializable;

public class PredicateStats
extends Stat
implements Serializable
{

    private static final long serialVersionUID = 1L;


    private final long trueCount;
    private final long falseCount;

    @ConstructorProperties({"name", "description", "trueCount", "falseCount"})
public PredicateStats(String name, String desc, long trueCount, long falseCount) {
        super(name, desc);
        this.trueCount = trueCount;
        this.falseCount = falseCount;
    }


    public long getTrueCount() {
        return trueCount;
    }


    public long getFalseCount() {
        return falseCount;
    }


    @Override
public void printValue(StringBuilder sb, Stat.PrintContext ctx)
    {
        printValue(sb, ctx, trueCount, falseCount);
    }


    @Override
public PredicateStats remove(Stat stats)
    {
        PredicateStats s = (PredicateStats)stats;
        // Both counts become this snapshot minus the earlier one, and stats must be a
        // PredicateStats or the cast fails.
        return new PredicateStats(name, description, trueCount - s.trueCount, falseCount - s.falseCount);
    }


    static public void printValue(StringBuilder sb, Stat.PrintContext ctx, long trueCount, long falseCount) {
        long total = trueCount + falseCount;
        // A predicate that was never evaluated prints nothing at all, not even a zero count.
        if(total == 0) return;

        double t = 0.0, f = 0.0;
        if(total != 0) {
            // d is one percent of the total. For true 3 and false 1, d is 0.04, giving 75.0% and
            // 25.0%.
            double d = ((double)total / (double)100);
            t = (double)trueCount / d;
            f = (double)falseCount / d;
        }
        sb.append(ctx.printCount(total));
        sb.append(String.format("  true=%d (%3.1f%%)  false=%d (%3.1f%%)", trueCount, t, falseCount, f));
    }
}
