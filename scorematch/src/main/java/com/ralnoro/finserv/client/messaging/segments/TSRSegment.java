/*
 * Maps a 61-byte fixed-width TSR record to typed fields and back. The byte-array constructors copy
 * each field's bytes out of a source buffer, starting at the given offset plus the field's start.
 * They decode those bytes with InformatCHAR or InformatF and pass the value to the matching
 * setter. Every setter stores the value and at once re-encodes it with FormatCHAR or FormatZ into
 * the segment's own buffer at the same fixed position, so each field and its bytes stay in step.
 * refreshBuffer replays every setter to rewrite the buffer from the stored fields, and the first 8
 * bytes, the id/version, are never read by a parse method.
 */
package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.formats.FormatZ;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatF;

/**
 * TSR segment: fixed-width fields at the offsets listed in FIELDS.
 */
public class TSRSegment extends Segment
{
	/**
	 * Total byte width: the last field, tsr_capc_ind, starts at 60 with length 1, so the layout
	 * ends exactly at 61.
	 */
	public static final int LENGTH = 61;
	
	/**
	 * Passed to the Segment constructor as this segment's id/version; bytes 0 to 7 of a parsed
	 * buffer are not compared against it.
	 */
	public static final String ID_VERSION = "01509100";
	public static final String ACRONYM = "TSR";

	/**
	 * Each entry reads start, length, name, output format, input format: the fourth matches the
	 * Format class each setter uses and the fifth the Informat class each parse method uses. The
	 * starts and lengths are repeated as literals in the parse methods and setters, so a layout
	 * change has to be made in all three places.
	 */
	public static final String[] FIELDS = new String[]{
		"0,8,tsr_seg_id_version,$CHAR8.,$CHAR8.",
		"8,1,tsr_comm_penalty_ind,$CHAR1.,$CHAR1.",
		"9,1,tsr_handle_fee_cd,$CHAR1.,$CHAR1.",
		"10,3,tsr_tdc_ty_cd,$CHAR3.,$CHAR3.",
		"13,2,tsr_orig_exch_cd,$CHAR2.,$CHAR2.",
		"15,10,tsr_neg_rate,Z10.4,F10.",
		"25,1,tsr_neg_rate_ind,$CHAR1.,$CHAR1.",
		"26,1,tsr_split_code,$CHAR1.,$CHAR1.",
		"27,1,tsr_pool_code,$CHAR1.,$CHAR1.",
		"28,1,tsr_category_cd,$CHAR1.,$CHAR1.",
		"29,1,tsr_asset_lvl1_cd,$CHAR1.,$CHAR1.",
		"30,2,tsr_asset_lvl2_cd,$CHAR2.,$CHAR2.",
		"32,4,tsr_prod_cd,$CHAR4.,$CHAR4.",
		"36,1,tsr_90_dy_ext_rvw_ind,$CHAR1.,$CHAR1.",
		"37,1,tsr_bkr_mkt_mkr_ind,$CHAR1.,$CHAR1.",
		"38,1,tsr_bkri_xclsn_ind,$CHAR1.,$CHAR1.",
		"39,1,tsr_altr_invst_ind,$CHAR1.,$CHAR1.",
		"40,1,tsr_dsp_lmf_ind,$CHAR1.,$CHAR1.",
		"41,1,tsr_undrly_review_cd,$CHAR1.,$CHAR1.",
		"42,1,tsr_und_undrv_sol_aprv_ind,$CHAR1.,$CHAR1.",
		"43,1,tsr_undrly_cef_sol_apr_ind,$CHAR1.,$CHAR1.",
		"44,16,tsr_orig_trade_id,Z16.,F16.",
		"60,1,tsr_capc_ind,$CHAR1.,$CHAR1."};

	/**
	 * Each field caches the decoded value of one FIELDS entry, and the setter of the same name
	 * keeps it equal to its bytes in the buffer.
	 */
	private String commPenaltyInd;
	private String handleFeeCd;
	private String tdcTyCd;
	private String origExchCd;
	/**
	 * Decoded from, and encoded to, the 10-byte numeric field at 15; it may be null, and a null is
	 * handed straight to FormatZ.format when written.
	 */
	private Double negRate;
	private String negRateInd;
	private String splitCode;
	private String poolCode;
	private String categoryCd;
	private String assetLvl1Cd;
	private String assetLvl2Cd;
	private String prodCd;
	private String tsr90DyExtRvwInd;
	private String bkrMktMkrInd;
	private String bkriXclsnInd;
	private String altrInvstInd;
	private String dspLmfInd;
	private String undrlyReviewCd;
	private String undUndrvSolAprvInd;
	private String undrlyCefSolAprInd;
	/**
	 * Held as a Long although InformatF yields a Double; parseOrigTradeId does the narrowing.
	 */
	private Long origTradeId;
	private String capcInd;
	
	/**
	 * Basic constructor
	 */
	public TSRSegment()
	{
		// Encoding.ASCII is the default when none is given; every parse and format call in this
		// class uses this.encoding.
		this(Encoding.ASCII);
	}
	
	/**
	 * Basic constructor
	 */
	public TSRSegment(Encoding encoding)
	{
		super(ID_VERSION, ACRONYM, LENGTH, encoding);
	}
	
	/**
	 * Constructor. Create a TSRSegment using the data in the encoded buffer.
	 */
	public TSRSegment(byte[] buffer, Encoding encoding)
	{
		// Shorthand for a segment that begins at index 0 of buffer.
		this(buffer, 0, encoding);
	}
	
	/**
	 * Constructor. Create a TSRSegment using the data in the encoded buffer starting at the
	 * specified offset.
	 */
	public TSRSegment(byte[] buffer, int offset, Encoding encoding)
	{
		// Runs the Segment constructor first, so this.encoding and this.buffer are in place before
		// any parse method decodes or any setter writes. The source must hold at least offset + 61
		// bytes or System.arraycopy throws IndexOutOfBoundsException; for example, offset 100
		// needs length 161 because tsr_capc_ind is read from index 160.
		this(encoding);
		// The field byte ranges are disjoint, so the order of these calls does not change the
		// result; each call also writes its field back into this segment's own buffer through its
		// setter.
		parseCommPenaltyInd(buffer, offset);
		parseHandleFeeCd(buffer, offset);
		parseTdcTyCd(buffer, offset);
		parseOrigExchCd(buffer, offset);
		parseNegRate(buffer, offset);
		parseNegRateInd(buffer, offset);
		parseSplitCode(buffer, offset);
		parsePoolCode(buffer, offset);
		parseCategoryCd(buffer, offset);
		parseAssetLvl1Cd(buffer, offset);
		parseAssetLvl2Cd(buffer, offset);
		parseProdCd(buffer, offset);
		parseTsr90DyExtRvwInd(buffer, offset);
		parseBkrMktMkrInd(buffer, offset);
		parseBkriXclsnInd(buffer, offset);
		parseAltrInvstInd(buffer, offset);
		parseDspLmfInd(buffer, offset);
		parseUndrlyReviewCd(buffer, offset);
		parseUndUndrvSolAprvInd(buffer, offset);
		parseUndrlyCefSolAprInd(buffer, offset);
		parseOrigTradeId(buffer, offset);
		parseCapcInd(buffer, offset);
	}


	private void parseCommPenaltyInd(byte[] buffer, int offset)
	{
		byte[] temp = new byte[1];
		// The source position is shifted by offset, while the setter writes at the absolute
		// position 8, because the segment's own buffer starts at its id/version.
		System.arraycopy(buffer, 8+offset, temp, 0, 1);
		String commPenaltyInd = InformatCHAR.parse(temp, this.encoding);
		setCommPenaltyInd(commPenaltyInd);
	}

	private void parseHandleFeeCd(byte[] buffer, int offset)
	{
		byte[] temp = new byte[1];
		System.arraycopy(buffer, 9+offset, temp, 0, 1);
		String handleFeeCd = InformatCHAR.parse(temp, this.encoding);
		setHandleFeeCd(handleFeeCd);
	}

	private void parseTdcTyCd(byte[] buffer, int offset)
	{
		byte[] temp = new byte[3];
		// Three bytes, offset+10 to offset+12, matching the CHAR3 entry for tsr_tdc_ty_cd.
		System.arraycopy(buffer, 10+offset, temp, 0, 3);
		String tdcTyCd = InformatCHAR.parse(temp, this.encoding);
		setTdcTyCd(tdcTyCd);
	}

	private void parseOrigExchCd(byte[] buffer, int offset)
	{
		byte[] temp = new byte[2];
		System.arraycopy(buffer, 13+offset, temp, 0, 2);
		String origExchCd = InformatCHAR.parse(temp, this.encoding);
		setOrigExchCd(origExchCd);
	}

	/**
	 * Reads bytes offset+15 through offset+24 with the numeric informat rather than as characters,
	 * so this field comes back as a Double.
	 */
	private void parseNegRate(byte[] buffer, int offset)
	{
		byte[] temp = new byte[10];
		System.arraycopy(buffer, 15+offset, temp, 0, 10);
		Double negRate = InformatF.parse(temp, this.encoding);
		setNegRate(negRate);
	}

	private void parseNegRateInd(byte[] buffer, int offset)
	{
		byte[] temp = new byte[1];
		System.arraycopy(buffer, 25+offset, temp, 0, 1);
		String negRateInd = InformatCHAR.parse(temp, this.encoding);
		setNegRateInd(negRateInd);
	}

	private void parseSplitCode(byte[] buffer, int offset)
	{
		byte[] temp = new byte[1];
		System.arraycopy(buffer, 26+offset, temp, 0, 1);
		String splitCode = InformatCHAR.parse(temp, this.encoding);
		setSplitCode(splitCode);
	}

	private void parsePoolCode(byte[] buffer, int offset)
	{
		byte[] temp = new byte[1];
		System.arraycopy(buffer, 27+offset, temp, 0, 1);
		String poolCode = InformatCHAR.parse(temp, this.encoding);
		setPoolCode(poolCode);
	}

	private void parseCategoryCd(byte[] buffer, int offset)
	{
		byte[] temp = new byte[1];
		System.arraycopy(buffer, 28+offset, temp, 0, 1);
		String categoryCd = InformatCHAR.parse(temp, this.encoding);
		setCategoryCd(categoryCd);
	}

	private void parseAssetLvl1Cd(byte[] buffer, int offset)
	{
		byte[] temp = new byte[1];
		System.arraycopy(buffer, 29+offset, temp, 0, 1);
		String assetLvl1Cd = InformatCHAR.parse(temp, this.encoding);
		setAssetLvl1Cd(assetLvl1Cd);
	}

	private void parseAssetLvl2Cd(byte[] buffer, int offset)
	{
		byte[] temp = new byte[2];
		System.arraycopy(buffer, 30+offset, temp, 0, 2);
		String assetLvl2Cd = InformatCHAR.parse(temp, this.encoding);
		setAssetLvl2Cd(assetLvl2Cd);
	}

	private void parseProdCd(byte[] buffer, int offset)
	{
		byte[] temp = new byte[4];
		// Four bytes, offset+32 to offset+35, the widest character field in this segment.
		System.arraycopy(buffer, 32+offset, temp, 0, 4);
		String prodCd = InformatCHAR.parse(temp, this.encoding);
		setProdCd(prodCd);
	}

	private void parseTsr90DyExtRvwInd(byte[] buffer, int offset)
	{
		byte[] temp = new byte[1];
		System.arraycopy(buffer, 36+offset, temp, 0, 1);
		String tsr90DyExtRvwInd = InformatCHAR.parse(temp, this.encoding);
		setTsr90DyExtRvwInd(tsr90DyExtRvwInd);
	}

	private void parseBkrMktMkrInd(byte[] buffer, int offset)
	{
		byte[] temp = new byte[1];
		System.arraycopy(buffer, 37+offset, temp, 0, 1);
		String bkrMktMkrInd = InformatCHAR.parse(temp, this.encoding);
		setBkrMktMkrInd(bkrMktMkrInd);
	}

	private void parseBkriXclsnInd(byte[] buffer, int offset)
	{
		byte[] temp = new byte[1];
		System.arraycopy(buffer, 38+offset, temp, 0, 1);
		String bkriXclsnInd = InformatCHAR.parse(temp, this.encoding);
		setBkriXclsnInd(bkriXclsnInd);
	}

	private void parseAltrInvstInd(byte[] buffer, int offset)
	{
		byte[] temp = new byte[1];
		System.arraycopy(buffer, 39+offset, temp, 0, 1);
		String altrInvstInd = InformatCHAR.parse(temp, this.encoding);
		setAltrInvstInd(altrInvstInd);
	}

	private void parseDspLmfInd(byte[] buffer, int offset)
	{
		byte[] temp = new byte[1];
		System.arraycopy(buffer, 40+offset, temp, 0, 1);
		String dspLmfInd = InformatCHAR.parse(temp, this.encoding);
		setDspLmfInd(dspLmfInd);
	}

	private void parseUndrlyReviewCd(byte[] buffer, int offset)
	{
		byte[] temp = new byte[1];
		System.arraycopy(buffer, 41+offset, temp, 0, 1);
		String undrlyReviewCd = InformatCHAR.parse(temp, this.encoding);
		setUndrlyReviewCd(undrlyReviewCd);
	}

	private void parseUndUndrvSolAprvInd(byte[] buffer, int offset)
	{
		byte[] temp = new byte[1];
		System.arraycopy(buffer, 42+offset, temp, 0, 1);
		String undUndrvSolAprvInd = InformatCHAR.parse(temp, this.encoding);
		setUndUndrvSolAprvInd(undUndrvSolAprvInd);
	}

	private void parseUndrlyCefSolAprInd(byte[] buffer, int offset)
	{
		byte[] temp = new byte[1];
		System.arraycopy(buffer, 43+offset, temp, 0, 1);
		String undrlyCefSolAprInd = InformatCHAR.parse(temp, this.encoding);
		setUndrlyCefSolAprInd(undrlyCefSolAprInd);
	}

	/**
	 * Bytes offset+44 to offset+59 are decoded as a Double by the same numeric informat as the
	 * rate, then narrowed to a Long.
	 */
	private void parseOrigTradeId(byte[] buffer, int offset)
	{
		byte[] temp = new byte[16];
		System.arraycopy(buffer, 44+offset, temp, 0, 16);
		Double origTradeId = InformatF.parse(temp, this.encoding);
		// A null result stays null; otherwise longValue drops any fraction toward zero, so 12.9
		// would become 12.
		setOrigTradeId(origTradeId == null ? null : Long.valueOf(origTradeId.longValue()));
	}

	private void parseCapcInd(byte[] buffer, int offset)
	{
		byte[] temp = new byte[1];
		System.arraycopy(buffer, 60+offset, temp, 0, 1);
		String capcInd = InformatCHAR.parse(temp, this.encoding);
		setCapcInd(capcInd);
	}


	/**
	 * Replays every setter with the current field values, so each slice of the buffer is
	 * re-encoded with the current this.encoding; fields still null reach the formatters as null.
	 */
	@Override
	protected void refreshBuffer()
	{
		setCommPenaltyInd(commPenaltyInd);
		setHandleFeeCd(handleFeeCd);
		setTdcTyCd(tdcTyCd);
		setOrigExchCd(origExchCd);
		setNegRate(negRate);
		setNegRateInd(negRateInd);
		setSplitCode(splitCode);
		setPoolCode(poolCode);
		setCategoryCd(categoryCd);
		setAssetLvl1Cd(assetLvl1Cd);
		setAssetLvl2Cd(assetLvl2Cd);
		setProdCd(prodCd);
		setTsr90DyExtRvwInd(tsr90DyExtRvwInd);
		setBkrMktMkrInd(bkrMktMkrInd);
		setBkriXclsnInd(bkriXclsnInd);
		setAltrInvstInd(altrInvstInd);
		setDspLmfInd(dspLmfInd);
		setUndrlyReviewCd(undrlyReviewCd);
		setUndUndrvSolAprvInd(undUndrvSolAprvInd);
		setUndrlyCefSolAprInd(undrlyCefSolAprInd);
		setOrigTradeId(origTradeId);
		setCapcInd(capcInd);
	}


	public String getCommPenaltyInd()
	{
		return this.commPenaltyInd;
	}

	/**
	 * Stores the value first, then formats it to the field's width and copies exactly that many
	 * bytes into this segment's buffer, so the formatted array must be at least as long as the
	 * width.
	 */
	public void setCommPenaltyInd(String commPenaltyInd)
	{
		this.commPenaltyInd = commPenaltyInd;
		byte[] temp = FormatCHAR.format(getCommPenaltyInd(), 1, this.encoding);
		System.arraycopy(temp, 0, this.buffer, 8, 1);
	}

	public String getHandleFeeCd()
	{
		return this.handleFeeCd;
	}

	public void setHandleFeeCd(String handleFeeCd)
	{
		this.handleFeeCd = handleFeeCd;
		byte[] temp = FormatCHAR.format(getHandleFeeCd(), 1, this.encoding);
		System.arraycopy(temp, 0, this.buffer, 9, 1);
	}

	public String getTdcTyCd()
	{
		return this.tdcTyCd;
	}

	public void setTdcTyCd(String tdcTyCd)
	{
		this.tdcTyCd = tdcTyCd;
		byte[] temp = FormatCHAR.format(getTdcTyCd(), 3, this.encoding);
		System.arraycopy(temp, 0, this.buffer, 10, 3);
	}

	public String getOrigExchCd()
	{
		return this.origExchCd;
	}

	public void setOrigExchCd(String origExchCd)
	{
		this.origExchCd = origExchCd;
		byte[] temp = FormatCHAR.format(getOrigExchCd(), 2, this.encoding);
		System.arraycopy(temp, 0, this.buffer, 13, 2);
	}

	public Double getNegRate()
	{
		return this.negRate;
	}

	public void setNegRate(Double negRate)
	{
		this.negRate = negRate;
		// Width 10 and 4 decimals mirror the Z10.4 entry in FIELDS; the 10 must also equal the
		// copy length and the field length.
		byte[] temp = FormatZ.format(getNegRate(), 10, 4, this.encoding);
		System.arraycopy(temp, 0, this.buffer, 15, 10);
	}

	public String getNegRateInd()
	{
		return this.negRateInd;
	}

	public void setNegRateInd(String negRateInd)
	{
		this.negRateInd = negRateInd;
		byte[] temp = FormatCHAR.format(getNegRateInd(), 1, this.encoding);
		System.arraycopy(temp, 0, this.buffer, 25, 1);
	}

	public String getSplitCode()
	{
		return this.splitCode;
	}

	public void setSplitCode(String splitCode)
	{
		this.splitCode = splitCode;
		byte[] temp = FormatCHAR.format(getSplitCode(), 1, this.encoding);
		System.arraycopy(temp, 0, this.buffer, 26, 1);
	}

	public String getPoolCode()
	{
		return this.poolCode;
	}

	public void setPoolCode(String poolCode)
	{
		this.poolCode = poolCode;
		byte[] temp = FormatCHAR.format(getPoolCode(), 1, this.encoding);
		System.arraycopy(temp, 0, this.buffer, 27, 1);
	}

	public String getCategoryCd()
	{
		return this.categoryCd;
	}

	public void setCategoryCd(String categoryCd)
	{
		this.categoryCd = categoryCd;
		byte[] temp = FormatCHAR.format(getCategoryCd(), 1, this.encoding);
		System.arraycopy(temp, 0, this.buffer, 28, 1);
	}

	public String getAssetLvl1Cd()
	{
		return this.assetLvl1Cd;
	}

	public void setAssetLvl1Cd(String assetLvl1Cd)
	{
		this.assetLvl1Cd = assetLvl1Cd;
		byte[] temp = FormatCHAR.format(getAssetLvl1Cd(), 1, this.encoding);
		System.arraycopy(temp, 0, this.buffer, 29, 1);
	}

	public String getAssetLvl2Cd()
	{
		return this.assetLvl2Cd;
	}

	public void setAssetLvl2Cd(String assetLvl2Cd)
	{
		this.assetLvl2Cd = assetLvl2Cd;
		byte[] temp = FormatCHAR.format(getAssetLvl2Cd(), 2, this.encoding);
		System.arraycopy(temp, 0, this.buffer, 30, 2);
	}

	public String getProdCd()
	{
		return this.prodCd;
	}

	public void setProdCd(String prodCd)
	{
		this.prodCd = prodCd;
		byte[] temp = FormatCHAR.format(getProdCd(), 4, this.encoding);
		System.arraycopy(temp, 0, this.buffer, 32, 4);
	}

	public String getTsr90DyExtRvwInd()
	{
		return this.tsr90DyExtRvwInd;
	}

	public void setTsr90DyExtRvwInd(String tsr90DyExtRvwInd)
	{
		this.tsr90DyExtRvwInd = tsr90DyExtRvwInd;
		byte[] temp = FormatCHAR.format(getTsr90DyExtRvwInd(), 1, this.encoding);
		System.arraycopy(temp, 0, this.buffer, 36, 1);
	}

	public String getBkrMktMkrInd()
	{
		return this.bkrMktMkrInd;
	}

	public void setBkrMktMkrInd(String bkrMktMkrInd)
	{
		this.bkrMktMkrInd = bkrMktMkrInd;
		byte[] temp = FormatCHAR.format(getBkrMktMkrInd(), 1, this.encoding);
		System.arraycopy(temp, 0, this.buffer, 37, 1);
	}

	public String getBkriXclsnInd()
	{
		return this.bkriXclsnInd;
	}

	public void setBkriXclsnInd(String bkriXclsnInd)
	{
		this.bkriXclsnInd = bkriXclsnInd;
		byte[] temp = FormatCHAR.format(getBkriXclsnInd(), 1, this.encoding);
		System.arraycopy(temp, 0, this.buffer, 38, 1);
	}

	public String getAltrInvstInd()
	{
		return this.altrInvstInd;
	}

	public void setAltrInvstInd(String altrInvstInd)
	{
		this.altrInvstInd = altrInvstInd;
		byte[] temp = FormatCHAR.format(getAltrInvstInd(), 1, this.encoding);
		System.arraycopy(temp, 0, this.buffer, 39, 1);
	}

	public String getDspLmfInd()
	{
		return this.dspLmfInd;
	}

	public void setDspLmfInd(String dspLmfInd)
	{
		this.dspLmfInd = dspLmfInd;
		byte[] temp = FormatCHAR.format(getDspLmfInd(), 1, this.encoding);
		System.arraycopy(temp, 0, this.buffer, 40, 1);
	}

	public String getUndrlyReviewCd()
	{
		return this.undrlyReviewCd;
	}

	public void setUndrlyReviewCd(String undrlyReviewCd)
	{
		this.undrlyReviewCd = undrlyReviewCd;
		byte[] temp = FormatCHAR.format(getUndrlyReviewCd(), 1, this.encoding);
		System.arraycopy(temp, 0, this.buffer, 41, 1);
	}

	public String getUndUndrvSolAprvInd()
	{
		return this.undUndrvSolAprvInd;
	}

	public void setUndUndrvSolAprvInd(String undUndrvSolAprvInd)
	{
		this.undUndrvSolAprvInd = undUndrvSolAprvInd;
		byte[] temp = FormatCHAR.format(getUndUndrvSolAprvInd(), 1, this.encoding);
		System.arraycopy(temp, 0, this.buffer, 42, 1);
	}

	public String getUndrlyCefSolAprInd()
	{
		return this.undrlyCefSolAprInd;
	}

	public void setUndrlyCefSolAprInd(String undrlyCefSolAprInd)
	{
		this.undrlyCefSolAprInd = undrlyCefSolAprInd;
		byte[] temp = FormatCHAR.format(getUndrlyCefSolAprInd(), 1, this.encoding);
		System.arraycopy(temp, 0, this.buffer, 43, 1);
	}

	public Long getOrigTradeId()
	{
		return this.origTradeId;
	}

	public void setOrigTradeId(Long origTradeId)
	{
		this.origTradeId = origTradeId;
		// Uses the width-only FormatZ overload, matching Z16. with no decimals, and fills bytes 44
		// to 59.
		byte[] temp = FormatZ.format(getOrigTradeId(), 16, this.encoding);
		System.arraycopy(temp, 0, this.buffer, 44, 16);
	}

	public String getCapcInd()
	{
		return this.capcInd;
	}

	public void setCapcInd(String capcInd)
	{
		this.capcInd = capcInd;
		byte[] temp = FormatCHAR.format(getCapcInd(), 1, this.encoding);
		System.arraycopy(temp, 0, this.buffer, 60, 1);
	}



	/**
	 * see com.ralnoro.finserv.client.messaging.Segment.getSortOrder()
	 */
	@Override
	protected int getSortOrder()
	{
		// The sort key is the TSR constant's index in Transaction.SEGMENT_TYPES, so this segment's
		// place among the others is set there, not here.
		return Transaction.SEGMENT_TYPES.TSR.getIndex();
	}


	@Override
	public Transaction.SEGMENT_TYPES getSegmentType()
	{
		// Identifies this class as TSR to callers that work with Transaction.SEGMENT_TYPES.
		return Transaction.SEGMENT_TYPES.TSR;
	}


}
