/*
 * Parses one comma-separated line into a model's segment description. The six fields are model
 * name, content version, segment type, model data length, key field name, and a number asserted to
 * equal the digits after the type name's first character. The reference field is not set here;
 * MEHSegment reads its stub, length and usage, so it must be assigned first.
 */
package com.ralnoro.finance.fraud.engine.sas.meta;

import com.ralnoro.finance.fraud.transaction.SegmentType;

import java.util.Comparator;

import org.apache.log4j.Logger;

public class ModelSegment {
	
	private static final Logger logger = Logger.getLogger(ModelSegment.class);

	
	public static final ModelSegment[] EMPTY_MODEL_SEGMENT_ARRAY = new ModelSegment[0]; 
	
	/**
	 * Orders model segments by their SegmentType's compareTo, ignoring model name and version.
	 */
	static final Comparator<ModelSegment> segmentTypeComparator = new Comparator<ModelSegment>() {
		@Override
		public int compare(ModelSegment o1, ModelSegment o2) {
			return o1.type.compareTo(o2.type);
		}};
	
	
	public final String modelName;

	public final String contentVersion;
	
	public final String mehKeyFieldName;
	
	public final SegmentType type;
	
	public final int modelDataLength;
	
	/**
	 * Left null by the constructor; MEHSegment's model-based constructor dereferences it.
	 */
	public SegmentReference reference;
	
	public ModelSegment(String csv) {
		if (logger.isDebugEnabled()) {
			logger.debug(csv);
		}
		// Splits on every comma with no quoting and trims each field, so a comma inside a field
		// shifts the later columns.
		final String [] split = csv.split(",");
		assert split.length == 6;

		this.modelName = split[0].trim();
		this.contentVersion = split[1].trim();
		final String acronymn = split[2].trim();
		this.type = SegmentType.valueOf(acronymn);
		assert type.isVariableLength;
		this.modelDataLength = Integer.parseInt(split[3].trim());
		this.mehKeyFieldName = split[4].trim();
		// Checks that the sixth field matches the index MEHSegment later derives from the type
		// name.
		assert Integer.parseInt(split[5].trim()) == Integer.parseInt(type.name().substring(1));
	}
	
	@Override
	public String toString() {
		return type + " " + contentVersion;
	}

}
