/*
 * Describes how one message segment is used by a model: each reference ties a SegmentType to its
 * Segment definition from the metadata's API, its actual byte length, its OSE usage letter, and
 * optional content-version and MEH key field names. References are built either directly or by
 * parsing one CSV metadata row. Both constructors build the stub last, because constructStub reads
 * type, segment and actualLen. The stub is a template byte array that only managed segments get.
 * Instances sort by CSV ordinal, or by type and then content version through
 * typeContentComparator.
 */
package com.ralnoro.finance.fraud.engine.sas.meta;

import com.ralnoro.finance.fraud.transaction.Segment;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.TransactionContext;
import com.ralnoro.finance.fraud.transaction.field.Field;
import com.ralnoro.finance.fraud.transaction.meta.SegmentUsage;
import com.ralnoro.finance.fraud.transaction.util.Utils;

import java.util.Arrays;
import java.util.Comparator;

import org.apache.log4j.Logger;

public class SegmentReference implements Comparable<SegmentReference> {
	private static final Logger logger = Logger.getLogger(SegmentReference.class);
	
	/**
	 * Orders by SegmentType declaration order, then by content version ignoring case, so two
	 * references of one type with versions "A" and "a" compare equal.
	 */
	final static Comparator<SegmentReference> typeContentComparator = new Comparator<SegmentReference>() {
		@Override
		public int compare(SegmentReference o1, SegmentReference o2) {
			int x = o1.type.compareTo(o2.type);
			if (x != 0) return x;
			return o1.contentVersion.compareToIgnoreCase(o2.contentVersion);
		}
	};
	
	/**
	 * Usage letters from the metadata: uppercase constants are required, lowercase ones are
	 * optional, and NONE (printed as a blank) is not required.
	 */
	public enum IoType {
		R, r, S, s, U, u, W, w, NONE(false);

		public final boolean required;

		/**
		 * Maps an empty or single-space string to NONE and any other letter through valueOf, which
		 * throws IllegalArgumentException for a letter that names no constant.
		 */
		public static IoType value (String s) {
			assert s.length() <= 1;
			return s.isEmpty() || s.charAt(0) == ' ' ? NONE : valueOf(s);
		}

		IoType (boolean required) {
			this.required = required;
		}
		@Override
		public String toString() {
			return this == NONE ? " " : super.toString();
		}
		IoType() {
			this.required = Character.isUpperCase(name().charAt(0));
		}
	}

	/**
	 * Always returns true so the call can sit inside an assert statement; the inner asserts check
	 * that op is non-blank exactly when the type is among the API's message segments for that
	 * usage.
	 */
	private static boolean assertValidUsage (SASMetadata metadata, SegmentType type, SegmentUsage usage, String op) {
		assert op.length() == 1;
		char c = op.charAt(0);
		for (SegmentType t : metadata.apie.api.getMessageSegments(usage)) {
			if (t == type) {
				assert c != ' ' : usage + " " + type + " " + op;
				return true;
			}
		}
		assert c == ' ' : usage + " " + type + " " + op;
		return true;
	}

	private final int ordinal;
	public final SegmentType type;
	public final Segment segment;
	public final boolean isManaged;
	public final byte[] stub;
	public final String mehKeyFieldName;
	public final int actualLen;
	public final IoType oseUsage;
	public final String contentVersion;

	/**
	 * Variable-length segment types are always managed; fixed-length ones are managed only for the
	 * seven types listed.
	 */
	private static boolean isManaged (Segment seg) {
		SegmentType type = seg.type;
		if (type.hasVariableLength) return true;
		return type == SegmentType.RRF || type == SegmentType.ZMD || type == SegmentType.CMX || type == SegmentType.SRP
				|| type == SegmentType.SDA || type == SegmentType.SUS || type == SegmentType.SMC;
	}

	/** A reference to a segment a model reads, with the given usage; it has no ordinal (-1). */
	public SegmentReference (SASMetadata metadata, String contentVersion, String mehKeyFieldName, SegmentType type, int actualLen, IoType usage) {
		this.ordinal = -1;
		this.type = type;
		this.segment = metadata.apie.api.getSegment(type);
		this.isManaged = isManaged(segment);
		this.actualLen = actualLen;
		this.oseUsage = usage;
		this.contentVersion = contentVersion;
		this.mehKeyFieldName = mehKeyFieldName;
		this.stub = isManaged ? constructStub(metadata) : null;
	}

	public SegmentReference (SASMetadata metadata, String csv) {
		if (logger.isDebugEnabled()) logger.debug(csv);
		// Columns in order: ordinal, type name, segment identifier, actual length, OSE usage, an
		// extra usage column for one metadata version, then optionally base length, content
		// version, MEH key field name and a trailing number.
		String[] parts = csv.split(",");
		int i = 0;
		ordinal = Integer.parseInt(parts[i++]);
		type = SegmentType.valueOf(parts[i++]);
		segment = metadata.apie.api.getSegment(type);
		isManaged = isManaged(segment);
		assert parts[i].equals(segment.getIdentifier()) 
		    : String.format("%s has id \"%s\" at API version %s, found \"%s\".", segment.type, segment.identifier, metadata.apie.api, parts[i]);
		i++;

		actualLen = Integer.parseInt(parts[i++]);
		assert actualLen >= segment.getLength() 
		    : String.format("%s has length %d at API version %s, found %d.", segment.type, segment.getLength(), metadata.apie.api, actualLen);

		assert assertValidUsage(metadata, type, SegmentUsage.OSE_RULES, parts[i]);
		oseUsage = IoType.value(parts[i++]);
		// For this metadata version the AGE usage column is checked and then dropped, since no
		// field keeps it.
		if (metadata.metadataVersion == 20111225L) {
			assert assertValidUsage(metadata, type, SegmentUsage.AGE_RULES, parts[i]);
			IoType.value(parts[i++]);
		}

		// With no columns left, the segment must be fixed-length and exactly its defined length,
		// and both names become empty.
		if (parts.length == i) {
			assert ! type.hasVariableLength;
			assert actualLen == segment.getLength() 
			    : String.format("%s has length %d at API version %s, found %d.", segment.type, segment.getLength(), metadata.apie.api, actualLen);
			contentVersion = mehKeyFieldName = "";
		} else {
			assert type.hasVariableLength;
			assert Integer.parseInt(parts[i]) == segment.getLength();
			i++;
			if (parts.length == i) {
				contentVersion = mehKeyFieldName = "";
			} else {
				contentVersion = parts[i++];
				if (parts.length == i) {
					mehKeyFieldName = "";
				} else {
					mehKeyFieldName = parts[i++];
					// When present, the trailing number must equal the digits of the type name
					// after its first character, so a name ending in "07" expects 7.
					assert parts.length <= i || Integer.parseInt(parts[i++]) == Integer.parseInt(type.name().substring(1));
				}
			}
		}
		stub = isManaged ? constructStub(metadata) : null;
	}

	/**
	 * Starts from the metadata's stub for the type. If that stub is shorter than actualLen, it is
	 * zero-padded to actualLen and the extra length is written into the variable-length field. For
	 * example, a defined length of 100 and an actualLen of 140 give a 140-byte stub whose length
	 * field holds 40.
	 */
	private byte[] constructStub (SASMetadata metadata) {
		byte[] rv = metadata.apie.getSegmentStub(type);
		if (rv.length < actualLen) {
			rv = Arrays.copyOf(rv, actualLen);
			Field f = segment.getVariableLengthField();
			TransactionContext ctx = new TransactionContext();
			f.codec.encodeLong(actualLen-segment.getLength(), f.offset, rv, metadata.apie.encoding);
		}
		return rv;
	}

	/**
	 * True for a variable-length segment whose metadata named no MEH key field.
	 */
	public boolean hasComplexMEHKey() {
		return type.hasVariableLength && mehKeyFieldName.isEmpty();
	}

	@Override
	public int compareTo (SegmentReference o) {
		// References from the first constructor all carry ordinal -1 and so tie with one another.
		return Utils.compare(ordinal, o.ordinal);
	}
	@Override
	public String toString() { return type + " " + contentVersion; }
}
