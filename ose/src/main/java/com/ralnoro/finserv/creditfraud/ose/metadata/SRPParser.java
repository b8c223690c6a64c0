/*
 * Gives Date-typed access to the timing fields of a routing segment by wrapping a SegmentParser.
 * Each accessor passes a fixed field name to getFieldValue or setFieldValue and casts the result
 * to java.util.Date. Hop 2, hop 3 and timestamps 7 to 9 have both getters and setters, while hop 1
 * start and end times can only be set here.
 */
package com.ralnoro.finserv.creditfraud.ose.metadata;

import com.ralnoro.finserv.creditfraud.ose.OseCodedException;

import java.util.Date;

public class SRPParser
    extends SegmentParserWrapper
{
    public SRPParser(SegmentParser p)
    {
        super(p);
    }

    /**
     * A stored value that is not a Date makes the cast throw ClassCastException; a null value is
     * returned as null.
     */
    public java.util.Date getSrpHop2Etime()
        throws OseCodedException
    {
        return (Date)this.getFieldValue("srp_hop2_etime");
    }

    public java.util.Date getSrpHop2Stime()
        throws OseCodedException
    {
        return (Date)this.getFieldValue("srp_hop2_stime");
    }

    public java.util.Date getSrpHop3Etime()
        throws OseCodedException
    {
        return (Date)this.getFieldValue("srp_hop3_etime");
    }

    public java.util.Date getSrpHop3Stime()
        throws OseCodedException
    {
        return (Date)this.getFieldValue("srp_hop3_stime");
    }

    /**
     * The numbered timestamps use names of the form srp_timestamp_N, unlike the hop fields, which
     * use srp_hopN_stime and srp_hopN_etime.
     */
    public java.util.Date getSrpTimestamp7()
        throws OseCodedException
    {
        return (Date)this.getFieldValue("srp_timestamp_7");
    }

    public java.util.Date getSrpTimestamp8()
        throws OseCodedException
    {
        return (Date)this.getFieldValue("srp_timestamp_8");
    }

    public java.util.Date getSrpTimestamp9()
        throws OseCodedException
    {
        return (Date)this.getFieldValue("srp_timestamp_9");
    }

    /**
     * Hop 1 times are written here but not read back through this class; reading them requires the
     * underlying parser.
     */
    public void setSrpHop1Etime(java.util.Date val)
        throws OseCodedException
    {
        this.setFieldValue("srp_hop1_etime", val);
    }

    public void setSrpHop1Stime(java.util.Date val)
        throws OseCodedException
    {
        this.setFieldValue("srp_hop1_stime", val);
    }

    public void setSrpHop2Etime(java.util.Date val)
        throws OseCodedException
    {
        this.setFieldValue("srp_hop2_etime", val);
    }

    public void setSrpHop2Stime(java.util.Date val)
        throws OseCodedException
    {
        this.setFieldValue("srp_hop2_stime", val);
    }

    public void setSrpHop3Etime(java.util.Date val)
        throws OseCodedException
    {
        this.setFieldValue("srp_hop3_etime", val);
    }

    public void setSrpHop3Stime(java.util.Date val)
        throws OseCodedException
    {
        this.setFieldValue("srp_hop3_stime", val);
    }

    public void setSrpTimestamp7(java.util.Date val)
        throws OseCodedException
    {
        this.setFieldValue("srp_timestamp_7", val);
    }

    public void setSrpTimestamp8(java.util.Date val)
        throws OseCodedException
    {
        this.setFieldValue("srp_timestamp_8", val);
    }

    public void setSrpTimestamp9(java.util.Date val)
        throws OseCodedException
    {
        this.setFieldValue("srp_timestamp_9", val);
    }

}
