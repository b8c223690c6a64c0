/*
 * Picks the set of segment types that make up one kind of message, then measures or writes those
 * segments of a transaction in that set's order. The set is fixed at construction in one of three
 * ways: from a parsed list, from explicit types, or by testing each SegmentType name against
 * regular expressions to include or exclude it. getLength adds up each segment's length in the
 * transaction. write hands each type to a SegmentCodec and adds up what the codec reports.
 */
package com.ralnoro.finance.fraud.transaction;

import com.ralnoro.finance.fraud.transaction.util.OutputStream;

import java.beans.ConstructorProperties;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.regex.Pattern;

public class MessageContent
{

    public static final MessageContent JMS  = new MessageContent(IncludeExclude.EXCLUDE, "ZZZ");

    public static final MessageContent ALL  = new MessageContent(IncludeExclude.EXCLUDE, "YYY", "ZZZ");

    /** What a client sends and receives: the message segments without YYY and ZZZ. */
    public static final MessageContent CLIENT = ALL;

    /** What a client of the engine's own tools exchanges: the message segments and YYY. */
    public static final MessageContent CLIENT_INTERNAL = JMS;

    /** Every segment, YYY and ZZZ included, for exchanges between engines. */
    public static final MessageContent ALL_INTERNAL = new MessageContent(IncludeExclude.EXCLUDE);

    /** What the engine sends to the scoring host. */
    public static final MessageContent OSE = ALL;

    public enum IncludeExclude {
        INCLUDE, EXCLUDE
    }

    private final SegmentType [] segmentTypes;

    /**
     * Lets java.beans tools map a "segments" property to this constructor.
     */
    @ConstructorProperties("segments")
    public MessageContent(final String segmentTypes) {
        this(SegmentType.parseSegmentList(segmentTypes));
    }

    public MessageContent(final SegmentType ... segments) {
        // The TreeSet drops duplicates and orders the types by enum declaration order, so
        // getSegmentTypes is sorted here too.
        final TreeSet<SegmentType> set = new TreeSet<SegmentType>(Arrays.asList(segments));
        this.segmentTypes = set.toArray(new SegmentType[set.size()]);
    }

    /**
     * A pattern must match the whole type name, since matches() is used rather than find(). With
     * EXCLUDE and no patterns, every type is kept, as ALL_INTERNAL relies on. With INCLUDE and no
     * patterns, the set is empty.
     */
    public MessageContent(final IncludeExclude includeExclude, final String ... regex) {

        final Pattern [] patterns = new Pattern[regex.length];

        for (int idx = 0, len = regex.length; idx < len; ++idx) {
            patterns[idx] = Pattern.compile(regex[idx]);
        }

        final ArrayList<SegmentType> list = new ArrayList<SegmentType> ();

        if (includeExclude == IncludeExclude.INCLUDE) {
            // Walking values() in declaration order keeps the result sorted, so duplicate patterns
            // cannot add a type twice.
            for (SegmentType type : SegmentType.values()) {
                for (Pattern pattern : patterns) {
                    if (pattern.matcher(type.name()).matches()) {
                        list.add(type);
                        break;
                    }
                }
            }
        } else {
            outer:
            for (SegmentType type : SegmentType.values()) {
                for (Pattern pattern : patterns) {
                    if (pattern.matcher(type.name()).matches()) {
                        continue outer;
                    }
                }
                list.add(type);
            }
        }

        this.segmentTypes = list.toArray(new SegmentType[list.size()]);
    }

    /**
     * Guaranteed to be sorted in order of segment type constant.
     *
     * @return the SegmentTypes for this message.
     */
    public SegmentType [] getSegmentTypes()
    {
        // The array held by this instance is returned itself, so any change a caller makes shows
        // up in every later use of that instance, including the shared constants.
        return segmentTypes;
    }

    public int getLength(final Transaction txn)
    {
        // An empty set gives 0.
        int len = 0;
        for (final SegmentType seg : getSegmentTypes()) {
            len += txn.getSegmentLength(seg);
        }

        return len;
    }

    public int write(final OutputStream ch, final Transaction txn, final SegmentCodec segmentCodec)
    throws IOException
    {
        // Adds up each encode result. PrependLength returns only the segment length, so any
        // length-prefix bytes it writes are not counted here.
        int rv = 0;

        for (final SegmentType seg : getSegmentTypes()) {
            rv += segmentCodec.encode(ch, txn, seg);
        }

        return rv;
    }

}
