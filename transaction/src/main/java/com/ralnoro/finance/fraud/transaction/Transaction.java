/*
 * Holds one byte array per SegmentType, indexed by ordinal, with null marking an absent segment,
 * and reads them through the MessageApiEncoding given at construction. Segments are either built
 * from the API's Segment definitions or read from a stream. Arrays come from and go back to
 * byte-array factories, so release should be called once the transaction is no longer needed.
 * Lengths, printing and visiting all walk the same array in ordinal order.
 */
package com.ralnoro.finance.fraud.transaction;

import com.ralnoro.finance.fraud.transaction.util.ByteArrayFactory;
import com.ralnoro.finance.fraud.transaction.util.InputStreamUtils;
import com.ralnoro.finance.fraud.transaction.util.OutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.annotation.CheckForNull;

/**
 * A Transaction instance is the in-memory representation of the segments in a
 * fraud Transaction.
 *
 */
public class Transaction {

	/**
	 * Cached once because values() returns a new array on each call.
	 */
	private static final SegmentType[] SEGMENT_TYPES = SegmentType.values();

	@Deprecated
	public TransactionContext context;

	public MessageApiEncoding messageApiEncoding;

	public boolean insertNow;
	
	/** Bitflags indicating insertN requests received */
	public int insertRequestedBitFlags;

	protected byte[][] segments;

	public Transaction() {
		this(MessageApiEncoding.getDefault());
	}

	public Transaction(MessageApiEncoding messageApiEncoding) {
		this.messageApiEncoding = messageApiEncoding;
		// Sized to the number of segment types so every ordinal has a slot, and every slot starts
		// null.
		this.segments = new byte[SegmentType.SEGMENT_TYPE_COUNT][];
	}

	public MessageApiEncoding getMessageApiEncoding() {
		return messageApiEncoding;
	}

	public boolean responseRequired() {
		return getMessageApiEncoding().responseRequired(this);
	}

	public MessageAPI getApi() {
		return messageApiEncoding.api;
	}

	public Encoding getEncoding() {
		return messageApiEncoding.encoding;
	}

	public boolean hasSegment(SegmentType segmentType) {
		return segments[segmentType.ordinal()] != null;
	}

	@CheckForNull
	public byte[] getSegment(SegmentType type) {
		byte[] bytes = segments[type.ordinal()];
		return bytes;
	}

	public boolean addSegmentIfMissing(SegmentType type) {
		if(hasSegment(type)) return false;
		addSegment(type);
		return true;
	}

	/**
	 * Builds the segment from the API's definition for this encoding; a type the API lacks raises
	 * NoSuchSegmentException rather than returning null.
	 */
	public byte[] addSegment(SegmentType type) {
		Segment seg = messageApiEncoding.api.getSegment(type);
		if(seg != null) {
			return seg.addSegment(this);
		}
		throw new NoSuchSegmentException(messageApiEncoding, type);
	}

	public void addSegment(SegmentType type, byte[] bytes) {
		segments[type.ordinal()] = bytes;
	}

	public void removeSegment(SegmentType type) {
		segments[type.ordinal()] = null;
	}

	/**
	 * Update a segment.
	 *
	 * @throws IOException
	 */
	public SegmentType updateSegment(InputStream istream, int length) throws IOException {
		assert istream.available() >= length;
		Segment seg = messageApiEncoding.peekSegment(istream, 0);
		updateSegment(istream, seg, length);
		return seg.type;
	}

	/**
	 * An array of exactly this length is refilled in place, while one of another length is
	 * recycled and replaced with a new array from the segment factory.
	 */
	public void updateSegment(InputStream istream, Segment segment, int length) throws IOException {
		assert istream.available() >= length;
		int ord = segment.type.ordinal();
		byte[] bytes = segments[ord];

		if(bytes == null) {
			segments[ord] = allocateAndRead(istream, length);
		} else if(bytes.length != length) {
			messageApiEncoding.segmentFactory.recycle(bytes);
			segments[ord] = allocateAndRead(istream, length);
		} else {
			SegmentCodec.NAKED.decode(istream, bytes, length);
		}
	}

	private byte[] allocateAndRead(InputStream istream, int len) throws IOException {
		byte[] rv = messageApiEncoding.segmentFactory.getByteArray(len);
		SegmentCodec.NAKED.decode(istream, rv, len);
		return rv;
	}

	/**
	 * Update a segment.
	 *
	 * @throws IOException
	 */
	public int updateSegment(InputStream istream, ByteArrayFactory factory) throws IOException {
		// The leading unsigned short gives the segment length without its own two bytes, so a
		// peeked 40 means 42 bytes; with fewer available nothing is consumed, and 0 tells the
		// caller to wait for more data.
		int segmentLen = InputStreamUtils.peekUnsignedShort(istream, 0) + 2;
		// NOT enough data
		if(istream.available() < segmentLen) return 0;
		Segment seg = messageApiEncoding.peekSegment(istream, 0);
		int segIdx = seg.type.ordinal();
		byte[] target = segments[segIdx];

		// An existing array at least as long is reused, so a 50-byte array holding a 42-byte
		// segment keeps its last 8 bytes; only a missing or shorter array is taken from the
		// caller's factory.
		if(target == null || target.length < segmentLen) {
			target = factory.getByteArray(segmentLen, (byte)0);
			segments[segIdx] = target;
		}

		SegmentCodec.NAKED.decode(istream, target, segmentLen);
		return segmentLen;
	}

	public int writeSegment(OutputStream ostream, SegmentType type) throws IOException {
		byte[] bytes = getSegment(type);
		int len = 0;
		if(bytes != null) {
			len = bytes.length;
			ostream.write(bytes, 0, len);
		}
		return len;
	}

	/**
	 * Return the length of the segment
	 */
	public int getSegmentLength(SegmentType type) {
		byte[] bytes = getSegment(type);
		if(bytes == null) return 0;
		Segment seg = messageApiEncoding.api.getSegment(type);
		// Asks SegmentCodec.NAKED to decode the length from the segment bytes, whereas getLength
		// sums the array sizes.
		return SegmentCodec.NAKED.decodeLength(bytes, seg, getEncoding());
	}

	public void release() {
		// Arrays go back to the factory first, then every slot is nulled so that the transaction
		// reads as empty.
		messageApiEncoding.segmentFactory.recycle(segments);
		Arrays.fill(segments, null);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(100);
		builder.append(messageApiEncoding);
		SegmentType[] types = SegmentType.values();
		builder.append("|");
		// Present segment names are appended in ordinal order after the encoding and a bar, with
		// no separator between them.
		for(int i=0; i<SegmentType.SEGMENT_TYPE_COUNT; i++) {
			if(segments[i] != null) builder.append(types[i].name());
		}
		return builder.toString();
	}

	public void print(Appendable out) throws IOException {
		final StringBuilder sb = new StringBuilder(4096);
		final SegmentType[] segmentTypes = SegmentType.values();
		final MessageAPI api = messageApiEncoding.api;
		for(int s=0, segmentTypeCnt = segments.length; s<segmentTypeCnt; s++) {
			if(segments[s] == null) continue;
			sb.setLength(0);
			api.getSegment(segmentTypes[s]).print(sb, this);
			out.append(sb);
		}
	}

	public void visitSegments(Segment.Visitor segmentVisitor) {
		MessageAPI api = messageApiEncoding.api;
		for(SegmentType type: SEGMENT_TYPES) {
			if(hasSegment(type)) {
				Segment segment = api.getSegment(type);
				segmentVisitor.visitSegment(segment, this);
			}
		}
	}

	/**
	 * Return the length of the transaction
	 */
	public int getLength() {
		int rv = 0;
		for(byte[] segment: segments) {
			if(segment != null) rv += segment.length;
		}
		return rv;
	}

}
