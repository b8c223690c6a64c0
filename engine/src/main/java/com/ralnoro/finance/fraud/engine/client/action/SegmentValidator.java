/*
 * Checks one segment type of a transaction against that segment's layout in the transaction's own
 * message API. Findings go to an Appendable, which by default is the class logger wrapped in a
 * LoggerWriter. The predicate's answer is the validator's result.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.engine.client.utils.LoggerWriter;
import com.ralnoro.finance.fraud.transaction.Segment;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.io.Writer;

import org.apache.log4j.Logger;

public class SegmentValidator extends Predicate
{
    private static final Logger logger = Logger.getLogger(SegmentValidator.class);
    private static final Writer loggerWriter = new LoggerWriter(logger);

    /**
     * One Segment.Validator per thread, so concurrent evaluations never share a validator
     * instance.
     */
    final static ThreadLocal<Segment.Validator> validator = new ThreadLocal<Segment.Validator>() {
        @Override
        protected Segment.Validator initialValue() {
            return new Segment.Validator();
        }
    };

    private final SegmentType segmentType;
    private final Appendable writer;

    public SegmentValidator(String segment)
    {
        this(segment, loggerWriter);
    }

    public SegmentValidator(String segment, Appendable writer)
    {
        // Enum valueOf throws IllegalArgumentException for an unknown segment name, so a bad name
        // fails at construction.
        this.segmentType = SegmentType.valueOf(segment);
        this.writer = writer;
    }

    @Override
    protected boolean evaluate0(Transaction txn)
    {
        // The layout is looked up from each transaction's API, so transactions of different API
        // versions are each checked against their own layout.
        Segment seg = txn.getMessageApiEncoding().api.getSegment(segmentType);
        return validator.get().validateSegment(seg, txn, this.writer);
    }
}
