/*
 * Converts a fixed-width 146-byte record of twelve character fields to and from string properties.
 * The record begins with an 8-byte id/version slot. The parsing constructors decode each field
 * from a caller's byte array at a given offset with InformatCHAR and pass the text to the matching
 * setter. Each setter keeps the string and also writes it, re-encoded with FormatCHAR at its fixed
 * width, into the inherited buffer at the field's own position. As a result, the stored strings
 * and the buffer stay in step. refreshBuffer replays every setter to rewrite the buffer from the
 * stored strings. Sort order and segment type both come from the UCC entry of
 * Transaction.SEGMENT_TYPES.
 */
package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;

public class UCCSegment extends Segment {

	// *--------------------------------------------------------------------*
	// * CONSTANTS
	// *--------------------------------------------------------------------*
	/**
	 * Acronym for the Segment.
	 */
	public static final String ACRONYM = "UCC";

	/**
	 * Id Version for this particular Segment as specified by the Specification
	 * of the Segment.
	 */
	public static final String ID_VERSION = "01302001";

	/**
	 * The length of the Segment as determined by the Specification.
	 */
	public static final int LENGTH = 146;

	/**
	 * Each entry is a comma-separated start offset, width, field name and two $CHARn. tokens whose
	 * n equals the width. The offsets and widths match the hard-coded ones in the parse and set
	 * methods. For example, ucc_tvr starts at 25 and spans 40 bytes through index 64, and
	 * ucc_chip_cond_code at 145 with width 1 ends exactly at LENGTH 146.
	 */
	public static final String[] FIELDS = { "0,8,ucc_seg_id_version,$CHAR8.,$CHAR8.",
			"8,1,ucc_chip_data_status,$CHAR1.,$CHAR1.", "9,1,ucc_chip_data_scheme,$CHAR1.,$CHAR1.",
			"10,1,ucc_arqc_valid,$CHAR1.,$CHAR1.", "11,4,ucc_atc_card,$CHAR4.,$CHAR4.",
			"15,4,ucc_atc_host,$CHAR4.,$CHAR4.", "19,4,ucc_lo_atc,$CHAR4.,$CHAR4.",
			"23,2,ucc_ol_limit_host,$CHAR2.,$CHAR2.", "25,40,ucc_tvr,$CHAR40.,$CHAR40.", "65,48,ucc_cvr,$CHAR48.,$CHAR48.",
			"113,8,ucc_aip,$CHAR8.,$CHAR8.", "121,24,ucc_tcp,$CHAR24.,$CHAR24.", "145,1,ucc_chip_cond_code,$CHAR1.,$CHAR1." };

	/**
	 * Decoded field values, one per non-header FIELDS entry; they stay null until their setter
	 * runs.
	 */
	private String chipDataStatus, chipDataScheme, arqcValid, atcCard, atcHost, loAtc, olLimitHost, tvr, cvr, aip, tcp,
			chipCondCode;

	public UCCSegment() {
		this(Encoding.ASCII);
	}

	/**
	 * Segment receives the id version, acronym and length; the setters here write up to index 145
	 * of the inherited buffer, so it must hold at least LENGTH bytes.
	 */
	public UCCSegment(Encoding enc) {
		super(ID_VERSION, ACRONYM, LENGTH, enc);
	}

	public UCCSegment(byte[] source, Encoding enc) {
		this(source, 0, enc);
	}

	/**
	 * this(enc) must run first so that the encoding and buffer exist before the parse methods
	 * decode and write. The source must hold at least offset + 146 bytes, or System.arraycopy
	 * throws an IndexOutOfBoundsException. Source bytes offset..offset+7 (the id/version slot) are
	 * never read. With offset 20, for example, chipDataStatus comes from source[28] and
	 * chipCondCode from source[165].
	 */
	public UCCSegment(byte[] source, int offset, Encoding enc) {

		this(enc);

		parseChipDataStatus(source, offset);
		parseChipDataScheme(source, offset);
		parseArqcValid(source, offset);
		parseAtcCard(source, offset);
		parseAtcHost(source, offset);
		parseLoAtc(source, offset);
		parseOlLimitHost(source, offset);
		parseTvr(source, offset);
		parseCvr(source, offset);
		parseAip(source, offset);
		parseTcp(source, offset);
		parseChipCondCode(source, offset);
	}

	/**
	 * Parse methods all follow one pattern: copy the field's width from source at offset plus its
	 * start, decode with the segment's encoding, then call the setter, which writes the value back
	 * at the start position without the offset.
	 */
	private void parseChipDataStatus(byte[] source, int offset) {
		byte[] buff = new byte[1];
		System.arraycopy(source, (8 + offset), buff, 0, 1);
		String temp = InformatCHAR.parse(buff, encoding);
		setChipDataStatus(temp);
	}

	private void parseChipDataScheme(byte[] source, int offset) {
		byte[] buff = new byte[1];
		System.arraycopy(source, (9 + offset), buff, 0, 1);
		String temp = InformatCHAR.parse(buff, encoding);
		setChipDataScheme(temp);
	}

	private void parseArqcValid(byte[] source, int offset) {
		byte[] buff = new byte[1];
		System.arraycopy(source, (10 + offset), buff, 0, 1);
		String temp = InformatCHAR.parse(buff, encoding);
		setArqcValid(temp);
	}

	private void parseAtcCard(byte[] source, int offset) {
		byte[] buff = new byte[4];
		System.arraycopy(source, (11 + offset), buff, 0, 4);
		String temp = InformatCHAR.parse(buff, encoding);
		setAtcCard(temp);
	}

	private void parseAtcHost(byte[] source, int offset) {
		byte[] buff = new byte[4];
		System.arraycopy(source, (15 + offset), buff, 0, 4);
		String temp = InformatCHAR.parse(buff, encoding);
		setAtcHost(temp);
	}

	private void parseLoAtc(byte[] source, int offset) {
		byte[] buff = new byte[4];
		System.arraycopy(source, (19 + offset), buff, 0, 4);
		String temp = InformatCHAR.parse(buff, encoding);
		setLoAtc(temp);
	}

	private void parseOlLimitHost(byte[] source, int offset) {
		byte[] buff = new byte[2];
		System.arraycopy(source, (23 + offset), buff, 0, 2);
		String temp = InformatCHAR.parse(buff, encoding);
		setOlLimitHost(temp);
	}

	private void parseTvr(byte[] source, int offset) {
		byte[] buff = new byte[40];
		// Bytes 25..64 relative to offset hold the 40-character tvr; cvr begins right after at 65.
		System.arraycopy(source, (25 + offset), buff, 0, 40);
		String temp = InformatCHAR.parse(buff, encoding);
		setTvr(temp);
	}

	private void parseCvr(byte[] source, int offset) {
		byte[] buff = new byte[48];
		System.arraycopy(source, (65 + offset), buff, 0, 48);
		String temp = InformatCHAR.parse(buff, encoding);
		setCvr(temp);
	}

	private void parseAip(byte[] source, int offset) {
		byte[] buff = new byte[8];
		System.arraycopy(source, (113 + offset), buff, 0, 8);
		String temp = InformatCHAR.parse(buff, encoding);
		setAip(temp);
	}

	private void parseTcp(byte[] source, int offset) {
		byte[] buff = new byte[24];
		System.arraycopy(source, (121 + offset), buff, 0, 24);
		String temp = InformatCHAR.parse(buff, encoding);
		setTcp(temp);
	}

	private void parseChipCondCode(byte[] source, int offset) {
		byte[] buff = new byte[1];
		System.arraycopy(source, (145 + offset), buff, 0, 1);
		String temp = InformatCHAR.parse(buff, encoding);
		setChipCondCode(temp);
	}

	/**
	 * Passes each stored string back through its setter so every slot in the buffer is re-encoded
	 * with the current encoding and width; the id/version bytes 0..7 are left untouched.
	 */
	@Override
	protected void refreshBuffer() {
		setChipDataStatus(chipDataStatus);
		setChipDataScheme(chipDataScheme);
		setArqcValid(arqcValid);
		setAtcCard(atcCard);
		setAtcHost(atcHost);
		setLoAtc(loAtc);
		setOlLimitHost(olLimitHost);
		setTvr(tvr);
		setCvr(cvr);
		setAip(aip);
		setTcp(tcp);
		setChipCondCode(chipCondCode);
	}

	public String getChipDataStatus() {
		return chipDataStatus;
	}

	/**
	 * fixed width of 1<br/>
	 * Position:8 Length:1
	 * 
	 * @param chipDataStatus
	 */
	public void setChipDataStatus(String chipDataStatus) {
		this.chipDataStatus = chipDataStatus;
		// The formatted array is copied for exactly the field width, so FormatCHAR must return at
		// least that many bytes; more would be cut off at the width.
		byte[] buff = FormatCHAR.format(getChipDataStatus(), 1, encoding);
		// Writes at the absolute position 8 in this segment's buffer, independent of any offset
		// used while parsing.
		System.arraycopy(buff, 0, this.buffer, 8, 1);
	}

	public String getChipDataScheme() {
		return chipDataScheme;
	}

	/**
	 * fixed width of 1<br/>
	 * Position:9 Length:1
	 * 
	 * @param chipDataScheme
	 */
	public void setChipDataScheme(String chipDataScheme) {
		this.chipDataScheme = chipDataScheme;
		byte[] buff = FormatCHAR.format(getChipDataScheme(), 1, encoding);
		System.arraycopy(buff, 0, this.buffer, 9, 1);
	}

	public String getArqcValid() {
		return arqcValid;
	}

	/**
	 * fixed width of 1<br/>
	 * Position:10 Length:1
	 * 
	 * @param arqcValid
	 */
	public void setArqcValid(String arqcValid) {
		this.arqcValid = arqcValid;
		byte[] buff = FormatCHAR.format(getArqcValid(), 1, encoding);
		System.arraycopy(buff, 0, this.buffer, 10, 1);
	}

	public String getAtcCard() {
		return atcCard;
	}

	/**
	 * fixed width of 4<br/>
	 * Position:11 Length:4
	 * 
	 * @param atcCard
	 */
	public void setAtcCard(String atcCard) {
		this.atcCard = atcCard;
		// ATC card value occupies buffer positions 11..14; a longer or shorter string is fitted to
		// 4 bytes only to the extent FormatCHAR does so.
		byte[] buff = FormatCHAR.format(getAtcCard(), 4, encoding);
		System.arraycopy(buff, 0, this.buffer, 11, 4);
	}

	public String getAtcHost() {
		return atcHost;
	}

	/**
	 * fixed width of 4<br/>
	 * Position:15 Length:4
	 * 
	 * @param atcHost
	 */
	public void setAtcHost(String atcHost) {
		this.atcHost = atcHost;
		byte[] buff = FormatCHAR.format(getAtcHost(), 4, encoding);
		System.arraycopy(buff, 0, this.buffer, 15, 4);
	}

	public String getLoAtc() {
		return loAtc;
	}

	/**
	 * fixed width of 4<br/>
	 * Position:19 Length:4
	 * 
	 * @param loAtc
	 */
	public void setLoAtc(String loAtc) {
		this.loAtc = loAtc;
		byte[] buff = FormatCHAR.format(getLoAtc(), 4, encoding);
		System.arraycopy(buff, 0, this.buffer, 19, 4);
	}

	public String getOlLimitHost() {
		return olLimitHost;
	}

	/**
	 * fixed width of 2<br/>
	 * Position:23 Length:2
	 * 
	 * @param olLimitHost
	 */
	public void setOlLimitHost(String olLimitHost) {
		this.olLimitHost = olLimitHost;
		// Two-byte slot 23..24 sits between loAtc (ending at 22) and tvr (starting at 25).
		byte[] buff = FormatCHAR.format(getOlLimitHost(), 2, encoding);
		System.arraycopy(buff, 0, this.buffer, 23, 2);
	}

	public String getTvr() {
		return tvr;
	}

	/**
	 * fixed width of 40<br/>
	 * Position:25 Length:40
	 * 
	 * @param tvr
	 */
	public void setTvr(String tvr) {
		this.tvr = tvr;
		byte[] buff = FormatCHAR.format(getTvr(), 40, encoding);
		System.arraycopy(buff, 0, this.buffer, 25, 40);
	}

	public String getCvr() {
		return cvr;
	}

	/**
	 * fixed width of 48<br/>
	 * Position:65 Length:48
	 * 
	 * @param cvr
	 */
	public void setCvr(String cvr) {
		this.cvr = cvr;
		byte[] buff = FormatCHAR.format(getCvr(), 48, encoding);
		// The widest slot, 48 bytes at 65..112, ends just before aip at 113.
		System.arraycopy(buff, 0, this.buffer, 65, 48);
	}

	public String getAip() {
		return aip;
	}

	/**
	 * fixed width of 8<br/>
	 * Position:113 Length:8
	 * 
	 * @param aip
	 */
	public void setAip(String aip) {
		this.aip = aip;
		byte[] buff = FormatCHAR.format(getAip(), 8, encoding);
		System.arraycopy(buff, 0, this.buffer, 113, 8);
	}

	public String getTcp() {
		return tcp;
	}

	/**
	 * fixed width of 24<br/>
	 * Position:121 Length:24
	 * 
	 * @param tcp
	 */
	public void setTcp(String tcp) {
		this.tcp = tcp;
		byte[] buff = FormatCHAR.format(getTcp(), 24, encoding);
		// tcp fills 121..144, leaving only index 145 for chipCondCode.
		System.arraycopy(buff, 0, this.buffer, 121, 24);
	}

	public String getChipCondCode() {
		return chipCondCode;
	}

	/**
	 * fixed width of 1<br/>
	 * Position:145 Length:1
	 * 
	 * @param chipCondCode
	 */
	public void setChipCondCode(String chipCondCode) {
		this.chipCondCode = chipCondCode;
		byte[] buff = FormatCHAR.format(getChipCondCode(), 1, encoding);
		// Index 145 is the last byte of the 146-byte segment.
		System.arraycopy(buff, 0, this.buffer, 145, 1);
	}

	/**
	 * Sorting by the UCC enum index makes this segment's position among other segments follow the
	 * order of Transaction.SEGMENT_TYPES.
	 */
	@Override
	protected int getSortOrder() {
		return Transaction.SEGMENT_TYPES.UCC.getIndex();
	}

	@Override
	public Transaction.SEGMENT_TYPES getSegmentType() {
		return Transaction.SEGMENT_TYPES.UCC;
	}

}
