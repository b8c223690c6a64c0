/*
 * Maps one fixed-width 105-byte AQR record to nineteen string fields and back, keeping the
 * inherited byte buffer and the fields in step. The parsing constructor copies each field's byte
 * slice out of a transaction array at a caller-given offset, decodes it with InformatCHAR, and
 * hands it to that field's setter. Every setter stores the value and writes a FormatCHAR-encoded
 * copy into its slot in the buffer, so the buffer always mirrors the fields. The superclass
 * receives the ID_VERSION, ACRONYM and LENGTH constants, and refreshBuffer re-runs all setters to
 * rebuild the buffer from the current field values.
 */
package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;

public class AQRSegment extends Segment {

	public static final String	ACRONYM		= "AQR";

	/**
	 * Eight characters, which fills the aqr_seg_id_version slot at bytes 0 to 7; none of the parse
	 * methods or setters reads or writes those bytes.
	 */
	public static final String	ID_VERSION	= "01206000";

	/**
	 * Equals the end of the last field: offset 104 plus width 1 gives 105, so every hard-coded
	 * slot in the parse methods and setters falls inside a buffer of this size.
	 */
	public static final int		LENGTH		= 105;

	/**
	 * Each entry gives offset, width, name and two format tokens, and the offsets chain with no
	 * gaps, e.g. 8 + 20 = 28, 28 + 4 = 32, 32 + 20 = 52, 52 + 3 = 55, 55 + 34 = 89. The parse
	 * methods and setters repeat these offsets and widths as literals, so moving or resizing a
	 * field here means changing both of those as well.
	 */
	public static final String[] FIELDS = { "0,8,aqr_seg_id_version,$CHAR8.,$CHAR8.",
			"8,20,aqr_client_id,$CHAR20.,$CHAR20.",
			"28,4,aqr_lgl_enty_cd,$CHAR4.,$CHAR4.",
			"32,20,aqr_primry_acct_no,$CHAR20.,$CHAR20.",
			"52,3,aqr_acct_no_prefix,$CHAR3.,$CHAR3.",
			"55,34,aqr_orig_cust_acct_no,$CHAR34.,$CHAR34.",
			"89,1,aqr_spa_ind,$CHAR1.,$CHAR1.", "90,1,aqr_pia_ind,$CHAR1.,$CHAR1.",
			"91,1,aqr_mfa_trt,$CHAR1.,$CHAR1.", "92,1,aqr_msp_trt,$CHAR1.,$CHAR1.",
			"93,1,aqr_consult_ind,$CHAR1.,$CHAR1.",
			"94,1,aqr_intl_ham_ind,$CHAR1.,$CHAR1.",
			"95,3,aqr_mail_service_ind,$CHAR3.,$CHAR3.",
			"98,1,aqr_is_asset_power,$CHAR1.,$CHAR1.",
			"99,1,aqr_emp_in_assoc_bkr_ind,$CHAR1.,$CHAR1.",
			"100,1,aqr_cmp_ac_emp_rel_cd,$CHAR1.,$CHAR1.",
			"101,1,aqr_emp_asso_ind,$CHAR1.,$CHAR1.",
			"102,1,aqr_fa_related_ind,$CHAR1.,$CHAR1.",
			"103,1,aqr_cli_sfpf_cd,$CHAR1.,$CHAR1.",
			"104,1,aqr_rltd_pty_ind,$CHAR1.,$CHAR1." };

	/**
	 * Decoded text of the field at bytes 8 to 27; like every field below, it is changed through
	 * its setter so the buffer copy follows.
	 */
	private String				clientId;

	private String				lglEntyCd;

	private String				primryAcctNo;

	private String				acctNoPrefix;

	private String				origCustAcctNo;

	private String				spaInd;

	private String				piaInd;

	private String				mfaTrt;

	private String				mspTrt;

	private String				consultInd;

	private String				intlHamInd;

	private String				mailServiceInd;

	private String				isAssetPower;

	private String				empInAssocBkrInd;

	private String				cmpAcEmpRelCd;

	private String				empAssoInd;

	private String				faRelatedInd;

	private String				cliSfpfCd;

	private String				rltdPtyInd;

	/**
	 * Falls back to ASCII when the caller does not name an encoding.
	 */
	public AQRSegment() {
		this(Encoding.ASCII);
	}

	public AQRSegment(final Encoding pEncoding) {
		super(ID_VERSION, ACRONYM, LENGTH, pEncoding);
	}

	/**
	 * Reads the segment from the start of the array.
	 */
	public AQRSegment(final byte[] pTxn, final Encoding pEncoding) {
		this(pTxn, 0, pEncoding);
	}

	/**
	 * this(pEncoding) must run first so the inherited buffer and encoding exist before any parse
	 * method uses them. Each field covers its own disjoint slice, so the parse calls could run in
	 * any order. Because every parse goes through a setter, the buffer ends up holding a
	 * re-formatted copy of the input rather than the raw bytes. pTxn must hold at least pOffset +
	 * 105 bytes, or System.arraycopy throws ArrayIndexOutOfBoundsException at the first field that
	 * runs past the end.
	 */
	public AQRSegment(final byte[] pTxn, final int pOffset, final Encoding pEncoding) {
		this(pEncoding);
		parseClientId(pTxn, pOffset);
		parseLglEntyCd(pTxn, pOffset);
		parsePrimryAcctNo(pTxn, pOffset);
		parseAcctNoPrefix(pTxn, pOffset);
		parseOrigCustAcctNo(pTxn, pOffset);
		parseSpaInd(pTxn, pOffset);
		parsePiaInd(pTxn, pOffset);
		parseMfaTrt(pTxn, pOffset);
		parseMspTrt(pTxn, pOffset);
		parseConsultInd(pTxn, pOffset);
		parseIntlHamInd(pTxn, pOffset);
		parseMailServiceInd(pTxn, pOffset);
		parseIsAssetPower(pTxn, pOffset);
		parseEmpInAssocBkrInd(pTxn, pOffset);
		parseCmpAcEmpRelCd(pTxn, pOffset);
		parseEmpAssoInd(pTxn, pOffset);
		parseFaRelatedInd(pTxn, pOffset);
		parseCliSfpfCd(pTxn, pOffset);
		parseRltdPtyInd(pTxn, pOffset);
	}

	/**
	 * Copies the 20 bytes that start 8 past pOffset into a scratch array and decodes them; with
	 * pOffset 10 that is array bytes 18 to 37. The scratch copy is needed because
	 * InformatCHAR.parse takes a whole array, not a range.
	 */
	private void parseClientId(final byte[] pTxn, final int pOffset) {
		final byte[] tbuf = new byte[20];
		System.arraycopy(pTxn, pOffset + 8, tbuf, 0, 20);
		final String tp = InformatCHAR.parse(tbuf, encoding);
		setClientId(tp);
	}

	private void parseLglEntyCd(final byte[] pTxn, final int pOffset) {
		final byte[] tbuf = new byte[4];
		System.arraycopy(pTxn, pOffset + 28, tbuf, 0, 4);
		final String tp = InformatCHAR.parse(tbuf, encoding);
		setLglEntyCd(tp);
	}

	private void parsePrimryAcctNo(final byte[] pTxn, final int pOffset) {
		final byte[] tbuf = new byte[20];
		System.arraycopy(pTxn, pOffset + 32, tbuf, 0, 20);
		final String tp = InformatCHAR.parse(tbuf, encoding);
		setPrimryAcctNo(tp);
	}

	private void parseAcctNoPrefix(final byte[] pTxn, final int pOffset) {
		final byte[] tbuf = new byte[3];
		System.arraycopy(pTxn, pOffset + 52, tbuf, 0, 3);
		final String tp = InformatCHAR.parse(tbuf, encoding);
		setAcctNoPrefix(tp);
	}

	/**
	 * The widest field: 34 bytes from offset 55, so with pOffset 10 it reads array bytes 65 to 98.
	 */
	private void parseOrigCustAcctNo(final byte[] pTxn, final int pOffset) {
		final byte[] tbuf = new byte[34];
		System.arraycopy(pTxn, pOffset + 55, tbuf, 0, 34);
		final String tp = InformatCHAR.parse(tbuf, encoding);
		setOrigCustAcctNo(tp);
	}

	/**
	 * The one-byte indicators from here to the end of the record follow the same copy-decode-set
	 * pattern, each at the next offset in turn.
	 */
	private void parseSpaInd(final byte[] pTxn, final int pOffset) {
		final byte[] tbuf = new byte[1];
		System.arraycopy(pTxn, pOffset + 89, tbuf, 0, 1);
		final String tp = InformatCHAR.parse(tbuf, encoding);
		setSpaInd(tp);
	}

	private void parsePiaInd(final byte[] pTxn, final int pOffset) {
		final byte[] tbuf = new byte[1];
		System.arraycopy(pTxn, pOffset + 90, tbuf, 0, 1);
		final String tp = InformatCHAR.parse(tbuf, encoding);
		setPiaInd(tp);
	}

	private void parseMfaTrt(final byte[] pTxn, final int pOffset) {
		final byte[] tbuf = new byte[1];
		System.arraycopy(pTxn, pOffset + 91, tbuf, 0, 1);
		final String tp = InformatCHAR.parse(tbuf, encoding);
		setMfaTrt(tp);
	}

	private void parseMspTrt(final byte[] pTxn, final int pOffset) {
		final byte[] tbuf = new byte[1];
		System.arraycopy(pTxn, pOffset + 92, tbuf, 0, 1);
		final String tp = InformatCHAR.parse(tbuf, encoding);
		setMspTrt(tp);
	}

	private void parseConsultInd(final byte[] pTxn, final int pOffset) {
		final byte[] tbuf = new byte[1];
		System.arraycopy(pTxn, pOffset + 93, tbuf, 0, 1);
		final String tp = InformatCHAR.parse(tbuf, encoding);
		setConsultInd(tp);
	}

	private void parseIntlHamInd(final byte[] pTxn, final int pOffset) {
		final byte[] tbuf = new byte[1];
		System.arraycopy(pTxn, pOffset + 94, tbuf, 0, 1);
		final String tp = InformatCHAR.parse(tbuf, encoding);
		setIntlHamInd(tp);
	}

	/**
	 * The only multi-byte field among the indicators: 3 bytes at 95 to 97, which is why the next
	 * indicator starts at 98 and not 96.
	 */
	private void parseMailServiceInd(final byte[] pTxn, final int pOffset) {
		final byte[] tbuf = new byte[3];
		System.arraycopy(pTxn, pOffset + 95, tbuf, 0, 3);
		final String tp = InformatCHAR.parse(tbuf, encoding);
		setMailServiceInd(tp);
	}

	private void parseIsAssetPower(final byte[] pTxn, final int pOffset) {
		final byte[] tbuf = new byte[1];
		System.arraycopy(pTxn, pOffset + 98, tbuf, 0, 1);
		final String tp = InformatCHAR.parse(tbuf, encoding);
		setIsAssetPower(tp);
	}

	private void parseEmpInAssocBkrInd(final byte[] pTxn, final int pOffset) {
		final byte[] tbuf = new byte[1];
		System.arraycopy(pTxn, pOffset + 99, tbuf, 0, 1);
		final String tp = InformatCHAR.parse(tbuf, encoding);
		setEmpInAssocBkrInd(tp);
	}

	private void parseCmpAcEmpRelCd(final byte[] pTxn, final int pOffset) {
		final byte[] tbuf = new byte[1];
		System.arraycopy(pTxn, pOffset + 100, tbuf, 0, 1);
		final String tp = InformatCHAR.parse(tbuf, encoding);
		setCmpAcEmpRelCd(tp);
	}

	private void parseEmpAssoInd(final byte[] pTxn, final int pOffset) {
		final byte[] tbuf = new byte[1];
		System.arraycopy(pTxn, pOffset + 101, tbuf, 0, 1);
		final String tp = InformatCHAR.parse(tbuf, encoding);
		setEmpAssoInd(tp);
	}

	private void parseFaRelatedInd(final byte[] pTxn, final int pOffset) {
		final byte[] tbuf = new byte[1];
		System.arraycopy(pTxn, pOffset + 102, tbuf, 0, 1);
		final String tp = InformatCHAR.parse(tbuf, encoding);
		setFaRelatedInd(tp);
	}

	private void parseCliSfpfCd(final byte[] pTxn, final int pOffset) {
		final byte[] tbuf = new byte[1];
		System.arraycopy(pTxn, pOffset + 103, tbuf, 0, 1);
		final String tp = InformatCHAR.parse(tbuf, encoding);
		setCliSfpfCd(tp);
	}

	/**
	 * The last byte of the record at offset 104; reading it is what requires the input to reach
	 * pOffset + 105.
	 */
	private void parseRltdPtyInd(final byte[] pTxn, final int pOffset) {
		final byte[] tbuf = new byte[1];
		System.arraycopy(pTxn, pOffset + 104, tbuf, 0, 1);
		final String tp = InformatCHAR.parse(tbuf, encoding);
		setRltdPtyInd(tp);
	}

	/**
	 * Pushes all nineteen current field values back through their setters, overwriting bytes 8 to
	 * 104 of the buffer; bytes 0 to 7 are left as they are.
	 */
	@Override
	protected void refreshBuffer() {
		setClientId(clientId);
		setLglEntyCd(lglEntyCd);
		setPrimryAcctNo(primryAcctNo);
		setAcctNoPrefix(acctNoPrefix);
		setOrigCustAcctNo(origCustAcctNo);
		setSpaInd(spaInd);
		setPiaInd(piaInd);
		setMfaTrt(mfaTrt);
		setMspTrt(mspTrt);
		setConsultInd(consultInd);
		setIntlHamInd(intlHamInd);
		setMailServiceInd(mailServiceInd);
		setIsAssetPower(isAssetPower);
		setEmpInAssocBkrInd(empInAssocBkrInd);
		setCmpAcEmpRelCd(cmpAcEmpRelCd);
		setEmpAssoInd(empAssoInd);
		setFaRelatedInd(faRelatedInd);
		setCliSfpfCd(cliSfpfCd);
		setRltdPtyInd(rltdPtyInd);
	}

	/**
	 * @return the clientId
	 */
	public String getClientId() {
		return clientId;
	}

	/**
	 * @param clientId
	 *            the clientId to set
	 */
	public void setClientId(final String clientId) {
		// The field is assigned before formatting because the getter is what feeds FormatCHAR. The
		// 20-byte result then lands at buffer bytes 8 to 27, the same slot parseClientId reads.
		this.clientId = clientId;
		final byte[] format = FormatCHAR.format(getClientId(), 20, encoding);
		System.arraycopy(format, 0, buffer, 8, 20);
	}

	/**
	 * @return the lglEntyCd
	 */
	public String getLglEntyCd() {
		return lglEntyCd;
	}

	/**
	 * @param lglEntyCd
	 *            the lglEntyCd to set
	 */
	public void setLglEntyCd(final String lglEntyCd) {
		this.lglEntyCd = lglEntyCd;
		final byte[] format = FormatCHAR.format(getLglEntyCd(), 4, encoding);
		System.arraycopy(format, 0, buffer, 28, 4);
	}

	/**
	 * @return the primryAcctNo
	 */
	public String getPrimryAcctNo() {
		return primryAcctNo;
	}

	/**
	 * @param primryAcctNo
	 *            the primryAcctNo to set
	 */
	public void setPrimryAcctNo(final String primryAcctNo) {
		this.primryAcctNo = primryAcctNo;
		final byte[] format = FormatCHAR.format(getPrimryAcctNo(), 20, encoding);
		System.arraycopy(format, 0, buffer, 32, 20);
	}

	/**
	 * @return the acctNoPrefix
	 */
	public String getAcctNoPrefix() {
		return acctNoPrefix;
	}

	/**
	 * @param acctNoPrefix
	 *            the acctNoPrefix to set
	 */
	public void setAcctNoPrefix(final String acctNoPrefix) {
		this.acctNoPrefix = acctNoPrefix;
		final byte[] format = FormatCHAR.format(getAcctNoPrefix(), 3, encoding);
		System.arraycopy(format, 0, buffer, 52, 3);
	}

	/**
	 * @return the origCustAcctNo
	 */
	public String getOrigCustAcctNo() {
		return origCustAcctNo;
	}

	/**
	 * @param origCustAcctNo
	 *            the origCustAcctNo to set
	 */
	public void setOrigCustAcctNo(final String origCustAcctNo) {
		// Fills buffer bytes 55 to 88, the widest slot; the width passed to FormatCHAR and the
		// copy length must both stay 34 to match FIELDS.
		this.origCustAcctNo = origCustAcctNo;
		final byte[] format = FormatCHAR.format(getOrigCustAcctNo(), 34, encoding);
		System.arraycopy(format, 0, buffer, 55, 34);
	}

	/**
	 * @return the spaInd
	 */
	public String getSpaInd() {
		return spaInd;
	}

	/**
	 * @param spaInd
	 *            the spaInd to set
	 */
	public void setSpaInd(final String spaInd) {
		this.spaInd = spaInd;
		final byte[] format = FormatCHAR.format(getSpaInd(), 1, encoding);
		System.arraycopy(format, 0, buffer, 89, 1);
	}

	/**
	 * @return the piaInd
	 */
	public String getPiaInd() {
		return piaInd;
	}

	/**
	 * @param piaInd
	 *            the piaInd to set
	 */
	public void setPiaInd(final String piaInd) {
		this.piaInd = piaInd;
		final byte[] format = FormatCHAR.format(getPiaInd(), 1, encoding);
		System.arraycopy(format, 0, buffer, 90, 1);
	}

	/**
	 * @return the mfaTrt
	 */
	public String getMfaTrt() {
		return mfaTrt;
	}

	/**
	 * @param mfaTrt
	 *            the mfaTrt to set
	 */
	public void setMfaTrt(final String mfaTrt) {
		this.mfaTrt = mfaTrt;
		final byte[] format = FormatCHAR.format(getMfaTrt(), 1, encoding);
		System.arraycopy(format, 0, buffer, 91, 1);
	}

	/**
	 * @return the mspTrt
	 */
	public String getMspTrt() {
		return mspTrt;
	}

	/**
	 * @param mspTrt
	 *            the mspTrt to set
	 */
	public void setMspTrt(final String mspTrt) {
		this.mspTrt = mspTrt;
		final byte[] format = FormatCHAR.format(getMspTrt(), 1, encoding);
		System.arraycopy(format, 0, buffer, 92, 1);
	}

	/**
	 * @return the consultInd
	 */
	public String getConsultInd() {
		return consultInd;
	}

	/**
	 * @param consultInd
	 *            the consultInd to set
	 */
	public void setConsultInd(final String consultInd) {
		this.consultInd = consultInd;
		final byte[] format = FormatCHAR.format(getConsultInd(), 1, encoding);
		System.arraycopy(format, 0, buffer, 93, 1);
	}

	/**
	 * @return the intlHamInd
	 */
	public String getIntlHamInd() {
		return intlHamInd;
	}

	/**
	 * @param intlHamInd
	 *            the intlHamInd to set
	 */
	public void setIntlHamInd(final String intlHamInd) {
		this.intlHamInd = intlHamInd;
		final byte[] format = FormatCHAR.format(getIntlHamInd(), 1, encoding);
		System.arraycopy(format, 0, buffer, 94, 1);
	}

	/**
	 * @return the mailServiceInd
	 */
	public String getMailServiceInd() {
		return mailServiceInd;
	}

	/**
	 * @param mailServiceInd
	 *            the mailServiceInd to set
	 */
	public void setMailServiceInd(final String mailServiceInd) {
		// Writes 3 bytes at 95 to 97, unlike the one-byte indicator setters around it.
		this.mailServiceInd = mailServiceInd;
		final byte[] format = FormatCHAR.format(getMailServiceInd(), 3, encoding);
		System.arraycopy(format, 0, buffer, 95, 3);
	}

	/**
	 * @return the isAssetPower
	 */
	public String getIsAssetPower() {
		return isAssetPower;
	}

	/**
	 * @param isAssetPower
	 *            the isAssetPower to set
	 */
	public void setIsAssetPower(final String isAssetPower) {
		this.isAssetPower = isAssetPower;
		final byte[] format = FormatCHAR.format(getIsAssetPower(), 1, encoding);
		System.arraycopy(format, 0, buffer, 98, 1);
	}

	/**
	 * @return the empInAssocBkrInd
	 */
	public String getEmpInAssocBkrInd() {
		return empInAssocBkrInd;
	}

	/**
	 * @param empInAssocBkrInd
	 *            the empInAssocBkrInd to set
	 */
	public void setEmpInAssocBkrInd(final String empInAssocBkrInd) {
		this.empInAssocBkrInd = empInAssocBkrInd;
		final byte[] format = FormatCHAR.format(getEmpInAssocBkrInd(), 1, encoding);
		System.arraycopy(format, 0, buffer, 99, 1);
	}

	/**
	 * @return the cmpAcEmpRelCd
	 */
	public String getCmpAcEmpRelCd() {
		return cmpAcEmpRelCd;
	}

	/**
	 * @param cmpAcEmpRelCd
	 *            the cmpAcEmpRelCd to set
	 */
	public void setCmpAcEmpRelCd(final String cmpAcEmpRelCd) {
		this.cmpAcEmpRelCd = cmpAcEmpRelCd;
		final byte[] format = FormatCHAR.format(getCmpAcEmpRelCd(), 1, encoding);
		System.arraycopy(format, 0, buffer, 100, 1);
	}

	/**
	 * @return the empAssoInd
	 */
	public String getEmpAssoInd() {
		return empAssoInd;
	}

	/**
	 * @param empAssoInd
	 *            the empAssoInd to set
	 */
	public void setEmpAssoInd(final String empAssoInd) {
		this.empAssoInd = empAssoInd;
		final byte[] format = FormatCHAR.format(getEmpAssoInd(), 1, encoding);
		System.arraycopy(format, 0, buffer, 101, 1);
	}

	/**
	 * @return the faRelatedInd
	 */
	public String getFaRelatedInd() {
		return faRelatedInd;
	}

	/**
	 * @param faRelatedInd
	 *            the faRelatedInd to set
	 */
	public void setFaRelatedInd(final String faRelatedInd) {
		this.faRelatedInd = faRelatedInd;
		final byte[] format = FormatCHAR.format(getFaRelatedInd(), 1, encoding);
		System.arraycopy(format, 0, buffer, 102, 1);
	}

	/**
	 * @return the cliSfpfCd
	 */
	public String getCliSfpfCd() {
		return cliSfpfCd;
	}

	/**
	 * @param cliSfpfCd
	 *            the cliSfpfCd to set
	 */
	public void setCliSfpfCd(final String cliSfpfCd) {
		this.cliSfpfCd = cliSfpfCd;
		final byte[] format = FormatCHAR.format(getCliSfpfCd(), 1, encoding);
		System.arraycopy(format, 0, buffer, 103, 1);
	}

	/**
	 * @return the rltdPtyInd
	 */
	public String getRltdPtyInd() {
		return rltdPtyInd;
	}

	/**
	 * @param rltdPtyInd
	 *            the rltdPtyInd to set
	 */
	public void setRltdPtyInd(final String rltdPtyInd) {
		// Writes the final byte at offset 104, completing the 105-byte layout.
		this.rltdPtyInd = rltdPtyInd;
		final byte[] format = FormatCHAR.format(getRltdPtyInd(), 1, encoding);
		System.arraycopy(format, 0, buffer, 104, 1);
	}

	/**
	 * Takes its ordering value from the AQR constant's index in Transaction.SEGMENT_TYPES, so the
	 * order follows that enum and not any value held in this class.
	 */
	@Override
	protected int getSortOrder() {
		return Transaction.SEGMENT_TYPES.AQR.getIndex();
	}

	@Override
	public Transaction.SEGMENT_TYPES getSegmentType() {
		return Transaction.SEGMENT_TYPES.AQR;
	}
}
