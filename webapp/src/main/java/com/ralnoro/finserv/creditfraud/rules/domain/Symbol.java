/*
 * Holds what is known about one named symbol: an upper-cased lookup name beside the name as given,
 * a data type and a symbol kind drawn from two numeric code bands, write flags, a segment, read
 * and update counters, and a setting rule id, version and state. Each argument-taking constructor
 * funnels into setAllFields, which turns a type word such as CHARACTER into a data-type code
 * through getTypeFromWord and assigns kind and data type last through range-checking setters.
 * Static name and label methods turn the codes back into short tags for toString and into phrases
 * such as "a numeric".
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

/**
 * Tracking information for symbol names.
 */
public class Symbol  {
	/**
	 * Both flags are true and serve as the defaults for readOnly and neverWrite, so a bare new
	 * Symbol() starts read-only and never-write.
	 */
	public static boolean IS_READONLY = true;
	public static boolean IS_NEVERWRITE = true;
	public static boolean IS_ARRAY = true;
	
	/**
	 * UNKNOWN (0) lies outside the 10001 to 10003 band between MIN and MAX, yet setDataType still
	 * accepts it; NUMERIC and LIST double as the band's ends, so adding a type means moving MAX
	 * too.
	 */
	public static int DATATYPE_UNKNOWN = 0;
	public static int DATATYPE_MIN = 10001;
	public static int DATATYPE_NUMERIC = DATATYPE_MIN;
	public static int DATATYPE_STRING = 10002;
	public static int DATATYPE_LIST = 10003;
	public static int DATATYPE_MAX = DATATYPE_LIST;
	
	/**
	 * Symbol-kind codes use the same scheme in the 20001 to 20004 band, with 0 again accepted as
	 * unknown by setSymbolType.
	 */
	public static int SYMTYPE_UNKNOWN = 0;
	public static int SYMTYPE_MIN = 20001;
	public static int SYMTYPE_CONSTANT = SYMTYPE_MIN;
	public static int SYMTYPE_LOCAL_VARIABLE = 20002;
	public static int SYMTYPE_GLOBAL_VARIABLE = 20003;
	public static int SYMTYPE_LIST_VARIABLE = 20004;
	public static int SYMTYPE_MAX = SYMTYPE_LIST_VARIABLE;

    private String name = null;
    private String fieldName = null;
    private int dataType = DATATYPE_UNKNOWN;
    private int symbolType = SYMTYPE_UNKNOWN;
    private String format = "";
    private boolean readOnly = IS_READONLY;
    private boolean neverWrite = IS_NEVERWRITE;
    /**
     * Null means not an array; isArray tests only for null, so an empty list still counts as an
     * array.
     */
    private java.util.List<Symbol> arrayElements = null;
    private String segmentAcronym = null;
    private String associatedLookupList = null;
    /**
     * Writes and reads are counted apart; getUseCount and toString report their sum.
     */
    private int updateCount = 0;
    private int readCount = 0;
    private long settingBaseRuleId = 0L;
    private int settingRuleVersion = 0;
    private String settingRuleState = "";
    private int lineNumber = 0;
    private int segmentFieldId = 0;
    private String text = null;
    
	
	public Symbol() {
	}
	
	/**
	 * Takes a data-type code directly, and a null format here lets setAllFields derive CHARACTER
	 * or NUMERIC from that code.
	 */
	public Symbol(String originalName, int dataType, boolean neverWrite, boolean readOnly, String segmentAcronym,
			int symbolType, int lineNumber, String format) {
		setAllFields(originalName, dataType, neverWrite, readOnly, segmentAcronym, symbolType, lineNumber,
				null, null, null, null, format);
	}

	/**
	 * The type word is both parsed into the data type and kept, trimmed and upper-cased, as the
	 * format; it must be non-null, since getTypeFromWord calls toString on it.
	 */
	public Symbol(String originalName, String characterOrNumeric, boolean neverWrite, boolean readOnly, String segmentAcronym,
			int symbolType, int lineNumber) {
		setAllFields(originalName, getTypeFromWord(characterOrNumeric), neverWrite, readOnly, segmentAcronym, symbolType, lineNumber,
				null, null, null, null, characterOrNumeric);
	}

	public Symbol(String originalName, String characterOrNumeric, boolean neverWrite, boolean readOnly, String segmentAcronym,
			int symbolType, int lineNumber, String text) {
		setAllFields(originalName, getTypeFromWord(characterOrNumeric), neverWrite, readOnly, segmentAcronym, symbolType, lineNumber,
				null, null, null, text, characterOrNumeric);
	}

	public Symbol(String originalName, String characterOrNumeric, boolean neverWrite, boolean readOnly, String segmentAcronym,
			int symbolType, int lineNumber, Long settingBaseRuleId, Integer settingRuleVersion, String settingRuleState, String text) {
		setAllFields(originalName, getTypeFromWord(characterOrNumeric), neverWrite, readOnly, segmentAcronym, symbolType, lineNumber,
				settingBaseRuleId, settingRuleVersion, settingRuleState, text, characterOrNumeric);
	}
	
	/**
	 * Every field is assigned before the two checked setters run, so if a bad code throws, the
	 * message built by toString already shows the name, line and other details of the rejected
	 * symbol. originalName must be non-null; null rule id and version become 0, while the state is
	 * stored as given and may be null.
	 */
	private void setAllFields(String originalName, int dataType, boolean neverWrite, boolean readOnly, String segmentAcronym,
			int symbolType, int lineNumber, Long settingBaseRuleId, Integer settingRuleVersion, String settingRuleState,
			String text, String format) {
		this.name = originalName.toUpperCase();
		this.fieldName = originalName;
		this.readOnly = readOnly;
		this.neverWrite = neverWrite;
		this.segmentAcronym = segmentAcronym;
		this.lineNumber = lineNumber;
		this.settingBaseRuleId = (settingBaseRuleId == null) ? 0L : settingBaseRuleId.longValue();
		this.settingRuleVersion = (settingRuleVersion == null) ? 0 : settingRuleVersion.intValue();
		this.settingRuleState = settingRuleState;
		this.text = text;
		// Only the int-typed constructor can pass a null format: DATATYPE_STRING gives CHARACTER
		// and every other code, including LIST and UNKNOWN, gives NUMERIC.
		if (format == null) {
			this.format = (dataType == Symbol.DATATYPE_STRING) ? "CHARACTER" : "NUMERIC";
		} else {
			this.format = format.trim().toUpperCase();
		}

		setSymbolType(symbolType);
		setDataType(dataType);
	}

	public String getName() {
		return this.name;
	}
	public void setName(String name) {
		this.name = name.toUpperCase();
	}

	public String getFieldName() {
		return this.fieldName;
	}
	/**
	 * Unlike the constructors, which keep fieldName in the caller's case, this stores the
	 * upper-cased form.
	 */
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName.toUpperCase();
	}
	
	public String getFormat() {
		return this.format;
	}
	public void setFormat(String format) {
		// Stored as given, without the trim and upper-casing the constructors apply.
		this.format = format;
	}
	
	public int getSymbolType() {
		return this.symbolType;
	}
	public void setSymbolType(int symbolType) {
		// Example: 20003 passes, 0 passes as unknown, and 20005 or 5 throws
		// IllegalArgumentException, leaving the old value in place.
		if (symbolType != SYMTYPE_UNKNOWN && (symbolType < SYMTYPE_MIN || symbolType > SYMTYPE_MAX)) {
			throw new IllegalArgumentException("Bad Symbol type: " + symbolType + "\n" + this.toString());
		}
		this.symbolType = symbolType;
	}
	
	public int getDataType() {
		return this.dataType;
	}
	public void setDataType(int type) {
		if (type != DATATYPE_UNKNOWN && (type < DATATYPE_MIN || type > DATATYPE_MAX)) {
			throw new IllegalArgumentException("Bad Symbol Data type: " + type + "\n" + this.toString());
		}
		dataType = type;
	}
	
	public boolean isReadOnly() {
		return this.readOnly;
	}
	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}
	
	public boolean isNeverWrite() {
		return this.neverWrite;
	}
	public void setNeverWrite(boolean neverWrite) {
		this.neverWrite = neverWrite;
	}
	
	public String getAssociatedLookupList() {
		return this.associatedLookupList;
	}
	public void setAssociatedLookupList(String associatedLookupList) {
		// A null argument is ignored, keeping any earlier list name instead of clearing it.
		if (associatedLookupList != null) {
			this.associatedLookupList = associatedLookupList.toUpperCase();
		}
	}
	
	public String getSegmentAcronym() {
		return this.segmentAcronym;
	}
	public void setSegmentAcronym(String segmentAcronym) {
		this.segmentAcronym = segmentAcronym;
	}
	
	public int getUseCount() {
		return this.updateCount + this.readCount;
	}
	
	public int getReadCount() {
		return this.readCount;
	}
	public void incrementReadCount() {
		this.readCount++;
	}
	
	public int getUpdateCount() {
		return this.updateCount;
	}
	public void incrementUpdateCount() {
		this.updateCount++;
	}
	
	public String getText() {
		return this.text;
	}
	public void setText(String text) {
		this.text = text;
	}
	
	public java.util.List<Symbol> getArrayElements() {
		return this.arrayElements;
	}
	/**
	 * Takes a raw List and stores the reference; any non-null value makes isArray true.
	 */
	public void setArrayElements(java.util.List arrayElements) {
		this.arrayElements = arrayElements;
	}
	
	public long getSettingBaseRuleId() {
		return this.settingBaseRuleId;
	}
	public void setSettingBaseRuleId(long settingBaseRuleId) {
		this.settingBaseRuleId = settingBaseRuleId;
	}

	public String getSettingRuleState() {
		return this.settingRuleState;
	}
	public void setSettingRuleState(String settingRuleState) {
		this.settingRuleState = settingRuleState;
	}

	public int getSettingRuleVersion() {
		return this.settingRuleVersion;
	}
	public void setSettingRuleVersion(int settingRuleVersion) {
		this.settingRuleVersion = settingRuleVersion;
	}

	public int getLineNumber() {
		return this.lineNumber;
	}
	public void setLineNumber(int lineNumber) {
		this.lineNumber = lineNumber;
	}			
	
	public boolean isArray() {
		return this.arrayElements != null;
	}

	public int getSegmentFieldId() {
		return this.segmentFieldId;
	}
	public void setSegmentFieldId(int segmentFieldId) {
		this.segmentFieldId = segmentFieldId;
	}
	
	public static int getTypeFromWord(Object characterOrNumeric) {
		int dataType;
		// Matching ignores case and surrounding spaces: " character " gives DATATYPE_STRING
		// (10002), "unknown" gives 0, and any other word, such as "NUMERIC" or "DATE", falls
		// through to DATATYPE_NUMERIC (10001).
		String type = characterOrNumeric.toString().toUpperCase().trim();
		if (type.equals("CHARACTER")) {
			dataType = Symbol.DATATYPE_STRING;
		} else if (type.equals("UNKNOWN")) {
			dataType = Symbol.DATATYPE_UNKNOWN;
		} else {
			dataType = Symbol.DATATYPE_NUMERIC;
		}
		return dataType;
	}
	
	private String getDataTypeName() {
		return getDataTypeName(this.dataType);
	}

	/**
	 * Short tags used by toString; a code outside the four known values yields "???".
	 */
	public static String getDataTypeName(int dataType) {
		String type = "";
		if (dataType == Symbol.DATATYPE_UNKNOWN) {
			type = "unk";
		} else if (dataType == Symbol.DATATYPE_NUMERIC) {
			type = "num";
		} else if (dataType == Symbol.DATATYPE_STRING) {
			type = "str";
		} else if (dataType == Symbol.DATATYPE_LIST) {
			type = "nat";
		} else {
			type = "???";
		}
		return type;
	}
	
	/**
	 * Phrases meant to sit inside a sentence; an unknown code is embedded, so 42 gives "???42???".
	 */
	public static String getDataTypeLabel(int dataType) {
		String label = "";
		if (dataType == Symbol.DATATYPE_UNKNOWN) {
			label = "an unknown data type";
		} else if (dataType == Symbol.DATATYPE_NUMERIC) {
			label = "a numeric";
		} else if (dataType == Symbol.DATATYPE_STRING) {
			label = "a character";
		} else if (dataType == Symbol.DATATYPE_LIST) {
			label = "a DO OVER list collection";
		} else {
			label = "???" + dataType + "???";
		}
		return label;
	}
	
	private String getSymbolTypeName() {
		return getSymbolTypeName(this.symbolType);
	}

	/**
	 * Same mapping as getSymbolTypeLabel but with short tags, and an unrecognized code gives "???"
	 * without the number.
	 */
	public static String getSymbolTypeName(int symbolType) {
		return (symbolType == SYMTYPE_UNKNOWN) ? "unk" :			
			(symbolType == SYMTYPE_CONSTANT) ? "constant" :
			(symbolType == SYMTYPE_GLOBAL_VARIABLE) ? "globlvar" :
			(symbolType == SYMTYPE_LOCAL_VARIABLE) ? "localvar" :
			(symbolType == SYMTYPE_LIST_VARIABLE) ? "listvar" : "???";
	}

	public static String getSymbolTypeLabel(int symbolType) {
		return (symbolType == SYMTYPE_UNKNOWN) ? "unknown name" :			
			(symbolType == SYMTYPE_CONSTANT) ? "constant" :
			(symbolType == SYMTYPE_GLOBAL_VARIABLE) ? "global variable" :
			(symbolType == SYMTYPE_LOCAL_VARIABLE) ? "local variable" :
			(symbolType == SYMTYPE_LIST_VARIABLE) ? "list variable" : "???" + symbolType + "???";
	}

	@Override
	public String toString()
	{
		// Only concatenates, so null fields print as "null"; it also runs inside the setters'
		// exception messages while an instance is partly set up.
		StringBuffer sb = new StringBuffer();
		sb.append("name=" + this.name + ", ");
		sb.append("fieldName=" + this.fieldName + ", ");
		sb.append("symbolType=" + getSymbolTypeName() + ", ");
		sb.append("dataType=" + getDataTypeName() + ", ");
		sb.append("readOnly=" + this.readOnly + ", ");
		sb.append("neverWrite=" + this.neverWrite + ", ");
		sb.append("segment=" + this.segmentAcronym + ", ");
		sb.append("associatedLookupList=" + this.associatedLookupList + ", ");
		sb.append("useCount=" + (this.updateCount + this.readCount) + ", ");
		sb.append("updateCount=" + this.updateCount + ", ");
		sb.append("readCount=" + this.readCount + ", ");
		// Rule id 17, version 3 and state ACTIVE print as settingRule=17.3(ACTIVE).
		sb.append("settingRule=" + this.settingBaseRuleId + "." + this.settingRuleVersion + "(" + this.settingRuleState + "), ");
		sb.append("line=" + this.lineNumber + ",  ");
		sb.append("array=" + this.arrayElements + ", ");
		sb.append("format=" + this.format + ", ");
		sb.append("text=" + this.text);
		
		return sb.toString();
	}

}
