/*
 * Holds a single floating-point balance in a 30-byte record. The parsing constructor decodes bytes
 * 8 to 29 with InformatE into a Double, and the setter re-encodes it with FormatE into the same
 * slot of the inherited buffer. refreshBuffer rebuilds the buffer from the field.
 */
package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatE;
import com.ralnoro.finserv.client.messaging.informats.InformatE;

public class AQSSegment extends Segment {

	public static final String	ACRONYM		= "AQS";

	public static final String	ID_VERSION	= "01203001";

	/**
	 * 8 bytes of id and version plus 22 for the balance gives 30.
	 */
	public static final int		LENGTH		= 30;

	public static final String[] FIELDS = { "0,8,aqs_seg_id_version,$CHAR8.,$CHAR8.",
			"8,22,aqs_principal_bal,E22.,E22." };

	private Double				principalBal;

	public AQSSegment() {
		this(Encoding.ASCII);
	}

	public AQSSegment(final Encoding pEncoding) {
		super(ID_VERSION, ACRONYM, LENGTH, pEncoding);
	}

	public AQSSegment(final byte[] pTxn, final Encoding pEncoding) {
		this(pTxn, 0, pEncoding);
	}

	/**
	 * The input needs at least pOffset + 30 bytes; System.arraycopy throws if the balance slot
	 * runs past the end.
	 */
	public AQSSegment(final byte[] pTxn, final int pOffset, final Encoding pEncoding) {
		this(pEncoding);
		parsePrincipalBal(pTxn, pOffset);
	}

	private void parsePrincipalBal(final byte[] pTxn, final int pOffset) {
		final byte[] tbuf = new byte[22];
		System.arraycopy(pTxn, pOffset + 8, tbuf, 0, 22);
		final Double tp = InformatE.parse(tbuf, encoding);
		setPrincipalBal(tp);
	}

	@Override
	protected void refreshBuffer() {
		setPrincipalBal(principalBal);
	}

	/**
	 * @return the principalBal
	 */
	public Double getPrincipalBal() {
		return principalBal;
	}

	/**
	 * @param principalBal
	 *            the principalBal to set
	 */
	public void setPrincipalBal(final Double principalBal) {
		// Stores the value first, then encodes it through the getter into 22 bytes at buffer
		// positions 8 to 29.
		this.principalBal = principalBal;
		final byte[] format = FormatE.format(getPrincipalBal(), 22, encoding);
		System.arraycopy(format, 0, buffer, 8, 22);
	}

	@Override
	protected int getSortOrder() {
		return Transaction.SEGMENT_TYPES.AQS.getIndex();
	}

	@Override
	public Transaction.SEGMENT_TYPES getSegmentType() {
		return Transaction.SEGMENT_TYPES.AQS;
	}
}
