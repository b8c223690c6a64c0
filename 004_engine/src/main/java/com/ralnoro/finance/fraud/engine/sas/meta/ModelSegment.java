/*
 * Parses one comma-separated line of six values into a model segment description: model name,
 * content version, segment type, a length, and a key field name. The sixth value is only checked,
 * by assertion, against the digits after the type name's first character. Of the two comparators,
 * one orders by type alone and the other by type and then case-insensitive content version. The
 * constructor leaves reference null, so it must be set before MEHSegment's ModelSegment
 * constructor reads its stub, length and usage.
 */
package com.ralnoro.finance.fraud.engine.sas.meta;

import com.ralnoro.finance.fraud.transaction.SegmentType;

import java.util.Comparator;

import org.apache.log4j.Logger;

public class ModelSegment {
	private static final Logger logger = Logger.getLogger(ModelSegment.class);

	public final static ModelSegment[] EMPTY_MODEL_SEGMENT_ARRAY = new ModelSegment[] { };

	static final Comparator<ModelSegment> segmentTypeContentComparator = new Comparator<ModelSegment>() {
		@Override
		public int compare(ModelSegment o1, ModelSegment o2) {
			int x = o1.type.compareTo(o2.type);
			if (x != 0)
				return x;

			return o1.contentVersion.compareToIgnoreCase(o2.contentVersion);
		}
	};
	
	static final Comparator<ModelSegment> segmentTypeComparator = new Comparator<ModelSegment>() {
		@Override
		public int compare(ModelSegment o1, ModelSegment o2) {
			return o1.type.compareTo(o2.type);
		}
	};
	
	public final String modelName;
	public final String contentVersion;
	public final String mehKeyFieldName;
	public final SegmentType type;
	
	public final int modelDataLengthDoNotUse;
	
	
	public SegmentReference reference;

	public ModelSegment(String csv) {
		if (logger.isDebugEnabled())
			logger.debug(csv);
		
		// No quoting is handled, and String.split drops trailing empty values, so a blank last
		// value leaves fewer than six parts; this is only caught when assertions are enabled.
		String[] split = csv.split(",");
		assert split.length == 6;
		
		modelName = split[0].trim();
		contentVersion = split[1].trim();
		String acronymn = split[2].trim();
		// An unknown acronym makes valueOf throw IllegalArgumentException.
		type = SegmentType.valueOf(acronymn);
		assert type.hasVariableLength;
		modelDataLengthDoNotUse = Integer.parseInt(split[3].trim());
		mehKeyFieldName = split[4].trim();
		// For a type named like V7, the sixth value must parse to 7.
		assert Integer.parseInt(split[5].trim()) == Integer.parseInt(type.name().substring(1));
	}

	@Override
	public String toString() {
		return type + " " + contentVersion;
	}
}
