/*
 * Maps a 407-byte fixed-width record holding a 375-byte rule block, four numeric identifiers and a
 * one-character flag onto typed fields and back. Parsing slices each field out of the input at its
 * FIELDS offset and hands it to the setter, and each setter keeps the field and the inherited
 * buffer in step. Numeric slices are read as Double and narrowed to Long, while the rule block is
 * kept as raw bytes with no decoding. refreshBuffer rewrites the whole buffer from the fields,
 * first giving the rule block an empty array if it was never set.
 */
package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.formats.FormatZ;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatF;

public class RRFSegment extends Segment
{
	public static final String ACRONYM = "RRF";
	public static final String ID_VERSION = "01074001";
	/**
	 * Offset 406 plus the one-byte flag gives 407.
	 */
	public static final int LENGTH = 407;
	
	// start - sas io ddl
	public static final String[] FIELDS = {	"0,8,rrf_seg_id_version,$CHAR8.,$CHAR8.",
											"8,375,rrf_rule_data,$CHAR375.,$CHAR375.",
											"383,8,rrf_build_num,Z8.,F8.",
											"391,7,rrf_rule_id,Z7.,F7.",
											"398,4,rrf_rule_version,Z4.,F4.",
											"402,4,rrf_exit_rules_slot_id,Z4.,F4.",
											"406,1,rrf_ignore_recommendation,$CHAR1.,$CHAR1.",};
	// end - sas io ddl

	private byte[] ruleData;
	private Long buildNum;
	private Long ruleId;
	private Long ruleVersion;
	private Long exitRulesSlotId;
	private String ignoreRecommendation;

	public RRFSegment()
	{
		this(Encoding.ASCII);
	} // default constructor

	public RRFSegment(Encoding encoding)
	{
		super(ID_VERSION, ACRONYM, LENGTH, encoding);
	} // encoding constructor
	
	public RRFSegment(byte[] inbuf, Encoding encoding)
	{
		this(inbuf, 0, encoding);
	}
	
	/**
	 * inbuf must hold at least offset plus 407 bytes or a copy throws; bytes 0 to 7 are not read
	 * here.
	 */
	public RRFSegment(byte[] inbuf, int offset, Encoding encoding)
	{
		this(encoding);
		
		parseRuleData(inbuf, offset);
		parseBuildNum(inbuf, offset);
		parseRuleId(inbuf, offset);
		parseRuleVersion(inbuf, offset);
		parseExitRulesSlotId(inbuf, offset);
		parseIgnoreRecommendation(inbuf, offset);
	}
	
	// start - format specific methods
	private void parseRuleData(byte[] inbuf, int offset) {
		// The rule block is copied raw, with no informat, so the encoding plays no part in reading
		// it.
		byte[] bytes = new byte[375];
		System.arraycopy(inbuf, 8+offset, bytes, 0, 375);
		
		setRuleData(bytes);
	}
	private void parseBuildNum(byte[] inbuf, int offset) {
		byte[] bytes = new byte[8];
		System.arraycopy(inbuf, 383+offset, bytes, 0, 8);
		
		Double value = InformatF.parse(bytes, encoding);
		// A null parse result stays null; otherwise longValue drops any fraction, so 12.9 becomes
		// 12.
		setBuildNum((value==null) ? null : value.longValue());
	}
	private void parseRuleId(byte[] inbuf, int offset) {
		byte[] bytes = new byte[7];
		System.arraycopy(inbuf, 391+offset, bytes, 0, 7);
		
		Double value = InformatF.parse(bytes, encoding);
		setRuleId((value==null) ? null : value.longValue());
	}
	private void parseRuleVersion(byte[] inbuf, int offset) {
		byte[] bytes = new byte[4];
		System.arraycopy(inbuf, 398+offset, bytes, 0, 4);
		
		Double value = InformatF.parse(bytes, encoding);
		setRuleVersion((value==null) ? null : value.longValue());
	}
	private void parseExitRulesSlotId(byte[] inbuf, int offset) {
		byte[] bytes = new byte[4];
		System.arraycopy(inbuf, 402+offset, bytes, 0, 4);
		
		Double value = InformatF.parse(bytes, encoding);
		setExitRulesSlotId((value==null) ? null : value.longValue());
	}
	private void parseIgnoreRecommendation(byte[] inbuf, int offset) {
		byte[] bytes = new byte[1];
		System.arraycopy(inbuf, 406+offset, bytes, 0, 1);
		
		String value = InformatCHAR.parse(bytes, encoding);
		setIgnoreRecommendation(value);
	}
	// end - format specific methods

	@Override
	protected void refreshBuffer() {
		// setRuleData copies into the existing ruleData array, so a 375-byte array is needed here;
		// an unset block is written as 375 zero bytes.
		if (ruleData==null) ruleData = new byte[375]; // lazy initialize
		setRuleData(ruleData);
		setBuildNum(buildNum);
		setRuleId(ruleId);
		setRuleVersion(ruleVersion);
		setExitRulesSlotId(exitRulesSlotId);
		setIgnoreRecommendation(ignoreRecommendation);
	}
	
	// start - getters and setters
	public byte[] getRuleData()
	{
		// Returns the internal array itself, so a caller's edits change the field but not the
		// buffer until setRuleData or refreshBuffer runs.
		return this.ruleData;
	}

	public void setRuleData(byte[] data)
	{
		// Copies exactly 375 bytes, so data must be at least that long; any extra bytes are
		// ignored and the field keeps its own copy, not the caller's array.
		System.arraycopy(data, 0, this.ruleData, 0, 375);
		System.arraycopy(data, 0, buffer, 8, 375);
	}

	public Long getBuildNum()
	{
		return buildNum;
	}

	public void setBuildNum(Long buildNum)
	{
		this.buildNum = buildNum;
		// Uses the width-only FormatZ call, no decimal places, filling buffer[383..390].
		byte[] bytes = FormatZ.format(getBuildNum(), 8, encoding);
		System.arraycopy(bytes, 0, buffer, 383, 8);
	}

	public Long getRuleId()
	{
		return ruleId;
	}

	public void setRuleId(Long ruleId)
	{
		this.ruleId = ruleId;
		byte[] bytes = FormatZ.format(getRuleId(), 7, encoding);
		System.arraycopy(bytes, 0, buffer, 391, 7);
	}

	public Long getRuleVersion()
	{
		return ruleVersion;
	}

	public void setRuleVersion(Long ruleVersion)
	{
		this.ruleVersion = ruleVersion;
		byte[] bytes = FormatZ.format(getRuleVersion(), 4, encoding);
		System.arraycopy(bytes, 0, buffer, 398, 4);
	}

	public Long getExitRulesSlotId()
	{
		return exitRulesSlotId;
	}

	public void setExitRulesSlotId(Long exitRulesSlotId)
	{
		this.exitRulesSlotId = exitRulesSlotId;
		byte[] bytes = FormatZ.format(getExitRulesSlotId(), 4, encoding);
		System.arraycopy(bytes, 0, buffer, 402, 4);
	}

	public String getIgnoreRecommendation()
	{
		return ignoreRecommendation;
	}

	public void setIgnoreRecommendation(String ignoreRecommendation)
	{
		this.ignoreRecommendation = ignoreRecommendation;
		byte[] bytes = FormatCHAR.format(getIgnoreRecommendation(), 1, encoding);
		System.arraycopy(bytes, 0, buffer, 406, 1);
	}

	@Override
	protected int getSortOrder() {
		// Ranks this segment by the RRF entry's index among the transaction's segment types.
		return Transaction.SEGMENT_TYPES.RRF.getIndex();
	}
	
	@Override
	public com.ralnoro.finserv.client.messaging.Transaction.SEGMENT_TYPES getSegmentType() {
		return Transaction.SEGMENT_TYPES.RRF;
	}

	// end - getters and setters
}
