/*
 * Reads one segment from a byte stream and holds it as a fixed-length byte buffer. readSegment
 * reads the first 8 bytes and detects the encoding from the first byte's zone bits. It decodes
 * those 8 bytes as the segment ID/version and gets the class from Transaction.getSegmentClass. It
 * then reads that class's static LENGTH field, reads the remaining bytes, and builds the segment
 * through its (byte[], Encoding) constructor. Each instance keeps the ID/version in buffer bytes 0
 * to 7, and setEncoding rewrites them.
 */
package com.ralnoro.finserv.client.messaging;

import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

public abstract class Segment {




	/**
	 * The default encoding, which is ASCII.
	 */
	public static final Encoding DEFAULT_ENCODING = Encoding.ASCII;

	
	public final static Encoding getEncoding(byte[] buffer) throws IOException {
		return getEncoding(buffer, 0);
	}
	
	/**
	 * Only the byte at segmentOffset is checked, so the buffer needs at least segmentOffset + 1
	 * bytes.
	 */
	public final static Encoding getEncoding(byte[] buffer, int segmentOffset) 
	throws IOException {
		
		if (buffer.length < segmentOffset + 1) {
			throw new IOException(
					String.format("Buffer length is %d. Must be at least %d",
							buffer.length, segmentOffset + 1));
		}
		// The 0xf0 mask keeps only the zone nibble. For example, 0x33 gives 0x30 and ASCII, 0xF3
		// gives 0xF0 and EBCDIC, and 0x41 gives 0x40 and falls through to the IOException.
		switch (buffer[segmentOffset] & 0xf0) {
		case 0x30:	// ASCII zero
			return Encoding.ASCII;
		case 0xf0:	// EBCDIC zero
			return Encoding.EBCDIC;
		}
		throw new IOException(
				String.format("Unrecognized encoding - first byte is 0x%02x",
						buffer[segmentOffset]));
	}

	public static final Segment readSegment(InputStream in) throws IOException {
		
		byte[] first8 = new byte[8];
		// A single read may return fewer than 8 bytes, so the loop below keeps reading until it
		// has 8 bytes or the stream reports no more data.
		int nBytesFirst8 = in.read(first8, 0, 8);
		if (nBytesFirst8 <= 0) {
			// end of stream
			return null;	
		}
		int nRead;
		while (nBytesFirst8 < 8 && (nRead = in.read(first8, nBytesFirst8, 8 - nBytesFirst8)) > 0) {
			nBytesFirst8 += nRead;
		}
		Encoding encoding = Segment.getEncoding(first8);
		String segIdVersion = new String(first8, encoding.getCharsetName());
		Class<? extends Segment> segmentClass 
		    = Transaction.getSegmentClass(segIdVersion);
		if (segmentClass == null) {
			throw new IOException(
					"No segment class found for ID version " + segIdVersion);
		}
		
		/*
		 * This next section loads the LENGTH field in the segment class that
		 * corresponds to segIdVersion. The LENGTH IS the number of bytes in that
		 * segment.
		 */
		int segmentLength = 0;
		try {
			// LENGTH must be a public static int on the segment class, because getField finds only
			// public fields and the null receiver reads a static value.
			Field lengthField = segmentClass.getField("LENGTH");
			segmentLength = lengthField.getInt(null);
		} catch (IllegalArgumentException e1) {
			throw new RuntimeException(e1);
		} catch (SecurityException e1) {
			throw new RuntimeException(e1);
		} catch (IllegalAccessException e1) {
			throw new RuntimeException(e1);
		} catch (NoSuchFieldException e1) {
			throw new RuntimeException(e1);
		}
		
		byte[] buffer = new byte[segmentLength];
		System.arraycopy(first8, 0, buffer, 0, 8);
		// The rest of the segment is read until complete. End of stream before that is
		// reported as an IOException.
		int nBytesRestOfSegment = 0;
		// The first 8 bytes are already copied, so only LENGTH - 8 more are needed; for example, a
		// LENGTH of 120 needs 112 more bytes, possibly over several reads.
		while (nBytesRestOfSegment < segmentLength - 8
				&& (nRead = in.read(buffer, 8 + nBytesRestOfSegment,
						segmentLength - 8 - nBytesRestOfSegment)) > 0) {
			nBytesRestOfSegment += nRead;
		}
		if (nBytesRestOfSegment != segmentLength - 8) {
			throw new IOException(String.format("Expected %d bytes. Found only %d", 
					segmentLength - 8, nBytesRestOfSegment));
		}
		Constructor<? extends Segment> ctor = null;
		try {
			// Every segment class must declare a public constructor taking the raw buffer and the
			// detected encoding.
			ctor = segmentClass.getConstructor(byte[].class, Encoding.class);
		} catch (SecurityException e) {
			throw new RuntimeException(e);
	} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
	}
		Segment segment = null;
		try {
			segment = ctor.newInstance(buffer, encoding);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			// InvocationTargetException wraps any exception thrown by the segment constructor
			// itself.
			throw new RuntimeException(e);
		}
		return segment;
	}

	private final String segIdVersion;
	private final String acronym;
	private final int    length;
	protected Encoding   encoding;
	protected final byte[] buffer;

	/**
	 * this.encoding starts as null, so setEncoding always runs for a non-null encoding. It then
	 * calls the subclass refreshBuffer before any subclass field initializers have run.
	 */
	public Segment(String segIdVersion, String acronym, int length, Encoding encoding) {
		this.buffer = new byte[length];
		this.segIdVersion = segIdVersion;
		this.acronym      = acronym;
		this.length       = length;
		setEncoding(encoding);
	}
	
	/**
	 * Returns the live buffer, so a caller's writes change this segment.
	 */
	public final byte[] getBytes() { return this.buffer; }

	public final String getSegIdVersion() { return this.segIdVersion; }

	public final String getAcronym() { return this.acronym; }
	
	public final int getLength() { return this.length; }

	public final Encoding getEncoding() { return this.encoding; }

	/**
	 * Does nothing when the encoding is unchanged. Otherwise it formats the ID/version to 8 bytes
	 * in the new encoding, writes them into the buffer header, and has the subclass redo the rest.
	 */
	public final void setEncoding(Encoding encoding) {
		if (encoding != this.encoding) {
			this.encoding = encoding;
			byte[] value = 
				FormatCHAR.format(getSegIdVersion(), 8, encoding);
			System.arraycopy(value, 0, this.buffer, 0, 8);
			refreshBuffer();
		}
	}

	protected abstract void refreshBuffer();
	protected abstract int getSortOrder();
	public abstract Transaction.SEGMENT_TYPES getSegmentType();
	
}
