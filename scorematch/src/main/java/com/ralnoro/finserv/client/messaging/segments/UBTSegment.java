/*
 * Maps a 34-byte fixed-width UBT record to three character fields and back. The byte-array
 * constructors copy each field's bytes from a source buffer at offset plus the field's start and
 * decode them with InformatCHAR. They pass each value to its setter, which stores it and
 * re-encodes it with FormatCHAR into the segment's own buffer at the same fixed position.
 * refreshBuffer replays every setter to rewrite the buffer from the stored fields, and bytes 0 to
 * 7, the id/version, are not parsed.
 */
package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;

/**
 * UBT segment: fixed-width fields at the offsets listed in FIELDS.
 */
public class UBTSegment extends Segment
{
	/**
	 * Ends exactly where ubt_mgr_init ends: start 29 plus length 5 is 34.
	 */
	public static final int LENGTH = 34;
	
	public static final String ID_VERSION = "01304000";
	public static final String ACRONYM = "UBT";

	public static final String[] FIELDS = new String[]{
		"0,8,ubt_seg_id_version,$CHAR8.,$CHAR8.",
		"8,20,ubt_order_enter_by,$CHAR20.,$CHAR20.",
		"28,1,ubt_apv_mgr_nm_ind,$CHAR1.,$CHAR1.",
		"29,5,ubt_mgr_init,$CHAR5.,$CHAR5."};

	private String orderEnterBy;
	private String apvMgrNmInd;
	private String mgrInit;
	
	/**
	 * Basic constructor
	 */
	public UBTSegment()
	{
		this(Encoding.ASCII);
	}
	
	/**
	 * Basic constructor
	 */
	public UBTSegment(Encoding encoding)
	{
		super(ID_VERSION, ACRONYM, LENGTH, encoding);
	}
	
	/**
	 * Constructor. Create a UBTSegment using the data in the encoded buffer.
	 */
	public UBTSegment(byte[] buffer, Encoding encoding)
	{
		this(buffer, 0, encoding);
	}
	
	/**
	 * Constructor. Create a UBTSegment using the data in the encoded buffer starting at the
	 * specified offset.
	 */
	public UBTSegment(byte[] buffer, int offset, Encoding encoding)
	{
		// Runs the Segment constructor first so this.encoding and this.buffer exist; the source
		// needs at least offset + 34 bytes or System.arraycopy throws IndexOutOfBoundsException.
		this(encoding);
		parseOrderEnterBy(buffer, offset);
		parseApvMgrNmInd(buffer, offset);
		parseMgrInit(buffer, offset);
	}


	private void parseOrderEnterBy(byte[] buffer, int offset)
	{
		byte[] temp = new byte[20];
		System.arraycopy(buffer, 8+offset, temp, 0, 20);
		String orderEnterBy = InformatCHAR.parse(temp, this.encoding);
		setOrderEnterBy(orderEnterBy);
	}

	private void parseApvMgrNmInd(byte[] buffer, int offset)
	{
		byte[] temp = new byte[1];
		System.arraycopy(buffer, 28+offset, temp, 0, 1);
		String apvMgrNmInd = InformatCHAR.parse(temp, this.encoding);
		setApvMgrNmInd(apvMgrNmInd);
	}

	private void parseMgrInit(byte[] buffer, int offset)
	{
		byte[] temp = new byte[5];
		System.arraycopy(buffer, 29+offset, temp, 0, 5);
		String mgrInit = InformatCHAR.parse(temp, this.encoding);
		setMgrInit(mgrInit);
	}


	/**
	 * Rewrites all three slices of the buffer from the stored fields, using the current encoding.
	 */
	@Override
	protected void refreshBuffer()
	{
		setOrderEnterBy(orderEnterBy);
		setApvMgrNmInd(apvMgrNmInd);
		setMgrInit(mgrInit);
	}


	public String getOrderEnterBy()
	{
		return this.orderEnterBy;
	}

	public void setOrderEnterBy(String orderEnterBy)
	{
		this.orderEnterBy = orderEnterBy;
		byte[] temp = FormatCHAR.format(getOrderEnterBy(), 20, this.encoding);
		// The 20-byte value fills bytes 8 to 27; arraycopy takes exactly 20 bytes, so the
		// formatted array must be at least that long.
		System.arraycopy(temp, 0, this.buffer, 8, 20);
	}

	public String getApvMgrNmInd()
	{
		return this.apvMgrNmInd;
	}

	public void setApvMgrNmInd(String apvMgrNmInd)
	{
		this.apvMgrNmInd = apvMgrNmInd;
		byte[] temp = FormatCHAR.format(getApvMgrNmInd(), 1, this.encoding);
		System.arraycopy(temp, 0, this.buffer, 28, 1);
	}

	public String getMgrInit()
	{
		return this.mgrInit;
	}

	public void setMgrInit(String mgrInit)
	{
		this.mgrInit = mgrInit;
		byte[] temp = FormatCHAR.format(getMgrInit(), 5, this.encoding);
		System.arraycopy(temp, 0, this.buffer, 29, 5);
	}



	/**
	 * see com.ralnoro.finserv.client.messaging.Segment.getSortOrder()
	 */
	@Override
	protected int getSortOrder()
	{
		// The sort key is the UBT constant's index in Transaction.SEGMENT_TYPES.
		return Transaction.SEGMENT_TYPES.UBT.getIndex();
	}


	@Override
	public Transaction.SEGMENT_TYPES getSegmentType()
	{
		return Transaction.SEGMENT_TYPES.UBT;
	}
	
}
