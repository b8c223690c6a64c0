/*
 * Gives named String access to the fields of a message header segment by wrapping a SegmentParser.
 * Each getter passes a fixed field name to getFieldValue and casts the result to String. Each
 * setter passes its value unchanged to setFieldValue. Two methods do more than this:
 * getSmhClientTranType trims its result, and getTransactionType builds a combined code from two
 * fields.
 */
package com.ralnoro.finserv.creditfraud.ose.metadata;

import com.ralnoro.finserv.creditfraud.ose.OseCodedException;
import com.ralnoro.finserv.creditfraud.ose.StringUtil;

public class SMHParser
    extends SegmentParserWrapper
{

    public SMHParser(SegmentParser p)
    {
        super(p);
    }

    /**
     * The cast means a stored value that is not a String throws ClassCastException. A null value
     * is returned as null.
     */
    public String getSmhAcctType()
        throws OseCodedException
    {
        return (String)getFieldValue("smh_acct_type");
    }

    public String getSmhActivityType()
        throws OseCodedException
    {
        return (String)getFieldValue("smh_activity_type");
    }

    public String getSmhBuildNum()
        throws OseCodedException
    {
        return (String)getFieldValue("smh_build_num");
    }

    public String getSmhChannelType()
        throws OseCodedException
    {
        return (String)getFieldValue("smh_channel_type");
    }

    /**
     * Trims the stored value, so a null value throws NullPointerException here, whereas the plain
     * getters would just return null.
     */
    public String getSmhClientTranType()
        throws OseCodedException
    {
        String s = (String)getFieldValue("smh_client_tran_type");
        return s.trim();
    }

    /**
     * Stores the value as given, without trimming, so the getter may return a shorter string than
     * the one that was set.
     */
    public void setSmhClientTranType(String val)
        throws OseCodedException
    {
        setFieldValue("smh_client_tran_type", val);
    }

    public String getSmhDest()
        throws OseCodedException
    {
        return (String)getFieldValue("smh_dest");
    }

    public String getSmhMsgType()
        throws OseCodedException
    {
        return (String)getFieldValue("smh_msg_type");
    }

    public String getSmhMsgVersion()
        throws OseCodedException
    {
        return (String)getFieldValue("smh_msg_version");
    }

    /**
     * The multi-org id, name, node key and version are kept as strings; any numeric meaning is
     * left to the caller.
     */
    public String getSmhMultiOrgId()
        throws OseCodedException
    {
        return (String)getFieldValue("smh_multi_org_id");
    }

    public String getSmhMultiOrgName()
        throws OseCodedException
    {
        return (String)getFieldValue("smh_multi_org_name");
    }

    public String getSmhMultiOrgNodeKey()
        throws OseCodedException
    {
        return (String)getFieldValue("smh_multi_org_node_key");
    }

    public String getSmhMultiOrgVersion()
        throws OseCodedException
    {
        return (String)getFieldValue("smh_multi_org_version");
    }

    public String getSmhPriority()
        throws OseCodedException
    {
        return (String)getFieldValue("smh_priority");
    }

    /**
     * The reason code and both info codes are read and written as separate fields, and each has
     * its own setter further down.
     */
    public String getSmhReasonCode()
        throws OseCodedException
    {
        return (String)getFieldValue("smh_reason_code");
    }
    
    public String getSmhInfo1Code()
        throws OseCodedException
    {
        return (String)getFieldValue("smh_info1_code");
    }
    
    public String getSmhInfo2Code()
        throws OseCodedException
    {
        return (String)getFieldValue("smh_info2_code");
    }

    public String getSmhRtnCode()
        throws OseCodedException
    {
        return (String)getFieldValue("smh_rtn_code");
    }

    public String getSmhSource()
        throws OseCodedException
    {
        return (String)getFieldValue("smh_source");
    }

    public String getSmhTranType()
        throws OseCodedException
    {
        return (String)getFieldValue("smh_tran_type");
    }

    /**
     * Joins the account type and the activity type in that order, and uses "NA" when the account
     * type is blank. Account "CR" with activity "PU" gives "CRPU"; a blank account with "PU" gives
     * "NAPU". Because of string concatenation, a null activity type appears as the text "null", so
     * "CR" gives "CRnull".
     */
    public String getTransactionType()
        throws OseCodedException
    {
        String acctType = this.getSmhAcctType();
        String activityType = this.getSmhActivityType();

        if (StringUtil.isEmptyIgnoreSpace(acctType))
        {
            acctType = "NA";
        }

        String type = acctType + activityType;
        return type;
    }

    public String getSmhRespReq()
        throws OseCodedException
    {
        return (String)getFieldValue("smh_resp_req");
    }

    /**
     * None of the setters check their input; null or wrongly formatted values go straight to the
     * underlying parser.
     */
    public void setSmhBuildNum(String val)
        throws OseCodedException
    {
        setFieldValue("smh_build_num", val);
    }

    public void setSmhDest(String val)
        throws OseCodedException
    {
        setFieldValue("smh_dest", val);
    }

    public void setSmhMsgType(String val)
        throws OseCodedException
    {
        setFieldValue("smh_msg_type", val);
    }

    public void setSmhMultiOrgId(String val)
        throws OseCodedException
    {
        setFieldValue("smh_multi_org_id", val);
    }

    public void setSmhMultiOrgName(String val)
        throws OseCodedException
    {
        setFieldValue("smh_multi_org_name", val);
    }

    public void setSmhMultiOrgNodeKey(String val)
        throws OseCodedException
    {
        setFieldValue("smh_multi_org_node_key", val);
    }

    public void setSmhMultiOrgVersion(String val)
        throws OseCodedException
    {
        setFieldValue("smh_multi_org_version", val);
    }

    public void setSmhReasonCode(String val)
        throws OseCodedException
    {
        setFieldValue("smh_reason_code", val);
    }

    public void setSmhRespReq(String val)
        throws OseCodedException
    {
        setFieldValue("smh_resp_req", val);
    }

    public void setSmhInfo1Code(String val)
        throws OseCodedException
    {
        setFieldValue("smh_info1_code", val);
    }
    
    public void setSmhInfo2Code(String val)
        throws OseCodedException
    {
        setFieldValue("smh_info2_code", val);
    }

    public void setSmhRtnCode(String val)
        throws OseCodedException
    {
        setFieldValue("smh_rtn_code", val);
    }

    public void setSmhSource(String val)
        throws OseCodedException
    {
        setFieldValue("smh_source", val);
    }

    public void setSmhTranType(String val)
        throws OseCodedException
    {
        setFieldValue("smh_tran_type", val);
    }

    /**
     * The three activity detail getters read fields named smh_activity_detail1 to
     * smh_activity_detail3; they have only getters in this class.
     */
    public String getSmhActivityDet3()
        throws OseCodedException
    {
        return (String)getFieldValue("smh_activity_detail3");
    }

    public String getSmhActivityDet2()
        throws OseCodedException
    {
        return (String)getFieldValue("smh_activity_detail2");
    }

    public String getSmhActivityDet1()
        throws OseCodedException
    {
        return (String)getFieldValue("smh_activity_detail1");
    }

}
