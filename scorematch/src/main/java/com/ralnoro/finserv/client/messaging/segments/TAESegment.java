/*
 * Maps a fixed-width 245-byte record of ACH entry data to typed fields and back. The parsing
 * constructor cuts each field's slice out of a caller's byte array, decodes it (numbers via
 * InformatE, text via InformatCHAR) and passes the value to its setter. Each setter stores the
 * value and re-encodes it into the inherited buffer at the same position, so the fields and the
 * buffer stay in step. refreshBuffer rewrites every field from the stored values. FIELDS lists the
 * same layout as data.
 */
package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.formats.FormatE;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatE;

/**
 * The TAE segment is used to identify transactions that are Automated Clearing House (ACH) entries.
 */
public class TAESegment extends Segment {
	
	public static final String ACRONYM = "TAE";
	public static final String ID_VERSION = "01503201";
	/**
	 * 245 is the last field's start (165) plus its width (80), so the layout fills the record with
	 * no spare bytes at the end.
	 */
	public static final int LENGTH = 245;
	/**
	 * Each entry reads "start,width,column,informat,format". These starts and widths are also
	 * hard-coded in the parse and set methods below, so a layout change must be made in all three
	 * places.
	 */
	public static final String FIELDS[] = new String[] {
		"0,8,tae_seg_id_version,$CHAR8.,$CHAR8.", // ID Version ( DEFAULT= 01503201 )
		"8,22,tae_client_amt,E22.,E22.", // Client Transaction Amount
		"30,3,tae_client_curr_code,$CHAR3.,$CHAR3.", // Client Currency Code
		"33,22,tae_mod_amt,E22.,E22.", // Modified Transaction Amount (Format same as field 8)
		"55,2,tae_tran_code,$CHAR2.,$CHAR2.", // Transaction code
		"57,3,tae_sec,$CHAR3.,$CHAR3.", // ACH SEC code (Standard Entry Class)
		"60,20,tae_trace_number,$CHAR20.,$CHAR20.", // Trace Number
		"80,1,tae_addenda_ind,$CHAR1.,$CHAR1.", // Addenda Indicator
		"81,2,tae_addenda1_type,$CHAR2.,$CHAR2.", // Addenda1 type code
		"83,80,tae_addenda1,$CHAR80.,$CHAR80.", // Addenda record 1 content
		"163,2,tae_addenda2_type,$CHAR2.,$CHAR2.", // Addenda2 type code
		"165,80,tae_addenda2,$CHAR80.,$CHAR80." // Addenda record 2 content
	};
	
	/**
	 * Each decoded value matches its slice of the buffer only while it is changed through its
	 * setter; assigning the field directly would leave the buffer stale until refreshBuffer runs.
	 */
	private Double clientAmt;
	private String clientCurrCode;
	private Double modAmt;
	private String tranCode;
	private String sec;
	private String traceNumber;
	private String addendaInd;
	private String addenda1Type;
	private String addenda1;
	private String addenda2Type;
	private String addenda2;
	
	public TAESegment() {
		this(Encoding.ASCII);
	}

	public TAESegment( final Encoding encoding ) {
		super( ID_VERSION, ACRONYM, LENGTH, encoding );
	}
	
	public TAESegment( final byte[] dataBuffer, final Encoding encoding ) {
		this( dataBuffer, 0, encoding );
	}
		
	/**
	 * dataBuffer must hold at least offset + 245 bytes, or a System.arraycopy call throws
	 * IndexOutOfBoundsException. The record's first 8 bytes, the ID version, are never read here;
	 * that part of the buffer is left to the superclass constructor.
	 */
	public TAESegment( final byte[] dataBuffer, final int offset, final Encoding encoding ) {
		this( encoding );
		// Each parse call writes a separate slice of the buffer, so the order of the calls does
		// not change the result.
		parseClientAmt( dataBuffer, offset );
		parseClientCurrCode( dataBuffer, offset );
		parseModAmt( dataBuffer, offset );
		parseTranCode( dataBuffer, offset );
		parseSec( dataBuffer, offset );
		parseTraceNumber( dataBuffer, offset );
		parseAddendaInd( dataBuffer, offset );
		parseAddenda1Type( dataBuffer, offset );
		parseAddenda1( dataBuffer, offset );
		parseAddenda2Type( dataBuffer, offset );
		parseAddenda2( dataBuffer, offset );
	}

	/**
	 * Copies the 22 bytes at 8 + offset, decodes them as an E-format number, then goes through the
	 * setter. The buffer therefore holds the number as FormatE writes it back, not the raw input
	 * bytes.
	 */
	private void parseClientAmt(byte[] dataBuffer, int offset) {
		final byte[] data = new byte[22];
		System.arraycopy(dataBuffer, 8+offset, data, 0, 22);
		final Double clientAmt = InformatE.parse(data, encoding);
		setClientAmt(clientAmt);
	}

	private void parseClientCurrCode(byte[] dataBuffer, int offset) {
		final byte[] data = new byte[3];
		System.arraycopy(dataBuffer, 30+offset, data, 0, 3);
		final String clientCurrCode = InformatCHAR.parse(data, encoding);
		setClientCurrCode(clientCurrCode);
	}

	/**
	 * The modified amount uses the same E22 layout as the client amount, starting at 33 and ending
	 * just before the transaction code at 55.
	 */
	private void parseModAmt(byte[] dataBuffer, int offset) {
		final byte[] data = new byte[22];
		System.arraycopy(dataBuffer, 33+offset, data, 0, 22);
		final Double modAmt = InformatE.parse(data, encoding);
		setModAmt(modAmt);
	}

	private void parseTranCode(byte[] dataBuffer, int offset) {
		final byte[] data = new byte[2];
		System.arraycopy(dataBuffer, 55+offset, data, 0, 2);
		final String tranCode = InformatCHAR.parse(data, encoding);
		setTranCode(tranCode);
	}

	private void parseSec(byte[] dataBuffer, int offset) {
		final byte[] data = new byte[3];
		System.arraycopy(dataBuffer, 57+offset, data, 0, 3);
		final String sec = InformatCHAR.parse(data, encoding);
		setSec(sec);
	}

	/**
	 * With offset 100, the trace number is read from dataBuffer bytes 160 through 179, but it is
	 * written to buffer bytes 60 through 79. The buffer always starts at the segment's own byte 0.
	 */
	private void parseTraceNumber(byte[] dataBuffer, int offset) {
		final byte[] data = new byte[20];
		System.arraycopy(dataBuffer, 60+offset, data, 0, 20);
		final String traceNumber = InformatCHAR.parse(data, encoding);
		setTraceNumber(traceNumber);
	}

	private void parseAddendaInd(byte[] dataBuffer, int offset) {
		final byte[] data = new byte[1];
		System.arraycopy(dataBuffer, 80+offset, data, 0, 1);
		final String addendaInd = InformatCHAR.parse(data, encoding);
		setAddendaInd(addendaInd);
	}

	private void parseAddenda1Type(byte[] dataBuffer, int offset) {
		final byte[] data = new byte[2];
		System.arraycopy(dataBuffer, 81+offset, data, 0, 2);
		final String addenda1Type = InformatCHAR.parse(data, encoding);
		setAddenda1Type(addenda1Type);
	}

	/**
	 * Addenda 1 spans bytes 83 to 162; its 2-byte type code sits just before it at 81.
	 */
	private void parseAddenda1(byte[] dataBuffer, int offset) {
		final byte[] data = new byte[80];
		System.arraycopy(dataBuffer, 83+offset, data, 0, 80);
		final String addenda1 = InformatCHAR.parse(data, encoding);
		setAddenda1(addenda1);
	}

	private void parseAddenda2Type(byte[] dataBuffer, int offset) {
		final byte[] data = new byte[2];
		System.arraycopy(dataBuffer, 163+offset, data, 0, 2);
		final String addenda2Type = InformatCHAR.parse(data, encoding);
		setAddenda2Type(addenda2Type);
	}

	private void parseAddenda2(byte[] dataBuffer, int offset) {
		final byte[] data = new byte[80];
		System.arraycopy(dataBuffer, 165+offset, data, 0, 80);
		final String addenda2 = InformatCHAR.parse(data, encoding);
		setAddenda2(addenda2);
	}

	/**
	 * Re-encodes every stored value through its setter in layout order, so the whole buffer again
	 * matches the fields after any change that went around the setters.
	 */
	@Override
	protected void refreshBuffer() {
		setClientAmt( clientAmt );
		setClientCurrCode( clientCurrCode );
		setModAmt( modAmt );
		setTranCode( tranCode );
		setSec( sec );
		setTraceNumber( traceNumber );
		setAddendaInd( addendaInd );
		setAddenda1Type( addenda1Type );
		setAddenda1( addenda1 );
		setAddenda2Type( addenda2Type );
		setAddenda2( addenda2 );
	}
	
	public  Double getClientAmt() {
		return clientAmt;
	}

	/**
	 * System.arraycopy copies exactly 22 bytes from the formatted array. If FormatE returns fewer
	 * bytes, the call throws; any bytes past 22 are ignored.
	 */
	public void setClientAmt( final  Double clientAmt ) {
		this.clientAmt = clientAmt;		
		final byte[] data = FormatE.format(getClientAmt(), 22, encoding );
		System.arraycopy( data, 0, buffer, 8, 22 );
	}

	public String getClientCurrCode() {
		return clientCurrCode;
	}

	/**
	 * The currency code gets exactly 3 bytes, at positions 30 to 32, between the two amounts.
	 */
	public void setClientCurrCode(  final String clientCurrCode ) {
		this.clientCurrCode = clientCurrCode;	
		final byte[] data = FormatCHAR.format(getClientCurrCode(), 3, encoding );
		System.arraycopy( data, 0, buffer, 30, 3 );
	}

	public  Double getModAmt() {
		return modAmt;
	}

	public void setModAmt( final  Double modAmt ) {
		this.modAmt = modAmt;		
		final byte[] data = FormatE.format(getModAmt(), 22, encoding );
		System.arraycopy( data, 0, buffer, 33, 22 );
	}

	public String getTranCode() {
		return tranCode;
	}

	public void setTranCode(  final String tranCode ) {
		this.tranCode = tranCode;	
		final byte[] data = FormatCHAR.format(getTranCode(), 2, encoding );
		System.arraycopy( data, 0, buffer, 55, 2 );
	}

	public String getSec() {
		return sec;
	}

	public void setSec(  final String sec ) {
		this.sec = sec;	
		final byte[] data = FormatCHAR.format(getSec(), 3, encoding );
		System.arraycopy( data, 0, buffer, 57, 3 );
	}

	public String getTraceNumber() {
		return traceNumber;
	}

	/**
	 * The trace number fills buffer bytes 60 to 79, right before the one-byte addenda indicator at
	 * 80.
	 */
	public void setTraceNumber(  final String traceNumber ) {
		this.traceNumber = traceNumber;	
		final byte[] data = FormatCHAR.format(getTraceNumber(), 20, encoding );
		System.arraycopy( data, 0, buffer, 60, 20 );
	}

	public String getAddendaInd() {
		return addendaInd;
	}

	public void setAddendaInd(  final String addendaInd ) {
		this.addendaInd = addendaInd;	
		final byte[] data = FormatCHAR.format(getAddendaInd(), 1, encoding );
		System.arraycopy( data, 0, buffer, 80, 1 );
	}

	public String getAddenda1Type() {
		return addenda1Type;
	}

	public void setAddenda1Type(  final String addenda1Type ) {
		this.addenda1Type = addenda1Type;	
		final byte[] data = FormatCHAR.format(getAddenda1Type(), 2, encoding );
		System.arraycopy( data, 0, buffer, 81, 2 );
	}

	public String getAddenda1() {
		return addenda1;
	}

	public void setAddenda1(  final String addenda1 ) {
		this.addenda1 = addenda1;	
		final byte[] data = FormatCHAR.format(getAddenda1(), 80, encoding );
		System.arraycopy( data, 0, buffer, 83, 80 );
	}

	public String getAddenda2Type() {
		return addenda2Type;
	}

	public void setAddenda2Type(  final String addenda2Type ) {
		this.addenda2Type = addenda2Type;	
		final byte[] data = FormatCHAR.format(getAddenda2Type(), 2, encoding );
		System.arraycopy( data, 0, buffer, 163, 2 );
	}

	public String getAddenda2() {
		return addenda2;
	}

	/**
	 * This last field writes bytes 165 to 244, which ends exactly at LENGTH.
	 */
	public void setAddenda2(  final String addenda2 ) {
		this.addenda2 = addenda2;	
		final byte[] data = FormatCHAR.format(getAddenda2(), 80, encoding );
		System.arraycopy( data, 0, buffer, 165, 80 );
	}

	/**
	 * Ranks this segment by the TAE constant's index in Transaction.SEGMENT_TYPES.
	 */
	@Override
	protected int getSortOrder() {
		return Transaction.SEGMENT_TYPES.TAE.getIndex();
	}

	/**
	 * Returns the TAE constant, the same one that getSortOrder reads its index from.
	 */
	@Override
	public Transaction.SEGMENT_TYPES getSegmentType() {
		return Transaction.SEGMENT_TYPES.TAE;
	}
}
