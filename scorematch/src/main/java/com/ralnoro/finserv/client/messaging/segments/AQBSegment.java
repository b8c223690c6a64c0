/*
 * Maps a fixed-width 90-byte segment record to typed Java fields and back. The buffer constructors
 * slice each field out of a byte array at a caller-supplied offset and decode it with an informat
 * class. They then hand the value to the matching setter. Every setter stores the value and also
 * re-encodes it into the inherited buffer at the field's fixed position, so the field and the
 * buffer bytes stay in step. refreshBuffer rebuilds every field's bytes from the current values,
 * and the FIELDS table records the same layout as text.
 */
package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.formats.FormatE;
import com.ralnoro.finserv.client.messaging.formats.FormatYYMMDDN;
import com.ralnoro.finserv.client.messaging.formats.FormatYYMMN;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatE;
import com.ralnoro.finserv.client.messaging.informats.InformatYYMMDD;
import com.ralnoro.finserv.client.messaging.informats.InformatYYMMN;

import java.sql.Date;

public class AQBSegment extends Segment {

	/**
	 * Total record width in bytes: the last field starts at 89 and is 1 byte wide, so the record
	 * ends at 89 + 1 = 90.
	 */
	public static final int LENGTH = 90;
	/**
	 * Eight characters, matching the 8-byte slot at offset 0 that FIELDS lists first. It is passed
	 * to the superclass rather than parsed or set by this class.
	 */
	public static final String ID_VERSION = "01205000";
	public static final String ACRONYM = "AQB";
	/**
	 * Each entry reads "start,length,name,output format,input format". The fourth column matches
	 * the Format class a setter uses, and the fifth matches the Informat class a parser uses.
	 * Offsets are contiguous, for example 29 + 22 = 51 and 51 + 22 = 73. The parse and set methods
	 * hard-code the same numbers, so a layout change must be made in all three places.
	 */
	public static final String[] FIELDS = {
		"0,8,aqb_seg_id_version,$CHAR8.,$CHAR8.",
		"8,1,aqb_missing_opt_doc_ind,$CHAR1.,$CHAR1.",
		"9,1,aqb_prm_sv_ty_cd,$CHAR1.,$CHAR1.",
		"10,2,aqb_sole_ownrsh_agrm_cde,$CHAR2.,$CHAR2.",
		"12,4,aqb_brth_yrmth,YYMMN4.,YYMMN4.",
		"16,8,aqb_pac_open_dt,YYMMDDN8.,YYMMDD8.",
		"24,1,aqb_invst_obj_ind,$CHAR1.,$CHAR1.",
		"25,1,aqb_inv_risk_code,$CHAR1.,$CHAR1.",
		"26,3,aqb_cntry_resid,$CHAR3.,$CHAR3.",
		"29,22,aqb_total_assets_amt,E22.,E22.",
		"51,22,aqb_total_liablties_amt,E22.,E22.",
		"73,1,aqb_nra_ind,$CHAR1.,$CHAR1.",
		"74,1,aqb_disc_acct_ind,$CHAR1.,$CHAR1.",
		"75,1,aqb_frgn_addr_ind,$CHAR1.,$CHAR1.",
		"76,1,aqb_hypth_agr_ind,$CHAR1.,$CHAR1.",
		"77,1,aqb_mf_dvd_trt,$CHAR1.,$CHAR1.",
		"78,1,aqb_gen_restr_ind,$CHAR1.,$CHAR1.",
		"79,1,aqb_missg_na_ind,$CHAR1.,$CHAR1.",
		"80,1,aqb_poa_trt,$CHAR1.,$CHAR1.",
		"81,1,aqb_conf_acct_ind,$CHAR1.,$CHAR1.",
		"82,1,aqb_529_acct_ind,$CHAR1.,$CHAR1.",
		"83,1,aqb_empl_stock_opt_ind,$CHAR1.,$CHAR1.",
		"84,1,aqb_ivtmho_cd,$CHAR1.,$CHAR1.",
		"85,1,aqb_lqdnd_tmho_cd,$CHAR1.,$CHAR1.",
		"86,3,aqb_client_age,$CHAR3.,$CHAR3.",
		"89,1,aqb_beneficial_owner_acct,$CHAR1.,$CHAR1.",
	};
	/**
	 * Decoded values for each slot after the 8-byte id/version. They are written only through
	 * setters, which also update the buffer, so a direct field write would leave the buffer stale
	 * until refreshBuffer runs.
	 */
	private String missingOptDocInd;
	private String prmSvTyCd;
	private String soleOwnrshAgrmCde;
	/**
	 * Year and month only, read from a 4-byte YYMMN slot and held as a java.sql.Date.
	 */
	private Date brthYrmth;
	private Date pacOpenDt;
	private String invstObjInd;
	private String invRiskCode;
	private String cntryResid;
	/**
	 * Amounts travel as 22-byte E-format text and are held here as boxed Doubles.
	 */
	private Double totalAssetsAmt;
	private Double totalLiabltiesAmt;
	private String nraInd;
	private String discAcctInd;
	private String frgnAddrInd;
	private String hypthAgrInd;
	private String mfDvdTrt;
	private String genRestrInd;
	private String missgNaInd;
	private String poaTrt;
	private String confAcctInd;
	private String aqb529AcctInd;
	private String emplStockOptInd;
	private String ivtmhoCd;
	private String lqdndTmhoCd;
	private String clientAge;
	private String beneficialOwnerAcct;

	/**
	 * Creates an empty segment that uses ASCII encoding.
	 */
	public AQBSegment() {
		this(Encoding.ASCII);
	}

	/**
	 * The inherited buffer must be at least LENGTH bytes by the time any setter runs, since
	 * setters write up to position 89 of it.
	 */
	public AQBSegment(Encoding encoding) {
		super(ID_VERSION, ACRONYM, LENGTH, encoding);
	}

	public AQBSegment(byte[] buffer, Encoding encoding) {
		this(buffer, 0, encoding);
	}

	/**
	 * this(encoding) runs first so that encoding and the buffer are set before any parse method
	 * decodes bytes or a setter writes into the buffer. The source array must hold offset + 90
	 * bytes, or System.arraycopy throws IndexOutOfBoundsException partway through. Bytes
	 * offset..offset+7 (id/version) are not read. With offset 100, for example, the open date is
	 * read from source bytes 116..123.
	 */
	public AQBSegment(byte[] buffer, int offset, Encoding encoding) {
		this(encoding);
		this.parseMissingOptDocInd(buffer, offset);
		this.parsePrmSvTyCd(buffer, offset);
		this.parseSoleOwnrshAgrmCde(buffer, offset);
		this.parseBrthYrmth(buffer, offset);
		this.parsePacOpenDt(buffer, offset);
		this.parseInvstObjInd(buffer, offset);
		this.parseInvRiskCode(buffer, offset);
		this.parseCntryResid(buffer, offset);
		this.parseTotalAssetsAmt(buffer, offset);
		this.parseTotalLiabltiesAmt(buffer, offset);
		this.parseNraInd(buffer, offset);
		this.parseDiscAcctInd(buffer, offset);
		this.parseFrgnAddrInd(buffer, offset);
		this.parseHypthAgrInd(buffer, offset);
		this.parseMfDvdTrt(buffer, offset);
		this.parseGenRestrInd(buffer, offset);
		this.parseMissgNaInd(buffer, offset);
		this.parsePoaTrt(buffer, offset);
		this.parseConfAcctInd(buffer, offset);
		this.parseAqb529AcctInd(buffer, offset);
		this.parseEmplStockOptInd(buffer, offset);
		this.parseIvtmhoCd(buffer, offset);
		this.parseLqdndTmhoCd(buffer, offset);
		this.parseClientAge(buffer, offset);
		this.parseBeneficialOwnerAcct(buffer, offset);
	}

	/**
	 * Each parse method follows the same pattern. It copies the field's slice from the source at
	 * its fixed start plus offset, decodes it in this segment's encoding, and passes it to the
	 * setter. The setter writes it back at the same start without the offset, because buffer
	 * positions count from the segment's own first byte.
	 */
	private void parseMissingOptDocInd(byte[] buffer, int offset) {
		byte[] bytes = new byte[1];
		System.arraycopy(buffer, (8 + offset), bytes, 0, 1);
		String field = InformatCHAR.parse(bytes, encoding);
		this.setMissingOptDocInd(field);	
	}

	private void parsePrmSvTyCd(byte[] buffer, int offset) {
		byte[] bytes = new byte[1];
		System.arraycopy(buffer, (9 + offset), bytes, 0, 1);
		String field = InformatCHAR.parse(bytes, encoding);
		this.setPrmSvTyCd(field);	
	}

	private void parseSoleOwnrshAgrmCde(byte[] buffer, int offset) {
		byte[] bytes = new byte[2];
		System.arraycopy(buffer, (10 + offset), bytes, 0, 2);
		String field = InformatCHAR.parse(bytes, encoding);
		this.setSoleOwnrshAgrmCde(field);	
	}

	/**
	 * Copies the 4 bytes at 12..15 and decodes them as a year-month date.
	 */
	private void parseBrthYrmth(byte[] buffer, int offset) {
		byte[] bytes = new byte[4];
		System.arraycopy(buffer, (12 + offset), bytes, 0, 4);
		Date field = InformatYYMMN.parse(bytes, encoding);
		this.setBrthYrmth(field);	
	}

	/**
	 * Copies the 8 bytes at 16..23 and decodes them with the YYMMDD informat. The setter then
	 * re-encodes them with FormatYYMMDDN, as the fifth and fourth FIELDS columns state.
	 */
	private void parsePacOpenDt(byte[] buffer, int offset) {
		byte[] bytes = new byte[8];
		System.arraycopy(buffer, (16 + offset), bytes, 0, 8);
		Date field = InformatYYMMDD.parse(bytes, encoding);
		this.setPacOpenDt(field);	
	}

	private void parseInvstObjInd(byte[] buffer, int offset) {
		byte[] bytes = new byte[1];
		System.arraycopy(buffer, (24 + offset), bytes, 0, 1);
		String field = InformatCHAR.parse(bytes, encoding);
		this.setInvstObjInd(field);	
	}

	private void parseInvRiskCode(byte[] buffer, int offset) {
		byte[] bytes = new byte[1];
		System.arraycopy(buffer, (25 + offset), bytes, 0, 1);
		String field = InformatCHAR.parse(bytes, encoding);
		this.setInvRiskCode(field);	
	}

	/**
	 * Copies the 3 bytes at 26..28 and keeps them as text.
	 */
	private void parseCntryResid(byte[] buffer, int offset) {
		byte[] bytes = new byte[3];
		System.arraycopy(buffer, (26 + offset), bytes, 0, 3);
		String field = InformatCHAR.parse(bytes, encoding);
		this.setCntryResid(field);	
	}

	/**
	 * Copies the 22 bytes at 29..50 and decodes them with the E informat into a Double.
	 */
	private void parseTotalAssetsAmt(byte[] buffer, int offset) {
		byte[] bytes = new byte[22];
		System.arraycopy(buffer, (29 + offset), bytes, 0, 22);
		Double field = InformatE.parse(bytes, encoding);
		this.setTotalAssetsAmt(field);	
	}

	/**
	 * Copies the next 22-byte amount at 51..72, directly after total assets.
	 */
	private void parseTotalLiabltiesAmt(byte[] buffer, int offset) {
		byte[] bytes = new byte[22];
		System.arraycopy(buffer, (51 + offset), bytes, 0, 22);
		Double field = InformatE.parse(bytes, encoding);
		this.setTotalLiabltiesAmt(field);	
	}

	/**
	 * From here through offset 85, each field is a single byte at consecutive positions 73, 74 and
	 * onward, each decoded as text.
	 */
	private void parseNraInd(byte[] buffer, int offset) {
		byte[] bytes = new byte[1];
		System.arraycopy(buffer, (73 + offset), bytes, 0, 1);
		String field = InformatCHAR.parse(bytes, encoding);
		this.setNraInd(field);	
	}

	private void parseDiscAcctInd(byte[] buffer, int offset) {
		byte[] bytes = new byte[1];
		System.arraycopy(buffer, (74 + offset), bytes, 0, 1);
		String field = InformatCHAR.parse(bytes, encoding);
		this.setDiscAcctInd(field);	
	}

	private void parseFrgnAddrInd(byte[] buffer, int offset) {
		byte[] bytes = new byte[1];
		System.arraycopy(buffer, (75 + offset), bytes, 0, 1);
		String field = InformatCHAR.parse(bytes, encoding);
		this.setFrgnAddrInd(field);	
	}

	private void parseHypthAgrInd(byte[] buffer, int offset) {
		byte[] bytes = new byte[1];
		System.arraycopy(buffer, (76 + offset), bytes, 0, 1);
		String field = InformatCHAR.parse(bytes, encoding);
		this.setHypthAgrInd(field);	
	}

	private void parseMfDvdTrt(byte[] buffer, int offset) {
		byte[] bytes = new byte[1];
		System.arraycopy(buffer, (77 + offset), bytes, 0, 1);
		String field = InformatCHAR.parse(bytes, encoding);
		this.setMfDvdTrt(field);	
	}

	private void parseGenRestrInd(byte[] buffer, int offset) {
		byte[] bytes = new byte[1];
		System.arraycopy(buffer, (78 + offset), bytes, 0, 1);
		String field = InformatCHAR.parse(bytes, encoding);
		this.setGenRestrInd(field);	
	}

	private void parseMissgNaInd(byte[] buffer, int offset) {
		byte[] bytes = new byte[1];
		System.arraycopy(buffer, (79 + offset), bytes, 0, 1);
		String field = InformatCHAR.parse(bytes, encoding);
		this.setMissgNaInd(field);	
	}

	private void parsePoaTrt(byte[] buffer, int offset) {
		byte[] bytes = new byte[1];
		System.arraycopy(buffer, (80 + offset), bytes, 0, 1);
		String field = InformatCHAR.parse(bytes, encoding);
		this.setPoaTrt(field);	
	}

	private void parseConfAcctInd(byte[] buffer, int offset) {
		byte[] bytes = new byte[1];
		System.arraycopy(buffer, (81 + offset), bytes, 0, 1);
		String field = InformatCHAR.parse(bytes, encoding);
		this.setConfAcctInd(field);	
	}

	private void parseAqb529AcctInd(byte[] buffer, int offset) {
		byte[] bytes = new byte[1];
		System.arraycopy(buffer, (82 + offset), bytes, 0, 1);
		String field = InformatCHAR.parse(bytes, encoding);
		this.setAqb529AcctInd(field);	
	}

	private void parseEmplStockOptInd(byte[] buffer, int offset) {
		byte[] bytes = new byte[1];
		System.arraycopy(buffer, (83 + offset), bytes, 0, 1);
		String field = InformatCHAR.parse(bytes, encoding);
		this.setEmplStockOptInd(field);	
	}

	private void parseIvtmhoCd(byte[] buffer, int offset) {
		byte[] bytes = new byte[1];
		System.arraycopy(buffer, (84 + offset), bytes, 0, 1);
		String field = InformatCHAR.parse(bytes, encoding);
		this.setIvtmhoCd(field);	
	}

	private void parseLqdndTmhoCd(byte[] buffer, int offset) {
		byte[] bytes = new byte[1];
		System.arraycopy(buffer, (85 + offset), bytes, 0, 1);
		String field = InformatCHAR.parse(bytes, encoding);
		this.setLqdndTmhoCd(field);	
	}

	/**
	 * The age is kept as 3 characters of text, bytes 86..88, and is not converted to a number.
	 */
	private void parseClientAge(byte[] buffer, int offset) {
		byte[] bytes = new byte[3];
		System.arraycopy(buffer, (86 + offset), bytes, 0, 3);
		String field = InformatCHAR.parse(bytes, encoding);
		this.setClientAge(field);	
	}

	/**
	 * Copies the final byte of the record at offset 89.
	 */
	private void parseBeneficialOwnerAcct(byte[] buffer, int offset) {
		byte[] bytes = new byte[1];
		System.arraycopy(buffer, (89 + offset), bytes, 0, 1);
		String field = InformatCHAR.parse(bytes, encoding);
		this.setBeneficialOwnerAcct(field);	
	}

	/**
	 * Passes each current value back through its setter so every field's bytes are rewritten from
	 * the stored values. The slices do not overlap, so the call order does not matter. Bytes 0..7
	 * are not touched here.
	 */
	@Override
	protected void refreshBuffer() {
		this.setMissingOptDocInd(missingOptDocInd);
		this.setPrmSvTyCd(prmSvTyCd);
		this.setSoleOwnrshAgrmCde(soleOwnrshAgrmCde);
		this.setBrthYrmth(brthYrmth);
		this.setPacOpenDt(pacOpenDt);
		this.setInvstObjInd(invstObjInd);
		this.setInvRiskCode(invRiskCode);
		this.setCntryResid(cntryResid);
		this.setTotalAssetsAmt(totalAssetsAmt);
		this.setTotalLiabltiesAmt(totalLiabltiesAmt);
		this.setNraInd(nraInd);
		this.setDiscAcctInd(discAcctInd);
		this.setFrgnAddrInd(frgnAddrInd);
		this.setHypthAgrInd(hypthAgrInd);
		this.setMfDvdTrt(mfDvdTrt);
		this.setGenRestrInd(genRestrInd);
		this.setMissgNaInd(missgNaInd);
		this.setPoaTrt(poaTrt);
		this.setConfAcctInd(confAcctInd);
		this.setAqb529AcctInd(aqb529AcctInd);
		this.setEmplStockOptInd(emplStockOptInd);
		this.setIvtmhoCd(ivtmhoCd);
		this.setLqdndTmhoCd(lqdndTmhoCd);
		this.setClientAge(clientAge);
		this.setBeneficialOwnerAcct(beneficialOwnerAcct);
	}

	public String getMissingOptDocInd() {
		return this.missingOptDocInd;
	}

	/**
	 * Each setter stores the value first and then formats it to the field's width. Only that width
	 * is copied into the buffer: a longer result is cut off, and a shorter one makes
	 * System.arraycopy throw IndexOutOfBoundsException.
	 */
	public void setMissingOptDocInd(String missingOptDocInd) {
		this.missingOptDocInd = missingOptDocInd;
		byte[] bytes = FormatCHAR.format(this.getMissingOptDocInd(), 1, this.encoding);
		System.arraycopy(bytes, 0, this.buffer, 8, 1);
	}

	public String getPrmSvTyCd() {
		return this.prmSvTyCd;
	}

	/**
	 * Writes 1 byte at position 9.
	 */
	public void setPrmSvTyCd(String prmSvTyCd) {
		this.prmSvTyCd = prmSvTyCd;
		byte[] bytes = FormatCHAR.format(this.getPrmSvTyCd(), 1, this.encoding);
		System.arraycopy(bytes, 0, this.buffer, 9, 1);
	}

	public String getSoleOwnrshAgrmCde() {
		return this.soleOwnrshAgrmCde;
	}

	/**
	 * Writes the 2-byte code into positions 10..11.
	 */
	public void setSoleOwnrshAgrmCde(String soleOwnrshAgrmCde) {
		this.soleOwnrshAgrmCde = soleOwnrshAgrmCde;
		byte[] bytes = FormatCHAR.format(this.getSoleOwnrshAgrmCde(), 2, this.encoding);
		System.arraycopy(bytes, 0, this.buffer, 10, 2);
	}

	public Date getBrthYrmth() {
		return this.brthYrmth;
	}

	/**
	 * Formats the date as 4 characters and writes them into positions 12..15.
	 */
	public void setBrthYrmth(Date brthYrmth) {
		this.brthYrmth = brthYrmth;
		byte[] bytes = FormatYYMMN.format(this.getBrthYrmth(), 4, this.encoding);
		System.arraycopy(bytes, 0, this.buffer, 12, 4);
	}

	public Date getPacOpenDt() {
		return this.pacOpenDt;
	}

	/**
	 * Formats the date with FormatYYMMDDN to 8 characters and writes them into positions 16..23.
	 */
	public void setPacOpenDt(Date pacOpenDt) {
		this.pacOpenDt = pacOpenDt;
		byte[] bytes = FormatYYMMDDN.format(this.getPacOpenDt(), 8, this.encoding);
		System.arraycopy(bytes, 0, this.buffer, 16, 8);
	}

	public String getInvstObjInd() {
		return this.invstObjInd;
	}

	/**
	 * Writes 1 byte at position 24.
	 */
	public void setInvstObjInd(String invstObjInd) {
		this.invstObjInd = invstObjInd;
		byte[] bytes = FormatCHAR.format(this.getInvstObjInd(), 1, this.encoding);
		System.arraycopy(bytes, 0, this.buffer, 24, 1);
	}

	public String getInvRiskCode() {
		return this.invRiskCode;
	}

	public void setInvRiskCode(String invRiskCode) {
		this.invRiskCode = invRiskCode;
		byte[] bytes = FormatCHAR.format(this.getInvRiskCode(), 1, this.encoding);
		System.arraycopy(bytes, 0, this.buffer, 25, 1);
	}

	public String getCntryResid() {
		return this.cntryResid;
	}

	/**
	 * Writes the 3-character text into positions 26..28.
	 */
	public void setCntryResid(String cntryResid) {
		this.cntryResid = cntryResid;
		byte[] bytes = FormatCHAR.format(this.getCntryResid(), 3, this.encoding);
		System.arraycopy(bytes, 0, this.buffer, 26, 3);
	}

	public Double getTotalAssetsAmt() {
		return this.totalAssetsAmt;
	}

	/**
	 * Formats the amount to 22 characters with FormatE and writes them into positions 29..50.
	 */
	public void setTotalAssetsAmt(Double totalAssetsAmt) {
		this.totalAssetsAmt = totalAssetsAmt;
		byte[] bytes = FormatE.format(this.getTotalAssetsAmt(), 22, this.encoding);
		System.arraycopy(bytes, 0, this.buffer, 29, 22);
	}

	public Double getTotalLiabltiesAmt() {
		return this.totalLiabltiesAmt;
	}

	/**
	 * Writes the second 22-character amount into positions 51..72.
	 */
	public void setTotalLiabltiesAmt(Double totalLiabltiesAmt) {
		this.totalLiabltiesAmt = totalLiabltiesAmt;
		byte[] bytes = FormatE.format(this.getTotalLiabltiesAmt(), 22, this.encoding);
		System.arraycopy(bytes, 0, this.buffer, 51, 22);
	}

	public String getNraInd() {
		return this.nraInd;
	}

	/**
	 * Writes 1 byte at position 73, the first of the run of one-byte fields ending at 85.
	 */
	public void setNraInd(String nraInd) {
		this.nraInd = nraInd;
		byte[] bytes = FormatCHAR.format(this.getNraInd(), 1, this.encoding);
		System.arraycopy(bytes, 0, this.buffer, 73, 1);
	}

	public String getDiscAcctInd() {
		return this.discAcctInd;
	}

	public void setDiscAcctInd(String discAcctInd) {
		this.discAcctInd = discAcctInd;
		byte[] bytes = FormatCHAR.format(this.getDiscAcctInd(), 1, this.encoding);
		System.arraycopy(bytes, 0, this.buffer, 74, 1);
	}

	public String getFrgnAddrInd() {
		return this.frgnAddrInd;
	}

	public void setFrgnAddrInd(String frgnAddrInd) {
		this.frgnAddrInd = frgnAddrInd;
		byte[] bytes = FormatCHAR.format(this.getFrgnAddrInd(), 1, this.encoding);
		System.arraycopy(bytes, 0, this.buffer, 75, 1);
	}

	public String getHypthAgrInd() {
		return this.hypthAgrInd;
	}

	public void setHypthAgrInd(String hypthAgrInd) {
		this.hypthAgrInd = hypthAgrInd;
		byte[] bytes = FormatCHAR.format(this.getHypthAgrInd(), 1, this.encoding);
		System.arraycopy(bytes, 0, this.buffer, 76, 1);
	}

	public String getMfDvdTrt() {
		return this.mfDvdTrt;
	}

	public void setMfDvdTrt(String mfDvdTrt) {
		this.mfDvdTrt = mfDvdTrt;
		byte[] bytes = FormatCHAR.format(this.getMfDvdTrt(), 1, this.encoding);
		System.arraycopy(bytes, 0, this.buffer, 77, 1);
	}

	public String getGenRestrInd() {
		return this.genRestrInd;
	}

	public void setGenRestrInd(String genRestrInd) {
		this.genRestrInd = genRestrInd;
		byte[] bytes = FormatCHAR.format(this.getGenRestrInd(), 1, this.encoding);
		System.arraycopy(bytes, 0, this.buffer, 78, 1);
	}

	public String getMissgNaInd() {
		return this.missgNaInd;
	}

	public void setMissgNaInd(String missgNaInd) {
		this.missgNaInd = missgNaInd;
		byte[] bytes = FormatCHAR.format(this.getMissgNaInd(), 1, this.encoding);
		System.arraycopy(bytes, 0, this.buffer, 79, 1);
	}

	public String getPoaTrt() {
		return this.poaTrt;
	}

	public void setPoaTrt(String poaTrt) {
		this.poaTrt = poaTrt;
		byte[] bytes = FormatCHAR.format(this.getPoaTrt(), 1, this.encoding);
		System.arraycopy(bytes, 0, this.buffer, 80, 1);
	}

	public String getConfAcctInd() {
		return this.confAcctInd;
	}

	public void setConfAcctInd(String confAcctInd) {
		this.confAcctInd = confAcctInd;
		byte[] bytes = FormatCHAR.format(this.getConfAcctInd(), 1, this.encoding);
		System.arraycopy(bytes, 0, this.buffer, 81, 1);
	}

	public String getAqb529AcctInd() {
		return this.aqb529AcctInd;
	}

	/**
	 * Writes 1 byte at position 82.
	 */
	public void setAqb529AcctInd(String aqb529AcctInd) {
		this.aqb529AcctInd = aqb529AcctInd;
		byte[] bytes = FormatCHAR.format(this.getAqb529AcctInd(), 1, this.encoding);
		System.arraycopy(bytes, 0, this.buffer, 82, 1);
	}

	public String getEmplStockOptInd() {
		return this.emplStockOptInd;
	}

	public void setEmplStockOptInd(String emplStockOptInd) {
		this.emplStockOptInd = emplStockOptInd;
		byte[] bytes = FormatCHAR.format(this.getEmplStockOptInd(), 1, this.encoding);
		System.arraycopy(bytes, 0, this.buffer, 83, 1);
	}

	public String getIvtmhoCd() {
		return this.ivtmhoCd;
	}

	public void setIvtmhoCd(String ivtmhoCd) {
		this.ivtmhoCd = ivtmhoCd;
		byte[] bytes = FormatCHAR.format(this.getIvtmhoCd(), 1, this.encoding);
		System.arraycopy(bytes, 0, this.buffer, 84, 1);
	}

	public String getLqdndTmhoCd() {
		return this.lqdndTmhoCd;
	}

	/**
	 * Writes 1 byte at position 85, the last single-byte slot before the age.
	 */
	public void setLqdndTmhoCd(String lqdndTmhoCd) {
		this.lqdndTmhoCd = lqdndTmhoCd;
		byte[] bytes = FormatCHAR.format(this.getLqdndTmhoCd(), 1, this.encoding);
		System.arraycopy(bytes, 0, this.buffer, 85, 1);
	}

	public String getClientAge() {
		return this.clientAge;
	}

	/**
	 * Formats the age to 3 characters and writes them into positions 86..88.
	 */
	public void setClientAge(String clientAge) {
		this.clientAge = clientAge;
		byte[] bytes = FormatCHAR.format(this.getClientAge(), 3, this.encoding);
		System.arraycopy(bytes, 0, this.buffer, 86, 3);
	}

	public String getBeneficialOwnerAcct() {
		return this.beneficialOwnerAcct;
	}

	/**
	 * Writes the last byte of the record at position 89.
	 */
	public void setBeneficialOwnerAcct(String beneficialOwnerAcct) {
		this.beneficialOwnerAcct = beneficialOwnerAcct;
		byte[] bytes = FormatCHAR.format(this.getBeneficialOwnerAcct(), 1, this.encoding);
		System.arraycopy(bytes, 0, this.buffer, 89, 1);
	}

	/**
	 * Uses the AQB entry's index in Transaction.SEGMENT_TYPES as this segment's sort position.
	 */
	@Override
	protected int getSortOrder() {
		return Transaction.SEGMENT_TYPES.AQB.getIndex();
	}

	@Override
	public Transaction.SEGMENT_TYPES getSegmentType() {
		return Transaction.SEGMENT_TYPES.AQB;
	}
}
