/*
 * Maps one 118-byte SMH header segment between a byte buffer and typed Java fields, with each
 * field at a fixed offset and width as listed in FIELDS. Every setter stores its value and at once
 * writes the formatted bytes into the inherited buffer, so the field and the buffer stay in step.
 * The byte-array constructors first build a default segment, then run one parse method per field.
 * Each parse method copies its slice out of the source, decodes it and hands the value to the
 * matching setter. refreshBuffer replays all the setters to rewrite the buffer from the current
 * field values.
 */
package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.comptype.Account;
import com.ralnoro.finserv.client.messaging.comptype.Activity;
import com.ralnoro.finserv.client.messaging.comptype.ActivityDetails1;
import com.ralnoro.finserv.client.messaging.comptype.ActivityDetails2;
import com.ralnoro.finserv.client.messaging.comptype.ActivityDetails3;
import com.ralnoro.finserv.client.messaging.comptype.Authentication;
import com.ralnoro.finserv.client.messaging.comptype.Channel;
import com.ralnoro.finserv.client.messaging.comptype.Customer;
import com.ralnoro.finserv.client.messaging.comptype.TranType;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.formats.FormatZ;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatF;

/**
 * Extends Segment, which receives the id version, acronym, length and encoding, and from which
 * this class takes the buffer and encoding fields it uses throughout.
 */
public class SMHSegment extends Segment {

	/**
	 * Fixed values handed to the Segment constructor; MESSAGE_VERSION is also the default content
	 * of bytes 8 to 15.
	 */
	public static final String ACRONYM = "SMH";
	public static final String ID_VERSION = "00000004";
	public static final String MESSAGE_VERSION = "04.02.05";
	/**
	 * Total byte width, equal to the end of the last FIELDS entry (110 + 8 = 118), so every setter
	 * offset plus width stays inside the segment.
	 */
	public static final int LENGTH = 118;

	/**
	 * One comma-separated entry per field: start offset, width, field name, output format and
	 * input format. Entries are contiguous, each starting where the previous one ends (for example
	 * 16 + 3 = 19 for the customer type). The hard-coded offsets in the setters and parse methods
	 * repeat these numbers, so all of them must be kept in agreement.
	 */
	public static final String[] FIELDS = {
		"0,8,smh_seg_id_version,$CHAR8.,$CHAR8.",
		"8,8,smh_msg_version,$CHAR8.,$CHAR8.",
		"16,3,smh_tran_type,$CHAR3.,$CHAR3.",
		"19,1,smh_cust_type,$CHAR1.,$CHAR1.",
		"20,2,smh_acct_type,$CHAR2.,$CHAR2.",
		"22,2,smh_authenticate_mtd,$CHAR2.,$CHAR2.",
		"24,1,smh_channel_type,$CHAR1.,$CHAR1.",
		"25,2,smh_activity_type,$CHAR2.,$CHAR2.",
		"27,3,smh_activity_detail1,$CHAR3.,$CHAR3.",
		"30,3,smh_activity_detail2,$CHAR3.,$CHAR3.",
		"33,3,smh_activity_detail3,$CHAR3.,$CHAR3.",
		"36,10,smh_client_tran_type,$CHAR10.,$CHAR10.",
		"46,1,smh_priority,$CHAR1.,$CHAR1.",
		"47,1,smh_msg_type,$CHAR1.,$CHAR1.",
		"48,1,smh_resp_req,$CHAR1.,$CHAR1.",
		"49,1,smh_sdd_ind,$CHAR1.,$CHAR1.",
		"50,8,smh_source,$CHAR8.,$CHAR8.",
		"58,8,smh_dest,$CHAR8.,$CHAR8.",
		"66,2,smh_rtn_code,$CHAR2.,$CHAR2.",
		"68,4,smh_reason_code,$CHAR4.,$CHAR4.",
		"72,4,smh_info1_code,$CHAR4.,$CHAR4.",
		"76,4,smh_info2_code,$CHAR4.,$CHAR4.",
		"80,16,smh_multi_org_name,$CHAR16.,$CHAR16.",
		"96,6,smh_multi_org_node_key,$CHAR6.,$CHAR6.",
		"102,4,smh_multi_org_id,Z4.,F4.",
		"106,4,smh_multi_org_version,$CHAR4.,$CHAR4.",
		"110,8,smh_build_num,Z8.,F8."
	};

	/**
	 * Decoded values, each mirroring the bytes its setter last wrote into the buffer.
	 */
	private String msgVersion;
	private TranType tranType;
	private Customer custType;
	private Account acctType;
	private Authentication authenticateMtd;
	private Channel channelType;
	private Activity activityType;
	private ActivityDetails1 activityDetail1;
	private ActivityDetails2 activityDetail2;
	private ActivityDetails3 activityDetail3;
	private String clientTranType;
	private String priority;
	private String msgType;
	private String respReq;
	private String sddInd;
	private String source;
	private String dest;
	private String rtnCode;
	private String reasonCode;
	private String info1Code;
	private String info2Code;
	private String multiOrgName;
	private String multiOrgNodeKey;
	/**
	 * The two numeric fields are boxed Long so that a null parse result can be held as null.
	 */
	private Long multiOrgId;
	private String multiOrgVersion;
	private Long buildNum;

	public SMHSegment() {
		// Defaults to ASCII when no encoding is given.
		this(Encoding.ASCII);
	}

	/**
	 * All other constructors will route though this contructor
	 *
	 * @param encoding
	 */
	public SMHSegment(Encoding encoding) {
		// The message version is written right after the base constructor, so a freshly built
		// segment carries MESSAGE_VERSION at bytes 8 to 15 until something overwrites it.
		super(ID_VERSION, ACRONYM, LENGTH, encoding);
		setMsgVersion(MESSAGE_VERSION);
	}

	public SMHSegment(byte[] buffer, Encoding encoding) {
		// Parses a segment that starts at the first byte of buffer.
		this(buffer, 0, encoding);
	}

	public SMHSegment(byte[] buffer, int offset, Encoding encoding) {
		// Builds the default segment first so that this segment's buffer is ready for the setters,
		// which the parse calls below use to overwrite each field from the source. The source
		// needs at least offset + 118 bytes, or the copies throw IndexOutOfBoundsException. The
		// first eight source bytes, offset to offset + 7, are not read here.
		this(encoding);
		// Each call reads only its own source range and writes only its own range of this
		// segment's buffer, so the calls are independent and their order does not change the
		// result.
		parseMsgVersion(buffer, offset);
		parseTranType(buffer, offset);
		parseCustType(buffer, offset);
		parseAcctType(buffer, offset);
		parseAuthenticateMtd(buffer, offset);
		parseChannelType(buffer, offset);
		parseActivityType(buffer, offset);
		parseActivityDetail1(buffer, offset);
		parseActivityDetail2(buffer, offset);
		parseActivityDetail3(buffer, offset);
		parseClientTranType(buffer, offset);
		parsePriority(buffer, offset);
		parseMsgType(buffer, offset);
		parseRespReq(buffer, offset);
		parseSddInd(buffer, offset);
		parseSource(buffer, offset);
		parseDest(buffer, offset);
		parseRtnCode(buffer, offset);
		parseReasonCode(buffer, offset);
		parseInfo1Code(buffer, offset);
		parseInfo2Code(buffer, offset);
		parseMultiOrgName(buffer, offset);
		parseMultiOrgNodeKey(buffer, offset);
		parseMultiOrgId(buffer, offset);
		parseMultiOrgVersion(buffer, offset);
		parseBuildNum(buffer, offset);
	}

	private void parseMsgVersion(byte[] buffer, int offset) {
		// Copies the eight bytes at offset + 8 into a fresh array because InformatCHAR.parse
		// decodes a whole array; with offset 0 these are source bytes 8 to 15. The decoded value
		// replaces the default MESSAGE_VERSION set by the constructor.
		byte[] input = new byte[8];
		System.arraycopy(buffer, 8 + offset, input, 0, 8);
		String value = InformatCHAR.parse(input, encoding);
		setMsgVersion(value);
	}

	private void parseTranType(byte[] buffer, int offset) {
		byte[] input = new byte[3];
		System.arraycopy(buffer, 16 + offset, input, 0, 3);
		String string = InformatCHAR.parse(input, encoding);
		// A null decode gives a null field rather than a lookup, and any other string goes to
		// TranType.valueOf. The same pattern is used for every typed code. With offset 20, the
		// three bytes read here are source bytes 36 to 38.
		TranType value = (string == null) ? null : TranType.valueOf(string);
		setTranType(value);
	}

	private void parseCustType(byte[] buffer, int offset) {
		byte[] input = new byte[1];
		System.arraycopy(buffer, 19 + offset, input, 0, 1);
		String string = InformatCHAR.parse(input, encoding);
		Customer value = (string == null) ? null : Customer.valueOf(string);
		setCustType(value);
	}

	private void parseAcctType(byte[] buffer, int offset) {
		byte[] input = new byte[2];
		System.arraycopy(buffer, 20 + offset, input, 0, 2);
		String string = InformatCHAR.parse(input, encoding);
		Account value = (string == null) ? null : Account.valueOf(string);
		setAcctType(value);
	}

	private void parseAuthenticateMtd(byte[] buffer, int offset) {
		byte[] input = new byte[2];
		System.arraycopy(buffer, 22 + offset, input, 0, 2);
		String string = InformatCHAR.parse(input, encoding);
		Authentication value = (string == null) ? null : Authentication.valueOf(string);
		setAuthenticateMtd(value);
	}

	private void parseChannelType(byte[] buffer, int offset) {
		byte[] input = new byte[1];
		System.arraycopy(buffer, 24 + offset, input, 0, 1);
		String string = InformatCHAR.parse(input, encoding);
		Channel value = (string == null) ? null : Channel.valueOf(string);
		setChannelType(value);
	}

	private void parseActivityType(byte[] buffer, int offset) {
		byte[] input = new byte[2];
		System.arraycopy(buffer, 25 + offset, input, 0, 2);
		String string = InformatCHAR.parse(input, encoding);
		Activity value = (string == null) ? null : Activity.valueOf(string);
		setActivityType(value);
	}

	private void parseActivityDetail1(byte[] buffer, int offset) {
		byte[] input = new byte[3];
		System.arraycopy(buffer, 27 + offset, input, 0, 3);
		String string = InformatCHAR.parse(input, encoding);
		ActivityDetails1 value = (string == null) ? null : ActivityDetails1.valueOf(string);
		setActivityDetail1(value);
	}

	private void parseActivityDetail2(byte[] buffer, int offset) {
		byte[] input = new byte[3];
		System.arraycopy(buffer, 30 + offset, input, 0, 3);
		String string = InformatCHAR.parse(input, encoding);
		ActivityDetails2 value = (string == null) ? null : ActivityDetails2.valueOf(string);
		setActivityDetail2(value);
	}

	private void parseActivityDetail3(byte[] buffer, int offset) {
		byte[] input = new byte[3];
		System.arraycopy(buffer, 33 + offset, input, 0, 3);
		String string = InformatCHAR.parse(input, encoding);
		ActivityDetails3 value = (string == null) ? null : ActivityDetails3.valueOf(string);
		setActivityDetail3(value);
	}

	/**
	 * Ten-byte field at 36 to 45, kept as a plain String, unlike the typed codes before it.
	 */
	private void parseClientTranType(byte[] buffer, int offset) {
		byte[] input = new byte[10];
		System.arraycopy(buffer, 36 + offset, input, 0, 10);
		String value = InformatCHAR.parse(input, encoding);
		setClientTranType(value);
	}

	private void parsePriority(byte[] buffer, int offset) {
		byte[] input = new byte[1];
		System.arraycopy(buffer, 46 + offset, input, 0, 1);
		String value = InformatCHAR.parse(input, encoding);
		setPriority(value);
	}

	private void parseMsgType(byte[] buffer, int offset) {
		byte[] input = new byte[1];
		System.arraycopy(buffer, 47 + offset, input, 0, 1);
		String value = InformatCHAR.parse(input, encoding);
		setMsgType(value);
	}

	private void parseRespReq(byte[] buffer, int offset) {
		byte[] input = new byte[1];
		System.arraycopy(buffer, 48 + offset, input, 0, 1);
		String value = InformatCHAR.parse(input, encoding);
		setRespReq(value);
	}

	private void parseSddInd(byte[] buffer, int offset) {
		byte[] input = new byte[1];
		System.arraycopy(buffer, 49 + offset, input, 0, 1);
		String value = InformatCHAR.parse(input, encoding);
		setSddInd(value);
	}

	/**
	 * Source and dest are eight bytes each, at 50 to 57 and 58 to 65.
	 */
	private void parseSource(byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy(buffer, 50 + offset, input, 0, 8);
		String value = InformatCHAR.parse(input, encoding);
		setSource(value);
	}

	private void parseDest(byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy(buffer, 58 + offset, input, 0, 8);
		String value = InformatCHAR.parse(input, encoding);
		setDest(value);
	}

	private void parseRtnCode(byte[] buffer, int offset) {
		byte[] input = new byte[2];
		System.arraycopy(buffer, 66 + offset, input, 0, 2);
		String value = InformatCHAR.parse(input, encoding);
		setRtnCode(value);
	}

	private void parseReasonCode(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, 68 + offset, input, 0, 4);
		String value = InformatCHAR.parse(input, encoding);
		setReasonCode(value);
	}

	private void parseInfo1Code(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, 72 + offset, input, 0, 4);
		String value = InformatCHAR.parse(input, encoding);
		setInfo1Code(value);
	}

	private void parseInfo2Code(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, 76 + offset, input, 0, 4);
		String value = InformatCHAR.parse(input, encoding);
		setInfo2Code(value);
	}

	/**
	 * Sixteen bytes, the widest field in the segment, at 80 to 95.
	 */
	private void parseMultiOrgName(byte[] buffer, int offset) {
		byte[] input = new byte[16];
		System.arraycopy(buffer, 80 + offset, input, 0, 16);
		String value = InformatCHAR.parse(input, encoding);
		setMultiOrgName(value);
	}

	private void parseMultiOrgNodeKey(byte[] buffer, int offset) {
		byte[] input = new byte[6];
		System.arraycopy(buffer, 96 + offset, input, 0, 6);
		String value = InformatCHAR.parse(input, encoding);
		setMultiOrgNodeKey(value);
	}

	private void parseMultiOrgId(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, 102 + offset, input, 0, 4);
		// InformatF returns a Double, and longValue drops any fractional part toward zero. So 42.0
		// becomes 42 and 7.9 would become 7, while a null result stays null.
		Double value = InformatF.parse(input, encoding);
		setMultiOrgId((value == null) ? null : value.longValue());
	}

	private void parseMultiOrgVersion(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, 106 + offset, input, 0, 4);
		String value = InformatCHAR.parse(input, encoding);
		setMultiOrgVersion(value);
	}

	private void parseBuildNum(byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy(buffer, 110 + offset, input, 0, 8);
		// Same conversion as the organization id, over bytes 110 to 117, which end the segment.
		Double value = InformatF.parse(input, encoding);
		setBuildNum((value == null) ? null : value.longValue());
	}

	@Override
	protected void refreshBuffer()
	{
		// Rewrites bytes 8 to 117 by passing each field back through its setter, which formats it
		// again with the current encoding. Bytes 0 to 7 are not touched here. The setters write
		// disjoint ranges, so the order of these calls does not matter.
		setMsgVersion(msgVersion);
		setTranType(tranType);
		setCustType(custType);
		setAcctType(acctType);
		setAuthenticateMtd(authenticateMtd);
		setChannelType(channelType);
		setActivityType(activityType);
		setActivityDetail1(activityDetail1);
		setActivityDetail2(activityDetail2);
		setActivityDetail3(activityDetail3);
		setClientTranType(clientTranType);
		setPriority(priority);
		setMsgType(msgType);
		setRespReq(respReq);
		setSddInd(sddInd);
		setSource(source);
		setDest(dest);
		setRtnCode(rtnCode);
		setReasonCode(reasonCode);
		setInfo1Code(info1Code);
		setInfo2Code(info2Code);
		setMultiOrgName(multiOrgName);
		setMultiOrgNodeKey(multiOrgNodeKey);
		setMultiOrgId(multiOrgId);
		setMultiOrgVersion(multiOrgVersion);
		setBuildNum(buildNum);
	}

	public String getMsgVersion() {
		return msgVersion;
	}

	/**
	 * Private, so outside code cannot change the message version; only the constructors, parsing
	 * and refreshBuffer set it. Like the other setters, it formats the value read back through the
	 * getter, which differs from the parameter only if a subclass overrides that public getter.
	 */
	private void setMsgVersion(String msgVersion) {
		this.msgVersion = msgVersion;
		byte[] value = FormatCHAR.format(getMsgVersion(), 8, encoding);
		// Copies exactly eight bytes, so FormatCHAR must return at least eight. The destination
		// offset is absolute within this segment's buffer, unlike the parse methods, which add the
		// source offset.
		System.arraycopy(value, 0, buffer, 8, 8);
	}

	public TranType getTranType() {
		return tranType;
	}

	public void setTranType(TranType tranType) {
		this.tranType = tranType;
		// FormatCHAR is given the TranType object itself rather than a string, and turns it into
		// the three bytes written at 16 to 18.
		byte[] value = FormatCHAR.format(getTranType(), 3, encoding);
		System.arraycopy(value, 0, buffer, 16, 3);
	}

	public Customer getCustType() {
		return custType;
	}

	public void setCustType(Customer custType) {
		this.custType = custType;
		byte[] value = FormatCHAR.format(getCustType(), 1, encoding);
		System.arraycopy(value, 0, buffer, 19, 1);
	}

	public Account getAcctType() {
		return acctType;
	}

	public void setAcctType(Account acctType) {
		this.acctType = acctType;
		byte[] value = FormatCHAR.format(getAcctType(), 2, encoding);
		System.arraycopy(value, 0, buffer, 20, 2);
	}

	public Authentication getAuthenticateMtd() {
		return authenticateMtd;
	}

	public void setAuthenticateMtd(Authentication authenticateMtd) {
		this.authenticateMtd = authenticateMtd;
		byte[] value = FormatCHAR.format(getAuthenticateMtd(), 2, encoding);
		System.arraycopy(value, 0, buffer, 22, 2);
	}

	public Channel getChannelType() {
		return channelType;
	}

	public void setChannelType(Channel channelType) {
		this.channelType = channelType;
		byte[] value = FormatCHAR.format(getChannelType(), 1, encoding);
		System.arraycopy(value, 0, buffer, 24, 1);
	}

	public Activity getActivityType() {
		return activityType;
	}

	public void setActivityType(Activity activityType) {
		this.activityType = activityType;
		byte[] value = FormatCHAR.format(getActivityType(), 2, encoding);
		System.arraycopy(value, 0, buffer, 25, 2);
	}

	public ActivityDetails1 getActivityDetail1() {
		return activityDetail1;
	}

	public void setActivityDetail1(ActivityDetails1 activityDetail1) {
		this.activityDetail1 = activityDetail1;
		byte[] value = FormatCHAR.format(getActivityDetail1(), 3, encoding);
		System.arraycopy(value, 0, buffer, 27, 3);
	}

	public ActivityDetails2 getActivityDetail2() {
		return activityDetail2;
	}

	public void setActivityDetail2(ActivityDetails2 activityDetail2) {
		this.activityDetail2 = activityDetail2;
		byte[] value = FormatCHAR.format(getActivityDetail2(), 3, encoding);
		System.arraycopy(value, 0, buffer, 30, 3);
	}

	public ActivityDetails3 getActivityDetail3() {
		return activityDetail3;
	}

	public void setActivityDetail3(ActivityDetails3 activityDetail3) {
		this.activityDetail3 = activityDetail3;
		byte[] value = FormatCHAR.format(getActivityDetail3(), 3, encoding);
		System.arraycopy(value, 0, buffer, 33, 3);
	}

	public String getClientTranType() {
		return clientTranType;
	}

	public void setClientTranType(String clientTranType) {
		// Like every public setter, this updates the buffer at once, so a caller need not call
		// refreshBuffer after a change.
		this.clientTranType = clientTranType;
		byte[] value = FormatCHAR.format(getClientTranType(), 10, encoding);
		System.arraycopy(value, 0, buffer, 36, 10);
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
		byte[] value = FormatCHAR.format(getPriority(), 1, encoding);
		System.arraycopy(value, 0, buffer, 46, 1);
	}

	public String getMsgType() {
		return msgType;
	}

	public void setMsgType(String msgType) {
		this.msgType = msgType;
		byte[] value = FormatCHAR.format(getMsgType(), 1, encoding);
		System.arraycopy(value, 0, buffer, 47, 1);
	}

	public String getRespReq() {
		return respReq;
	}

	public void setRespReq(String respReq) {
		this.respReq = respReq;
		byte[] value = FormatCHAR.format(getRespReq(), 1, encoding);
		System.arraycopy(value, 0, buffer, 48, 1);
	}

	public String getSddInd() {
		return sddInd;
	}

	public void setSddInd(String sddInd) {
		this.sddInd = sddInd;
		byte[] value = FormatCHAR.format(getSddInd(), 1, encoding);
		System.arraycopy(value, 0, buffer, 49, 1);
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
		byte[] value = FormatCHAR.format(getSource(), 8, encoding);
		System.arraycopy(value, 0, buffer, 50, 8);
	}

	public String getDest() {
		return dest;
	}

	public void setDest(String dest) {
		this.dest = dest;
		byte[] value = FormatCHAR.format(getDest(), 8, encoding);
		System.arraycopy(value, 0, buffer, 58, 8);
	}

	public String getRtnCode() {
		return rtnCode;
	}

	public void setRtnCode(String rtnCode) {
		this.rtnCode = rtnCode;
		byte[] value = FormatCHAR.format(getRtnCode(), 2, encoding);
		System.arraycopy(value, 0, buffer, 66, 2);
	}

	public String getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(String reasonCode) {
		this.reasonCode = reasonCode;
		byte[] value = FormatCHAR.format(getReasonCode(), 4, encoding);
		System.arraycopy(value, 0, buffer, 68, 4);
	}

	public String getInfo1Code() {
		return info1Code;
	}

	public void setInfo1Code(String info1Code) {
		this.info1Code = info1Code;
		byte[] value = FormatCHAR.format(getInfo1Code(), 4, encoding);
		System.arraycopy(value, 0, buffer, 72, 4);
	}

	public String getInfo2Code() {
		return info2Code;
	}

	public void setInfo2Code(String info2Code) {
		this.info2Code = info2Code;
		byte[] value = FormatCHAR.format(getInfo2Code(), 4, encoding);
		System.arraycopy(value, 0, buffer, 76, 4);
	}

	public String getMultiOrgName() {
		return multiOrgName;
	}

	public void setMultiOrgName(String multiOrgName) {
		this.multiOrgName = multiOrgName;
		byte[] value = FormatCHAR.format(getMultiOrgName(), 16, encoding);
		System.arraycopy(value, 0, buffer, 80, 16);
	}

	public String getMultiOrgNodeKey() {
		return multiOrgNodeKey;
	}

	public void setMultiOrgNodeKey(String multiOrgNodeKey) {
		this.multiOrgNodeKey = multiOrgNodeKey;
		byte[] value = FormatCHAR.format(getMultiOrgNodeKey(), 6, encoding);
		System.arraycopy(value, 0, buffer, 96, 6);
	}

	public Long getMultiOrgId() {
		return multiOrgId;
	}

	public void setMultiOrgId(Long multiOrgId) {
		this.multiOrgId = multiOrgId;
		// Written with FormatZ over four bytes, matching the Z4. output format in FIELDS, while
		// parsing uses the F informat. A null value is passed to FormatZ unchanged.
		byte[] value = FormatZ.format(getMultiOrgId(), 4, encoding);
		System.arraycopy(value, 0, buffer, 102, 4);
	}

	public String getMultiOrgVersion() {
		return multiOrgVersion;
	}

	public void setMultiOrgVersion(String multiOrgVersion) {
		this.multiOrgVersion = multiOrgVersion;
		byte[] value = FormatCHAR.format(getMultiOrgVersion(), 4, encoding);
		System.arraycopy(value, 0, buffer, 106, 4);
	}

	public Long getBuildNum() {
		return buildNum;
	}

	public void setBuildNum(Long buildNum) {
		this.buildNum = buildNum;
		// Fills the last eight bytes, ending at 110 + 8 = 118, which is exactly LENGTH.
		byte[] value = FormatZ.format(getBuildNum(), 8, encoding);
		System.arraycopy(value, 0, buffer, 110, 8);
	}

	@Override
	protected int getSortOrder() {
		// The sort position comes from the SMH constant's index in Transaction.SEGMENT_TYPES, the
		// same constant getSegmentType returns.
		return Transaction.SEGMENT_TYPES.SMH.getIndex();
	}

	@Override
	public Transaction.SEGMENT_TYPES getSegmentType()
	{
		return Transaction.SEGMENT_TYPES.SMH;
	}
}
