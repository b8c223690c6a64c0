/*
 * Answers true only when the transaction has every segment type named in the segments string,
 * which SegmentType.parseSegmentList turns into an inner list at construction. The first missing
 * segment is logged at the given level and ends the check. evaluate0 calls the inner list's
 * evaluate0 directly, so only this outer predicate's invert and counters apply.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.beans.ConstructorProperties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class SegmentPredicate extends Predicate
{
    private static final Logger logger = Logger.getLogger(SegmentPredicate.class);

    private final Predicate predicate;
    boolean ignoreUnknownFieldValues;

    @ConstructorProperties({"segments", "logLevel"})
    public SegmentPredicate(String segments, Level logLevel)
    {
        this.predicate = new SimpleList(SegmentType.parseSegmentList(segments), logLevel);
    }

    @ConstructorProperties({"segments"})
    public SegmentPredicate(String segments)
    {
        // With Level.ALL, the log4j isEnabledFor check passes only when the logger's effective
        // level is ALL, so missing segments are usually not logged.
        this(segments, Level.ALL);
    }

    @Override
    public void start(StartContext ctx) throws Exception
    {
        super.start(ctx);
        // The inner predicate is not a visited child, so it must be started here explicitly.
        this.predicate.start(ctx);
    }

    public void setIgnoreUnknownFieldValues(boolean ignore)
    {
        this.ignoreUnknownFieldValues = ignore;
    }

    @Override
    protected boolean evaluate0(Transaction txn)
    {
        return this.predicate.evaluate0(txn);
    }

    private final static class SimpleList extends Predicate
    {
        private final SegmentType[] segments;
        private final Level level;

        SimpleList(SegmentType[] segs, Level level)
        {
            this.segments = segs;
            this.level = level;
        }

        @Override
        protected boolean evaluate0(Transaction txn)
        {
            // Segments are checked in parsed order. An empty list returns true.
            for(SegmentType seg: this.segments)
                if(!txn.hasSegment(seg))
                {
                    if(logger.isEnabledFor(this.level))
                        logger.log(this.level, "segment " + seg + " is absent");
                    return false;
                }
            return true;
        }
    }
}
