/*
 * Protocol error for a segment that is not valid in an API encoding. It is built either from a raw
 * segment id, shown in hex in the message, or from a segment type.
 */
package com.ralnoro.finance.fraud.transaction;

public final class NoSuchSegmentException extends ProtocolException
{

    private static final long serialVersionUID = 1L;
    public final long segmentId;

    public NoSuchSegmentException(final MessageApiEncoding apie, final long segmentId)
    {
        super("seg_id_version 0x" + Long.toHexString(segmentId) + " is not valid for API version "
                        + apie);
        this.segmentId = segmentId;
    }

    public NoSuchSegmentException(final MessageApiEncoding apie,
                                  final SegmentType type)
    {
        super(type + " is not used in API version " + apie);
        // Built from a type, no raw id exists, so segmentId is 0 here.
        segmentId = 0;
    }

}
