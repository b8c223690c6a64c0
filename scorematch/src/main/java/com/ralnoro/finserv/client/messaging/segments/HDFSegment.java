/*
 * Converts a fixed-width 612-byte record to 26 typed fields and back. The byte-array constructors
 * copy each field's slice out of the caller's array at a fixed position plus a start offset. They
 * decode the slice with a CHAR, YYMMDD, TIME or F informat and pass the result to the matching
 * setter. Each setter stores the value and then re-encodes it into the inherited buffer at the
 * same position, using a CHAR, YYMMDDN, TIME or Z format. As a result the Java field and the
 * buffer bytes agree after every call. Bytes 0 to 7 hold the segment id and version, and no setter
 * here writes them.
 */
package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.formats.FormatTIME;
import com.ralnoro.finserv.client.messaging.formats.FormatYYMMDDN;
import com.ralnoro.finserv.client.messaging.formats.FormatZ;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatF;
import com.ralnoro.finserv.client.messaging.informats.InformatTIME;
import com.ralnoro.finserv.client.messaging.informats.InformatYYMMDD;

import java.sql.Date;
import java.sql.Time;

public class HDFSegment extends Segment {
	public static final String ACRONYM = "HDF";
	public static final String ID_VERSION = "01403101";
	/**
	 * Total record width: the last field, server time, starts at 604 and is 8 bytes wide, so it
	 * ends at 604 + 8 = 612.
	 */
	public static final int LENGTH = 612;
	// Reference for the layout of this segment
	public static final String[] FIELDS = new String[] {
		"0,8,hdf_seg_id_version,$CHAR8.,$CHAR8.",
		"8,1,hdf_javascript_enable,$CHAR1.,$CHAR1.",
		"9,2,hdf_dev_fp_type,$CHAR2.,$CHAR2.",
		"11,50,hdf_dev_fp_val,$CHAR50.,$CHAR50.",
		"61,23,hdf_dev_ip_address,$CHAR23.,$CHAR23.",
		"84,5,hdf_dev_lang_cd,$CHAR5.,$CHAR5.",
		"89,3,hdf_dev_country_cd,$CHAR3.,$CHAR3.",
		"92,8,hdf_dev_date,YYMMDDN8.,YYMMDD8.",
		"100,8,hdf_dev_time,TIME8.,TIME8.",
		"108,3,hdf_dev_time_offset,Z3.,F3.",
		"111,1,hdf_dev_dst_ind,$CHAR1.,$CHAR1.",
		"112,1,hdf_dev_dst_act,$CHAR1.,$CHAR1.",
		"113,5,hdf_dev_cpu,$CHAR5.,$CHAR5.",
		"118,4,hdf_dev_screen_width,Z4.,F4.",
		"122,4,hdf_dev_screen_height,Z4.,F4.",
		"126,3,hdf_dev_screen_color,Z3.,F3.",
		"129,8,hdf_bwsr_os,$CHAR8.,$CHAR8.",
		"137,8,hdf_bwsr_type,$CHAR8.,$CHAR8.",
		"145,150,hdf_http_acc,$CHAR150.,$CHAR150.",
		"295,20,hdf_http_acc_encod,$CHAR20.,$CHAR20.",
		"315,30,hdf_http_accept_charset,$CHAR30.,$CHAR30.",
		"345,30,hdf_http_acc_lang,$CHAR30.,$CHAR30.",
		"375,200,hdf_http_user_agent,$CHAR200.,$CHAR200.",
		"575,20,hdf_http_referer,$CHAR20.,$CHAR20.",
		"595,1,hdf_bwsr_cookie_enabled,$CHAR1.,$CHAR1.",
		"596,8,hdf_server_date,YYMMDDN8.,YYMMDD8.",
		"604,8,hdf_server_time,TIME8.,TIME8."
	};

	// Fields
	private String javascriptEnable;
	/**
	 * Each field below mirrors one FIELDS entry, and its setter keeps the matching byte range of
	 * the buffer in step with it.
	 */
	private String devFpType;
	private String devFpVal;
	private String devIpAddress;
	private String devLangCd;
	private String devCountryCd;
	/**
	 * Dates and times use the java.sql types because the YYMMDD and TIME informats return them and
	 * the matching formats take them.
	 */
	private Date devDate;
	private Time devTime;
	/**
	 * Holds a whole number even though the F informat yields a Double; the parser drops any
	 * fraction toward zero with longValue.
	 */
	private Long devTimeOffset;
	private String devDstInd;
	private String devDstAct;
	private String devCpu;
	/**
	 * Width, height and colour are read as F numbers and written as zero-padded Z numbers of 4, 4
	 * and 3 digits.
	 */
	private Long devScreenWidth;
	private Long devScreenHeight;
	private Long devScreenColor;
	private String bwsrOs;
	private String bwsrType;
	private String httpAcc;
	private String httpAccEncod;
	private String httpAcceptCharset;
	private String httpAccLang;
	private String httpUserAgent;
	private String httpReferer;
	private String bwsrCookieEnabled;
	private Date serverDate;
	private Time serverTime;
	
	/**
	 * Uses ASCII as the default encoding for all field conversions.
	 */
	public HDFSegment() {
		this(Encoding.ASCII);
	}
	
	/**
	 * Passes the id, acronym and 612-byte length to the superclass, which supplies the buffer and
	 * encoding fields used by every setter.
	 */
	public HDFSegment(Encoding encoding) {
		super(ID_VERSION, ACRONYM, LENGTH, encoding);
	}
	
	/**
	 * Reads a record that starts at the first byte of the array.
	 */
	public HDFSegment(byte[] buffer, Encoding encoding) {
		this(buffer, 0, encoding);
	}

	/**
	 * The array must hold at least offset + 612 bytes. The last read covers offset + 604 to offset
	 * + 611, and a short array makes System.arraycopy throw IndexOutOfBoundsException at the first
	 * field that overruns. Bytes 0 to 7 of the source are never read. The constructor chains to
	 * this(encoding) first, so the encoding is set before any informat uses it.
	 */
	public HDFSegment(byte[] buffer, int offset, Encoding encoding) {
		this(encoding);
		
		// Populate the fields based on the byte buffer
		parseJavascriptEnable(buffer, offset);
		// Each parse call reads a disjoint byte range and sets a different field, so their order
		// does not affect the result. Each value reaches this segment's own buffer only through
		// its setter, which re-encodes it.
		parseDevFpType(buffer, offset);
		parseDevFpVal(buffer, offset);
		parseDevIpAddress(buffer, offset);
		parseDevLangCd(buffer, offset);
		parseDevCountryCd(buffer, offset);
		parseDevDate(buffer, offset);
		parseDevTime(buffer, offset);
		parseDevTimeOffset(buffer, offset);
		parseDevDstInd(buffer, offset);
		parseDevDstAct(buffer, offset);
		parseDevCpu(buffer, offset);
		parseDevScreenWidth(buffer, offset);
		parseDevScreenHeight(buffer, offset);
		parseDevScreenColor(buffer, offset);
		parseBwsrOs(buffer, offset);
		parseBwsrType(buffer, offset);
		parseHttpAcc(buffer, offset);
		parseHttpAccEncod(buffer, offset);
		parseHttpAcceptCharset(buffer, offset);
		parseHttpAccLang(buffer, offset);
		parseHttpUserAgent(buffer, offset);
		parseHttpReferer(buffer, offset);
		parseBwsrCookieEnabled(buffer, offset);
		parseServerDate(buffer, offset);
		parseServerTime(buffer, offset);
	}
	
	/**
	 * Copies exactly the field's bytes into a fresh array so the informat sees only this field.
	 * For example, with offset 100 this reads source byte 108 into a 1-byte array.
	 */
	private void parseJavascriptEnable(byte[] buffer, int offset) {
		byte[] field = new byte[1];
		System.arraycopy(buffer, 8 + offset, field, 0, 1);
		
		String value = InformatCHAR.parse(field, encoding);
		setJavascriptEnable(value);
	}
	
	private void parseDevFpType(byte[] buffer, int offset) {
		byte[] field = new byte[2];
		System.arraycopy(buffer, 9 + offset, field, 0, 2);
		
		String value = InformatCHAR.parse(field, encoding);
		setDevFpType(value);
	}
	
	/**
	 * Reads 50 bytes starting at 11, so the slice ends just before the IP address field at 61 (11
	 * + 50 = 61).
	 */
	private void parseDevFpVal(byte[] buffer, int offset) {
		byte[] field = new byte[50];
		System.arraycopy(buffer, 11 + offset, field, 0, 50);
		
		String value = InformatCHAR.parse(field, encoding);
		setDevFpVal(value);
	}
	
	private void parseDevIpAddress(byte[] buffer, int offset) {
		byte[] field = new byte[23];
		System.arraycopy(buffer, 61 + offset, field, 0, 23);
		
		String value = InformatCHAR.parse(field, encoding);
		setDevIpAddress(value);
	}
	
	private void parseDevLangCd(byte[] buffer, int offset) {
		byte[] field = new byte[5];
		System.arraycopy(buffer, 84 + offset, field, 0, 5);
		
		String value = InformatCHAR.parse(field, encoding);
		setDevLangCd(value);
	}
	
	private void parseDevCountryCd(byte[] buffer, int offset) {
		byte[] field = new byte[3];
		System.arraycopy(buffer, 89 + offset, field, 0, 3);
		
		String value = InformatCHAR.parse(field, encoding);
		setDevCountryCd(value);
	}
	
	/**
	 * Reads the 8-byte date at 92 with the YYMMDD informat. The matching setter writes it back
	 * with YYMMDDN.
	 */
	private void parseDevDate(byte[] buffer, int offset) {
		byte[] field = new byte[8];
		System.arraycopy(buffer, 92 + offset, field, 0, 8);
		
		Date value = InformatYYMMDD.parse(field, encoding);
		setDevDate(value);
	}
	
	private void parseDevTime(byte[] buffer, int offset) {
		byte[] field = new byte[8];
		System.arraycopy(buffer, 100 + offset, field, 0, 8);
		
		Time value = InformatTIME.parse(field, encoding);
		setDevTime(value);
	}
	
	/**
	 * Reads a 3-byte number at 108. A null from the informat stays null instead of becoming 0;
	 * otherwise the Double is truncated to a Long.
	 */
	private void parseDevTimeOffset(byte[] buffer, int offset) {
		byte[] field = new byte[3];
		System.arraycopy(buffer, 108 + offset, field, 0, 3);
		
		Double value = InformatF.parse(field, encoding);
		setDevTimeOffset((value == null) ? null : value.longValue());
	}
	
	private void parseDevDstInd(byte[] buffer, int offset) {
		byte[] field = new byte[1];
		System.arraycopy(buffer, 111 + offset, field, 0, 1);
		
		String value = InformatCHAR.parse(field, encoding);
		setDevDstInd(value);
	}
	
	private void parseDevDstAct(byte[] buffer, int offset) {
		byte[] field = new byte[1];
		System.arraycopy(buffer, 112 + offset, field, 0, 1);
		
		String value = InformatCHAR.parse(field, encoding);
		setDevDstAct(value);
	}
	
	private void parseDevCpu(byte[] buffer, int offset) {
		byte[] field = new byte[5];
		System.arraycopy(buffer, 113 + offset, field, 0, 5);
		
		String value = InformatCHAR.parse(field, encoding);
		setDevCpu(value);
	}
	
	/**
	 * Same pattern as the time offset, with 4 bytes at 118. The width is stored as null when the
	 * informat returns null.
	 */
	private void parseDevScreenWidth(byte[] buffer, int offset) {
		byte[] field = new byte[4];
		System.arraycopy(buffer, 118 + offset, field, 0, 4);
		
		Double value = InformatF.parse(field, encoding);
		setDevScreenWidth((value == null) ? null : value.longValue());
	}
	
	private void parseDevScreenHeight(byte[] buffer, int offset) {
		byte[] field = new byte[4];
		System.arraycopy(buffer, 122 + offset, field, 0, 4);
		
		Double value = InformatF.parse(field, encoding);
		setDevScreenHeight((value == null) ? null : value.longValue());
	}
	
	/**
	 * Reads 3 bytes at 126. The next field, bwsrOs, begins at 129 = 126 + 3.
	 */
	private void parseDevScreenColor(byte[] buffer, int offset) {
		byte[] field = new byte[3];
		System.arraycopy(buffer, 126 + offset, field, 0, 3);
		
		Double value = InformatF.parse(field, encoding);
		setDevScreenColor((value == null) ? null : value.longValue());
	}
	
	private void parseBwsrOs(byte[] buffer, int offset) {
		byte[] field = new byte[8];
		System.arraycopy(buffer, 129 + offset, field, 0, 8);

		String value = InformatCHAR.parse(field, encoding);
		setBwsrOs(value);
	}
	
	private void parseBwsrType(byte[] buffer, int offset) {
		byte[] field = new byte[8];
		System.arraycopy(buffer, 137 + offset, field, 0, 8);

		String value = InformatCHAR.parse(field, encoding);
		setBwsrType(value);
	}
	
	/**
	 * Reads the widest field but one, 150 bytes from 145 up to 294. The user agent field follows
	 * later with 200 bytes.
	 */
	private void parseHttpAcc(byte[] buffer, int offset) {
		byte[] field = new byte[150];
		System.arraycopy(buffer, 145 + offset, field, 0, 150);

		String value = InformatCHAR.parse(field, encoding);
		setHttpAcc(value);
	}
	
	private void parseHttpAccEncod(byte[] buffer, int offset) {
		byte[] field = new byte[20];
		System.arraycopy(buffer, 295 + offset, field, 0, 20);

		String value = InformatCHAR.parse(field, encoding);
		setHttpAccEncod(value);
	}
	
	private void parseHttpAcceptCharset(byte[] buffer, int offset) {
		byte[] field = new byte[30];
		System.arraycopy(buffer, 315 + offset, field, 0, 30);

		String value = InformatCHAR.parse(field, encoding);
		setHttpAcceptCharset(value);
	}
	
	private void parseHttpAccLang(byte[] buffer, int offset) {
		byte[] field = new byte[30];
		System.arraycopy(buffer, 345 + offset, field, 0, 30);

		String value = InformatCHAR.parse(field, encoding);
		setHttpAccLang(value);
	}
	
	private void parseHttpUserAgent(byte[] buffer, int offset) {
		byte[] field = new byte[200];
		System.arraycopy(buffer, 375 + offset, field, 0, 200);

		String value = InformatCHAR.parse(field, encoding);
		setHttpUserAgent(value);
	}
	
	private void parseHttpReferer(byte[] buffer, int offset) {
		byte[] field = new byte[20];
		System.arraycopy(buffer, 575 + offset, field, 0, 20);

		String value = InformatCHAR.parse(field, encoding);
		setHttpReferer(value);
	}
	
	private void parseBwsrCookieEnabled(byte[] buffer, int offset) {
		byte[] field = new byte[1];
		System.arraycopy(buffer, 595 + offset, field, 0, 1);
		
		String value = InformatCHAR.parse(field, encoding);
		setBwsrCookieEnabled(value);
	}
	
	/**
	 * Reads bytes 596 to 603 with the same date informat as the device date.
	 */
	private void parseServerDate(byte[] buffer, int offset) {
		byte[] field = new byte[8];
		System.arraycopy(buffer, 596 + offset, field, 0, 8);
		
		Date value = InformatYYMMDD.parse(field, encoding);
		setServerDate(value);
	}
	
	/**
	 * Reads bytes 604 to 611, the final bytes of the record.
	 */
	private void parseServerTime(byte[] buffer, int offset) {
		byte[] field = new byte[8];
		System.arraycopy(buffer, 604 + offset, field, 0, 8);
		
		Time value = InformatTIME.parse(field, encoding);
		setServerTime(value);
	}

	/**
	 * Passes each stored value back to its own setter, which re-encodes all 26 fields into the
	 * buffer without changing any Java field. Bytes 0 to 7 are not written here. A null field is
	 * handed to its format as null, so the formats decide what bytes represent it.
	 */
	protected void refreshBuffer() {
		setJavascriptEnable(javascriptEnable);
		setDevFpType(devFpType);
		setDevFpVal(devFpVal);
		setDevIpAddress(devIpAddress);
		setDevLangCd(devLangCd);
		setDevCountryCd(devCountryCd);
		setDevDate(devDate);
		setDevTime(devTime);
		setDevTimeOffset(devTimeOffset);
		setDevDstInd(devDstInd);
		setDevDstAct(devDstAct);
		setDevCpu(devCpu);
		setDevScreenWidth(devScreenWidth);
		setDevScreenHeight(devScreenHeight);
		setDevScreenColor(devScreenColor);
		setBwsrOs(bwsrOs);
		setBwsrType(bwsrType);
		setHttpAcc(httpAcc);
		setHttpAccEncod(httpAccEncod);
		setHttpAcceptCharset(httpAcceptCharset);
		setHttpAccLang(httpAccLang);
		setHttpUserAgent(httpUserAgent);
		setHttpReferer(httpReferer);
		setBwsrCookieEnabled(bwsrCookieEnabled);
		setServerDate(serverDate);
		setServerTime(serverTime);
	}
	
	public String getJavascriptEnable() { return javascriptEnable; }
	/**
	 * Every setter follows this shape. It stores the value, formats it to the field's exact width,
	 * and copies that many bytes to a fixed absolute position in the buffer. The parse offset
	 * plays no part here because this buffer always starts the record at 0. System.arraycopy
	 * throws if the format returns fewer bytes than the width.
	 */
	public void setJavascriptEnable(String javascriptEnable) {
		this.javascriptEnable = javascriptEnable;
		
		byte[] var = FormatCHAR.format(getJavascriptEnable(), 1, encoding);
		System.arraycopy(var, 0, buffer, 8, 1);
	}
	
	public String getDevFpType() { return devFpType; }
	/**
	 * Writes 2 bytes at 9. These must not overlap byte 8 (javascript flag) or byte 11 (device
	 * value).
	 */
	public void setDevFpType(String devFpType) {
		this.devFpType = devFpType;
		
		byte[] var = FormatCHAR.format(getDevFpType(), 2, encoding);
		System.arraycopy(var, 0, buffer, 9, 2);
	}
	
	public String getDevFpVal() { return devFpVal; }
	public void setDevFpVal(String devFpVal) {
		this.devFpVal = devFpVal;
		
		byte[] var = FormatCHAR.format(getDevFpVal(), 50, encoding);
		System.arraycopy(var, 0, buffer, 11, 50);
	}
	
	public String getDevIpAddress() { return devIpAddress; }
	/**
	 * Writes the 23-byte address at 61. The formatted value fills positions 61 to 83, and the
	 * language code starts at 84.
	 */
	public void setDevIpAddress(String devIpAddress) {
		this.devIpAddress = devIpAddress;
		
		byte[] var = FormatCHAR.format(getDevIpAddress(), 23, encoding);
		System.arraycopy(var, 0, buffer, 61, 23);
	}
	
	public String getDevLangCd() { return devLangCd; }
	public void setDevLangCd(String devLangCd) {
		this.devLangCd = devLangCd;
		
		byte[] var = FormatCHAR.format(getDevLangCd(), 5, encoding);
		System.arraycopy(var, 0, buffer, 84, 5);
	}
	
	public String getDevCountryCd() { return devCountryCd; }
	public void setDevCountryCd(String devCountryCd) {
		this.devCountryCd = devCountryCd;
		
		byte[] var = FormatCHAR.format(getDevCountryCd(), 3, encoding);
		System.arraycopy(var, 0, buffer, 89, 3);
	}
	
	public Date getDevDate() { return devDate; }
	/**
	 * Writes with the YYMMDDN format, while the parser reads the same 8 bytes with the YYMMDD
	 * informat.
	 */
	public void setDevDate(Date devDate) {
		this.devDate = devDate;
		
		byte[] var = FormatYYMMDDN.format(getDevDate(), 8, encoding);
		System.arraycopy(var, 0, buffer, 92, 8);
	}
	
	public Time getDevTime() { return devTime; }
	/**
	 * Formats the time into 8 bytes at 100, the same slice that parseDevTime reads.
	 */
	public void setDevTime(Time devTime) {
		this.devTime = devTime;
		
		byte[] var = FormatTIME.format(getDevTime(), 8, encoding);
		System.arraycopy(var, 0, buffer, 100, 8);
	}
	
	public Long getDevTimeOffset() { return devTimeOffset; }
	/**
	 * Writes a 3-digit Z number at 108. A value needing more digits depends on FormatZ for its
	 * result, and the copy still takes exactly 3 bytes.
	 */
	public void setDevTimeOffset(Long devTimeOffset) {
		this.devTimeOffset = devTimeOffset;
		
		byte[] var = FormatZ.format(getDevTimeOffset(), 3, encoding);
		System.arraycopy(var, 0, buffer, 108, 3);
	}
	
	public String getDevDstInd() { return devDstInd; }
	public void setDevDstInd(String devDstInd) {
		this.devDstInd = devDstInd;
		
		byte[] var = FormatCHAR.format(getDevDstInd(), 1, encoding);
		System.arraycopy(var, 0, buffer, 111, 1);
	}
	
	public String getDevDstAct() { return devDstAct; }
	public void setDevDstAct(String devDstAct) {
		this.devDstAct = devDstAct;
		
		byte[] var = FormatCHAR.format(getDevDstAct(), 1, encoding);
		System.arraycopy(var, 0, buffer, 112, 1);
	}
	
	public String getDevCpu() { return devCpu; }
	/**
	 * Writes 5 bytes at 113. That range ends at 117, just before the screen width at 118.
	 */
	public void setDevCpu(String devCpu) {
		this.devCpu = devCpu;
		
		byte[] var = FormatCHAR.format(getDevCpu(), 5, encoding);
		System.arraycopy(var, 0, buffer, 113, 5);
	}
	
	public Long getDevScreenWidth() { return devScreenWidth; }
	/**
	 * Writes a 4-digit Z number at 118. For example, a width of 1024 fills all four bytes, 118 to
	 * 121.
	 */
	public void setDevScreenWidth(Long devScreenWidth) {
		this.devScreenWidth = devScreenWidth;
		
		byte[] var = FormatZ.format(getDevScreenWidth(), 4, encoding);
		System.arraycopy(var, 0, buffer, 118, 4);
	}
	
	public Long getDevScreenHeight() { return devScreenHeight; }
	public void setDevScreenHeight(Long devScreenHeight) {
		this.devScreenHeight = devScreenHeight;
		
		byte[] var = FormatZ.format(getDevScreenHeight(), 4, encoding);
		System.arraycopy(var, 0, buffer, 122, 4);
	}
	
	public Long getDevScreenColor() { return devScreenColor; }
	/**
	 * Writes a 3-digit Z number at 126. A colour depth of 24 formats to three bytes, and those
	 * three bytes are what is copied.
	 */
	public void setDevScreenColor(Long devScreenColor) {
		this.devScreenColor = devScreenColor;
		
		byte[] var = FormatZ.format(getDevScreenColor(), 3, encoding);
		System.arraycopy(var, 0, buffer, 126, 3);
	}
	
	public String getBwsrOs() { return bwsrOs; }
	/**
	 * The two browser fields are 8 bytes each, at 129 and 137, and together they end at 144.
	 */
	public void setBwsrOs(String bwsrOs) {
		this.bwsrOs = bwsrOs;
		
		byte[] var = FormatCHAR.format(getBwsrOs(), 8, encoding);
		System.arraycopy(var, 0, buffer, 129, 8);
	}
	
	public String getBwsrType() { return bwsrType; }
	public void setBwsrType(String bwsrType) {
		this.bwsrType = bwsrType;
		
		byte[] var = FormatCHAR.format(getBwsrType(), 8, encoding);
		System.arraycopy(var, 0, buffer, 137, 8);
	}
	
	public String getHttpAcc() { return httpAcc; }
	/**
	 * Writes 150 bytes at 145, with the encoding field following at 295.
	 */
	public void setHttpAcc(String httpAcc) {
		this.httpAcc = httpAcc;
		
		byte[] var = FormatCHAR.format(getHttpAcc(), 150, encoding);
		System.arraycopy(var, 0, buffer, 145, 150);
	}
	
	public String getHttpAccEncod() { return httpAccEncod; }
	public void setHttpAccEncod(String httpAccEncod) {
		this.httpAccEncod = httpAccEncod;
		
		byte[] var = FormatCHAR.format(getHttpAccEncod(), 20, encoding);
		System.arraycopy(var, 0, buffer, 295, 20);
	}
	
	public String getHttpAcceptCharset() { return httpAcceptCharset; }
	public void setHttpAcceptCharset(String httpAcceptCharset) {
		this.httpAcceptCharset = httpAcceptCharset;
		
		byte[] var = FormatCHAR.format(getHttpAcceptCharset(), 30, encoding);
		System.arraycopy(var, 0, buffer, 315, 30);
	}
	
	public String getHttpAccLang() { return httpAccLang; }
	public void setHttpAccLang(String httpAccLang) {
		this.httpAccLang = httpAccLang;
		
		byte[] var = FormatCHAR.format(getHttpAccLang(), 30, encoding);
		System.arraycopy(var, 0, buffer, 345, 30);
	}
	
	public String getHttpUserAgent() { return httpUserAgent; }
	/**
	 * Writes the 200-byte user agent at 375, occupying positions 375 to 574.
	 */
	public void setHttpUserAgent(String httpUserAgent) {
		this.httpUserAgent = httpUserAgent;
		
		byte[] var = FormatCHAR.format(getHttpUserAgent(), 200, encoding);
		System.arraycopy(var, 0, buffer, 375, 200);
	}
	
	public String getHttpReferer() { return httpReferer; }
	/**
	 * Writes 20 bytes at 575, ending at 594, just before the 1-byte cookie flag at 595.
	 */
	public void setHttpReferer(String httpReferer) {
		this.httpReferer = httpReferer;
		
		byte[] var = FormatCHAR.format(getHttpReferer(), 20, encoding);
		System.arraycopy(var, 0, buffer, 575, 20);
	}
	
	public String getBwsrCookieEnabled() { return bwsrCookieEnabled; }
	public void setBwsrCookieEnabled(String bwsrCookieEnabled) {
		this.bwsrCookieEnabled = bwsrCookieEnabled;
		
		byte[] var = FormatCHAR.format(getBwsrCookieEnabled(), 1, encoding);
		System.arraycopy(var, 0, buffer, 595, 1);
	}
	
	public Date getServerDate() { return serverDate; }
	/**
	 * Writes the server date at 596 with the same date format as the device date.
	 */
	public void setServerDate(Date serverDate) {
		this.serverDate = serverDate;
		
		byte[] var = FormatYYMMDDN.format(getServerDate(), 8, encoding);
		System.arraycopy(var, 0, buffer, 596, 8);
	}
	
	public Time getServerTime() { return serverTime; }
	/**
	 * Writes the last 8 bytes of the record, 604 to 611.
	 */
	public void setServerTime(Time serverTime) {
		this.serverTime = serverTime;
		
		byte[] var = FormatTIME.format(getServerTime(), 8, encoding);
		System.arraycopy(var, 0, buffer, 604, 8);
	}
	
	/**
	 * Takes the sort position from this segment type's index in Transaction.SEGMENT_TYPES, so
	 * ordering among segments follows that enum's indices.
	 */
	protected int getSortOrder() {
		return Transaction.SEGMENT_TYPES.HDF.getIndex();
	}
	
	@Override
	public Transaction.SEGMENT_TYPES getSegmentType() {
		return Transaction.SEGMENT_TYPES.HDF;
	}
}
