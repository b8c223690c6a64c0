/*
 * Resolves a field name to its metadata by reflection and caches the results. The first three
 * letters of the name, upper-cased, select a class named with that acronym plus "Segment" in the
 * package of SMHSegment. That class's public static String[] FIELDS holds one CSV entry per field,
 * and each entry is parsed into a FieldMetadataImpl. Each acronym's entries and each resolved
 * field are kept in static maps for later lookups.
 */
package com.ralnoro.finserv.creditfraud.scorematch;

import com.ralnoro.finserv.client.messaging.segments.SMHSegment;

import java.util.HashMap;
import java.util.Map;

public class FieldMetadataProvider {

	private static final String SEGMENTS_PACKAGE_NAME = SMHSegment.class.getPackage().getName();

	private static final Map<String,FieldMetadata> fieldNameMap = new HashMap<String,FieldMetadata>();

	private static final Map<String,String[]> segmentMap = new HashMap<String,String[]>();

	public static final FieldMetadata getFieldMetadata(String fieldName) throws InvalidFieldNameException {
		// Input is lower-cased, so the lookup ignores case, but a match also needs the name stored
		// in FIELDS to be lower case, since the comparison below uses equals.
		fieldName = fieldName.toLowerCase();
		FieldMetadata fm = fieldNameMap.get(fieldName);
		if (fm == null) {
			if ((fieldName == null) || (fieldName.equals(""))) {
				throw new InvalidFieldNameException("Field name is missing or invalid");
			} else {
				if (fieldName.length() < 3) {
					throw new InvalidFieldNameException(String.format(
							"Field name [%s] is too short to have a segment acronym", fieldName));
				} else {
					// For example, "SMH_TRAN_TYPE" becomes "smh_tran_type" with acronym "SMH",
					// which loads the SMHSegment class.
					String segmentAcronym = fieldName.substring(0, 3).toUpperCase();
					String[] fieldsArray = getFieldsArray(segmentAcronym);
					boolean found = false;
					for (String csv : fieldsArray) {
						fm = new FieldMetadataImpl(csv);
						if (fieldName.equals(fm.getName())) {
							// Only found names are cached; a miss rescans the segment's entries on
							// every call.
							fieldNameMap.put(fieldName, fm);
							found = true;
							break;
						}
					}
					if (!found)
						throw new InvalidFieldNameException(String.format(
								"%s is not a valid field name in the %s segment",
								fieldName, segmentAcronym));
				}
			}
		}
		return fm;
	}

	private static final String[] getFieldsArray(String segmentAcronym) throws InvalidFieldNameException {
		String[] fieldsArray = segmentMap.get(segmentAcronym);
		if (fieldsArray == null) {
			String segmentClassName = String.format("%s.%sSegment", SEGMENTS_PACKAGE_NAME, segmentAcronym);
			try {
				Class<?> segmentClass = Class.forName(segmentClassName);
				// FIELDS must be a public static field. A missing class or field, or blocked
				// access, fails with InvalidFieldNameException, and a null array is not cached.
				fieldsArray = (String[]) (segmentClass.getField("FIELDS").get(null));
				if (fieldsArray != null)
					segmentMap.put(segmentAcronym, fieldsArray);
			} catch (ClassNotFoundException e) {
				throw new InvalidFieldNameException(String.format("No %s segment exists", segmentAcronym));
			} catch (IllegalAccessException e) {
				throw new InvalidFieldNameException(e);
			} catch (NoSuchFieldException e) {
				throw new InvalidFieldNameException(e);
			}
		}
		return fieldsArray;
	}

	private static final class FieldMetadataImpl implements FieldMetadata {
		private final int offset;
		private final int length;
		private final String name;
		private final String format;
		private final String informat;
		public FieldMetadataImpl(String csv) {
			// Each entry reads "offset,length,name,format,informat" with every value trimmed;
			// fewer than five tokens, or a non-numeric offset or length, throws a runtime
			// exception.
			String[] tokens = csv.split(",");
			this.offset = Integer.parseInt(tokens[0].trim());
			this.length = Integer.parseInt(tokens[1].trim());
			this.name = tokens[2].trim();
			this.format = tokens[3].trim();
			this.informat = tokens[4].trim();
		}
		@Override
		public int getOffset() {
			return offset;
		}
		@Override
		public int getLength() {
			return length;
		}
		@Override
		public String getName() {
			return name;
		}
		@Override
		public String getFormat() {
			return format;
		}
		@Override
		public String getInformat() {
			return informat;
		}
	}
}
