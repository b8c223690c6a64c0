/*
 * Converts a fixed-width 680-byte TST record to typed Java values and back again. The byte-array
 * constructors cut each field out of the caller's array at a fixed position counted from the given
 * offset. Each field is decoded with an Informat class and passed to its setter. Every setter
 * stores the value and then re-encodes it with a Format class into the inherited buffer, at the
 * same position counted from zero, so each field and its bytes always change together.
 * refreshBuffer calls every setter again to rebuild the buffer from the fields. The FIELDS table
 * records the same layout as text, and the last two methods tie the class to the TST entry of
 * Transaction.SEGMENT_TYPES.
 */
package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.formats.FormatE;
import com.ralnoro.finserv.client.messaging.formats.FormatTIME;
import com.ralnoro.finserv.client.messaging.formats.FormatYYMMDDN;
import com.ralnoro.finserv.client.messaging.formats.FormatZ;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatE;
import com.ralnoro.finserv.client.messaging.informats.InformatF;
import com.ralnoro.finserv.client.messaging.informats.InformatTIME;
import com.ralnoro.finserv.client.messaging.informats.InformatYYMMDD;

import java.sql.Date;
import java.sql.Time;

/**
 * TSTSegment Class for Transactional Segments
 */
public class TSTSegment extends Segment {

	/**
	 * The constructor that takes an encoding passes this value to the Segment constructor together
	 * with ID_VERSION and LENGTH. Every other constructor reaches that call through it, so all
	 * instances get the same three values.
	 */
	public static final String ACRONYM = "TST";
	/**
	 * This string has eight characters, the same width as the tst_seg_id_version entry at offset 0
	 * in FIELDS. No parse method, setter or refreshBuffer in this class touches bytes 0 to 7, so
	 * that region is left to Segment, which receives this value.
	 */
	public static final String ID_VERSION = "01509000";
	/**
	 * Equals the end of the last field: tst_order_type_cd starts at 679 with width 1, and 679 + 1
	 * = 680. A new field placed after it needs this raised to match, or its bytes fall outside the
	 * record.
	 */
	public static final int LENGTH = 680;

	/**
	 * Each entry reads "offset,width,name,output format,input format". The fourth column matches
	 * the Format class the setter uses and the fifth matches the Informat class the parser uses.
	 * For example, tst_unq_trade_id is written with FormatZ (Z16.) and read with InformatF (F16.).
	 * Entries are contiguous, with each offset plus width equal to the next offset, from 0 up to
	 * 680. The same offsets and widths appear again as literals in the parse and set methods, so a
	 * layout change must be made in all three places.
	 */
	public static final String[] FIELDS = {
			"0,8,tst_seg_id_version,$CHAR8.,$CHAR8.",
			"8,20,tst_trds_acct_no,$CHAR20.,$CHAR20.",
			"28,16,tst_unq_trade_id,Z16.,F16.",
			"44,1,tst_trade_status,$CHAR1.,$CHAR1.",
			"45,9,tst_trade_seq_no,$CHAR9.,$CHAR9.",
			"54,5,tst_sec_no,$CHAR5.,$CHAR5.",
			"59,8,tst_trade_dt,YYMMDDN8.,YYMMDD8.",
			"67,8,tst_settlement_dt,YYMMDDN8.,YYMMDD8.",
			"75,8,tst_trade_asof_dt,YYMMDDN8.,YYMMDD8.",
			"83,8,tst_prv_buy_trd_dt,YYMMDDN8.,YYMMDD8.",
			"91,1,tst_buy_sell_ind,$CHAR1.,$CHAR1.",
			"92,1,tst_short_ind,$CHAR1.,$CHAR1.",
			"93,1,tst_sol_unsol_ind,$CHAR1.,$CHAR1.",
			"94,1,tst_fc_executed_ind,$CHAR1.,$CHAR1.",
			"95,1,tst_client_entered_cd,$CHAR1.,$CHAR1.",
			"96,1,tst_put_call_ind,$CHAR1.,$CHAR1.",
			"97,1,tst_cover_uncover_ind,$CHAR1.,$CHAR1.",
			"98,1,tst_open_close_ind,$CHAR1.,$CHAR1.",
			"99,1,tst_opt_asgn_exer_ind,$CHAR1.,$CHAR1.",
			"100,1,tst_nkd_cash_cl_ind,$CHAR1.,$CHAR1.",
			"101,1,tst_opt_1st_index_trade,$CHAR1.,$CHAR1.",
			"102,1,tst_opt_ooc_vltn_ind,$CHAR1.,$CHAR1.",
			"103,1,tst_disc_exercised_ind,$CHAR1.,$CHAR1.",
			"104,1,tst_bluesky_ind,$CHAR1.,$CHAR1.",
			"105,1,tst_fgn_curr_prefix_ind,$CHAR1.,$CHAR1.",
			"106,3,tst_fgn_curr_cd,$CHAR3.,$CHAR3.",
			"109,11,tst_ord_exe_ts,TIME11.2,TIME11.2",
			"120,11,tst_ord_ort_ts,TIME11.2,TIME11.2",
			"131,8,tst_ord_mf_dop,YYMMDDN8.,YYMMDD8.",
			"139,1,tst_ord_mf_lth_ind,$CHAR1.,$CHAR1.",
			"140,15,tst_mf_reason_sale,$CHAR15.,$CHAR15.",
			"155,22,tst_trade_qty,E22.,E22.",
			"177,22,tst_trade_unit_price,E22.,E22.",
			"199,22,tst_trade_principal,E22.,E22.",
			"221,22,tst_tot_cost_proceed,E22.,E22.",
			"243,22,tst_trade_commission,E22.,E22.",
			"265,22,tst_trade_fc_credit,E22.,E22.",
			"287,22,tst_trade_std_commission,E22.,E22.",
			"309,22,tst_strike_price,E22.,E22.",
			"331,20,tst_ticker_symbol,$CHAR20.,$CHAR20.",
			"351,16,tst_iss_id,$CHAR16.,$CHAR16.",
			"367,1,tst_sec_type,$CHAR1.,$CHAR1.",
			"368,1,tst_sec_subtype,$CHAR1.,$CHAR1.",
			"369,2,tst_cntry_of_rgtrn_cd,$CHAR2.,$CHAR2.",
			"371,3,tst_ctry_of_origin,$CHAR3.,$CHAR3.",
			"374,4,tst_exch_loc_cde,$CHAR4.,$CHAR4.",
			"378,5,tst_mrst_byslhl_rcm_cd,$CHAR5.,$CHAR5.",
			"383,5,tst_sp_byslhl_rcm_cd,$CHAR5.,$CHAR5.",
			"388,3,tst_pds_code,$CHAR3.,$CHAR3.",
			"391,1,tst_review_cd,$CHAR1.,$CHAR1.",
			"392,1,tst_offshore_ind,$CHAR1.,$CHAR1.",
			"393,1,tst_prfrd_sec_ind,$CHAR1.,$CHAR1.",
			"394,1,tst_strcd_by_sec_ind,$CHAR1.,$CHAR1.",
			"395,1,tst_strcd_by_pdcd_ind,$CHAR1.,$CHAR1.",
			"396,1,tst_emer_mkt_sec_ind,$CHAR1.,$CHAR1.",
			"397,1,tst_high_yield_ind,$CHAR1.,$CHAR1.",
			"398,1,tst_cefnd_hl_ind,$CHAR1.,$CHAR1.",
			"399,8,tst_inception_dt,YYMMDDN8.,YYMMDD8.",
			"407,5,tst_undrly_sec,$CHAR5.,$CHAR5.",
			"412,1,tst_undrly_sec_type,$CHAR1.,$CHAR1.",
			"413,3,tst_undrly_pds_cl_cd,$CHAR3.,$CHAR3.",
			"416,22,tst_undrly_cls_px,E22.,E22.",
			"438,1,tst_undrly_sec_in_strcd_ind,$CHAR1.,$CHAR1.",
			"439,22,tst_fcy_to_dol_ex_rt,E22.,E22.",
			"461,22,tst_us_cy_to_fx_rt,E22.,E22.",
			"483,6,tst_mdy_rtg_cd,$CHAR6.,$CHAR6.",
			"489,5,tst_sp_rtg_cd,$CHAR5.,$CHAR5.",
			"494,22,tst_close_price_amt,E22.,E22.",
			"516,8,tst_expiration_date,YYMMDDN8.,YYMMDD8.",
			"524,6,tst_mdy_sdbt_rtg_cd,$CHAR6.,$CHAR6.",
			"530,20,tst_rst_catg_cd,$CHAR20.,$CHAR20.",
			"550,1,tst_trade_cash_margin_ind,$CHAR1.,$CHAR1.",
			"551,1,tst_gtc_ind,$CHAR1.,$CHAR1.",
			"552,3,tst_base_or_buy_curr,$CHAR3.,$CHAR3.",
			"555,22,tst_prncpl_sell_amt,E22.,E22.",
			"577,22,tst_prncpl_buy_amt,E22.,E22.",
			"599,22,tst_exch_rt_buy_curr_usd,E22.,E22.",
			"621,22,tst_exch_rt_sell_curr_usd,E22.,E22.",
			"643,8,tst_maturity_dt,YYMMDDN8.,YYMMDD8.",
			"651,24,tst_ric_code,$CHAR24.,$CHAR24.",
			"675,4,tst_osys_id,$CHAR4.,$CHAR4.",
			"679,1,tst_order_type_cd,$CHAR1.,$CHAR1." };

	/**
	 * Each field holds the decoded value of one FIELDS entry, in layout order. The Java type
	 * follows the input format: $CHAR gives String, YYMMDD gives java.sql.Date, TIME gives
	 * java.sql.Time and E gives Double. Wrapper types let any field be null.
	 */
	private String trdsAcctNo;
	/**
	 * This is the only Long. The F16. input is decoded as a Double and narrowed in
	 * parseUnqTradeId, then written back with FormatZ rather than with a format named F.
	 */
	private Long unqTradeId;
	private String tradeStatus;
	private String tradeSeqNo;
	private String secNo;
	private Date tradeDt;
	private Date settlementDt;
	private Date tradeAsofDt;
	private Date prvBuyTrdDt;
	private String buySellInd;
	private String shortInd;
	private String solUnsolInd;
	private String fcExecutedInd;
	private String clientEnteredCd;
	private String putCallInd;
	private String coverUncoverInd;
	private String openCloseInd;
	private String optAsgnExerInd;
	private String nkdCashClInd;
	private String opt1stIndexTrade;
	private String optOocVltnInd;
	private String discExercisedInd;
	private String blueskyInd;
	private String fgnCurrPrefixInd;
	private String fgnCurrCd;
	/**
	 * The two Time fields are the only ones encoded with a decimal count. Both setters ask
	 * FormatTIME for width 11 with 2 decimals, which matches TIME11.2 in FIELDS.
	 */
	private Time ordExeTs;
	private Time ordOrtTs;
	private Date ordMfDop;
	private String ordMfLthInd;
	private String mfReasonSale;
	/**
	 * The Double fields all use the E format, with width 22 in both directions. There are eighteen
	 * of them spread through the record.
	 */
	private Double tradeQty;
	private Double tradeUnitPrice;
	private Double tradePrincipal;
	private Double totCostProceed;
	private Double tradeCommission;
	private Double tradeFcCredit;
	private Double tradeStdCommission;
	private Double strikePrice;
	private String tickerSymbol;
	private String issId;
	private String secType;
	private String secSubtype;
	private String cntryOfRgtrnCd;
	private String ctryOfOrigin;
	private String exchLocCde;
	private String mrstByslhlRcmCd;
	private String spByslhlRcmCd;
	private String pdsCode;
	private String reviewCd;
	private String offshoreInd;
	private String prfrdSecInd;
	private String strcdBySecInd;
	private String strcdByPdcdInd;
	private String emerMktSecInd;
	private String highYieldInd;
	private String cefndHlInd;
	private Date inceptionDt;
	private String undrlySec;
	private String undrlySecType;
	private String undrlyPdsClCd;
	private Double undrlyClsPx;
	private String undrlySecInStrcdInd;
	private Double fcyToDolExRt;
	private Double usCyToFxRt;
	private String mdyRtgCd;
	private String spRtgCd;
	private Double closePriceAmt;
	private Date expirationDate;
	private String mdySdbtRtgCd;
	private String rstCatgCd;
	private String tradeCashMarginInd;
	private String gtcInd;
	private String baseOrBuyCurr;
	private Double prncplSellAmt;
	private Double prncplBuyAmt;
	private Double exchRtBuyCurrUsd;
	private Double exchRtSellCurrUsd;
	private Date maturityDt;
	private String ricCode;
	private String osysId;
	private String orderTypeCd;

	/**
	 * default constructor <br>
	 * uses ASCII as the default encoding
	 */
	public TSTSegment() {
		// Callers that don't choose an encoding get ASCII. Every parse and format call on the
		// instance later uses that same encoding.
		this(Encoding.ASCII);
	}

	/**
	 * constructor
	 * 
	 * @param encoding
	 *            character encoding used as defined in the {@link Encoding}
	 *            enum
	 */
	public TSTSegment(Encoding encoding) {
		// Segment receives the version string, acronym, length and encoding. The parse methods
		// read the inherited encoding and the setters write into the inherited buffer, so this
		// call must finish before any parse or set runs. That is why the byte-array constructor
		// begins with this(encoding).
		super(ID_VERSION, ACRONYM, LENGTH, encoding);
	}

	/**
	 * @param buffer
	 *            Segment data
	 * @param encoding
	 *            character encoding used as defined in the {@link Encoding}
	 *            enum
	 */
	public TSTSegment(byte[] buffer, Encoding encoding) {
		// Reads the record from the start of the array, so the array must hold at least 680 bytes.
		// Otherwise the last parse, at position 679, throws an IndexOutOfBoundsException from
		// System.arraycopy.
		this(buffer, 0, encoding);
	}

	/**
	 * @param buffer
	 *            Segment data
	 * @param offset
	 *            position in data where record begins
	 * @param encoding
	 *            character encoding used as defined in the {@link Encoding}
	 *            enum
	 */
	public TSTSegment(byte[] buffer, int offset, Encoding encoding) {
		// Calling this(encoding) first sets up the buffer and encoding that every parse step below
		// depends on. The caller's array must satisfy offset >= 0 and offset + 680 <=
		// buffer.length. If it does not, the first parse whose range runs past the end throws, and
		// the constructor fails even though earlier fields were already set.
		this(encoding);

		// Each parse call copies from its own byte range and writes back only its own range of
		// this segment's buffer. The ranges don't overlap, so the order of the calls doesn't
		// change the result. The caller's array is only read, never modified.
		parseTrdsAcctNo(buffer, offset);
		parseUnqTradeId(buffer, offset);
		parseTradeStatus(buffer, offset);
		parseTradeSeqNo(buffer, offset);
		parseSecNo(buffer, offset);
		parseTradeDt(buffer, offset);
		parseSettlementDt(buffer, offset);
		parseTradeAsofDt(buffer, offset);
		parsePrvBuyTrdDt(buffer, offset);
		parseBuySellInd(buffer, offset);
		parseShortInd(buffer, offset);
		parseSolUnsolInd(buffer, offset);
		parseFcExecutedInd(buffer, offset);
		parseClientEnteredCd(buffer, offset);
		parsePutCallInd(buffer, offset);
		parseCoverUncoverInd(buffer, offset);
		parseOpenCloseInd(buffer, offset);
		parseOptAsgnExerInd(buffer, offset);
		parseNkdCashClInd(buffer, offset);
		parseOpt1stIndexTrade(buffer, offset);
		parseOptOocVltnInd(buffer, offset);
		parseDiscExercisedInd(buffer, offset);
		parseBlueskyInd(buffer, offset);
		parseFgnCurrPrefixInd(buffer, offset);
		parseFgnCurrCd(buffer, offset);
		parseOrdExeTs(buffer, offset);
		parseOrdOrtTs(buffer, offset);
		parseOrdMfDop(buffer, offset);
		parseOrdMfLthInd(buffer, offset);
		parseMfReasonSale(buffer, offset);
		parseTradeQty(buffer, offset);
		parseTradeUnitPrice(buffer, offset);
		parseTradePrincipal(buffer, offset);
		parseTotCostProceed(buffer, offset);
		parseTradeCommission(buffer, offset);
		parseTradeFcCredit(buffer, offset);
		parseTradeStdCommission(buffer, offset);
		parseStrikePrice(buffer, offset);
		parseTickerSymbol(buffer, offset);
		parseIssId(buffer, offset);
		parseSecType(buffer, offset);
		parseSecSubtype(buffer, offset);
		parseCntryOfRgtrnCd(buffer, offset);
		parseCtryOfOrigin(buffer, offset);
		parseExchLocCde(buffer, offset);
		parseMrstByslhlRcmCd(buffer, offset);
		parseSpByslhlRcmCd(buffer, offset);
		parsePdsCode(buffer, offset);
		parseReviewCd(buffer, offset);
		parseOffshoreInd(buffer, offset);
		parsePrfrdSecInd(buffer, offset);
		parseStrcdBySecInd(buffer, offset);
		parseStrcdByPdcdInd(buffer, offset);
		parseEmerMktSecInd(buffer, offset);
		parseHighYieldInd(buffer, offset);
		parseCefndHlInd(buffer, offset);
		parseInceptionDt(buffer, offset);
		parseUndrlySec(buffer, offset);
		parseUndrlySecType(buffer, offset);
		parseUndrlyPdsClCd(buffer, offset);
		parseUndrlyClsPx(buffer, offset);
		parseUndrlySecInStrcdInd(buffer, offset);
		parseFcyToDolExRt(buffer, offset);
		parseUsCyToFxRt(buffer, offset);
		parseMdyRtgCd(buffer, offset);
		parseSpRtgCd(buffer, offset);
		parseClosePriceAmt(buffer, offset);
		parseExpirationDate(buffer, offset);
		parseMdySdbtRtgCd(buffer, offset);
		parseRstCatgCd(buffer, offset);
		parseTradeCashMarginInd(buffer, offset);
		parseGtcInd(buffer, offset);
		parseBaseOrBuyCurr(buffer, offset);
		parsePrncplSellAmt(buffer, offset);
		parsePrncplBuyAmt(buffer, offset);
		parseExchRtBuyCurrUsd(buffer, offset);
		parseExchRtSellCurrUsd(buffer, offset);
		parseMaturityDt(buffer, offset);
		parseRicCode(buffer, offset);
		parseOsysId(buffer, offset);
		parseOrderTypeCd(buffer, offset);
	}

	/**
	 * The parameter named buffer hides the inherited buffer field, so the arraycopy reads the
	 * caller's bytes while the setter writes the field. With offset 100, source bytes 108 to 127
	 * are copied into a 20-byte array and decoded. The value is then written to positions 8 to 27
	 * of this segment's own buffer, whatever the offset was.
	 */
	private void parseTrdsAcctNo(byte[] buffer, int offset) {
		byte[] input = new byte[20];
		System.arraycopy(buffer, 8 + offset, input, 0, 20);

		String value = InformatCHAR.parse(input, encoding);

		this.setTrdsAcctNo(value);
	}

	/**
	 * InformatF returns a Double, and longValue truncates toward zero. For example, 12345.0
	 * becomes 12345L and 12.9 becomes 12L. A null result stays null instead of being unboxed, so
	 * the setter receives null and no NullPointerException is thrown here.
	 */
	private void parseUnqTradeId(byte[] buffer, int offset) {
		byte[] input = new byte[16];
		System.arraycopy(buffer, 28 + offset, input, 0, 16);

		Double value = InformatF.parse(input, encoding);

		this.setUnqTradeId(value == null ? null : Long.valueOf(value.longValue()));
	}

	/**
	 * Reads the single byte at 44 + offset. The width-1 copy and the width-1 format in
	 * setTradeStatus keep the region exactly one byte.
	 */
	private void parseTradeStatus(byte[] buffer, int offset) {
		byte[] input = new byte[1];
		System.arraycopy(buffer, 44 + offset, input, 0, 1);

		String value = InformatCHAR.parse(input, encoding);

		this.setTradeStatus(value);
	}

	/**
	 * The nine bytes at 45 to 53 are read as text, not as a number, so leading zeros or spaces are
	 * handed to InformatCHAR unchanged for it to decode.
	 */
	private void parseTradeSeqNo(byte[] buffer, int offset) {
		byte[] input = new byte[9];
		System.arraycopy(buffer, 45 + offset, input, 0, 9);

		String value = InformatCHAR.parse(input, encoding);

		this.setTradeSeqNo(value);
	}

	private void parseSecNo(byte[] buffer, int offset) {
		byte[] input = new byte[5];
		System.arraycopy(buffer, 54 + offset, input, 0, 5);

		String value = InformatCHAR.parse(input, encoding);

		this.setSecNo(value);
	}

	/**
	 * Trade date is read with InformatYYMMDD but written back by setTradeDt with FormatYYMMDDN, as
	 * the two format columns in FIELDS show. With offset 0 it covers bytes 59 to 66.
	 */
	private void parseTradeDt(byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy(buffer, 59 + offset, input, 0, 8);

		Date value = InformatYYMMDD.parse(input, encoding);

		this.setTradeDt(value);
	}

	/**
	 * Same eight-byte date handling as the trade date, moved to 67 to 74. With offset 20 the
	 * source bytes are 87 to 94.
	 */
	private void parseSettlementDt(byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy(buffer, 67 + offset, input, 0, 8);

		Date value = InformatYYMMDD.parse(input, encoding);

		this.setSettlementDt(value);
	}

	private void parseTradeAsofDt(byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy(buffer, 75 + offset, input, 0, 8);

		Date value = InformatYYMMDD.parse(input, encoding);

		this.setTradeAsofDt(value);
	}

	private void parsePrvBuyTrdDt(byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy(buffer, 83 + offset, input, 0, 8);

		Date value = InformatYYMMDD.parse(input, encoding);

		this.setPrvBuyTrdDt(value);
	}

	/**
	 * This is the first of fifteen one-byte indicators at positions 91 to 105. Each is copied into
	 * its own one-element array, so every InformatCHAR call sees exactly one byte and never the
	 * byte next to it.
	 */
	private void parseBuySellInd(byte[] buffer, int offset) {
		byte[] input = new byte[1];
		System.arraycopy(buffer, 91 + offset, input, 0, 1);

		String value = InformatCHAR.parse(input, encoding);

		this.setBuySellInd(value);
	}

	private void parseShortInd(byte[] buffer, int offset) {
		byte[] input = new byte[1];
		System.arraycopy(buffer, 92 + offset, input, 0, 1);

		String value = InformatCHAR.parse(input, encoding);

		this.setShortInd(value);
	}

	private void parseSolUnsolInd(byte[] buffer, int offset) {
		byte[] input = new byte[1];
		System.arraycopy(buffer, 93 + offset, input, 0, 1);

		String value = InformatCHAR.parse(input, encoding);

		this.setSolUnsolInd(value);
	}

	private void parseFcExecutedInd(byte[] buffer, int offset) {
		byte[] input = new byte[1];
		System.arraycopy(buffer, 94 + offset, input, 0, 1);

		String value = InformatCHAR.parse(input, encoding);

		this.setFcExecutedInd(value);
	}

	private void parseClientEnteredCd(byte[] buffer, int offset) {
		byte[] input = new byte[1];
		System.arraycopy(buffer, 95 + offset, input, 0, 1);

		String value = InformatCHAR.parse(input, encoding);

		this.setClientEnteredCd(value);
	}

	private void parsePutCallInd(byte[] buffer, int offset) {
		byte[] input = new byte[1];
		System.arraycopy(buffer, 96 + offset, input, 0, 1);

		String value = InformatCHAR.parse(input, encoding);

		this.setPutCallInd(value);
	}

	private void parseCoverUncoverInd(byte[] buffer, int offset) {
		byte[] input = new byte[1];
		System.arraycopy(buffer, 97 + offset, input, 0, 1);

		String value = InformatCHAR.parse(input, encoding);

		this.setCoverUncoverInd(value);
	}

	private void parseOpenCloseInd(byte[] buffer, int offset) {
		byte[] input = new byte[1];
		System.arraycopy(buffer, 98 + offset, input, 0, 1);

		String value = InformatCHAR.parse(input, encoding);

		this.setOpenCloseInd(value);
	}

	private void parseOptAsgnExerInd(byte[] buffer, int offset) {
		byte[] input = new byte[1];
		System.arraycopy(buffer, 99 + offset, input, 0, 1);

		String value = InformatCHAR.parse(input, encoding);

		this.setOptAsgnExerInd(value);
	}

	private void parseNkdCashClInd(byte[] buffer, int offset) {
		byte[] input = new byte[1];
		System.arraycopy(buffer, 100 + offset, input, 0, 1);

		String value = InformatCHAR.parse(input, encoding);

		this.setNkdCashClInd(value);
	}

	private void parseOpt1stIndexTrade(byte[] buffer, int offset) {
		byte[] input = new byte[1];
		System.arraycopy(buffer, 101 + offset, input, 0, 1);

		String value = InformatCHAR.parse(input, encoding);

		this.setOpt1stIndexTrade(value);
	}

	private void parseOptOocVltnInd(byte[] buffer, int offset) {
		byte[] input = new byte[1];
		System.arraycopy(buffer, 102 + offset, input, 0, 1);

		String value = InformatCHAR.parse(input, encoding);

		this.setOptOocVltnInd(value);
	}

	private void parseDiscExercisedInd(byte[] buffer, int offset) {
		byte[] input = new byte[1];
		System.arraycopy(buffer, 103 + offset, input, 0, 1);

		String value = InformatCHAR.parse(input, encoding);

		this.setDiscExercisedInd(value);
	}

	private void parseBlueskyInd(byte[] buffer, int offset) {
		byte[] input = new byte[1];
		System.arraycopy(buffer, 104 + offset, input, 0, 1);

		String value = InformatCHAR.parse(input, encoding);

		this.setBlueskyInd(value);
	}

	private void parseFgnCurrPrefixInd(byte[] buffer, int offset) {
		byte[] input = new byte[1];
		System.arraycopy(buffer, 105 + offset, input, 0, 1);

		String value = InformatCHAR.parse(input, encoding);

		this.setFgnCurrPrefixInd(value);
	}

	/**
	 * The three bytes 106 to 108 follow directly after the last one-byte indicator at 105.
	 */
	private void parseFgnCurrCd(byte[] buffer, int offset) {
		byte[] input = new byte[3];
		System.arraycopy(buffer, 106 + offset, input, 0, 3);

		String value = InformatCHAR.parse(input, encoding);

		this.setFgnCurrCd(value);
	}

	/**
	 * Eleven bytes at 109 to 119 are decoded into a java.sql.Time. On the way back, setOrdExeTs
	 * passes 2 as the decimal count, as TIME11.2 in FIELDS says.
	 */
	private void parseOrdExeTs(byte[] buffer, int offset) {
		byte[] input = new byte[11];
		System.arraycopy(buffer, 109 + offset, input, 0, 11);

		Time value = InformatTIME.parse(input, encoding);

		this.setOrdExeTs(value);
	}

	/**
	 * Same layout as the execution time, in the next eleven bytes, 120 to 130. The two time
	 * regions sit back to back with no gap.
	 */
	private void parseOrdOrtTs(byte[] buffer, int offset) {
		byte[] input = new byte[11];
		System.arraycopy(buffer, 120 + offset, input, 0, 11);

		Time value = InformatTIME.parse(input, encoding);

		this.setOrdOrtTs(value);
	}

	/**
	 * This date sits between the time fields and the 15-byte text field. It covers bytes 131 to
	 * 138 and uses the same read and write formats as the other dates.
	 */
	private void parseOrdMfDop(byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy(buffer, 131 + offset, input, 0, 8);

		Date value = InformatYYMMDD.parse(input, encoding);

		this.setOrdMfDop(value);
	}

	private void parseOrdMfLthInd(byte[] buffer, int offset) {
		byte[] input = new byte[1];
		System.arraycopy(buffer, 139 + offset, input, 0, 1);

		String value = InformatCHAR.parse(input, encoding);

		this.setOrdMfLthInd(value);
	}

	/**
	 * This is the longest text field so far, with 15 bytes from 140 to 154. It ends right where
	 * the run of 22-byte E fields begins.
	 */
	private void parseMfReasonSale(byte[] buffer, int offset) {
		byte[] input = new byte[15];
		System.arraycopy(buffer, 140 + offset, input, 0, 15);

		String value = InformatCHAR.parse(input, encoding);

		this.setMfReasonSale(value);
	}

	/**
	 * This is the first of eight 22-byte E fields stored back to back. They run from 155 to 330,
	 * since 155 + 8 × 22 = 331, which is where the ticker symbol starts.
	 */
	private void parseTradeQty(byte[] buffer, int offset) {
		byte[] input = new byte[22];
		System.arraycopy(buffer, 155 + offset, input, 0, 22);

		Double value = InformatE.parse(input, encoding);

		this.setTradeQty(value);
	}

	private void parseTradeUnitPrice(byte[] buffer, int offset) {
		byte[] input = new byte[22];
		System.arraycopy(buffer, 177 + offset, input, 0, 22);

		Double value = InformatE.parse(input, encoding);

		this.setTradeUnitPrice(value);
	}

	private void parseTradePrincipal(byte[] buffer, int offset) {
		byte[] input = new byte[22];
		System.arraycopy(buffer, 199 + offset, input, 0, 22);

		Double value = InformatE.parse(input, encoding);

		this.setTradePrincipal(value);
	}

	/**
	 * Covers bytes 221 to 242, the fourth E field in the run. With offset 50 the source range is
	 * 271 to 292.
	 */
	private void parseTotCostProceed(byte[] buffer, int offset) {
		byte[] input = new byte[22];
		System.arraycopy(buffer, 221 + offset, input, 0, 22);

		Double value = InformatE.parse(input, encoding);

		this.setTotCostProceed(value);
	}

	private void parseTradeCommission(byte[] buffer, int offset) {
		byte[] input = new byte[22];
		System.arraycopy(buffer, 243 + offset, input, 0, 22);

		Double value = InformatE.parse(input, encoding);

		this.setTradeCommission(value);
	}

	private void parseTradeFcCredit(byte[] buffer, int offset) {
		byte[] input = new byte[22];
		System.arraycopy(buffer, 265 + offset, input, 0, 22);

		Double value = InformatE.parse(input, encoding);

		this.setTradeFcCredit(value);
	}

	private void parseTradeStdCommission(byte[] buffer, int offset) {
		byte[] input = new byte[22];
		System.arraycopy(buffer, 287 + offset, input, 0, 22);

		Double value = InformatE.parse(input, encoding);

		this.setTradeStdCommission(value);
	}

	/**
	 * This is the last E field of the first run, at 309 to 330. Its end is the start of the
	 * 20-byte ticker symbol.
	 */
	private void parseStrikePrice(byte[] buffer, int offset) {
		byte[] input = new byte[22];
		System.arraycopy(buffer, 309 + offset, input, 0, 22);

		Double value = InformatE.parse(input, encoding);

		this.setStrikePrice(value);
	}

	/**
	 * Twenty bytes at 331 to 350 are decoded as text. The width passed to the copy and to the
	 * formatter must both stay 20.
	 */
	private void parseTickerSymbol(byte[] buffer, int offset) {
		byte[] input = new byte[20];
		System.arraycopy(buffer, 331 + offset, input, 0, 20);

		String value = InformatCHAR.parse(input, encoding);

		this.setTickerSymbol(value);
	}

	private void parseIssId(byte[] buffer, int offset) {
		byte[] input = new byte[16];
		System.arraycopy(buffer, 351 + offset, input, 0, 16);

		String value = InformatCHAR.parse(input, encoding);

		this.setIssId(value);
	}

	/**
	 * The two one-byte security type fields at 367 and 368 are followed by short codes of widths
	 * 2, 3, 4, 5, 5 and 3, which end at 390.
	 */
	private void parseSecType(byte[] buffer, int offset) {
		byte[] input = new byte[1];
		System.arraycopy(buffer, 367 + offset, input, 0, 1);

		String value = InformatCHAR.parse(input, encoding);

		this.setSecType(value);
	}

	private void parseSecSubtype(byte[] buffer, int offset) {
		byte[] input = new byte[1];
		System.arraycopy(buffer, 368 + offset, input, 0, 1);

		String value = InformatCHAR.parse(input, encoding);

		this.setSecSubtype(value);
	}

	private void parseCntryOfRgtrnCd(byte[] buffer, int offset) {
		byte[] input = new byte[2];
		System.arraycopy(buffer, 369 + offset, input, 0, 2);

		String value = InformatCHAR.parse(input, encoding);

		this.setCntryOfRgtrnCd(value);
	}

	private void parseCtryOfOrigin(byte[] buffer, int offset) {
		byte[] input = new byte[3];
		System.arraycopy(buffer, 371 + offset, input, 0, 3);

		String value = InformatCHAR.parse(input, encoding);

		this.setCtryOfOrigin(value);
	}

	private void parseExchLocCde(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, 374 + offset, input, 0, 4);

		String value = InformatCHAR.parse(input, encoding);

		this.setExchLocCde(value);
	}

	private void parseMrstByslhlRcmCd(byte[] buffer, int offset) {
		byte[] input = new byte[5];
		System.arraycopy(buffer, 378 + offset, input, 0, 5);

		String value = InformatCHAR.parse(input, encoding);

		this.setMrstByslhlRcmCd(value);
	}

	private void parseSpByslhlRcmCd(byte[] buffer, int offset) {
		byte[] input = new byte[5];
		System.arraycopy(buffer, 383 + offset, input, 0, 5);

		String value = InformatCHAR.parse(input, encoding);

		this.setSpByslhlRcmCd(value);
	}

	private void parsePdsCode(byte[] buffer, int offset) {
		byte[] input = new byte[3];
		System.arraycopy(buffer, 388 + offset, input, 0, 3);

		String value = InformatCHAR.parse(input, encoding);

		this.setPdsCode(value);
	}

	/**
	 * This starts a second run of single-byte indicators, eight bytes from 391 to 398. It ends
	 * just before the inception date at 399.
	 */
	private void parseReviewCd(byte[] buffer, int offset) {
		byte[] input = new byte[1];
		System.arraycopy(buffer, 391 + offset, input, 0, 1);

		String value = InformatCHAR.parse(input, encoding);

		this.setReviewCd(value);
	}

	private void parseOffshoreInd(byte[] buffer, int offset) {
		byte[] input = new byte[1];
		System.arraycopy(buffer, 392 + offset, input, 0, 1);

		String value = InformatCHAR.parse(input, encoding);

		this.setOffshoreInd(value);
	}

	private void parsePrfrdSecInd(byte[] buffer, int offset) {
		byte[] input = new byte[1];
		System.arraycopy(buffer, 393 + offset, input, 0, 1);

		String value = InformatCHAR.parse(input, encoding);

		this.setPrfrdSecInd(value);
	}

	private void parseStrcdBySecInd(byte[] buffer, int offset) {
		byte[] input = new byte[1];
		System.arraycopy(buffer, 394 + offset, input, 0, 1);

		String value = InformatCHAR.parse(input, encoding);

		this.setStrcdBySecInd(value);
	}

	private void parseStrcdByPdcdInd(byte[] buffer, int offset) {
		byte[] input = new byte[1];
		System.arraycopy(buffer, 395 + offset, input, 0, 1);

		String value = InformatCHAR.parse(input, encoding);

		this.setStrcdByPdcdInd(value);
	}

	private void parseEmerMktSecInd(byte[] buffer, int offset) {
		byte[] input = new byte[1];
		System.arraycopy(buffer, 396 + offset, input, 0, 1);

		String value = InformatCHAR.parse(input, encoding);

		this.setEmerMktSecInd(value);
	}

	private void parseHighYieldInd(byte[] buffer, int offset) {
		byte[] input = new byte[1];
		System.arraycopy(buffer, 397 + offset, input, 0, 1);

		String value = InformatCHAR.parse(input, encoding);

		this.setHighYieldInd(value);
	}

	private void parseCefndHlInd(byte[] buffer, int offset) {
		byte[] input = new byte[1];
		System.arraycopy(buffer, 398 + offset, input, 0, 1);

		String value = InformatCHAR.parse(input, encoding);

		this.setCefndHlInd(value);
	}

	/**
	 * The date at 399 to 406 uses the same read and write formats as the trade dates.
	 */
	private void parseInceptionDt(byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy(buffer, 399 + offset, input, 0, 8);

		Date value = InformatYYMMDD.parse(input, encoding);

		this.setInceptionDt(value);
	}

	private void parseUndrlySec(byte[] buffer, int offset) {
		byte[] input = new byte[5];
		System.arraycopy(buffer, 407 + offset, input, 0, 5);

		String value = InformatCHAR.parse(input, encoding);

		this.setUndrlySec(value);
	}

	private void parseUndrlySecType(byte[] buffer, int offset) {
		byte[] input = new byte[1];
		System.arraycopy(buffer, 412 + offset, input, 0, 1);

		String value = InformatCHAR.parse(input, encoding);

		this.setUndrlySecType(value);
	}

	private void parseUndrlyPdsClCd(byte[] buffer, int offset) {
		byte[] input = new byte[3];
		System.arraycopy(buffer, 413 + offset, input, 0, 3);

		String value = InformatCHAR.parse(input, encoding);

		this.setUndrlyPdsClCd(value);
	}

	/**
	 * This is the only E field between 399 and 438. It covers 416 to 437 and is followed by the
	 * single indicator byte at 438.
	 */
	private void parseUndrlyClsPx(byte[] buffer, int offset) {
		byte[] input = new byte[22];
		System.arraycopy(buffer, 416 + offset, input, 0, 22);

		Double value = InformatE.parse(input, encoding);

		this.setUndrlyClsPx(value);
	}

	private void parseUndrlySecInStrcdInd(byte[] buffer, int offset) {
		byte[] input = new byte[1];
		System.arraycopy(buffer, 438 + offset, input, 0, 1);

		String value = InformatCHAR.parse(input, encoding);

		this.setUndrlySecInStrcdInd(value);
	}

	/**
	 * This is the first of two adjoining E fields. Together they cover 439 to 482, since 439 + 2 ×
	 * 22 = 483.
	 */
	private void parseFcyToDolExRt(byte[] buffer, int offset) {
		byte[] input = new byte[22];
		System.arraycopy(buffer, 439 + offset, input, 0, 22);

		Double value = InformatE.parse(input, encoding);

		this.setFcyToDolExRt(value);
	}

	private void parseUsCyToFxRt(byte[] buffer, int offset) {
		byte[] input = new byte[22];
		System.arraycopy(buffer, 461 + offset, input, 0, 22);

		Double value = InformatE.parse(input, encoding);

		this.setUsCyToFxRt(value);
	}

	/**
	 * The six-byte code at 483 to 488 is followed by a five-byte code at 489. Widths differ
	 * between neighbouring fields here, so each literal must match its own FIELDS entry.
	 */
	private void parseMdyRtgCd(byte[] buffer, int offset) {
		byte[] input = new byte[6];
		System.arraycopy(buffer, 483 + offset, input, 0, 6);

		String value = InformatCHAR.parse(input, encoding);

		this.setMdyRtgCd(value);
	}

	private void parseSpRtgCd(byte[] buffer, int offset) {
		byte[] input = new byte[5];
		System.arraycopy(buffer, 489 + offset, input, 0, 5);

		String value = InformatCHAR.parse(input, encoding);

		this.setSpRtgCd(value);
	}

	private void parseClosePriceAmt(byte[] buffer, int offset) {
		byte[] input = new byte[22];
		System.arraycopy(buffer, 494 + offset, input, 0, 22);

		Double value = InformatE.parse(input, encoding);

		this.setClosePriceAmt(value);
	}

	/**
	 * The date at 516 to 523 comes straight after the 22-byte close price that ends at 515.
	 */
	private void parseExpirationDate(byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy(buffer, 516 + offset, input, 0, 8);

		Date value = InformatYYMMDD.parse(input, encoding);

		this.setExpirationDate(value);
	}

	private void parseMdySdbtRtgCd(byte[] buffer, int offset) {
		byte[] input = new byte[6];
		System.arraycopy(buffer, 524 + offset, input, 0, 6);

		String value = InformatCHAR.parse(input, encoding);

		this.setMdySdbtRtgCd(value);
	}

	/**
	 * This 20-byte text region covers 530 to 549. It is followed by two one-byte indicators and a
	 * three-byte code, which end at 554.
	 */
	private void parseRstCatgCd(byte[] buffer, int offset) {
		byte[] input = new byte[20];
		System.arraycopy(buffer, 530 + offset, input, 0, 20);

		String value = InformatCHAR.parse(input, encoding);

		this.setRstCatgCd(value);
	}

	private void parseTradeCashMarginInd(byte[] buffer, int offset) {
		byte[] input = new byte[1];
		System.arraycopy(buffer, 550 + offset, input, 0, 1);

		String value = InformatCHAR.parse(input, encoding);

		this.setTradeCashMarginInd(value);
	}

	private void parseGtcInd(byte[] buffer, int offset) {
		byte[] input = new byte[1];
		System.arraycopy(buffer, 551 + offset, input, 0, 1);

		String value = InformatCHAR.parse(input, encoding);

		this.setGtcInd(value);
	}

	private void parseBaseOrBuyCurr(byte[] buffer, int offset) {
		byte[] input = new byte[3];
		System.arraycopy(buffer, 552 + offset, input, 0, 3);

		String value = InformatCHAR.parse(input, encoding);

		this.setBaseOrBuyCurr(value);
	}

	/**
	 * This is the first of four back-to-back E fields from 555 to 642, since 555 + 4 × 22 = 643.
	 * The maturity date starts at that position.
	 */
	private void parsePrncplSellAmt(byte[] buffer, int offset) {
		byte[] input = new byte[22];
		System.arraycopy(buffer, 555 + offset, input, 0, 22);

		Double value = InformatE.parse(input, encoding);

		this.setPrncplSellAmt(value);
	}

	private void parsePrncplBuyAmt(byte[] buffer, int offset) {
		byte[] input = new byte[22];
		System.arraycopy(buffer, 577 + offset, input, 0, 22);

		Double value = InformatE.parse(input, encoding);

		this.setPrncplBuyAmt(value);
	}

	private void parseExchRtBuyCurrUsd(byte[] buffer, int offset) {
		byte[] input = new byte[22];
		System.arraycopy(buffer, 599 + offset, input, 0, 22);

		Double value = InformatE.parse(input, encoding);

		this.setExchRtBuyCurrUsd(value);
	}

	private void parseExchRtSellCurrUsd(byte[] buffer, int offset) {
		byte[] input = new byte[22];
		System.arraycopy(buffer, 621 + offset, input, 0, 22);

		Double value = InformatE.parse(input, encoding);

		this.setExchRtSellCurrUsd(value);
	}

	/**
	 * The last date field covers 643 to 650 and is read and written like the others.
	 */
	private void parseMaturityDt(byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy(buffer, 643 + offset, input, 0, 8);

		Date value = InformatYYMMDD.parse(input, encoding);

		this.setMaturityDt(value);
	}

	/**
	 * The widest text field in the record has 24 bytes, from 651 to 674.
	 */
	private void parseRicCode(byte[] buffer, int offset) {
		byte[] input = new byte[24];
		System.arraycopy(buffer, 651 + offset, input, 0, 24);

		String value = InformatCHAR.parse(input, encoding);

		this.setRicCode(value);
	}

	private void parseOsysId(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, 675 + offset, input, 0, 4);

		String value = InformatCHAR.parse(input, encoding);

		this.setOsysId(value);
	}

	/**
	 * This reads the final byte of the record at 679 + offset. The read sets the minimum array
	 * length at offset + 680; one byte short makes this last copy throw.
	 */
	private void parseOrderTypeCd(byte[] buffer, int offset) {
		byte[] input = new byte[1];
		System.arraycopy(buffer, 679 + offset, input, 0, 1);

		String value = InformatCHAR.parse(input, encoding);

		this.setOrderTypeCd(value);
	}

	/**
	 * Calls every setter with the value its field already holds, so bytes 8 to 679 of the buffer
	 * are encoded again from the fields. Any change made straight to those buffer bytes is
	 * overwritten. Bytes 0 to 7 are left as they are. The calls follow layout order, but the
	 * regions don't overlap, so the order doesn't affect the result.
	 */
	@Override
	protected void refreshBuffer() {
		this.setTrdsAcctNo(trdsAcctNo);
		this.setUnqTradeId(unqTradeId);
		this.setTradeStatus(tradeStatus);
		this.setTradeSeqNo(tradeSeqNo);
		this.setSecNo(secNo);
		this.setTradeDt(tradeDt);
		this.setSettlementDt(settlementDt);
		this.setTradeAsofDt(tradeAsofDt);
		this.setPrvBuyTrdDt(prvBuyTrdDt);
		this.setBuySellInd(buySellInd);
		this.setShortInd(shortInd);
		this.setSolUnsolInd(solUnsolInd);
		this.setFcExecutedInd(fcExecutedInd);
		this.setClientEnteredCd(clientEnteredCd);
		this.setPutCallInd(putCallInd);
		this.setCoverUncoverInd(coverUncoverInd);
		this.setOpenCloseInd(openCloseInd);
		this.setOptAsgnExerInd(optAsgnExerInd);
		this.setNkdCashClInd(nkdCashClInd);
		this.setOpt1stIndexTrade(opt1stIndexTrade);
		this.setOptOocVltnInd(optOocVltnInd);
		this.setDiscExercisedInd(discExercisedInd);
		this.setBlueskyInd(blueskyInd);
		this.setFgnCurrPrefixInd(fgnCurrPrefixInd);
		this.setFgnCurrCd(fgnCurrCd);
		this.setOrdExeTs(ordExeTs);
		this.setOrdOrtTs(ordOrtTs);
		this.setOrdMfDop(ordMfDop);
		this.setOrdMfLthInd(ordMfLthInd);
		this.setMfReasonSale(mfReasonSale);
		this.setTradeQty(tradeQty);
		this.setTradeUnitPrice(tradeUnitPrice);
		this.setTradePrincipal(tradePrincipal);
		this.setTotCostProceed(totCostProceed);
		this.setTradeCommission(tradeCommission);
		this.setTradeFcCredit(tradeFcCredit);
		this.setTradeStdCommission(tradeStdCommission);
		this.setStrikePrice(strikePrice);
		this.setTickerSymbol(tickerSymbol);
		this.setIssId(issId);
		this.setSecType(secType);
		this.setSecSubtype(secSubtype);
		this.setCntryOfRgtrnCd(cntryOfRgtrnCd);
		this.setCtryOfOrigin(ctryOfOrigin);
		this.setExchLocCde(exchLocCde);
		this.setMrstByslhlRcmCd(mrstByslhlRcmCd);
		this.setSpByslhlRcmCd(spByslhlRcmCd);
		this.setPdsCode(pdsCode);
		this.setReviewCd(reviewCd);
		this.setOffshoreInd(offshoreInd);
		this.setPrfrdSecInd(prfrdSecInd);
		this.setStrcdBySecInd(strcdBySecInd);
		this.setStrcdByPdcdInd(strcdByPdcdInd);
		this.setEmerMktSecInd(emerMktSecInd);
		this.setHighYieldInd(highYieldInd);
		this.setCefndHlInd(cefndHlInd);
		this.setInceptionDt(inceptionDt);
		this.setUndrlySec(undrlySec);
		this.setUndrlySecType(undrlySecType);
		this.setUndrlyPdsClCd(undrlyPdsClCd);
		this.setUndrlyClsPx(undrlyClsPx);
		this.setUndrlySecInStrcdInd(undrlySecInStrcdInd);
		this.setFcyToDolExRt(fcyToDolExRt);
		this.setUsCyToFxRt(usCyToFxRt);
		this.setMdyRtgCd(mdyRtgCd);
		this.setSpRtgCd(spRtgCd);
		this.setClosePriceAmt(closePriceAmt);
		this.setExpirationDate(expirationDate);
		this.setMdySdbtRtgCd(mdySdbtRtgCd);
		this.setRstCatgCd(rstCatgCd);
		this.setTradeCashMarginInd(tradeCashMarginInd);
		this.setGtcInd(gtcInd);
		this.setBaseOrBuyCurr(baseOrBuyCurr);
		this.setPrncplSellAmt(prncplSellAmt);
		this.setPrncplBuyAmt(prncplBuyAmt);
		this.setExchRtBuyCurrUsd(exchRtBuyCurrUsd);
		this.setExchRtSellCurrUsd(exchRtSellCurrUsd);
		this.setMaturityDt(maturityDt);
		this.setRicCode(ricCode);
		this.setOsysId(osysId);
		this.setOrderTypeCd(orderTypeCd);
	}

	public String getTrdsAcctNo() {
		return trdsAcctNo;
	}

	/**
	 * Every setter follows this pattern. It stores the field first, then formats the getter's
	 * value, which is the argument just stored, into a fixed width. It copies exactly that many
	 * bytes into the inherited buffer at a position with no offset. The formatter must return at
	 * least 20 bytes here, or System.arraycopy throws and the field stays changed while the buffer
	 * does not.
	 */
	public void setTrdsAcctNo(String trdsAcctNo) {
		this.trdsAcctNo = trdsAcctNo;

		byte[] value = FormatCHAR.format(this.getTrdsAcctNo(), 20, encoding);

		System.arraycopy(value, 0, buffer, 8, 20);
	}

	public Long getUnqTradeId() {
		return unqTradeId;
	}

	/**
	 * The Long is formatted with FormatZ at width 16 into 28 to 43, the same width that
	 * parseUnqTradeId reads back with InformatF.
	 */
	public void setUnqTradeId(Long unqTradeId) {
		this.unqTradeId = unqTradeId;

		byte[] value = FormatZ.format(this.getUnqTradeId(), 16, encoding);

		System.arraycopy(value, 0, buffer, 28, 16);
	}

	public String getTradeStatus() {
		return tradeStatus;
	}

	/**
	 * Width 1 in both the format and the copy means only byte 44 changes. The bytes on either side
	 * belong to other fields and are left as they are.
	 */
	public void setTradeStatus(String tradeStatus) {
		this.tradeStatus = tradeStatus;

		byte[] value = FormatCHAR.format(this.getTradeStatus(), 1, encoding);

		System.arraycopy(value, 0, buffer, 44, 1);
	}

	public String getTradeSeqNo() {
		return tradeSeqNo;
	}

	public void setTradeSeqNo(String tradeSeqNo) {
		this.tradeSeqNo = tradeSeqNo;

		byte[] value = FormatCHAR.format(this.getTradeSeqNo(), 9, encoding);

		System.arraycopy(value, 0, buffer, 45, 9);
	}

	public String getSecNo() {
		return secNo;
	}

	public void setSecNo(String secNo) {
		this.secNo = secNo;

		byte[] value = FormatCHAR.format(this.getSecNo(), 5, encoding);

		System.arraycopy(value, 0, buffer, 54, 5);
	}

	public Date getTradeDt() {
		return tradeDt;
	}

	/**
	 * Formats with the N variant of the date format at width 8 into bytes 59 to 66, while parsing
	 * uses InformatYYMMDD. The pairing comes from the FIELDS entry for tst_trade_dt.
	 */
	public void setTradeDt(Date tradeDt) {
		this.tradeDt = tradeDt;

		byte[] value = FormatYYMMDDN.format(this.getTradeDt(), 8, encoding);

		System.arraycopy(value, 0, buffer, 59, 8);
	}

	public Date getSettlementDt() {
		return settlementDt;
	}

	public void setSettlementDt(Date settlementDt) {
		this.settlementDt = settlementDt;

		byte[] value = FormatYYMMDDN.format(this.getSettlementDt(), 8, encoding);

		System.arraycopy(value, 0, buffer, 67, 8);
	}

	public Date getTradeAsofDt() {
		return tradeAsofDt;
	}

	/**
	 * The same eight-byte date encoding is applied at 75, which sits between the settlement date
	 * at 67 and the previous buy date at 83.
	 */
	public void setTradeAsofDt(Date tradeAsofDt) {
		this.tradeAsofDt = tradeAsofDt;

		byte[] value = FormatYYMMDDN.format(this.getTradeAsofDt(), 8, encoding);

		System.arraycopy(value, 0, buffer, 75, 8);
	}

	public Date getPrvBuyTrdDt() {
		return prvBuyTrdDt;
	}

	public void setPrvBuyTrdDt(Date prvBuyTrdDt) {
		this.prvBuyTrdDt = prvBuyTrdDt;

		byte[] value = FormatYYMMDDN.format(this.getPrvBuyTrdDt(), 8, encoding);

		System.arraycopy(value, 0, buffer, 83, 8);
	}

	public String getBuySellInd() {
		return buySellInd;
	}

	/**
	 * This is the first of the one-byte indicator setters. Each writes a single byte between 91
	 * and 105, so setting one indicator never disturbs its neighbours.
	 */
	public void setBuySellInd(String buySellInd) {
		this.buySellInd = buySellInd;

		byte[] value = FormatCHAR.format(this.getBuySellInd(), 1, encoding);

		System.arraycopy(value, 0, buffer, 91, 1);
	}

	public String getShortInd() {
		return shortInd;
	}

	public void setShortInd(String shortInd) {
		this.shortInd = shortInd;

		byte[] value = FormatCHAR.format(this.getShortInd(), 1, encoding);

		System.arraycopy(value, 0, buffer, 92, 1);
	}

	public String getSolUnsolInd() {
		return solUnsolInd;
	}

	public void setSolUnsolInd(String solUnsolInd) {
		this.solUnsolInd = solUnsolInd;

		byte[] value = FormatCHAR.format(this.getSolUnsolInd(), 1, encoding);

		System.arraycopy(value, 0, buffer, 93, 1);
	}

	public String getFcExecutedInd() {
		return fcExecutedInd;
	}

	public void setFcExecutedInd(String fcExecutedInd) {
		this.fcExecutedInd = fcExecutedInd;

		byte[] value = FormatCHAR.format(this.getFcExecutedInd(), 1, encoding);

		System.arraycopy(value, 0, buffer, 94, 1);
	}

	public String getClientEnteredCd() {
		return clientEnteredCd;
	}

	public void setClientEnteredCd(String clientEnteredCd) {
		this.clientEnteredCd = clientEnteredCd;

		byte[] value = FormatCHAR.format(this.getClientEnteredCd(), 1, encoding);

		System.arraycopy(value, 0, buffer, 95, 1);
	}

	public String getPutCallInd() {
		return putCallInd;
	}

	public void setPutCallInd(String putCallInd) {
		this.putCallInd = putCallInd;

		byte[] value = FormatCHAR.format(this.getPutCallInd(), 1, encoding);

		System.arraycopy(value, 0, buffer, 96, 1);
	}

	public String getCoverUncoverInd() {
		return coverUncoverInd;
	}

	public void setCoverUncoverInd(String coverUncoverInd) {
		this.coverUncoverInd = coverUncoverInd;

		byte[] value = FormatCHAR.format(this.getCoverUncoverInd(), 1, encoding);

		System.arraycopy(value, 0, buffer, 97, 1);
	}

	public String getOpenCloseInd() {
		return openCloseInd;
	}

	public void setOpenCloseInd(String openCloseInd) {
		this.openCloseInd = openCloseInd;

		byte[] value = FormatCHAR.format(this.getOpenCloseInd(), 1, encoding);

		System.arraycopy(value, 0, buffer, 98, 1);
	}

	public String getOptAsgnExerInd() {
		return optAsgnExerInd;
	}

	public void setOptAsgnExerInd(String optAsgnExerInd) {
		this.optAsgnExerInd = optAsgnExerInd;

		byte[] value = FormatCHAR.format(this.getOptAsgnExerInd(), 1, encoding);

		System.arraycopy(value, 0, buffer, 99, 1);
	}

	public String getNkdCashClInd() {
		return nkdCashClInd;
	}

	public void setNkdCashClInd(String nkdCashClInd) {
		this.nkdCashClInd = nkdCashClInd;

		byte[] value = FormatCHAR.format(this.getNkdCashClInd(), 1, encoding);

		System.arraycopy(value, 0, buffer, 100, 1);
	}

	public String getOpt1stIndexTrade() {
		return opt1stIndexTrade;
	}

	public void setOpt1stIndexTrade(String opt1stIndexTrade) {
		this.opt1stIndexTrade = opt1stIndexTrade;

		byte[] value = FormatCHAR.format(this.getOpt1stIndexTrade(), 1, encoding);

		System.arraycopy(value, 0, buffer, 101, 1);
	}

	public String getOptOocVltnInd() {
		return optOocVltnInd;
	}

	public void setOptOocVltnInd(String optOocVltnInd) {
		this.optOocVltnInd = optOocVltnInd;

		byte[] value = FormatCHAR.format(this.getOptOocVltnInd(), 1, encoding);

		System.arraycopy(value, 0, buffer, 102, 1);
	}

	public String getDiscExercisedInd() {
		return discExercisedInd;
	}

	public void setDiscExercisedInd(String discExercisedInd) {
		this.discExercisedInd = discExercisedInd;

		byte[] value = FormatCHAR.format(this.getDiscExercisedInd(), 1, encoding);

		System.arraycopy(value, 0, buffer, 103, 1);
	}

	public String getBlueskyInd() {
		return blueskyInd;
	}

	public void setBlueskyInd(String blueskyInd) {
		this.blueskyInd = blueskyInd;

		byte[] value = FormatCHAR.format(this.getBlueskyInd(), 1, encoding);

		System.arraycopy(value, 0, buffer, 104, 1);
	}

	public String getFgnCurrPrefixInd() {
		return fgnCurrPrefixInd;
	}

	public void setFgnCurrPrefixInd(String fgnCurrPrefixInd) {
		this.fgnCurrPrefixInd = fgnCurrPrefixInd;

		byte[] value = FormatCHAR.format(this.getFgnCurrPrefixInd(), 1, encoding);

		System.arraycopy(value, 0, buffer, 105, 1);
	}

	public String getFgnCurrCd() {
		return fgnCurrCd;
	}

	/**
	 * Three bytes at 106 must stay three, because 109 is where the execution time begins.
	 */
	public void setFgnCurrCd(String fgnCurrCd) {
		this.fgnCurrCd = fgnCurrCd;

		byte[] value = FormatCHAR.format(this.getFgnCurrCd(), 3, encoding);

		System.arraycopy(value, 0, buffer, 106, 3);
	}

	public Time getOrdExeTs() {
		return ordExeTs;
	}

	/**
	 * This setter and setOrdOrtTs are the only ones that pass a decimal count. The 2 here and the
	 * width 11 together match TIME11.2, and changing either breaks the agreement with the layout.
	 */
	public void setOrdExeTs(Time ordExeTs) {
		this.ordExeTs = ordExeTs;

		byte[] value = FormatTIME.format(this.getOrdExeTs(), 11, 2, encoding);

		System.arraycopy(value, 0, buffer, 109, 11);
	}

	public Time getOrdOrtTs() {
		return ordOrtTs;
	}

	public void setOrdOrtTs(Time ordOrtTs) {
		this.ordOrtTs = ordOrtTs;

		byte[] value = FormatTIME.format(this.getOrdOrtTs(), 11, 2, encoding);

		System.arraycopy(value, 0, buffer, 120, 11);
	}

	public Date getOrdMfDop() {
		return ordMfDop;
	}

	/**
	 * This is the only date formatted in the 109 to 154 range. It writes 131 to 138, between the
	 * second time field and the one-byte indicator at 139.
	 */
	public void setOrdMfDop(Date ordMfDop) {
		this.ordMfDop = ordMfDop;

		byte[] value = FormatYYMMDDN.format(this.getOrdMfDop(), 8, encoding);

		System.arraycopy(value, 0, buffer, 131, 8);
	}

	public String getOrdMfLthInd() {
		return ordMfLthInd;
	}

	public void setOrdMfLthInd(String ordMfLthInd) {
		this.ordMfLthInd = ordMfLthInd;

		byte[] value = FormatCHAR.format(this.getOrdMfLthInd(), 1, encoding);

		System.arraycopy(value, 0, buffer, 139, 1);
	}

	public String getMfReasonSale() {
		return mfReasonSale;
	}

	/**
	 * Fifteen bytes at 140 are formatted as text. FormatCHAR is given the width, so the region
	 * stays 15 bytes whatever the length of the string.
	 */
	public void setMfReasonSale(String mfReasonSale) {
		this.mfReasonSale = mfReasonSale;

		byte[] value = FormatCHAR.format(this.getMfReasonSale(), 15, encoding);

		System.arraycopy(value, 0, buffer, 140, 15);
	}

	public Double getTradeQty() {
		return tradeQty;
	}

	/**
	 * Writes the E encoding of the quantity into 155 to 176. parseTradeQty reads the same 22 bytes
	 * back with InformatE.
	 */
	public void setTradeQty(Double tradeQty) {
		this.tradeQty = tradeQty;

		byte[] value = FormatE.format(this.getTradeQty(), 22, encoding);

		System.arraycopy(value, 0, buffer, 155, 22);
	}

	public Double getTradeUnitPrice() {
		return tradeUnitPrice;
	}

	public void setTradeUnitPrice(Double tradeUnitPrice) {
		this.tradeUnitPrice = tradeUnitPrice;

		byte[] value = FormatE.format(this.getTradeUnitPrice(), 22, encoding);

		System.arraycopy(value, 0, buffer, 177, 22);
	}

	public Double getTradePrincipal() {
		return tradePrincipal;
	}

	public void setTradePrincipal(Double tradePrincipal) {
		this.tradePrincipal = tradePrincipal;

		byte[] value = FormatE.format(this.getTradePrincipal(), 22, encoding);

		System.arraycopy(value, 0, buffer, 199, 22);
	}

	public Double getTotCostProceed() {
		return totCostProceed;
	}

	/**
	 * The fourth 22-byte E region, at 221 to 242. Its position is 155 + 3 × 22.
	 */
	public void setTotCostProceed(Double totCostProceed) {
		this.totCostProceed = totCostProceed;

		byte[] value = FormatE.format(this.getTotCostProceed(), 22, encoding);

		System.arraycopy(value, 0, buffer, 221, 22);
	}

	public Double getTradeCommission() {
		return tradeCommission;
	}

	public void setTradeCommission(Double tradeCommission) {
		this.tradeCommission = tradeCommission;

		byte[] value = FormatE.format(this.getTradeCommission(), 22, encoding);

		System.arraycopy(value, 0, buffer, 243, 22);
	}

	public Double getTradeFcCredit() {
		return tradeFcCredit;
	}

	public void setTradeFcCredit(Double tradeFcCredit) {
		this.tradeFcCredit = tradeFcCredit;

		byte[] value = FormatE.format(this.getTradeFcCredit(), 22, encoding);

		System.arraycopy(value, 0, buffer, 265, 22);
	}

	public Double getTradeStdCommission() {
		return tradeStdCommission;
	}

	public void setTradeStdCommission(Double tradeStdCommission) {
		this.tradeStdCommission = tradeStdCommission;

		byte[] value = FormatE.format(this.getTradeStdCommission(), 22, encoding);

		System.arraycopy(value, 0, buffer, 287, 22);
	}

	public Double getStrikePrice() {
		return strikePrice;
	}

	/**
	 * The last setter of the first E run, writing 309 to 330.
	 */
	public void setStrikePrice(Double strikePrice) {
		this.strikePrice = strikePrice;

		byte[] value = FormatE.format(this.getStrikePrice(), 22, encoding);

		System.arraycopy(value, 0, buffer, 309, 22);
	}

	public String getTickerSymbol() {
		return tickerSymbol;
	}

	/**
	 * Twenty bytes at 331. This width matches the $CHAR20. entry and the 20-byte copy in
	 * parseTickerSymbol.
	 */
	public void setTickerSymbol(String tickerSymbol) {
		this.tickerSymbol = tickerSymbol;

		byte[] value = FormatCHAR.format(this.getTickerSymbol(), 20, encoding);

		System.arraycopy(value, 0, buffer, 331, 20);
	}

	public String getIssId() {
		return issId;
	}

	public void setIssId(String issId) {
		this.issId = issId;

		byte[] value = FormatCHAR.format(this.getIssId(), 16, encoding);

		System.arraycopy(value, 0, buffer, 351, 16);
	}

	public String getSecType() {
		return secType;
	}

	public void setSecType(String secType) {
		this.secType = secType;

		byte[] value = FormatCHAR.format(this.getSecType(), 1, encoding);

		System.arraycopy(value, 0, buffer, 367, 1);
	}

	public String getSecSubtype() {
		return secSubtype;
	}

	public void setSecSubtype(String secSubtype) {
		this.secSubtype = secSubtype;

		byte[] value = FormatCHAR.format(this.getSecSubtype(), 1, encoding);

		System.arraycopy(value, 0, buffer, 368, 1);
	}

	public String getCntryOfRgtrnCd() {
		return cntryOfRgtrnCd;
	}

	/**
	 * The two-byte region at 369 to 370 is the narrowest multi-byte text field in the record.
	 */
	public void setCntryOfRgtrnCd(String cntryOfRgtrnCd) {
		this.cntryOfRgtrnCd = cntryOfRgtrnCd;

		byte[] value = FormatCHAR.format(this.getCntryOfRgtrnCd(), 2, encoding);

		System.arraycopy(value, 0, buffer, 369, 2);
	}

	public String getCtryOfOrigin() {
		return ctryOfOrigin;
	}

	public void setCtryOfOrigin(String ctryOfOrigin) {
		this.ctryOfOrigin = ctryOfOrigin;

		byte[] value = FormatCHAR.format(this.getCtryOfOrigin(), 3, encoding);

		System.arraycopy(value, 0, buffer, 371, 3);
	}

	public String getExchLocCde() {
		return exchLocCde;
	}

	public void setExchLocCde(String exchLocCde) {
		this.exchLocCde = exchLocCde;

		byte[] value = FormatCHAR.format(this.getExchLocCde(), 4, encoding);

		System.arraycopy(value, 0, buffer, 374, 4);
	}

	public String getMrstByslhlRcmCd() {
		return mrstByslhlRcmCd;
	}

	public void setMrstByslhlRcmCd(String mrstByslhlRcmCd) {
		this.mrstByslhlRcmCd = mrstByslhlRcmCd;

		byte[] value = FormatCHAR.format(this.getMrstByslhlRcmCd(), 5, encoding);

		System.arraycopy(value, 0, buffer, 378, 5);
	}

	public String getSpByslhlRcmCd() {
		return spByslhlRcmCd;
	}

	public void setSpByslhlRcmCd(String spByslhlRcmCd) {
		this.spByslhlRcmCd = spByslhlRcmCd;

		byte[] value = FormatCHAR.format(this.getSpByslhlRcmCd(), 5, encoding);

		System.arraycopy(value, 0, buffer, 383, 5);
	}

	public String getPdsCode() {
		return pdsCode;
	}

	public void setPdsCode(String pdsCode) {
		this.pdsCode = pdsCode;

		byte[] value = FormatCHAR.format(this.getPdsCode(), 3, encoding);

		System.arraycopy(value, 0, buffer, 388, 3);
	}

	public String getReviewCd() {
		return reviewCd;
	}

	/**
	 * Starts the one-byte indicators from 391 to 398. Each of them writes through a width of 1.
	 */
	public void setReviewCd(String reviewCd) {
		this.reviewCd = reviewCd;

		byte[] value = FormatCHAR.format(this.getReviewCd(), 1, encoding);

		System.arraycopy(value, 0, buffer, 391, 1);
	}

	public String getOffshoreInd() {
		return offshoreInd;
	}

	public void setOffshoreInd(String offshoreInd) {
		this.offshoreInd = offshoreInd;

		byte[] value = FormatCHAR.format(this.getOffshoreInd(), 1, encoding);

		System.arraycopy(value, 0, buffer, 392, 1);
	}

	public String getPrfrdSecInd() {
		return prfrdSecInd;
	}

	public void setPrfrdSecInd(String prfrdSecInd) {
		this.prfrdSecInd = prfrdSecInd;

		byte[] value = FormatCHAR.format(this.getPrfrdSecInd(), 1, encoding);

		System.arraycopy(value, 0, buffer, 393, 1);
	}

	public String getStrcdBySecInd() {
		return strcdBySecInd;
	}

	public void setStrcdBySecInd(String strcdBySecInd) {
		this.strcdBySecInd = strcdBySecInd;

		byte[] value = FormatCHAR.format(this.getStrcdBySecInd(), 1, encoding);

		System.arraycopy(value, 0, buffer, 394, 1);
	}

	public String getStrcdByPdcdInd() {
		return strcdByPdcdInd;
	}

	public void setStrcdByPdcdInd(String strcdByPdcdInd) {
		this.strcdByPdcdInd = strcdByPdcdInd;

		byte[] value = FormatCHAR.format(this.getStrcdByPdcdInd(), 1, encoding);

		System.arraycopy(value, 0, buffer, 395, 1);
	}

	public String getEmerMktSecInd() {
		return emerMktSecInd;
	}

	public void setEmerMktSecInd(String emerMktSecInd) {
		this.emerMktSecInd = emerMktSecInd;

		byte[] value = FormatCHAR.format(this.getEmerMktSecInd(), 1, encoding);

		System.arraycopy(value, 0, buffer, 396, 1);
	}

	public String getHighYieldInd() {
		return highYieldInd;
	}

	public void setHighYieldInd(String highYieldInd) {
		this.highYieldInd = highYieldInd;

		byte[] value = FormatCHAR.format(this.getHighYieldInd(), 1, encoding);

		System.arraycopy(value, 0, buffer, 397, 1);
	}

	public String getCefndHlInd() {
		return cefndHlInd;
	}

	public void setCefndHlInd(String cefndHlInd) {
		this.cefndHlInd = cefndHlInd;

		byte[] value = FormatCHAR.format(this.getCefndHlInd(), 1, encoding);

		System.arraycopy(value, 0, buffer, 398, 1);
	}

	public Date getInceptionDt() {
		return inceptionDt;
	}

	/**
	 * Writes the inception date into 399 to 406, placed between the indicator run and the
	 * five-byte field at 407.
	 */
	public void setInceptionDt(Date inceptionDt) {
		this.inceptionDt = inceptionDt;

		byte[] value = FormatYYMMDDN.format(this.getInceptionDt(), 8, encoding);

		System.arraycopy(value, 0, buffer, 399, 8);
	}

	public String getUndrlySec() {
		return undrlySec;
	}

	public void setUndrlySec(String undrlySec) {
		this.undrlySec = undrlySec;

		byte[] value = FormatCHAR.format(this.getUndrlySec(), 5, encoding);

		System.arraycopy(value, 0, buffer, 407, 5);
	}

	public String getUndrlySecType() {
		return undrlySecType;
	}

	public void setUndrlySecType(String undrlySecType) {
		this.undrlySecType = undrlySecType;

		byte[] value = FormatCHAR.format(this.getUndrlySecType(), 1, encoding);

		System.arraycopy(value, 0, buffer, 412, 1);
	}

	public String getUndrlyPdsClCd() {
		return undrlyPdsClCd;
	}

	public void setUndrlyPdsClCd(String undrlyPdsClCd) {
		this.undrlyPdsClCd = undrlyPdsClCd;

		byte[] value = FormatCHAR.format(this.getUndrlyPdsClCd(), 3, encoding);

		System.arraycopy(value, 0, buffer, 413, 3);
	}

	public Double getUndrlyClsPx() {
		return undrlyClsPx;
	}

	/**
	 * Writes the 22-byte E region at 416 to 437. This is the only E field between the second
	 * indicator run and the two E fields at 439.
	 */
	public void setUndrlyClsPx(Double undrlyClsPx) {
		this.undrlyClsPx = undrlyClsPx;

		byte[] value = FormatE.format(this.getUndrlyClsPx(), 22, encoding);

		System.arraycopy(value, 0, buffer, 416, 22);
	}

	public String getUndrlySecInStrcdInd() {
		return undrlySecInStrcdInd;
	}

	public void setUndrlySecInStrcdInd(String undrlySecInStrcdInd) {
		this.undrlySecInStrcdInd = undrlySecInStrcdInd;

		byte[] value = FormatCHAR.format(this.getUndrlySecInStrcdInd(), 1, encoding);

		System.arraycopy(value, 0, buffer, 438, 1);
	}

	public Double getFcyToDolExRt() {
		return fcyToDolExRt;
	}

	public void setFcyToDolExRt(Double fcyToDolExRt) {
		this.fcyToDolExRt = fcyToDolExRt;

		byte[] value = FormatE.format(this.getFcyToDolExRt(), 22, encoding);

		System.arraycopy(value, 0, buffer, 439, 22);
	}

	public Double getUsCyToFxRt() {
		return usCyToFxRt;
	}

	public void setUsCyToFxRt(Double usCyToFxRt) {
		this.usCyToFxRt = usCyToFxRt;

		byte[] value = FormatE.format(this.getUsCyToFxRt(), 22, encoding);

		System.arraycopy(value, 0, buffer, 461, 22);
	}

	public String getMdyRtgCd() {
		return mdyRtgCd;
	}

	/**
	 * Six bytes at 483, followed by the five-byte field at 489. The two widths differ, so each
	 * setter keeps its own literal.
	 */
	public void setMdyRtgCd(String mdyRtgCd) {
		this.mdyRtgCd = mdyRtgCd;

		byte[] value = FormatCHAR.format(this.getMdyRtgCd(), 6, encoding);

		System.arraycopy(value, 0, buffer, 483, 6);
	}

	public String getSpRtgCd() {
		return spRtgCd;
	}

	public void setSpRtgCd(String spRtgCd) {
		this.spRtgCd = spRtgCd;

		byte[] value = FormatCHAR.format(this.getSpRtgCd(), 5, encoding);

		System.arraycopy(value, 0, buffer, 489, 5);
	}

	public Double getClosePriceAmt() {
		return closePriceAmt;
	}

	public void setClosePriceAmt(Double closePriceAmt) {
		this.closePriceAmt = closePriceAmt;

		byte[] value = FormatE.format(this.getClosePriceAmt(), 22, encoding);

		System.arraycopy(value, 0, buffer, 494, 22);
	}

	public Date getExpirationDate() {
		return expirationDate;
	}

	/**
	 * This date region covers 516 to 523 and follows the 22-byte close price that ends at 515.
	 */
	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;

		byte[] value = FormatYYMMDDN.format(this.getExpirationDate(), 8, encoding);

		System.arraycopy(value, 0, buffer, 516, 8);
	}

	public String getMdySdbtRtgCd() {
		return mdySdbtRtgCd;
	}

	public void setMdySdbtRtgCd(String mdySdbtRtgCd) {
		this.mdySdbtRtgCd = mdySdbtRtgCd;

		byte[] value = FormatCHAR.format(this.getMdySdbtRtgCd(), 6, encoding);

		System.arraycopy(value, 0, buffer, 524, 6);
	}

	public String getRstCatgCd() {
		return rstCatgCd;
	}

	/**
	 * Twenty bytes at 530 to 549, the last text field before the indicators at 550 and 551.
	 */
	public void setRstCatgCd(String rstCatgCd) {
		this.rstCatgCd = rstCatgCd;

		byte[] value = FormatCHAR.format(this.getRstCatgCd(), 20, encoding);

		System.arraycopy(value, 0, buffer, 530, 20);
	}

	public String getTradeCashMarginInd() {
		return tradeCashMarginInd;
	}

	public void setTradeCashMarginInd(String tradeCashMarginInd) {
		this.tradeCashMarginInd = tradeCashMarginInd;

		byte[] value = FormatCHAR.format(this.getTradeCashMarginInd(), 1, encoding);

		System.arraycopy(value, 0, buffer, 550, 1);
	}

	public String getGtcInd() {
		return gtcInd;
	}

	public void setGtcInd(String gtcInd) {
		this.gtcInd = gtcInd;

		byte[] value = FormatCHAR.format(this.getGtcInd(), 1, encoding);

		System.arraycopy(value, 0, buffer, 551, 1);
	}

	public String getBaseOrBuyCurr() {
		return baseOrBuyCurr;
	}

	/**
	 * Three bytes at 552 to 554, just before the four E fields that start at 555.
	 */
	public void setBaseOrBuyCurr(String baseOrBuyCurr) {
		this.baseOrBuyCurr = baseOrBuyCurr;

		byte[] value = FormatCHAR.format(this.getBaseOrBuyCurr(), 3, encoding);

		System.arraycopy(value, 0, buffer, 552, 3);
	}

	public Double getPrncplSellAmt() {
		return prncplSellAmt;
	}

	public void setPrncplSellAmt(Double prncplSellAmt) {
		this.prncplSellAmt = prncplSellAmt;

		byte[] value = FormatE.format(this.getPrncplSellAmt(), 22, encoding);

		System.arraycopy(value, 0, buffer, 555, 22);
	}

	public Double getPrncplBuyAmt() {
		return prncplBuyAmt;
	}

	public void setPrncplBuyAmt(Double prncplBuyAmt) {
		this.prncplBuyAmt = prncplBuyAmt;

		byte[] value = FormatE.format(this.getPrncplBuyAmt(), 22, encoding);

		System.arraycopy(value, 0, buffer, 577, 22);
	}

	public Double getExchRtBuyCurrUsd() {
		return exchRtBuyCurrUsd;
	}

	/**
	 * The third of the last four E fields, at 599 to 620. Its position is 555 + 2 × 22.
	 */
	public void setExchRtBuyCurrUsd(Double exchRtBuyCurrUsd) {
		this.exchRtBuyCurrUsd = exchRtBuyCurrUsd;

		byte[] value = FormatE.format(this.getExchRtBuyCurrUsd(), 22, encoding);

		System.arraycopy(value, 0, buffer, 599, 22);
	}

	public Double getExchRtSellCurrUsd() {
		return exchRtSellCurrUsd;
	}

	public void setExchRtSellCurrUsd(Double exchRtSellCurrUsd) {
		this.exchRtSellCurrUsd = exchRtSellCurrUsd;

		byte[] value = FormatE.format(this.getExchRtSellCurrUsd(), 22, encoding);

		System.arraycopy(value, 0, buffer, 621, 22);
	}

	public Date getMaturityDt() {
		return maturityDt;
	}

	/**
	 * Writes the final date region, 643 to 650.
	 */
	public void setMaturityDt(Date maturityDt) {
		this.maturityDt = maturityDt;

		byte[] value = FormatYYMMDDN.format(this.getMaturityDt(), 8, encoding);

		System.arraycopy(value, 0, buffer, 643, 8);
	}

	public String getRicCode() {
		return ricCode;
	}

	/**
	 * Twenty-four bytes at 651 to 674. FormatCHAR must return at least 24 bytes for the copy to
	 * succeed.
	 */
	public void setRicCode(String ricCode) {
		this.ricCode = ricCode;

		byte[] value = FormatCHAR.format(this.getRicCode(), 24, encoding);

		System.arraycopy(value, 0, buffer, 651, 24);
	}

	public String getOsysId() {
		return osysId;
	}

	public void setOsysId(String osysId) {
		this.osysId = osysId;

		byte[] value = FormatCHAR.format(this.getOsysId(), 4, encoding);

		System.arraycopy(value, 0, buffer, 675, 4);
	}

	public String getOrderTypeCd() {
		return orderTypeCd;
	}

	/**
	 * Writes the final byte of the record at 679. Together with the other setters this fills every
	 * position from 8 to 679.
	 */
	public void setOrderTypeCd(String orderTypeCd) {
		this.orderTypeCd = orderTypeCd;

		byte[] value = FormatCHAR.format(this.getOrderTypeCd(), 1, encoding);

		System.arraycopy(value, 0, buffer, 679, 1);
	}

	/**
	 * The value is whatever index Transaction.SEGMENT_TYPES assigns to TST, so this class holds no
	 * number of its own. A change to that enum moves this segment's sort position without touching
	 * this file.
	 */
	@Override
	protected int getSortOrder() {
		return Transaction.SEGMENT_TYPES.TST.getIndex();
	}

	/**
	 * Returns the same enum constant that getSortOrder reads its index from, so the two answers
	 * always refer to the same segment type.
	 */
	@Override
	public Transaction.SEGMENT_TYPES getSegmentType() {
		return Transaction.SEGMENT_TYPES.TST;
	}

}
