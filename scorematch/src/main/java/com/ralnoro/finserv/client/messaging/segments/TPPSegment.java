package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.formats.FormatE;
import com.ralnoro.finserv.client.messaging.formats.FormatUTF8X;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatE;
import com.ralnoro.finserv.client.messaging.informats.InformatUTF8X;

/**
 * Payee/payer and bank account details.
 * 
 */
public class TPPSegment extends Segment {



	/**
	 * Segment type.
	 */
	public static final String ACRONYM = "TPP";
	
	/**
	 * Message format version.
	 */
	public static final String ID_VERSION = "01504002";
	
	/**
	 * Length of segment, in bytes.
	 */
	public static final int LENGTH = 308;




	/**
	 * Message fields.
	 */
	public static final String[] FIELDS = {
		"0,8,tpp_seg_id_version,$CHAR8.,$CHAR8.",
		"8,1,tpp_payee_payer_ind,$CHAR1.,$CHAR1.",
		"9,1,tpp_entity_type,$CHAR1.,$CHAR1.",
		"10,25,tpp_num,$CHAR25.,$CHAR25.",
		"35,40,tpp_name,$CHAR40.,$CHAR40.",
		"75,3,tpp_cntry_code,$CHAR3.,$CHAR3.",
		"78,15,tpp_city,$CHAR15.,$CHAR15.",
		"93,3,tpp_state,$CHAR3.,$CHAR3.",
		"96,9,tpp_post_code,$CHAR9.,$CHAR9.",
		"105,1,tpp_bank_type,$CHAR1.,$CHAR1.",
		"106,2,tpp_acct_type,$CHAR2.,$CHAR2.",
		"108,1,tpp_acct_sub_type,$CHAR1.,$CHAR1.",
		"109,3,tpp_bank_cntry_code,$CHAR3.,$CHAR3.",
		"112,15,tpp_bank_num,$CHAR15.,$CHAR15.",
		"127,90,tpp_bank_name,$UTF8X90.,$UTF8X90.",
		"217,10,tpp_branch_id,$CHAR10.,$CHAR10.",
		"227,34,tpp_acct_num,$CHAR34.,$CHAR34.",
		"261,3,tpp_curr_code,$CHAR3.,$CHAR3.",
		"264,22,tpp_tran_amt,E22.,E22.",
		"286,22,tpp_bal,E22.,E22."};





	/**
	 * Payee/payer indicator.
	 */
	private String payeePayerInd;
	
	/**
	 * Entity type.
	 */
	private String entityType;
	
	/**
	 * Entity identifier.
	 */
	private String num;
	
	/**
	 * Entity name.
	 */
	private String name;
	
	/**
	 * Country code.
	 */
	private String cntryCode;
	
	/**
	 * City.
	 */
	private String city;
	
	/**
	 * State or province.
	 */
	private String state;
	
	/**
	 * Postal code.
	 */
	private String postCode;
	
	/**
	 * Bank type.
	 */
	private String bankType;
	
	/**
	 * Account type.
	 */
	private String acctType;
	
	/**
	 * Account subtype.
	 */
	private String acctSubType;
	
	/**
	 * Bank country code.
	 */
	private String bankCntryCode;
	
	/**
	 * Bank number.
	 */
	private String bankNum;
	
	/**
	 * Bank name.
	 */
	private String bankName;
	
	/**
	 * Branch identifier.
	 */
	private String branchId;
	
	/**
	 * Account number.
	 */
	private String acctNum;
	
	/**
	 * Currency code.
	 */
	private String currCode;
	
	/**
	 * Amount.
	 */
	private Double tranAmt;
	
	/**
	 * Balance.
	 */
	private Double bal;




	/**
	 * Constructor.
	 */
	public TPPSegment() {
		// With no encoding given, string fields use ASCII.
		this(Encoding.ASCII);
	}

	/**
	 * Constructor.
	 * @param encoding encoding type used to store string segment data
	 */
	public TPPSegment(final Encoding encoding) {
		// The version, type and LENGTH go to the base class. Every offset written by the setters
		// lies below LENGTH (308).
		super(ID_VERSION, ACRONYM, LENGTH, encoding);
	}

	/**
	 * Constructor.
	 * @param buffer input buffer that contains encoded segment data
	 * @param encoding encoding type used to store string segment data
	 */
	public TPPSegment(final byte[] buffer, final Encoding encoding) {
		// Reads the segment starting at the first byte of buffer.
		this(buffer, 0, encoding);
	}

	/**
	 * Constructor.
	 * @param buffer input buffer that contains encoded segment data
	 * @param offset start position
	 * @param encoding encoding type used to store string segment data
	 */
	public TPPSegment(final byte[] buffer, final int offset, final Encoding encoding)  {
		// Delegating first sets up this.encoding and this.buffer, which every parse step reads or
		// writes through the setters. The input must hold at least offset + 308 bytes. Otherwise
		// System.arraycopy throws IndexOutOfBoundsException at the first field that runs past its
		// end, and the segment is never constructed.
		this(encoding);

		// parse all fields
		this.parsePayeePayerInd(buffer, offset);
		// The fields occupy disjoint byte ranges, so this order follows the layout and does not
		// change the result. Bytes 0–7, the version field, are never read from the input here.
		this.parseEntityType(buffer, offset);
		this.parseNum(buffer, offset);
		this.parseName(buffer, offset);
		this.parseCntryCode(buffer, offset);
		this.parseCity(buffer, offset);
		this.parseState(buffer, offset);
		this.parsePostCode(buffer, offset);
		this.parseBankType(buffer, offset);
		this.parseAcctType(buffer, offset);
		this.parseAcctSubType(buffer, offset);
		this.parseBankCntryCode(buffer, offset);
		this.parseBankNum(buffer, offset);
		this.parseBankName(buffer, offset);
		this.parseBranchId(buffer, offset);
		this.parseAcctNum(buffer, offset);
		this.parseCurrCode(buffer, offset);
		this.parseTranAmt(buffer, offset);
		this.parseBal(buffer, offset);
	}




	/**
	 * Parse payeePayerInd field.
	 * @param buffer buffer to parse
	 * @param offset start position
	 */
	private void parsePayeePayerInd(final byte[] buffer, final int offset) {
		// get input buffer for parsing
		final byte[] input = new byte[1];
		// Offset 8 skips the 8-byte version field. Each parse method copies exactly the field's
		// width into a fresh array, so the informat sees only that field's bytes.
		System.arraycopy(buffer, 8 + offset, input, 0, 1);
		// parse input buffer
		final String value = InformatCHAR.parse(input, this.encoding);
		// store result
		this.setPayeePayerInd(value);
	}

	/**
	 * Parse entityType field.
	 * @param buffer buffer to parse
	 * @param offset start position
	 */
	private void parseEntityType(final byte[] buffer, final int offset) {
		// get input buffer for parsing
		final byte[] input = new byte[1];
		System.arraycopy(buffer, 9 + offset, input, 0, 1);
		// parse input buffer
		final String value = InformatCHAR.parse(input, this.encoding);
		// store result
		this.setEntityType(value);
	}

	/**
	 * Parse num field.
	 * @param buffer buffer to parse
	 * @param offset start position
	 */
	private void parseNum(final byte[] buffer, final int offset) {
		// get input buffer for parsing
		final byte[] input = new byte[25];
		// The number spans bytes 10–34, since 10 + 25 = 35, which is where the name starts.
		System.arraycopy(buffer, 10 + offset, input, 0, 25);
		// parse input buffer
		final String value = InformatCHAR.parse(input, this.encoding);
		// store result
		this.setNum(value);
	}

	/**
	 * Parse name field.
	 * @param buffer buffer to parse
	 * @param offset start position
	 */
	private void parseName(final byte[] buffer, final int offset) {
		// get input buffer for parsing
		final byte[] input = new byte[40];
		System.arraycopy(buffer, 35 + offset, input, 0, 40);
		// parse input buffer
		final String value = InformatCHAR.parse(input, this.encoding);
		// store result
		this.setName(value);
	}

	/**
	 * Parse cntryCode field.
	 * @param buffer buffer to parse
	 * @param offset start position
	 */
	private void parseCntryCode(final byte[] buffer, final int offset) {
		// get input buffer for parsing
		final byte[] input = new byte[3];
		System.arraycopy(buffer, 75 + offset, input, 0, 3);
		// parse input buffer
		final String value = InformatCHAR.parse(input, this.encoding);
		// store result
		this.setCntryCode(value);
	}

	/**
	 * Parse city field.
	 * @param buffer buffer to parse
	 * @param offset start position
	 */
	private void parseCity(final byte[] buffer, final int offset) {
		// get input buffer for parsing
		final byte[] input = new byte[15];
		System.arraycopy(buffer, 78 + offset, input, 0, 15);
		// parse input buffer
		final String value = InformatCHAR.parse(input, this.encoding);
		// store result
		this.setCity(value);
	}

	/**
	 * Parse state field.
	 * @param buffer buffer to parse
	 * @param offset start position
	 */
	private void parseState(final byte[] buffer, final int offset) {
		// get input buffer for parsing
		final byte[] input = new byte[3];
		System.arraycopy(buffer, 93 + offset, input, 0, 3);
		// parse input buffer
		final String value = InformatCHAR.parse(input, this.encoding);
		// store result
		this.setState(value);
	}

	/**
	 * Parse postCode field.
	 * @param buffer buffer to parse
	 * @param offset start position
	 */
	private void parsePostCode(final byte[] buffer, final int offset) {
		// get input buffer for parsing
		final byte[] input = new byte[9];
		System.arraycopy(buffer, 96 + offset, input, 0, 9);
		// parse input buffer
		final String value = InformatCHAR.parse(input, this.encoding);
		// store result
		this.setPostCode(value);
	}

	/**
	 * Parse bankType field.
	 * @param buffer buffer to parse
	 * @param offset start position
	 */
	private void parseBankType(final byte[] buffer, final int offset) {
		// get input buffer for parsing
		final byte[] input = new byte[1];
		System.arraycopy(buffer, 105 + offset, input, 0, 1);
		// parse input buffer
		final String value = InformatCHAR.parse(input, this.encoding);
		// store result
		this.setBankType(value);
	}

	/**
	 * Parse acctType field.
	 * @param buffer buffer to parse
	 * @param offset start position
	 */
	private void parseAcctType(final byte[] buffer, final int offset) {
		// get input buffer for parsing
		final byte[] input = new byte[2];
		System.arraycopy(buffer, 106 + offset, input, 0, 2);
		// parse input buffer
		final String value = InformatCHAR.parse(input, this.encoding);
		// store result
		this.setAcctType(value);
	}

	/**
	 * Parse acctSubType field.
	 * @param buffer buffer to parse
	 * @param offset start position
	 */
	private void parseAcctSubType(final byte[] buffer, final int offset) {
		// get input buffer for parsing
		final byte[] input = new byte[1];
		System.arraycopy(buffer, 108 + offset, input, 0, 1);
		// parse input buffer
		final String value = InformatCHAR.parse(input, this.encoding);
		// store result
		this.setAcctSubType(value);
	}

	/**
	 * Parse bankCntryCode field.
	 * @param buffer buffer to parse
	 * @param offset start position
	 */
	private void parseBankCntryCode(final byte[] buffer, final int offset) {
		// get input buffer for parsing
		final byte[] input = new byte[3];
		System.arraycopy(buffer, 109 + offset, input, 0, 3);
		// parse input buffer
		final String value = InformatCHAR.parse(input, this.encoding);
		// store result
		this.setBankCntryCode(value);
	}

	/**
	 * Parse bankNum field.
	 * @param buffer buffer to parse
	 * @param offset start position
	 */
	private void parseBankNum(final byte[] buffer, final int offset) {
		// get input buffer for parsing
		final byte[] input = new byte[15];
		System.arraycopy(buffer, 112 + offset, input, 0, 15);
		// parse input buffer
		final String value = InformatCHAR.parse(input, this.encoding);
		// store result
		this.setBankNum(value);
	}

	/**
	 * Parse bankName field.
	 * @param buffer buffer to parse
	 * @param offset start position
	 */
	private void parseBankName(final byte[] buffer, final int offset) {
		// get input buffer for parsing
		final byte[] input = new byte[90];
		// The bank name is decoded as UTF-8 without this.encoding, so its 90 bytes do not follow
		// the segment's encoding. Multi-byte characters mean the field can hold fewer than 90
		// characters.
		System.arraycopy(buffer, 127 + offset, input, 0, 90);
		// parse input buffer
		final String value = InformatUTF8X.parse(input);
		// store result
		this.setBankName(value);
	}

	/**
	 * Parse branchId field.
	 * @param buffer buffer to parse
	 * @param offset start position
	 */
	private void parseBranchId(final byte[] buffer, final int offset) {
		// get input buffer for parsing
		final byte[] input = new byte[10];
		System.arraycopy(buffer, 217 + offset, input, 0, 10);
		// parse input buffer
		final String value = InformatCHAR.parse(input, this.encoding);
		// store result
		this.setBranchId(value);
	}

	/**
	 * Parse acctNum field.
	 * @param buffer buffer to parse
	 * @param offset start position
	 */
	private void parseAcctNum(final byte[] buffer, final int offset) {
		// get input buffer for parsing
		final byte[] input = new byte[34];
		System.arraycopy(buffer, 227 + offset, input, 0, 34);
		// parse input buffer
		final String value = InformatCHAR.parse(input, this.encoding);
		// store result
		this.setAcctNum(value);
	}

	/**
	 * Parse currCode field.
	 * @param buffer buffer to parse
	 * @param offset start position
	 */
	private void parseCurrCode(final byte[] buffer, final int offset) {
		// get input buffer for parsing
		final byte[] input = new byte[3];
		System.arraycopy(buffer, 261 + offset, input, 0, 3);
		// parse input buffer
		final String value = InformatCHAR.parse(input, this.encoding);
		// store result
		this.setCurrCode(value);
	}

	/**
	 * Parse tranAmt field.
	 * @param buffer buffer to parse
	 * @param offset start position
	 */
	private void parseTranAmt(final byte[] buffer, final int offset) {
		// get input buffer for parsing
		final byte[] input = new byte[22];
		// Both amounts are 22-byte E-format fields decoded with this.encoding into a Double. The
		// transaction amount covers bytes 264–285, and the balance follows at 286–307. The balance
		// ends exactly at LENGTH: 286 + 22 = 308.
		System.arraycopy(buffer, 264 + offset, input, 0, 22);
		// parse input buffer
		final Double value = InformatE.parse(input, this.encoding);
		// store result
		this.setTranAmt(value);
	}

	/**
	 * Parse bal field.
	 * @param buffer buffer to parse
	 * @param offset start position
	 */
	private void parseBal(final byte[] buffer, final int offset) {
		// get input buffer for parsing
		final byte[] input = new byte[22];
		System.arraycopy(buffer, 286 + offset, input, 0, 22);
		// parse input buffer
		final Double value = InformatE.parse(input, this.encoding);
		// store result
		this.setBal(value);
	}



	/**
	 * Update internal buffer with
	 * all values in individual data
	 * fields.
	 */

	@Override
	protected void refreshBuffer() {

		// Re-running every setter with its current value rewrites bytes 8–307 of this.buffer from
		// the fields, in this.encoding, while bytes 0–7 are left as they are. A field that was
		// never set is formatted from null.
		this.setPayeePayerInd(payeePayerInd);

		this.setEntityType(entityType);

		this.setNum(num);

		this.setName(name);

		this.setCntryCode(cntryCode);

		this.setCity(city);

		this.setState(state);

		this.setPostCode(postCode);

		this.setBankType(bankType);

		this.setAcctType(acctType);

		this.setAcctSubType(acctSubType);

		this.setBankCntryCode(bankCntryCode);

		this.setBankNum(bankNum);

		this.setBankName(bankName);

		this.setBranchId(branchId);

		this.setAcctNum(acctNum);

		this.setCurrCode(currCode);

		this.setTranAmt(tranAmt);

		this.setBal(bal);
	}




	public String getPayeePayerInd() {
		return payeePayerInd;
	}

	public void setPayeePayerInd(String payeePayerInd) {
		// The value is stored first because the format call reads it back through the getter, so
		// the bytes always match the field. The copy takes exactly the field width at a fixed
		// offset. These offsets and widths must stay in step with FIELDS and the parse methods, or
		// reading and writing will disagree.
		this.payeePayerInd = payeePayerInd;

		// get format buffer
		final byte[] value = FormatCHAR.format(this.getPayeePayerInd(), 1, this.encoding);
		// update internal segment buffer
		System.arraycopy(value, 0, this.buffer, 8, 1);
	}


	public String getEntityType() {
		return entityType;
	}

	public void setEntityType(String entityType) {
		this.entityType = entityType;

		// get format buffer
		final byte[] value = FormatCHAR.format(this.getEntityType(), 1, this.encoding);
		// update internal segment buffer
		System.arraycopy(value, 0, this.buffer, 9, 1);
	}


	public String getNum() {
		return num;
	}

	public void setNum(String num) {
		this.num = num;

		// get format buffer
		final byte[] value = FormatCHAR.format(this.getNum(), 25, this.encoding);
		// update internal segment buffer
		System.arraycopy(value, 0, this.buffer, 10, 25);
	}


	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;

		// get format buffer
		final byte[] value = FormatCHAR.format(this.getName(), 40, this.encoding);
		// update internal segment buffer
		System.arraycopy(value, 0, this.buffer, 35, 40);
	}


	public String getCntryCode() {
		return cntryCode;
	}

	public void setCntryCode(String cntryCode) {
		this.cntryCode = cntryCode;

		// get format buffer
		final byte[] value = FormatCHAR.format(this.getCntryCode(), 3, this.encoding);
		// update internal segment buffer
		System.arraycopy(value, 0, this.buffer, 75, 3);
	}


	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;

		// get format buffer
		final byte[] value = FormatCHAR.format(this.getCity(), 15, this.encoding);
		// update internal segment buffer
		System.arraycopy(value, 0, this.buffer, 78, 15);
	}


	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;

		// get format buffer
		final byte[] value = FormatCHAR.format(this.getState(), 3, this.encoding);
		// update internal segment buffer
		System.arraycopy(value, 0, this.buffer, 93, 3);
	}


	public String getPostCode() {
		return postCode;
	}

	public void setPostCode(String postCode) {
		this.postCode = postCode;

		// get format buffer
		final byte[] value = FormatCHAR.format(this.getPostCode(), 9, this.encoding);
		// update internal segment buffer
		System.arraycopy(value, 0, this.buffer, 96, 9);
	}


	public String getBankType() {
		return bankType;
	}

	public void setBankType(String bankType) {
		this.bankType = bankType;

		// get format buffer
		final byte[] value = FormatCHAR.format(this.getBankType(), 1, this.encoding);
		// update internal segment buffer
		System.arraycopy(value, 0, this.buffer, 105, 1);
	}


	public String getAcctType() {
		return acctType;
	}

	public void setAcctType(String acctType) {
		this.acctType = acctType;

		// get format buffer
		final byte[] value = FormatCHAR.format(this.getAcctType(), 2, this.encoding);
		// update internal segment buffer
		System.arraycopy(value, 0, this.buffer, 106, 2);
	}


	public String getAcctSubType() {
		return acctSubType;
	}

	public void setAcctSubType(String acctSubType) {
		this.acctSubType = acctSubType;

		// get format buffer
		final byte[] value = FormatCHAR.format(this.getAcctSubType(), 1, this.encoding);
		// update internal segment buffer
		System.arraycopy(value, 0, this.buffer, 108, 1);
	}


	public String getBankCntryCode() {
		return bankCntryCode;
	}

	public void setBankCntryCode(String bankCntryCode) {
		this.bankCntryCode = bankCntryCode;

		// get format buffer
		final byte[] value = FormatCHAR.format(this.getBankCntryCode(), 3, this.encoding);
		// update internal segment buffer
		System.arraycopy(value, 0, this.buffer, 109, 3);
	}


	public String getBankNum() {
		return bankNum;
	}

	public void setBankNum(String bankNum) {
		this.bankNum = bankNum;

		// get format buffer
		final byte[] value = FormatCHAR.format(this.getBankNum(), 15, this.encoding);
		// update internal segment buffer
		System.arraycopy(value, 0, this.buffer, 112, 15);
	}


	public String getBankName() {
		return bankName;
	}

	public void setBankName(String bankName) {
		// The name is formatted as UTF-8 into 90 bytes regardless of this.encoding, matching
		// parseBankName.
		this.bankName = bankName;

		// get format buffer
		final byte[] value = FormatUTF8X.format(this.getBankName(), 90);
		// update internal segment buffer
		System.arraycopy(value, 0, this.buffer, 127, 90);
	}


	public String getBranchId() {
		return branchId;
	}

	public void setBranchId(String branchId) {
		this.branchId = branchId;

		// get format buffer
		final byte[] value = FormatCHAR.format(this.getBranchId(), 10, this.encoding);
		// update internal segment buffer
		System.arraycopy(value, 0, this.buffer, 217, 10);
	}


	public String getAcctNum() {
		return acctNum;
	}

	public void setAcctNum(String acctNum) {
		this.acctNum = acctNum;

		// get format buffer
		final byte[] value = FormatCHAR.format(this.getAcctNum(), 34, this.encoding);
		// update internal segment buffer
		System.arraycopy(value, 0, this.buffer, 227, 34);
	}


	public String getCurrCode() {
		return currCode;
	}

	public void setCurrCode(String currCode) {
		this.currCode = currCode;

		// get format buffer
		final byte[] value = FormatCHAR.format(this.getCurrCode(), 3, this.encoding);
		// update internal segment buffer
		System.arraycopy(value, 0, this.buffer, 261, 3);
	}


	public Double getTranAmt() {
		return tranAmt;
	}

	public void setTranAmt(Double tranAmt) {
		// The 22-byte width matches parseTranAmt and FIELDS. The formatted result must be at least
		// 22 bytes long or the copy throws.
		this.tranAmt = tranAmt;

		// get format buffer
		final byte[] value = FormatE.format(this.getTranAmt(), 22, this.encoding);
		// update internal segment buffer
		System.arraycopy(value, 0, this.buffer, 264, 22);
	}


	public Double getBal() {
		return bal;
	}

	public void setBal(Double bal) {
		this.bal = bal;

		// get format buffer
		final byte[] value = FormatE.format(this.getBal(), 22, this.encoding);
		// update internal segment buffer
		System.arraycopy(value, 0, this.buffer, 286, 22);
	}




	/**
	 * Return sort order of segment.
	 */

	@Override
	protected int getSortOrder() {
		// The sort position is the index of the TPP entry in Transaction.SEGMENT_TYPES, so
		// changing that index moves this segment.
		return Transaction.SEGMENT_TYPES.TPP.getIndex();
	}



	/**
	 * Return segment type of segment.
	 */

	@Override
	public Transaction.SEGMENT_TYPES getSegmentType() {
		return Transaction.SEGMENT_TYPES.TPP;
	}




}
