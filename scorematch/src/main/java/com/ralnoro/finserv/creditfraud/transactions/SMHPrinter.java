package com.ralnoro.finserv.creditfraud.transactions;

import com.ralnoro.finserv.client.messaging.Encoding;

/**
 * Extends the {@link SegmentPrinter} to format SMH segments.
 */
public class SMHPrinter extends SegmentPrinter {
    /**
     * Each entry is "offset,length,name" with no extra commas. The fields are contiguous, each
     * starting where the previous one ends, and the last ends at byte 118, so the buffer must hold
     * at least 118 bytes. Field zero is the 8-byte segment ID and version.
     */
    private static final String[] FIELDS_CSV = {
	    // Offset, Length, Name
	    "0,8,smh_seg_id_version",
	    "8,8,smh_msg_version",
	    "16,3,smh_tran_type",
	    "19,1,smh_cust_type",
	    "20,2,smh_acct_type",
	    "22,2,smh_authenticate_mtd",
	    "24,1,smh_channel_type",
	    "25,2,smh_activity_type",
	    "27,3,smh_activity_detail1",
	    "30,3,smh_activity_detail2",
	    "33,3,smh_activity_detail3",
	    "36,10,smh_client_tran_type",
	    "46,1,smh_priority",
	    "47,1,smh_msg_type",
	    "48,1,smh_resp_req",
	    "49,1,smh_sdd_ind",
	    "50,8,smh_source",
	    "58,8,smh_dest",
	    "66,2,smh_rtn_code",
	    "68,4,smh_reason_code",
	    "72,4,smh_info1_code",
	    "76,4,smh_info2_code",
	    "80,16,smh_multi_org_name",
	    "96,6,smh_multi_org_node_key",
	    "102,4,smh_multi_org_id",
	    "106,4,smh_multi_org_version",
	    "110,8,smh_build_num"
    };
    
    /**
     * Creates a new SMHPrinter instance.
     * 
     * @param buffer is the sequence of bytes representing the SMH segment
     * @param encoding is the character set encoding used in the SMH segment
     */
    public SMHPrinter(byte[] buffer, Encoding encoding) {
	super(FIELDS_CSV, buffer, encoding);
    }
}
