/*
 * Holds shared string keys for field mapping options, system fields and link fields, and the '.'
 * separator used to join nested field names. A private constructor on a final class means it is
 * never instantiated and its constants are read only statically.
 */
package com.ralnoro.finserv.common.analysis.data.model.field;

public final class FieldConstants {
	/**
	 * A char, yet concatenating it with a String still yields text, so the suffix below becomes
	 * ".raw".
	 */
	public static final char FIELD_SEPARATOR = '.';
	public static final String INCLUDE_IN_ALL_OPTION = "include_in_all";
	public static final String ANALYZER_OPTION = "analyzer";
	public static final String EXCLUDE_UNANALYZED_VALUE_FROM_INDEX_OPTION = "excludeUnanalyzedValueFromIndex";
	
	// Unanalyzed innerfield properties
	public static final String UNANALYZED_INNER_FIELD = "raw";
	/**
	 * Appended to a field name, for example "name" + ".raw" gives "name.raw", the path of that
	 * field's unanalyzed inner field.
	 */
	public static final String UNANALYZED_INNER_FIELD_SUFFIX = FIELD_SEPARATOR + UNANALYZED_INNER_FIELD;
	
	public static final String FORMAT_OPTION = "format";
	public static final String DATE_OPTIONAL_TIME_FORMAT = "dateOptionalTime";
	
	// System fields
	public static final String TYPE = "_type";
	public static final String ID = "_id";
	public static final String INDEX = "_index";
	public static final String CREATE_TIME = "_createtime";
	public static final String UPDATE_TIME = "_updatetime";
	public static final String EVENTS_FIELD = "_events";
	public static final String COMPOUNDS_FIELD = "_compounds";
	
	// Link fields
	public static final String LINK_TYPE_FIELD = "_linktype";
	public static final String LABEL_FIELD = "_label";
	public static final String DESCRIPTION_FIELD = "_description";
	public static final String NOTES_FIELD = "_notes";
	public static final String INSIGHTS_FIELD = "_insights";
	public static final String DOCUMENTS_FIELD = "_documents";
	public static final String VALID_FROM_FIELD = "_valid_from";
	public static final String VALID_TO_FIELD = "_valid_to";
	
	private FieldConstants() {
	}
}
